/*
 * Form row for a free-text field backed by a ClearableEditText. bind replaces the editor's
 * contents with the view model's display value. onAttach streams each text change back into the
 * field's currentValue, updates the required marker, sets isChanged, and records this row as the
 * controller's focusedRow when the editor gains focus. When showAskRemoveDialog is true, the clear
 * control asks for confirmation before emptying the text, and the emptied text then flows through
 * the same text-change chain.
 */
package com.elrilix.whitelabel.controller.form

import android.graphics.Typeface
import android.util.Log
import android.view.View
import butterknife.bindView
import com.elrilix.whitelabel.controller.FormController
import com.elrilix.whitelabel.extensions.addToComposite
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import com.elrilix.whitelabel.widget.ClearableEditText
import com.elrilix.woodframing.R
import com.jakewharton.rxbinding.widget.textChanges

open class TextViewHolder(view: View, override var mainController: FormController, private val showAskRemoveDialog: Boolean = true) : FieldBackedViewHolder(view, mainController) {
    companion object {
        const val KEY_TAG = "TextViewHolder"
    }
    fun log(message: String) {
        Log.d(KEY_TAG, message)
    }
    open val editText: ClearableEditText by bindView(R.id.editText)
    /**
     * Captured at construction so that makeTextDefault can undo makeTextItalic, which builds on
     * whatever typeface is current.
     */
    private val defaultEditTextTypeface = editText.typeface

    override fun bind(viewModel: FieldBackedFormFieldViewModel) {
        super.bind(viewModel)
        // Cleared first so that text from the row this holder showed before does not remain;
        // append then adds the display value to the empty field.
        editText.setText("")
        editText.append(viewModel.displayValue())
    }

    override fun makeTextItalic() {
        super.makeTextItalic()
        editText.setTypeface(editText.getTypeface(), Typeface.ITALIC)
    }

    override fun makeTextDefault() {
        super.makeTextDefault()
        editText.setTypeface(defaultEditTextTypeface)
    }

    override fun onAttach() {
        super.onAttach()
        viewModel?.let {
            // RxBinding's textChanges emits the current text on subscription, so the bound value
            // passes through this chain once on attach and then again on each edit.
            addToComposite(editText
                    .textChanges()
                    .map {
                        // Empty text passes true to markRequiredField, so clearing the field
                        // updates the marker at once.
                        markRequiredField(it.isNullOrEmpty())
                        it!!.toString()
                    }
                    .doOnNext { isChanged = true }
                    .bindTo(it.currentValue),
                    compositeSubscription)
            // Only gaining focus is acted on; losing focus leaves focusedRow unchanged.
            editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    fieldInFocus()
                }
            }
        }

        // When showAskRemoveDialog is false, no clear listener is installed here.
        if(showAskRemoveDialog) {
            editText.setOnClearClickTextListener(object : ClearableEditText.OnHandleClearClickTextListener {
                override fun onClearClick() {
                    mainController.showDialog("Remove Text?", "Are you sure you want to remove this text?", "OK", {
                        // Setting empty text emits through textChanges, so currentValue becomes
                        // empty and the required marker updates without further code.
                        editText.setText("")
                    }, "Cancel")
                }
            })
        }

    }

    private fun fieldInFocus() {
        mainController.focusedRow = adapterPosition
    }
}
