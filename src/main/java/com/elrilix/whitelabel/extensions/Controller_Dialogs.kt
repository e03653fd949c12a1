package com.elrilix.whitelabel.extensions

import android.app.Activity
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bluelinelabs.conductor.Controller
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.model.HourTime
import com.elrilix.whitelabel.model.TimeAndMaterialForTicketData
import com.elrilix.whitelabel.model.TimePickerData
import com.elrilix.whitelabel.widget.HintArrayAdapter
import com.elrilix.whitelabel.widget.HintSpinner
import com.jakewharton.rxbinding.widget.RxAdapterView
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

fun Controller.showErrorDialog(message: String, positiveButtonText: String? = null, positiveOnClick: (() -> Unit)? = null, negativeButtonText: String? = null, negativeOnClick: (() -> Unit)? = null, cancelListener: (() -> Unit)? = null) {
    // This throws if the controller is not attached to an activity. The same holds for every
    // Controller wrapper here.
    activity!!.showDialog("Error", message, positiveButtonText, positiveOnClick, negativeButtonText, negativeOnClick, cancelListener)
}

fun Controller.showCustomDialog(title: String, message: String, positiveButtonText: String? = null, positiveOnClick: (() -> Unit)? = null, negativeButtonText: String? = null, negativeOnClick: (() -> Unit)? = null) {
    activity!!.showCustomDialog(title, message, positiveButtonText, positiveOnClick, negativeButtonText, negativeOnClick)
}

fun Controller.showCustomDialog(message: String, positiveButtonText: String? = null, positiveOnClick: (() -> Unit)? = null, negativeButtonText: String? = null, negativeOnClick: (() -> Unit)? = null) {
    activity!!.showCustomDialog("", message, positiveButtonText, positiveOnClick, negativeButtonText, negativeOnClick)
}

fun Controller.showDialog(title: String, message: String, positiveButtonText: String? = null, positiveOnClick: (() -> Unit)? = null, negativeButtonText: String? = null, negativeOnClick: (() -> Unit)? = null, cancelListener: (() -> Unit)? = null) {
    activity!!.showDialog(title, message, positiveButtonText, positiveOnClick, negativeButtonText, negativeOnClick, cancelListener)
}

fun Controller.showDialog(title: String, msg: String, okMsg: String?, okFun: (() -> Unit)?, cancelMsg: String?) =
    showDialog(title, msg, okMsg, okFun, cancelMsg, null, null)

fun Controller.showUnSynchronizedDataDialog() {
    activity!!.showUnSynchronizedDataDialog()
}

fun Controller.showSelectPictureDialog(onItemSelected: OnItemSelected) {
    activity!!.showSelectPictureDialog(onItemSelected)
}

fun Controller.showAttentionDialog(messageResourceId: Int, positiveOnClick: (() -> Unit)? = null) {
    activity!!.showAttentionDialog(messageResourceId, positiveOnClick)
}

fun Controller.showAttentionDialogWithoutCancel(messageResourceId: Int, positiveOnClick: (() -> Unit)? = null) {
    activity!!.showAttentionDialogWithoutCancel(messageResourceId, positiveOnClick)
}

@JvmName("showAttentionDialogWithoutCancelIn")
fun showAttentionDialogWithoutCancel(controller: Controller, messageResourceId: Int, positiveOnClick: (() -> Unit)? = null) = controller.showAttentionDialogWithoutCancel(messageResourceId, positiveOnClick)

fun Controller.showCopyAnswerDialog(positiveOnClick: (() -> Unit)? = null, dontAskListener: (() -> Unit)? = null) {
    activity!!.showCopyAnswerDialog(positiveOnClick, dontAskListener)
}

fun Controller.showCustomDialogWithIcon(message: String, positiveButtonText: String? = null, positiveOnClick: (() -> Unit)? = null, cancelListener: (() -> Unit)? = null) {
    activity!!.showCustomDialogWithIcon(message, positiveButtonText, positiveOnClick, cancelListener)
}

fun Controller.showCustomNotesDialog(title: String, message: String, positiveButtonText: String? = null, positiveOnClick: (() -> Unit)? = null, cancelListener: (() -> Unit)? = null) {
    activity!!.showCustomNotesDialog(title, message, positiveButtonText, positiveOnClick, cancelListener)
}

fun Controller.showUpdateDialog(title: String, message: String, positiveButtonText: Int? = null, positiveOnClick: (() -> Unit)? = null) {
    // An empty lambda is passed as the cancel listener, so a cancel does nothing beyond closing
    // the dialog.
    activity!!.showDialog(title, message, positiveButtonText, positiveOnClick, {})
}

fun Controller.showNotSynchedEmailDialog(positiveOnClick: (() -> Unit)? = null) {
    activity!!.showCustomDialog(R.string.warning, R.string.warning_unsynchronized_data_email_share, positiveOnClick = positiveOnClick)
}

fun Controller.showCustomDialogWithAutoDismissing(title: String, message: String, positiveButtonText: String? = null, positiveOnClick: (() -> Unit)? = null, negativeButtonText: String? = null, negativeOnClick: (() -> Unit)? = null) {
    activity!!.showCustomDialogWithAutoDismissing(title, message, positiveButtonText, positiveOnClick, negativeButtonText, negativeOnClick)
}

fun Controller.showOfflineSyncManagerExplanationDialog(message: String, positiveButtonText: String? = null, positiveOnClick: (() -> Unit)? = null, negativeButtonText: String? = null, negativeOnClick: (() -> Unit)? = null) {
    activity!!.showOfflineSyncManagerExplanationDialog(message, positiveButtonText, positiveOnClick, negativeButtonText, negativeOnClick)
}

fun Controller.showCustomDialogWithoutCancel(title: String, message: String, positiveButtonText: String? = null, positiveOnClick: (() -> Unit)? = null, negativeButtonText: String? = null, negativeOnClick: (() -> Unit)? = null) {
    activity!!.showCustomDialogWithoutCancel(title, message, positiveButtonText, positiveOnClick, negativeButtonText, negativeOnClick)
}

fun Controller.showCustomTimePickerDialog(timePickerData: TimePickerData?, saveOnClick: ((TimePickerData) -> Unit)? = null, cancelListener: (() -> Unit)? = null, showAMPM: Boolean, promptList: List<String>? = null) {
    // A null prompt list becomes empty, which hides the prompt row.
    activity!!.showCustomTimePickerDialog(timePickerData, saveOnClick, cancelListener, showAMPM, promptList ?: emptyList())
}

