/*
 * Configures UnitsViewHolder with four mass units, each display name mapped to its short symbol,
 * such as Kilogram to kg.
 */
package com.elrilix.whitelabel.controller.form

import android.view.View

import com.elrilix.whitelabel.controller.FormController

class MassViewHolder(view: View, override var mainController: FormController) :
        UnitsViewHolder(view, mainController, mapOf("Metric Ton" to "t", "Kilogram" to "kg", "Gram" to "g", "Pounds" to "lbs"))
