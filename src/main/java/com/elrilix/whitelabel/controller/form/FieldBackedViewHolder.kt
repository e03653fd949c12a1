/*
 * Base holder for form rows backed by a view model field, handling the shared title, note button,
 * required-field marker, italic styling and subscription lifecycle. bind sets these up and hooks
 * touches on the row to report the focused position to the form controller. Subclasses write
 * values through updateCurrentValue and adjust the marker through markRequiredField. onAttach
 * installs a fresh CompositeSubscription for subclasses to fill after calling super, and onDetach
 * releases it.
 */
package com.elrilix.whitelabel.controller.form

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import butterknife.bindOptionalView
import butterknife.bindView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.FormController
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.extensions.showCustomNotesDialog
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import com.elrilix.whitelabel.widget.TouchInterceptingLinearLayout
import rx.subscriptions.CompositeSubscription

open class FieldBackedViewHolder(view: View, open var mainController: FormController) : FormViewHolder<FieldBackedFormFieldViewModel>(view) {


    /**
     * Starts true so the first touch reports focus. It is reset by that touch and set again by
     * updateCurrentValue, so focus is reported once per value change.
     */
    protected var isChanged = true
    var compositeSubscription = CompositeSubscription()
    private val textView by bindView<TextView>(com.elrilix.woodframing.R.id.tvTitle)
    private val noteButton by bindOptionalView<View>(R.id.noteButton)

    /**
     * Taken from the title at construction, before italics, so makeTextDefault can undo
     * makeTextItalic.
     */
    private val defaultTextViewTypeface = textView.typeface

    override fun bind(viewModel: FieldBackedFormFieldViewModel) {
        super.bind(viewModel)
        applyNoteButton()
        checkForRequiredField(viewModel)
        (itemView as TouchInterceptingLinearLayout).setTouchInterceptListener {
            if (isChanged) {
                mainController.focusedRow = adapterPosition
                isChanged = false
            }
        }
        if(viewModel.useItalic()) {
            makeTextItalic()
        } else{
            makeTextDefault()
        }
    }

    /**
     * Does nothing to the value while no view model is bound, but still re-arms focus reporting.
     */
    fun updateCurrentValue(newValue: Any?) {
        isChanged = true
        viewModel?.currentValue?.value = newValue
    }

    /**
     * Italic is derived from the current typeface, so a bold title becomes bold italic.
     */
    open fun makeTextItalic() {
        textView.setTypeface(textView.typeface, Typeface.ITALIC)
    }

    open fun makeTextDefault() {
        textView.typeface = defaultTextViewTypeface
    }

    override fun onAttach() {
        // A CompositeSubscription cannot be reused once unsubscribed, which is why a new one is
        // created on every attach.
        compositeSubscription.unsubscribe()
        compositeSubscription = CompositeSubscription()
    }

    override fun onDetach() {
        compositeSubscription.unsubscribe()
    }


    private fun applyNoteButton() {
        val note = viewModel?.formField?.note
        noteButton?.setVisible(!note.isNullOrEmpty())
        noteButton?.setOnClickListener({
            // Rechecks the bound view model's note at click time, but shows the note that was
            // captured when bind ran.
            if (!viewModel?.formField?.note.isNullOrEmpty()) {
                val dialogTitle = mainController.resources!!.getString(R.string.note_dialog_title)
                val noteString = note!!
                mainController.showCustomNotesDialog(dialogTitle, noteString)
            }
        })
    }

    private var isRequired = false
    private var currentRequiredNeeded = false
    private fun checkForRequiredField(viewModelForChecking: FieldBackedFormFieldViewModel) {
        isRequired = viewModelForChecking.required
        // An invalid current value gets an asterisk and the required color on bind. For example,
        // an empty required field titled Date shows as "*Date".
        currentRequiredNeeded =  !viewModelForChecking.isValidCurrentValue()
        val requiredString = if(currentRequiredNeeded) "*" else ""
        textView.text = requiredString + viewModelForChecking.title
        textView.setTextColor(mainController.getColor(if(currentRequiredNeeded) R.color.requiredTitleColor else R.color.formTextColor ))
    }

    /**
     * fieldChanged is the new needs-value state. For example, on a required field currently
     * without a mark, a call with true adds "*" and the required color. A repeated call with true
     * changes nothing, and a field that is not required is never touched.
     */
    protected fun markRequiredField(fieldChanged: Boolean, viewModelForChecking: FieldBackedFormFieldViewModel = viewModel!!) {
        if(isRequired && currentRequiredNeeded != fieldChanged){
            currentRequiredNeeded = fieldChanged
            val requiredString = if(currentRequiredNeeded) "*" else ""
            textView.text = requiredString + viewModelForChecking.title
            textView.setTextColor(mainController.getColor(if(currentRequiredNeeded) R.color.requiredTitleColor else R.color.formTextColor ))
        }

    }
}