fun Controller.showCustomAddHoursOrMaterialDialog(saveOnClick: ((TimeAndMaterialForTicketData) -> Unit)? = null, cancelListener: (() -> Unit)? = null, titleOfDialog: String, hideHoursField: Boolean) {
    activity!!.showCustomAddHoursOrMaterialDialog(saveOnClick, cancelListener, titleOfDialog, hideHoursField)
}

@JvmName("showCustomAddHoursOrMaterialDialogIn")
fun showCustomAddHoursOrMaterialDialog(controller: Controller, saveOnClick: ((TimeAndMaterialForTicketData) -> Unit)?, cancelListener: (() -> Unit)?, titleOfDialog: String, hideHoursField: Boolean) =
    controller.showCustomAddHoursOrMaterialDialog(saveOnClick, cancelListener, titleOfDialog, hideHoursField)

fun Controller.showCustomAddMarkupDialog(saveOnClick: ((Float) -> Unit)? = null, markup: Float) {
    activity!!.showCustomAddMarkupDialog(saveOnClick, markup)
}
/**
 * Shows a dialog with a title and message
 *
 * @param title          Title of the dialog
 * @param message        Message of the dialog
 * @param positiveButtonText Text of the positive button
 * @param positiveOnClick    Action to take when the button is pressed
 */
fun Activity.showCustomDialog(title: Int, message: Int, positiveButtonText: String? = null, positiveOnClick: (() -> Unit)? = null, negativeButtonText: String? = null, negativeOnClick: (() -> Unit)? = null, cancelListener: (() -> Unit)? = null) {
    val titleText = resources.getString(title)
    val messageText = resources.getString(message)
    showCustomDialog(titleText, messageText, positiveButtonText, positiveOnClick, negativeButtonText, negativeOnClick, cancelListener)
}

/**
 * Shows a default dialog with title, message, positive and negative buttons, and cancel listener.
 *
 * @param title the dialog title
 * @param message the dialog message
 * @param positiveButtonText the text for the positive button
 * @param positiveOnClick the action to be executed when the positive button is clicked
 * @param negativeButtonText the text for the negative button
 * @param negativeOnClick the action to be executed when the negative button is clicked
 * @param cancelListener the action to be executed when the dialog is canceled
 */
fun Activity.showCustomDialog(title: String, message: String, positiveButtonText: String? = null, positiveOnClick: (() -> Unit)? = null, negativeButtonText: String? = null, negativeOnClick: (() -> Unit)? = null, cancelListener: (() -> Unit)? = null) {
    val defaultPositiveButtonText = resources.getString(android.R.string.ok)
    val defaultNegativeButtonText = resources.getString(android.R.string.cancel)

    val ignorePositiveOnClick = positiveOnClick ?: {}
    val ignoreNegativeOnClick = negativeOnClick ?: {}

    val positiveText = positiveButtonText ?: defaultPositiveButtonText
    val negativeText = negativeButtonText ?: defaultNegativeButtonText

    val dialogView = layoutInflater.inflate(R.layout.dialog_two_options, null)
    val builder = AlertDialog.Builder(this).setView(dialogView)

    val titleTv = dialogView.findViewById<TextView>(R.id.titleTv)
    val messageTv = dialogView.findViewById<TextView>(R.id.messageTv)
    val positiveButton = dialogView.findViewById<Button>(R.id.yesBtn)
    val negativeButton = dialogView.findViewById<Button>(R.id.noBtn)

    // An empty title hides the title view instead of leaving a blank gap. The message-only
    // overload passes "" for this reason.
    titleTv.visibility = if (title.isNotEmpty()) View.VISIBLE else View.GONE
    titleTv.text = title

    messageTv.text = message
    positiveButton.text = positiveText
    negativeButton.text = negativeText

    if (cancelListener != null) {
        builder.setOnCancelListener { cancelListener() }
    }

    // The dialog reference is filled in only by show(). The button listeners are attached after
    // it, so they always dismiss the dialog that is showing.
    var customDialog: AlertDialog? = null
    try {
        customDialog = builder.show()
        positiveButton.setOnClickListener {
            // The callback runs before dismiss, while the dialog is still on screen.
            ignorePositiveOnClick()
            customDialog.dismiss()
        }
        negativeButton.setOnClickListener {
            ignoreNegativeOnClick()
            customDialog.dismiss()
        }
        positiveButton.setBackgroundResource(R.color.capital_secondary)

    } catch (e: Exception) {
        customDialog?.dismiss()
    }
}

/**
 * Shows a dialog with the specified title and message, with customizable positive and negative button texts
 * and actions to execute when either button is clicked or when the dialog is cancelled.
 *
 * @param title Title of the dialog
 * @param message Message of the dialog
 * @param positiveButtonText Text of the positive button
 * @param positiveOnClick Action to take when the positive button is pressed
 * @param negativeButtonText Text of the negative button
 * @param negativeOnClick Action to take when the negative button is pressed
 * @param cancelListener Action to take when the dialog is cancelled
 */
fun Activity.showDialog(title: String,
                        message: String,
                        positiveButtonText: String? = null,
                        positiveOnClick: (() -> Unit)? = null,
                        negativeButtonText: String? = null,
                        negativeOnClick: (() -> Unit)? = null,
                        cancelListener: (() -> Unit)? = null) {
    val positiveAction = positiveOnClick ?: {}
    val positiveText = positiveButtonText ?: resources.getString(android.R.string.ok)
    val negativeAction = negativeOnClick ?: {}
    val negativeText = negativeButtonText ?: resources.getString(android.R.string.cancel)
    AlertDialog.Builder(this).apply {
        setTitle(title)
        setMessage(message)
        setPositiveButton(positiveText) { _, _ -> positiveAction() }

        // A negative button is added only when its text or its action is given. Otherwise the
        // dialog offers just the positive button.
        if (negativeButtonText != null || negativeOnClick != null) {
            setNegativeButton(negativeText) { _, _ -> negativeAction() }
        }

        cancelListener?.let { setOnCancelListener { _ -> it() } }
    }.run {
        try {
            // Show failures are swallowed silently, and the caller gets no signal.
            show()
        } catch (e: Exception) {}
    }
}

