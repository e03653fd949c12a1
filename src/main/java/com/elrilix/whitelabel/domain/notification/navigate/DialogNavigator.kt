/*
 * Declares dialog operations: messages given as text or as resource ids, an attention dialog, and
 * a show/hide pair for a single loading spinner.
 */
package com.elrilix.whitelabel.domain.notification.navigate

interface DialogNavigator {
    fun showDialog(
        title: String,
        message: String,
        positiveButton: Int? = null,
        positiveOnClick: (() -> Unit)? = null,
        cancelListener: (() -> Unit)? = null
    )

    fun showDialog(
        titleId: Int,
        message: Int,
        positiveButton: Int? = null,
        positiveOnClick: (() -> Unit)? = null,
        cancelListener: (() -> Unit)? = null
    )

    fun showAttentionDialog(message: Int, positiveOnClick: (() -> Unit)? = null)

    fun showSpinnerDialog()

    fun hideSpinnerDialog()
}
