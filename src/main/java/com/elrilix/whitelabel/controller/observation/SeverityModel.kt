/*
 * Holds a severity value, title and colour; toString gives only the title.
 */
package com.elrilix.whitelabel.controller.observation

data class SeverityModel (val value: Int, val title: String, val color: Int){
    override fun toString(): String {
        return title
    }
}