/**
 * Displays a dialog informing the user of unsynchronized data.
 */
fun Activity.showUnSynchronizedDataDialog() {
    val dialogView = layoutInflater.inflate(R.layout.dialog_unsynchronized_data, null)
    val builder = AlertDialog.Builder(this).setView(dialogView)

    val messageTv = dialogView.findViewById<TextView>(R.id.messageTv)
    val okButton = dialogView.findViewById<Button>(R.id.okBtn)
    var customDialog: AlertDialog? = null

    try {
        customDialog = builder.show()

        okButton.setOnClickListener {
            customDialog.dismiss()
        }
    } catch (e: Exception) {
        customDialog?.dismiss()
    }
}

fun Activity.showSelectPictureDialog(listener: OnItemSelected) {
    val dialogView = layoutInflater.inflate(R.layout.dialog_select_picture, null)
    val builder = AlertDialog.Builder(this).setView(dialogView)

    val optionCamera = dialogView.findViewById<TextView>(R.id.optionCameraTv)
    val optionGallery = dialogView.findViewById<TextView>(R.id.optionGalleryTv)

    var customDialog: AlertDialog? = null
    try {
        customDialog = builder.show()
        optionCamera.setOnClickListener {
            // The index tells the listener which option was chosen: 0 for camera, 1 for gallery.
            listener.onSelect(0)
            customDialog.dismiss()
        }
        optionGallery.setOnClickListener {
            listener.onSelect(1)
            customDialog.dismiss()
        }

        // Append the gallery limitations to the option text in a smaller size
        val str1= optionGallery.text.toString()
        val str2= getString(R.string.take_gallery_photo_limitations)
        val cs1 = SpannableString( "$str1 $str2")
        // The span starts at the original text's length. It covers the joining space and the
        // appended limitations, shrinking them to 85%.
        cs1.setSpan(RelativeSizeSpan(0.85f), str1.length, cs1.length,0)
        optionGallery.text= cs1

    } catch (e: Exception) {
        customDialog?.dismiss()
    }
}

/**
 * Show a generic dialog on request
 *
 * @param messageResourceId String resource containing the message to be displayed in the dialog
 * @param positiveOnClick   Action to take when the button is pressed
 */
fun Activity.showAttentionDialog(messageResourceId: Int, positiveOnClick: (() -> Unit)? = null) {
    showAttentionDialog(resources.getString(messageResourceId), positiveOnClick)
}

fun Activity.showAttentionDialogWithoutCancel(messageResourceId: Int, positiveOnClick: (() -> Unit)? = null) {
    showAttentionDialogWithoutCancel(resources.getString(messageResourceId), positiveOnClick)
}

/**
 * Show a generic dialog on request
 *
 * @param messageResource String containing the message to be displayed in the dialog
 * @param positiveOnClick Action to take when the button is pressed
 */
fun Activity.showAttentionDialog(messageResource: String, positiveOnClick: (() -> Unit)? = null) {
    val ignorePositiveOnClick = positiveOnClick ?: {}

    val dialogView = layoutInflater.inflate(R.layout.dialog_unsynchronized_data, null)
    val builder = AlertDialog.Builder(this).setView(dialogView)

    val messageTv = dialogView.findViewById<TextView>(R.id.messageTv)
    messageTv.text = messageResource
    messageTv.gravity = Gravity.CENTER

    val okButton = dialogView.findViewById<Button>(R.id.okBtn)
    var customDialog: AlertDialog? = null

    try {
        customDialog = builder.show()

        okButton.setOnClickListener {
            ignorePositiveOnClick()
            customDialog.dismiss()
        }
    } catch (e: Exception) {
        customDialog?.dismiss()
    }
}

/**
 * Show a dialog with no cancel option on request
 *
 * @param messageResource String containing the message to be displayed in the dialog
 * @param positiveOnClick   Action to take when the button is pressed
 */
fun Activity.showAttentionDialogWithoutCancel(messageResource: String, positiveOnClick: (() -> Unit)? = null) {
    val ignorePositiveOnClick = positiveOnClick ?: {}

    val dialogView = layoutInflater.inflate(R.layout.dialog_unsynchronized_data, null)
    val builder = AlertDialog.Builder(this).setView(dialogView)

    val messageTv = dialogView.findViewById<TextView>(R.id.messageTv)
    messageTv.text = messageResource
    messageTv.gravity = Gravity.CENTER

    val okButton = dialogView.findViewById<Button>(R.id.okBtn)
    var customDialog: AlertDialog? = null

    try {
        customDialog = builder.show()
        // Cancelability is turned off right after show. Only the OK button closes this dialog.
        customDialog.setCancelable(false)
        customDialog.setCanceledOnTouchOutside(false)

        okButton.setOnClickListener {
            ignorePositiveOnClick()
            customDialog.dismiss()
        }
    } catch (e: Exception) {
        customDialog?.dismiss()
    }
}

/**
 * Shows a dialog asking whether to copy an answer.
 *
 * @param positiveOnClick an optional action executed when the user clicks the ok button with the checkbox unchecked.
 * @param dontAskListener an optional action executed when the user clicks the ok button with the checkbox checked.
 * The cancel button only closes the dialog.
 */
fun Activity.showCopyAnswerDialog(positiveOnClick: (() -> Unit)? = null, dontAskListener: (() -> Unit)? = null) {
    val dialogView = layoutInflater.inflate(R.layout.dialog_copy_answer, null)
    val builder = AlertDialog.Builder(this).setView(dialogView)

    val cancelButton = dialogView.findViewById<Button>(R.id.cancelBtn)
    val okButton = dialogView.findViewById<Button>(R.id.okBtn)
    val checkbox = dialogView.findViewById<CheckBox>(R.id.checkboxCb)
    var customDialog: AlertDialog? = null

    try {
        customDialog = builder.show()

        okButton.setOnClickListener {
            // When "don't ask" is checked, only dontAskListener runs, and positiveOnClick is
            // skipped.
            if (checkbox.isChecked) {
                dontAskListener?.invoke()
            } else {
                positiveOnClick?.invoke()
            }
            customDialog.dismiss()
        }

        cancelButton.setOnClickListener {
            customDialog.dismiss()
        }
    } catch (e: Exception) {
        customDialog?.dismiss()
    }
}

