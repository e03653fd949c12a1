/*
 * Binds a numeric form field to an EditText. bind writes the field's display value into the box,
 * and onAttach streams every later edit back into the view model's current value. The italic and
 * default styling hooks also restyle the box.
 */
package com.elrilix.whitelabel.controller.form

import android.graphics.Typeface
import android.view.View
import android.widget.EditText

import butterknife.bindView

import com.elrilix.whitelabel.controller.FormController
import com.elrilix.whitelabel.extensions.addToComposite
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import com.elrilix.woodframing.R
import com.jakewharton.rxbinding.widget.RxTextView

class NumberViewHolder(view: View, override var mainController: FormController) : FieldBackedViewHolder(view, mainController) {

    val editText: EditText by bindView(R.id.editText)
    /**
     * Captured at construction so makeTextDefault can restore the original face after
     * makeTextItalic has changed it.
     */
    private val defaultEditTextTypeface: Typeface = editText.typeface

    override fun bind(viewModel: FieldBackedFormFieldViewModel) {
        super.bind(viewModel)
        // Clearing first means the append leaves only this field's display value, not text left
        // over from a recycled row.
        editText.setText("")
        editText.append(viewModel.displayValue())
    }

    override fun makeTextItalic() {
        super.makeTextItalic()
        editText.setTypeface(editText.typeface, Typeface.ITALIC)
    }

    override fun makeTextDefault() {
        super.makeTextDefault()
        editText.setTypeface(defaultEditTextTypeface)
    }

    override fun onAttach() {
        super.onAttach()
        viewModel?.apply {
            // RxTextView also emits the current text on subscribe, so on attach and on every edit
            // this flags the required marker when the text is null or empty and marks the model
            // changed.
            val textWatcher = RxTextView.textChanges(editText).map {
                markRequiredField(it.isNullOrEmpty())
                it.toString()
            }.doOnNext { isChanged = true }
            // Edits go into currentValue through a subscription kept in compositeSubscription.
            textWatcher.bindTo(currentValue).addToComposite(compositeSubscription)
        }
    }
}
