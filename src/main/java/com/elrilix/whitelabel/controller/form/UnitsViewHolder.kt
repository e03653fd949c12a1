/*
 * A form row that pairs a numeric text field with a unit spinner and keeps the field's text as the
 * number followed by the chosen unit symbol. The units map goes from spinner label (key) to unit
 * symbol (value). bind resets the field, reloads the spinner and selects the unit found in the
 * display value. onAttach sends text edits to the view model's current value and sends spinner
 * picks to currentUnit, then re-runs the watcher so the suffix follows the new unit. The inner
 * watcher detaches itself while it rewrites the text, so its own setText calls do not re-enter it.
 */
package com.elrilix.whitelabel.controller.form

import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import butterknife.bindView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.FormController
import com.elrilix.whitelabel.extensions.addToComposite
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import com.elrilix.whitelabel.widget.HintArrayAdapter
import com.elrilix.whitelabel.widget.HintSpinner
import com.jakewharton.rxbinding.widget.RxAdapterView
import com.jakewharton.rxbinding.widget.RxTextView
import java.lang.ref.WeakReference

open class UnitsViewHolder(
    view: View,
    override var mainController: FormController,
    val units: Map<String, String>
) : FieldBackedViewHolder(view, mainController) {
    val editText: EditText by bindView(com.elrilix.woodframing.R.id.editText)
    private val defaultEditTextTypeface = editText.typeface
    val watcher: FractionalCurrencyTextWatcher = FractionalCurrencyTextWatcher(editText)
    val spinner: HintSpinner by bindView(R.id.spinner)
    /**
     * Starts at the first unit symbol; first() throws if the map is empty.
     */
    var currentUnit: String = units.values.first()

    override fun bind(viewModel: FieldBackedFormFieldViewModel) {
        super.bind(viewModel)
        // Derives the unit from the display value by dropping characters outside a class built
        // from the printed units collection, then stripping commas and spaces.
        currentUnit = viewModel.displayValue().replace("[^${units.values}]".toRegex(), "")
            .replace(",", "").replace(" ", "")
        // Detaching the watcher first lets the field be cleared without a rewrite pass.
        editText.removeTextChangedListener(watcher)
        editText.setText("")
        editText.addTextChangedListener(watcher)
        // The watcher is attached again before append, so the appended display value is normalised
        // into the "number unit" form.
        editText.append(viewModel.displayValue())
        editText.inputType =
            InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
        spinner.setAdapter(
            HintArrayAdapter(
                mainController.activity!!,
                R.layout.item_spinner_options,
                android.R.id.text1,
                units.keys.toList(),
                R.string.choose_option
            )
        )
        // indexOf gives -1 when the derived unit is not one of the symbols.
        val index = units.values.indexOf(currentUnit)
        spinner.setViewModelSelection(index)
    }


    override fun makeTextItalic() {
        super.makeTextItalic()
        // Italic is applied on top of whatever typeface is current.
        editText.setTypeface(editText.typeface, Typeface.ITALIC)
    }

    override fun makeTextDefault() {
        super.makeTextDefault()
        // Restores the typeface captured at construction, which drops any italic added above.
        editText.setTypeface(defaultEditTextTypeface)
    }

    override fun onAttach() {
        super.onAttach()
        viewModel?.let {
            // Each edit flags an empty required field, sets isChanged and pushes the text into
            // currentValue; the subscription is held in compositeSubscription.
            RxTextView.textChanges(editText)
                .map {
                    markRequiredField(it.isNullOrEmpty())
                    it.toString()
                }
                .doOnNext { isChanged = true }
                .bindTo<String>(it.currentValue)
                .addToComposite(compositeSubscription)

        }
        // isChanged is set before the mapping, so picking the hint placeholder also counts as a
        // change.
        RxAdapterView.itemSelections(spinner)
            .doOnNext { isChanged = true }
            .map {
                if (spinner.selectedItem is HintArrayAdapter.HintPlaceholder) {
                    null
                } else {
                    spinner.selectedItem as String
                }
            }
            .subscribe {
                if (it != null) {
                    // A label maps to its symbol; !! throws if the label is not a key of units.
                    currentUnit = units[it]!!
                }
                // Re-runs the watcher on the current text so the old unit suffix is replaced by
                // the new one.
                watcher.afterTextChanged(editText.editableText)
            }
    }

    // Keeps only the numeric part of the input and appends the current unit to it
    inner class FractionalCurrencyTextWatcher(et: EditText) : TextWatcher {
        /**
         * Holds the field weakly; once it is collected, afterTextChanged does nothing.
         */
        var editTextWeakReference: WeakReference<EditText> = WeakReference(et)

        override fun afterTextChanged(editable: Editable?) {
            if (currentUnit.isEmpty() && units.values.toList().isNotEmpty())
                // Fallback uses the spinner's selected id as an index, e.g. id 1 picks the second
                // symbol.
                currentUnit = units.values.toList()[spinner.selectedItemId.toInt()]
            editTextWeakReference.get()?.let { editText ->
                editText.removeTextChangedListener(this)
                editable?.let {
                    if (it.toString().isNotEmpty()) {
                        // Keeps only digits and dots, which strips the previous space and unit,
                        // e.g. "12.5 ft" becomes "12.5".
                        var cleanString = replaceUnitSymbolToEmpty(it.toString())
                        cleanString = cleanString.replace("[^\\d.]", "")

                        // The last digit or dot marks where the number ends; it is -1 when nothing
                        // is left.
                        val dosIndex = cleanString.indices.lastOrNull { i ->
                            cleanString[i].isDigit() || cleanString[i] == '.'
                        } ?: -1

                        if (cleanString.isNotEmpty()) {
                            // E.g. "12.5" with unit "ft" becomes "12.5 ft".
                            editText.setText("$cleanString $currentUnit")
                        } else {
                            editText.setText("")
                        }
                        if (dosIndex >= 0) {
                            // The cursor goes right after the number and before the unit, e.g.
                            // position 4 for "12.5 ft".
                            editText.setSelection(dosIndex + 1)
                        } else {
                            editText.setSelection(editText.length())
                        }
                    }
                }
                // Re-attached on every path, including a null editable.
                editText.addTextChangedListener(this)
            }
        }

        private fun replaceUnitSymbolToEmpty(str: String): String {
            return str.replace("[^\\d.]".toRegex(), "")
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }


}