/**
 * Shows a custom dialog with an icon.
 *
 * @param message message to be displayed in the dialog
 * @param positiveButtonText optional text to be displayed on the positive button
 * @param positiveOnClick optional lambda expression to be executed on positive button click
 * @param cancelListener optional lambda expression to be executed on dialog cancellation
 */
fun Activity.showCustomDialogWithIcon(message: String, positiveButtonText: String? = null, positiveOnClick: (() -> Unit)? = null, cancelListener: (() -> Unit)? = null) {
    val ignorePositiveOnClick = positiveOnClick ?: {}
    val positiveText = positiveButtonText ?: resources.getString(android.R.string.ok)

    val dialogView = layoutInflater.inflate(R.layout.dialog_with_centered_icon, null)
    val builder = AlertDialog.Builder(this).setView(dialogView)

    val messageTv = dialogView.findViewById<TextView>(R.id.messageTv)
    val okButton = dialogView.findViewById<Button>(R.id.okBtn)

    messageTv.text = message
    okButton.text = positiveText

    cancelListener?.let { listener ->
        builder.setOnCancelListener {
            listener()
        }
    }

    var customDialog: AlertDialog? = null
    try {
        customDialog = builder.show()

        okButton.setOnClickListener {
            ignorePositiveOnClick()
            customDialog.dismiss()
        }
    } catch (e: Exception) {
        customDialog?.dismiss()
    }
}

/**
 * Shows a custom dialog for notes with customizable title, message, positive button text, and actions on button click or dialog cancel.
 *
 * @param title The title of the dialog.
 * @param message The message of the dialog.
 * @param positiveButtonText The text of the positive button.
 * @param positiveOnClick The action to perform when the positive button is clicked.
 * @param cancelListener The action to perform when the dialog is cancelled.
 */
fun Activity.showCustomNotesDialog(title: String, message: String,
                                   positiveButtonText: String? = null,
                                   positiveOnClick: (() -> Unit)? = null,
                                   cancelListener: (() -> Unit)? = null) {
    val ignorePositiveOnClick = positiveOnClick ?: {}
    val positiveText = positiveButtonText ?: resources.getString(android.R.string.ok)

    val dialogView = layoutInflater.inflate(R.layout.dialog_note_mobile_form, null)
    val builder = AlertDialog.Builder(this).setView(dialogView)

    val messageTv = dialogView.findViewById<TextView>(R.id.messageTv)
    val titleTv = dialogView.findViewById<TextView>(R.id.titleTv)
    val positiveButton = dialogView.findViewById<Button>(R.id.okBtn)

    messageTv.text = message
    titleTv.text = title
    positiveButton.text = positiveText

    if (cancelListener != null) {
        builder.setOnCancelListener { cancelListener() }
    }

    var customDialog: AlertDialog? = null
    try {
        customDialog = builder.show()

        positiveButton.setOnClickListener {
            ignorePositiveOnClick()
            customDialog.dismiss()
        }
    } catch (e: Exception) {
        customDialog?.dismiss()
    }
}

/**
 * Shows a dialog with the specified title and message.
 *
 * @param title the title of the dialog.
 * @param message the message of the dialog.
 * @param positiveButton the text of the positive button.
 * @param positiveOnClick the action to be performed when the positive button is clicked.
 * @param cancelListener the action to be performed when the dialog is cancelled.
 */
fun Activity.showDialog(title: Int, message: Int, positiveButton: Int? = null, positiveOnClick: (() -> Unit)? = null, cancelListener: (() -> Unit)? = null) {
    val ignorePositiveOnClick = positiveOnClick ?: {}
    val positiveText = positiveButton?.let { resources.getString(it) } ?: resources.getString(android.R.string.ok)

    AlertDialog.Builder(this).apply {
        setTitle(title).setMessage(message)

        setPositiveButton(positiveText) { _, _ -> ignorePositiveOnClick() }

        cancelListener?.let { setOnCancelListener { _ -> it() } }
    }.run { try{ show() } catch (e: Exception){} }
}

fun Activity.showDialog(title: String, message: String, positiveButton: Int? = null, positiveOnClick: (() -> Unit)? = null, cancelListener: (() -> Unit)? = null) {
    val ignorePositiveOnClick: (() -> Unit) = positiveOnClick ?: {}
    val positiveText: String = getPositiveButtonText(positiveButton)

    AlertDialog.Builder(this).apply {
        setTitle(title).setMessage(message)

        // The dismiss is explicit, so the dialog closes after the callback even if button
        // auto-dismissal is bypassed.
        setPositiveButton(positiveText) { dialog, _ ->
            ignorePositiveOnClick()
            dialog.dismiss()
        }

        cancelListener?.let { setOnCancelListener { dialog ->
            it()
            dialog.dismiss()
        } }
    }.run { try{ show() } catch (e: Exception){} }
}

private fun Activity.getPositiveButtonText(positiveButton: Int?): String = positiveButton?.let { resources.getString(it) } ?: resources.getString(android.R.string.ok)

/**
 * Shows a custom dialog with two options and automatic dismissal.
 *
 * @param title The title of the dialog.
 * @param message The message of the dialog.
 * @param positiveButtonText The text to be displayed on the positive button.
 * @param positiveOnClick The action to be executed when the positive button is clicked.
 * @param negativeButtonText The text to be displayed on the negative button.
 * @param negativeOnClick The action to be executed when the negative button is clicked.
 * @param cancelListener The action to be executed when the dialog is cancelled.
 */
