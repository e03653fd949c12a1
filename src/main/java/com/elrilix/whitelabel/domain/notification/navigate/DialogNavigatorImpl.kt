/*
 * Implements the dialog operations against one Activity. It delegates to Activity extension
 * functions and resolves resource ids to strings before display. The spinner dialog is built
 * lazily on first use and then kept, so every later show or hide call works on that same instance.
 */
package com.elrilix.whitelabel.domain.notification.navigate

import android.app.Activity

import androidx.appcompat.app.AlertDialog

import com.elrilix.whitelabel.extensions.buildSpinnerDialog
import com.elrilix.whitelabel.extensions.showAttentionDialog
import com.elrilix.whitelabel.extensions.showDialog

class DialogNavigatorImpl(private val activity: Activity) : DialogNavigator {

    private var spinnerDialog: AlertDialog? = null

    override fun showDialog(
        title: String,
        message: String,
        positiveButton: Int?,
        positiveOnClick: (() -> Unit)?,
        cancelListener: (() -> Unit)?
    ) {
        activity.showDialog(title, message, positiveButton, positiveOnClick, cancelListener)
    }

    override fun showDialog(
        titleId: Int,
        messageId: Int,
        positiveButton: Int?,
        positiveOnClick: (() -> Unit)?,
        cancelListener: (() -> Unit)?
    ) {
        // Both ids must be valid string resources, or getString throws
        // Resources.NotFoundException.
        val title = activity.getString(titleId)
        val message = activity.getString(messageId)
        activity.showDialog(title, message, positiveButton, positiveOnClick, cancelListener)
    }

    override fun showAttentionDialog(message: Int, positiveOnClick: (() -> Unit)?) {
        activity.showAttentionDialog(message, positiveOnClick)
    }

    override fun showSpinnerDialog() {
        // Calling this twice in a row still leaves only one visible spinner.
        spinnerDialog = spinnerDialog ?: activity.buildSpinnerDialog()
        if (!spinnerDialog!!.isShowing) spinnerDialog!!.show()
    }

    override fun hideSpinnerDialog() {
        // Before the first show call the field is null, so hiding does nothing.
        if (spinnerDialog?.isShowing == true) spinnerDialog!!.dismiss()
    }
}
