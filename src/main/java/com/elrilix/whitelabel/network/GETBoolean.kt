package com.elrilix.whitelabel.network

/**
 * A boolean query value. Retrofit sends a query argument's toString(), so this gives the
 * server's capitalised form, e.g. GETBoolean(true) is sent as "True".
 */
data class GETBoolean(val value: Boolean) {
    /**
     * A plain Boolean would be sent as "true", in lower case.
     */
    override fun toString(): String {
        return if (value) "True" else "False"
    }
}
