package com.elrilix.whitelabel.model

/**
 * A model the server can deactivate; stored in the common active column.
 */
interface ActiveModel {
    /**
     * False once the server has deactivated the model.
     */
    val isActive: Boolean
}