fun Activity.showCustomDialogWithAutoDismissing(title: String, message: String, positiveButtonText: String? = null, positiveOnClick: (() -> Unit)? = null, negativeButtonText: String? = null, negativeOnClick: (() -> Unit)? = null, cancelListener: (() -> Unit)? = null) {
    val ignorePositiveOnClick = positiveOnClick ?: {}
    val ignoreNegativeOnClick = negativeOnClick ?: {}

    val positiveText = positiveButtonText ?: resources.getString(android.R.string.ok)
    val negativeText = negativeButtonText ?: resources.getString(android.R.string.cancel)

    val dialogView = layoutInflater.inflate(R.layout.dialog_two_options, null)
    val builder = AlertDialog.Builder(this).setView(dialogView)

    val messageTv = dialogView.findViewById<TextView>(R.id.messageTv)
    val yesButton = dialogView.findViewById<Button>(R.id.yesBtn)
    val noButton = dialogView.findViewById<Button>(R.id.noBtn)

    messageTv.text = message
    yesButton.text = positiveText
    noButton.text = negativeText

    cancelListener?.let { listener ->
        builder.setOnCancelListener {
            listener()
        }
    }

    var customDialog: AlertDialog? = null

    try {
        customDialog = builder.show()

        // Here the dialog is dismissed first, and only then does the callback run.
        yesButton.setOnClickListener {
            customDialog.dismiss()
            ignorePositiveOnClick()
        }
        noButton.setOnClickListener {
            customDialog.dismiss()
            ignoreNegativeOnClick()
        }
        yesButton.setBackgroundResource(R.color.capital_secondary)
    } catch (e: Exception) {
        customDialog?.dismiss()
    }
}

/**
 * Shows a custom dialog with two options: an ok button and a support button.
 *
 * @param message the message to be displayed in the dialog.
 * @param okButtonText the text of the positive button.
 * @param okOnClick the action to take when the positive button is clicked.
 * @param supportButtonText the text of the support button.
 * @param supportOnClick the action to take when the support button is clicked.
 * @param cancelListener the action to take when the dialog is cancelled.
 */
fun Activity.showOfflineSyncManagerExplanationDialog(message: String, okButtonText: String? = null, okOnClick: (() -> Unit)? = null, supportButtonText: String? = null, supportOnClick: (() -> Unit)? = null, cancelListener: (() -> Unit)? = null) {
    val ignoreOkOnClick = okOnClick ?: {}
    val ignoreSupportOnClick = supportOnClick ?: {}

    val boldOkButtonText = okButtonText ?: resources.getString(R.string.explanation_ok_button_text)
    val boldSupportButtonText = supportButtonText ?: resources.getString(R.string.explanation_support_button_text)

    val dialogView = layoutInflater.inflate(R.layout.dialog_two_options_explanation, null)
    val builder = AlertDialog.Builder(this).setView(dialogView)

    val messageTv = dialogView.findViewById<TextView>(R.id.messageTv)
    val okButton = dialogView.findViewById<Button>(R.id.okBtn)
    val supportButton = dialogView.findViewById<Button>(R.id.supportBtn)

    messageTv.text = message
    okButton.text = boldOkButtonText
    supportButton.text = boldSupportButtonText

    if (cancelListener != null) {
        builder.setOnCancelListener {
            cancelListener()
        }
    }

    var customDialog: AlertDialog? = null

    try {
        customDialog = builder.show()

        okButton.setOnClickListener {
            customDialog.dismiss()
            ignoreOkOnClick()
        }
        supportButton.setOnClickListener {
            customDialog.dismiss()
            ignoreSupportOnClick()
        }
    } catch (e: Exception) {
        customDialog?.dismiss()
    }
}

/**
 * Shows a dialog with two options, no cancel option.
 *
 * @param title The title of the dialog.
 * @param message The message of the dialog.
 * @param positiveButtonText The text of the positive button. If not provided, the system "OK" text is used.
 * @param positiveOnClick The action to be performed when the positive button is clicked. If not provided, the button only closes the dialog.
 * @param negativeButtonText The text of the negative button. If not provided, the system "Cancel" text is used.
 * @param negativeOnClick The action to be performed when the negative button is clicked. If not provided, the button only closes the dialog.
 */
fun Activity.showCustomDialogWithoutCancel(title: String,
                                           message: String,
                                           positiveButtonText: String? = null,
                                           positiveOnClick: (() -> Unit)? = null,
                                           negativeButtonText: String? = null,
                                           negativeOnClick: (() -> Unit)? = null) {
    val ignorePositiveOnClick = positiveOnClick ?: {}
    val ignoreNegativeOnClick = negativeOnClick ?: {}
    val boldPositiveButtonText = positiveButtonText ?: resources.getString(android.R.string.ok)
    val boldNegativeButtonText = negativeButtonText ?: resources.getString(android.R.string.cancel)

    val dialogView = layoutInflater.inflate(R.layout.dialog_two_options, null)
    val builder = AlertDialog.Builder(this).setView(dialogView)

    val messageTv = dialogView.findViewById<TextView>(R.id.messageTv)
    val yesButton = dialogView.findViewById<Button>(R.id.yesBtn)
    val noButton = dialogView.findViewById<Button>(R.id.noBtn)

    messageTv.text = message
    yesButton.text = boldPositiveButtonText
    noButton.text = boldNegativeButtonText

    var customDialog: AlertDialog? = null

    try {
        // The dialog is created, not shown, so cancelability is fixed before it first appears.
        // Back and outside touches never close it.
        customDialog = builder.create()
        customDialog.setCancelable(false)
        customDialog.setCanceledOnTouchOutside(false)
        customDialog.show()

        yesButton.setOnClickListener {
            customDialog.dismiss()
            ignorePositiveOnClick()
        }
        noButton.setOnClickListener {
            customDialog.dismiss()
            ignoreNegativeOnClick()
        }
        yesButton.setBackgroundResource(R.color.capital_secondary)
    } catch (e: Exception) {
        customDialog?.dismiss()
    }
}

/**
 * The dialog is only built, so the caller decides when to show and dismiss it. By default it
 * cannot be cancelled.
 */
fun Activity.buildSpinnerDialog(cancelable: Boolean = false): AlertDialog = AlertDialog.Builder(this, R.style.TransparentDialog)
        .setView(LayoutInflater.from(this).inflate(R.layout.animated_dialog, null))
        .setCancelable(cancelable).create()

/**
 * Shows a custom time picker dialog with optional cancel and AM/PM selection and timepicker data save action.
 * @param timePickerData An optional object containing the time to show in the dialog.
 * @param saveOnClick An optional function to be called when the user saves the selected time.
 * @param cancelListener An optional function to be called when the user cancels the dialog.
 * @param showAMPM Whether or not to show the AM/PM selection in the time picker dialog.
 * @param promptList A list of prompts values to be shown in the time picker dialog.
 */
fun Activity.showCustomTimePickerDialog(
    timePickerData: TimePickerData?,
    saveOnClick: ((TimePickerData) -> Unit)? = null,
    cancelListener: (() -> Unit)? = null,
    showAMPM: Boolean,
    promptList: List<String>
) {
    // If saveOnClick is null, use a listener that does nothing.
    val saveOnClickListener: (TimePickerData) -> Unit = saveOnClick ?: {}

    // Inflate the dialog view and build the alert dialog.
    val dialogView = layoutInflater.inflate(R.layout.dialog_time_pick_timesheet, null)
    val builder = AlertDialog.Builder(this).setView(dialogView)

    // Find the various views in the dialog's layout.
    val saveButton = dialogView.findViewById<Button>(com.elrilix.woodframing.R.id.saveBtn)
    val closeButton = dialogView.findViewById<ImageView>(com.elrilix.woodframing.R.id.closeBtn)
    val pickAMPMLayout = dialogView.findViewById<LinearLayout>(R.id.pickAMPMLayout)
    val hoursEdt = dialogView.findViewById<EditText>(com.elrilix.woodframing.R.id.hoursEdt)
    val minutesEdt = dialogView.findViewById<EditText>(com.elrilix.woodframing.R.id.minutesEdt)
    val amTv = dialogView.findViewById<TextView>(R.id.amTv)
    val pmTv = dialogView.findViewById<TextView>(R.id.pmTv)
    val promptLayout = dialogView.findViewById<LinearLayout>(R.id.promptLayout)
    val promptSpinner = dialogView.findViewById<HintSpinner>(R.id.promptSpinner)
    val noteEdt = dialogView.findViewById<EditText>(R.id.noteEdt)

    // Set the cancel listener if the user specifies it.
    cancelListener?.let { builder.setOnCancelListener { cancelListener() } }

    // Show the dialog and display the saved time picker data.
    var customDialog: AlertDialog? = null
    try {
        customDialog = builder.show()

        closeButton.setOnClickListener {
            customDialog.dismiss()
        }

        // If saved time picker data exists, show the hours, minutes and AM/PM data.
        timePickerData?.let {
            // Preloaded text is set before the watchers are attached. So the save button state is
            // not recomputed from it until the user edits a field.
            hoursEdt.setText(timePickerData.hours)
            minutesEdt.setText(timePickerData.minutes)
            if (timePickerData.hourTime == HourTime.AM) {
                amTv.setBackgroundColor(resources.getColor(R.color.colorAccent))
                amTv.setTextColor(resources.getColor(R.color.white))
                amTv.isEnabled = false
                pmTv.isEnabled = true
                pmTv.setBackgroundColor(resources.getColor(R.color.white))
                pmTv.setTextColor(resources.getColor(R.color.timesheet_border))
            } else if (timePickerData.hourTime == HourTime.PM) {
                pmTv.setBackgroundColor(resources.getColor(R.color.colorAccent))
                pmTv.setTextColor(resources.getColor(R.color.white))
                pmTv.isEnabled = false
                amTv.isEnabled = true
                amTv.setBackgroundColor(resources.getColor(R.color.white))
                amTv.setTextColor(resources.getColor(R.color.timesheet_border))
            }
            noteEdt.setText(timePickerData.note)
        }

        // If we have a prompt list, pass it to spinner
        if (promptList.isNotEmpty()) {
            promptSpinner.adapter = HintArrayAdapter(
                dialogView.context,
                R.layout.support_simple_spinner_dropdown_item,
                android.R.id.text1,
                promptList,
                R.string.select_a_reason
            )
        } else {
            // With an empty prompt list, no adapter is set and the whole prompt row is hidden.
            promptLayout.visibility = View.GONE // If the hintList is empty we won't display the spinner, so we leave the editText hint empty
            noteEdt.hint = ""
        }

        // If there is no existing timePickerData, set a default value for AM/PM selection.
        if (timePickerData?.hourTime == null) {
            amTv.setBackgroundColor(resources.getColor(R.color.colorAccent))
            amTv.setTextColor(resources.getColor(R.color.white))
            amTv.isEnabled = false
            pmTv.isEnabled = true
            pmTv.setBackgroundColor(resources.getColor(R.color.white))
            pmTv.setTextColor(resources.getColor(R.color.timesheet_border))
        }

        // If showAMPM is false, hide the AM/PM selection from the dialog.
        if (showAMPM) {
            pickAMPMLayout.visibility = View.VISIBLE
        } else {
            pickAMPMLayout.visibility = View.GONE
        }

        // Hours are limited to 1–12 when AM/PM is shown and to 0–12 when it is hidden. Both fields
        // take at most two characters.
        hoursEdt.filters = arrayOf(RangeInputFilter(if(showAMPM) 1 else 0, 12), InputFilter.LengthFilter(2))
        minutesEdt.filters = arrayOf(RangeInputFilter(0, 59), InputFilter.LengthFilter(2))

        // Set a click listener for the AM/PM time selection buttons.
        amTv.setOnClickListener {
            amTv.setBackgroundColor(resources.getColor(R.color.colorAccent))
            amTv.setTextColor(resources.getColor(R.color.white))
            amTv.isEnabled = false
            pmTv.isEnabled = true
            pmTv.setBackgroundColor(resources.getColor(R.color.white))
            pmTv.setTextColor(resources.getColor(R.color.timesheet_border))
        }

        // Set a click listener for the AM/PM time selection buttons.
        pmTv.setOnClickListener {
            pmTv.setBackgroundColor(resources.getColor(R.color.colorAccent))
            pmTv.setTextColor(resources.getColor(R.color.white))
            pmTv.isEnabled = false
            amTv.isEnabled = true
            amTv.setBackgroundColor(resources.getColor(R.color.white))
            amTv.setTextColor(resources.getColor(R.color.timesheet_border))
        }

        // Enable or disable the save button depending on whether the fields are filled
        hoursEdt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // && binds tighter than ||. Save is therefore enabled only when hours and minutes
                // are both filled and there is either a note or a selected prompt.
                if (hoursEdt.text.isNullOrEmpty() || minutesEdt.text.isNullOrEmpty() || noteEdt.text.isNullOrEmpty() && promptSpinner.getViewModelSelectedItem() == null) {
                    saveButton.isEnabled = false
                    saveButton.setBackgroundColor(resources.getColor(R.color.timesheet_border))
                } else {
                    saveButton.isEnabled = true
                    saveButton.setBackgroundColor(resources.getColor(R.color.colorAccent))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        minutesEdt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (hoursEdt.text.isNullOrEmpty() || minutesEdt.text.isNullOrEmpty() || noteEdt.text.isNullOrEmpty() && promptSpinner.getViewModelSelectedItem() == null) {
                    saveButton.isEnabled = false
                    saveButton.setBackgroundColor(resources.getColor(R.color.timesheet_border))
                } else {
                    saveButton.isEnabled = true
                    saveButton.setBackgroundColor(resources.getColor(R.color.colorAccent))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Add listener to the spinner to update the save button when an item gets selected
        RxAdapterView.itemSelections(promptSpinner).skip(1).subscribe {
            if (hoursEdt.text.isNullOrEmpty() || minutesEdt.text.isNullOrEmpty() || noteEdt.text.isNullOrEmpty() && promptSpinner.getViewModelSelectedItem() == null) {
                saveButton.isEnabled = false
                saveButton.setBackgroundColor(resources.getColor(R.color.timesheet_border))
            } else {
                saveButton.isEnabled = true
                saveButton.setBackgroundColor(resources.getColor(R.color.colorAccent))
            }
        }

        // Enable or disable save button depending if we typed something in the note or if we have a selected item in the spinner
        noteEdt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (hoursEdt.text.isNullOrEmpty() || minutesEdt.text.isNullOrEmpty() || noteEdt.text.isNullOrEmpty() && promptSpinner.getViewModelSelectedItem() == null) {
                    saveButton.isEnabled = false
                    saveButton.setBackgroundColor(resources.getColor(R.color.timesheet_border))
                } else {
                    saveButton.isEnabled = true
                    saveButton.setBackgroundColor(resources.getColor(R.color.colorAccent))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Set a click listener for the save button.
        saveButton.setOnClickListener {
            // Determine the hour time based on the selected AM/PM button (the selected one is disabled).
            val hourTime = if (!amTv.isEnabled) HourTime.AM else HourTime.PM
            // We get the note and the item from the prompt list (if selected)
            val selectedPrompt = promptList.getOrNull(promptSpinner.getViewModelSelectedItem() ?: -1) ?: ""
            val note = noteEdt.text?.toString() ?: ""
            val separator = if (selectedPrompt.isNotEmpty() && note.isNotEmpty()) " " else ""
            // For example, prompt "Late" with note "traffic" gives "Late traffic". A prompt alone
            // or a note alone is used with no separator.
            val noteWithPerhapsPrompt = selectedPrompt + separator + note
            // Call the saveOnClick function with the selected time picker data.
            saveOnClickListener(
                TimePickerData(
                    hours = hoursEdt.text.toString(),
                    minutes = minutesEdt.text.toString(),
                    hourTime = hourTime,
                    note = noteWithPerhapsPrompt
                )
            )
            // Dismiss the dialog.
            customDialog.dismiss()
        }
    } catch (e: Exception) {
        customDialog?.dismiss()
    }
}

fun Activity.showCancelDialog(messageResource: String, positiveOnClick: (() -> Unit)? = null) {
    val ignoreOkOnClick = positiveOnClick ?: {}

    val dialogView = layoutInflater.inflate(R.layout.dialog_cancel_dialog, null)
    val builder = AlertDialog.Builder(this).setView(dialogView)

    val messageTv = dialogView.findViewById<TextView>(R.id.messageTv)
    messageTv.text = messageResource
    messageTv.gravity = Gravity.CENTER

    val okButton = dialogView.findViewById<Button>(R.id.okBtn)
    val closeButton = dialogView.findViewById<ImageView>(com.elrilix.woodframing.R.id.closeBtn)
    var customDialog: AlertDialog? = null

    try {
        customDialog = builder.show()
        // The size is applied after show so it overrides the layout's own size. The values are raw
        // pixels, not dp.
        customDialog.window?.setLayout(700, 500)

        okButton.setOnClickListener {
            ignoreOkOnClick()
            customDialog.dismiss()
        }

        closeButton.setOnClickListener {
            customDialog.dismiss()
        }
    } catch (e: Exception) {
        customDialog?.dismiss()
    }
}
fun Activity.showCustomAddHoursOrMaterialDialog(
    saveOnClick: ((TimeAndMaterialForTicketData) -> Unit)? = null,
    cancelListener: (() -> Unit)? = null,
    titleOfDialog: String,
    hideHoursField: Boolean
) {
    // If saveOnClick is null, use a listener that does nothing.
    val saveOnClickListener: (TimeAndMaterialForTicketData) -> Unit = saveOnClick ?: {}

    // Inflate the dialog view and build the alert dialog.
    val dialogView = layoutInflater.inflate(R.layout.view_tm_add_hours_or_materials, null)
    val builder = AlertDialog.Builder(this).setView(dialogView)

    val saveButton = dialogView.findViewById<Button>(com.elrilix.woodframing.R.id.saveBtn)
    val closeButton = dialogView.findViewById<ImageView>(com.elrilix.woodframing.R.id.closeBtn)
    val titleTv = dialogView.findViewById<TextView>(R.id.title)
    val laborTv = dialogView.findViewById<TextView>(R.id.laborTv)
    val laborEdt = dialogView.findViewById<EditText>(R.id.laborEdt)
    val numberEdt = dialogView.findViewById<EditText>(R.id.numberEdt)
    val hoursLayout = dialogView.findViewById<LinearLayout>(R.id.hoursLayout)
    val hoursEdt = dialogView.findViewById<EditText>(com.elrilix.woodframing.R.id.hoursEdt)
    val rateEdt = dialogView.findViewById<EditText>(R.id.rateEdt)

    //set the title of dialog
    titleTv.text = titleOfDialog
    if (hideHoursField) {
        laborTv.text = resources.getText(R.string.description)
        laborEdt.hint = resources.getText(R.string.enter_description)
        hoursLayout.visibility = View.GONE
        // With the hours row hidden, "0" keeps the non-empty hours check satisfied, so Save can
        // still be enabled. The value saved for hours is then null rather than 0.
        hoursEdt.setText("0")
    }

    // Set the cancel listener if the user specifies it.
    cancelListener?.let { builder.setOnCancelListener { cancelListener() } }

    // Show the dialog.
    var customDialog: AlertDialog? = null
    try {
        customDialog = builder.show()

        closeButton.setOnClickListener {
            customDialog.dismiss()
        }

        //Labor val
        laborEdt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (laborEdt.text.isNullOrEmpty() || numberEdt.text.isNullOrEmpty() || hoursEdt.text.isNullOrEmpty() || rateEdt.text.isNullOrEmpty()) {
                    saveButton.isEnabled = false
                    saveButton.setBackgroundColor(resources.getColor(R.color.timesheet_border))
                } else {
                    saveButton.isEnabled = true
                    saveButton.setBackgroundColor(resources.getColor(R.color.colorAccent))
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        //Number val
        numberEdt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (laborEdt.text.isNullOrEmpty() || numberEdt.text.isNullOrEmpty() || hoursEdt.text.isNullOrEmpty() || rateEdt.text.isNullOrEmpty()) {
                    saveButton.isEnabled = false
                    saveButton.setBackgroundColor(resources.getColor(R.color.timesheet_border))
                } else {
                    saveButton.isEnabled = true
                    saveButton.setBackgroundColor(resources.getColor(R.color.colorAccent))
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        //Hours val
        hoursEdt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (laborEdt.text.isNullOrEmpty() || numberEdt.text.isNullOrEmpty()|| hoursEdt.text.isNullOrEmpty() || rateEdt.text.isNullOrEmpty()) {
                    saveButton.isEnabled = false
                    saveButton.setBackgroundColor(resources.getColor(R.color.timesheet_border))
                } else {
                    saveButton.isEnabled = true
                    saveButton.setBackgroundColor(resources.getColor(R.color.colorAccent))
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        //Rate val
        val weakReferencedEdittext = WeakReference(rateEdt)
        rateEdt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val watcher: TextWatcher = this
                //Format text to Dollars and parse to Float
                weakReferencedEdittext.get()?.run {
                    // The watcher is detached while setText runs. Otherwise the rewrite would call
                    // afterTextChanged again and reformat its own output without end.
                    removeTextChangedListener(watcher)
                    if(editable != null && editable.toString().isNotEmpty()){
                        // Every "$", "," and "." is stripped, so the digits are read as a count of
                        // cents. For example, "$0.012" becomes "12", which is then formatted as
                        // "$0.12".
                        val cleanString: String = editable.toString().replace("$", "").replace(",", "").replace(".", "").replace(Regex("[^\\d.]"), "").ifEmpty { "0" }
                        // Scale 2 is set before dividing by 100, so the quotient keeps two
                        // decimals. ROUND_FLOOR truncates anything past them.
                        val parsed = BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR)
                        // The value is always formatted with the US locale. This gives a "$"
                        // prefix and "," grouping, whatever the device locale is.
                        val formatted: String? = parsed.divide(BigDecimal(100), BigDecimal.ROUND_FLOOR)?.let { NumberFormat.getCurrencyInstance(
                            Locale.US).format(it) }
                        setText(formatted)
                        // setText puts the cursor at the start. Moving it to the end lets the user
                        // keep typing digits to the right.
                        setSelection(this.getText().length)
                    }
                    // The watcher is reattached even when the text was empty, so the next
                    // keystroke is formatted too.
                    addTextChangedListener(watcher)
                }
                // Every field must be non-empty for saving. The rate check sees the reformatted
                // text.
                if (laborEdt.text.isNullOrEmpty() || numberEdt.text.isNullOrEmpty()|| hoursEdt.text.isNullOrEmpty() || rateEdt.text.isNullOrEmpty()) {
                    saveButton.isEnabled = false
                    saveButton.setBackgroundColor(resources.getColor(R.color.timesheet_border))
                } else {
                    saveButton.isEnabled = true
                    saveButton.setBackgroundColor(resources.getColor(R.color.colorAccent))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })

        saveButton.setOnClickListener {
            // The click is acted on only while the field checks leave the button enabled.
            if (saveButton.isEnabled) {

                saveOnClickListener(
                    TimeAndMaterialForTicketData(
                        labor= laborEdt.text.toString(),
                        number= numberEdt.text.toString().toFloat(),
                        hours = if(hideHoursField){null} else {hoursEdt.text.toString().toFloat()},
                        rate = rateEdt.text.toString().replace("$","").replace(",","").toFloat()
                    )
                )
                // Dismiss the dialog.
                customDialog.dismiss()
            }
        }
    } catch (e: Exception) {
        customDialog?.dismiss()
    }
}

/**
 * Shows a dialog to add a markup percentage.
 * @param saveOnClick lambda function triggered when the save button is clicked.
 * @param markup percent value to mark up project.
 */
fun Activity.showCustomAddMarkupDialog(
    saveOnClick: ((Float) -> Unit)? = null,
    markup: Float
) {
    // If saveOnClick is null, use a listener that does nothing.
    val saveOnClickListener: (Float) -> Unit = saveOnClick ?: {}

    // Inflate the dialog view and build the alert dialog.
    val dialogView = layoutInflater.inflate(R.layout.dialog_tm_edit_markup, null)
    val builder = AlertDialog.Builder(this).setView(dialogView)

    val saveButton = dialogView.findViewById<Button>(com.elrilix.woodframing.R.id.saveBtn)
    val closeButton = dialogView.findViewById<ImageView>(com.elrilix.woodframing.R.id.closeBtn)
    val markupEditText = dialogView.findViewById<EditText>(R.id.inputEt)

    //Preload the current value
    markupEditText.setText("$markup")

    // Show the dialog.
    var customDialog: AlertDialog? = null
    try {
        customDialog = builder.show()

        closeButton.setOnClickListener {
            customDialog.dismiss()
        }

        // Enable the save button only when a markup is entered
        markupEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (markupEditText.text.isNullOrEmpty()) {
                    saveButton.isEnabled = false
                    saveButton.setBackgroundColor(resources.getColor(R.color.timesheet_border))
                } else {
                    saveButton.isEnabled = true
                    saveButton.setBackgroundColor(resources.getColor(R.color.colorAccent))
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        //Check if it is enabled and captures the value print in the Edit Text
        saveButton.setOnClickListener {
            if (saveButton.isEnabled) {
                saveOnClickListener(
                    markupEditText.text.toString().toFloat()
                )
                // Dismiss the dialog.
                customDialog.dismiss()
            }
        }
    } catch (e: Exception) {
        customDialog?.dismiss()
    }
}
