/*
 * Shows a money amount as a numeric EditText next to a currency spinner, for one form field view
 * model. bind works out the starting currency from the symbol in the display value, refills the
 * text through the watcher and selects the matching spinner row. onAttach sends text changes to
 * the view model and, on each spinner pick, updates currentCurrency and reformats the text. The
 * watcher and the spinner share currentCurrency.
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
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency

class CurrencyViewHolder(view: View,
                         override var mainController: FormController
) : FieldBackedViewHolder(view,
        mainController) {

    val editText: EditText by bindView(com.elrilix.woodframing.R.id.editText)
    /**
     * Saved at construction so makeTextDefault can undo the italic style that makeTextItalic
     * applies.
     */
    private val defaultEditTextTypeface: Typeface
    val watcher: FractionalCurrencyTextWatcher

    val spinner: HintSpinner by bindView<HintSpinner>(R.id.spinner)
    /**
     * The watcher reads this on every reformat; it starts as the map's first entry (USD) until
     * bind or the spinner changes it.
     */
    var currentCurrency: Currency

    init {
        defaultEditTextTypeface = editText.typeface
        watcher = FractionalCurrencyTextWatcher(editText)
        currentCurrency = CURRENCY_TYPE.values.first()
    }

    override fun bind(viewModel: FieldBackedFormFieldViewModel) {
        super.bind(viewModel)
        // Removes every character except €, £, ₣, C and $, so "€12.50" gives "€"; only an exact
        // match picks a currency, and anything else, including a bare "$", falls to USD.
        val unitSymbol = viewModel.displayValue().replace("[^€£₣C$]".toRegex(), "")
        currentCurrency = when (unitSymbol) {
            "€" -> Currency.getInstance("EUR")
            "£" -> Currency.getInstance("GBP")
            "₣" -> Currency.getInstance("CHF")
            "C$" -> Currency.getInstance("CAD")
            else -> Currency.getInstance("USD")
        }

        // The watcher is detached while the field is cleared so the empty text is not reformatted,
        // then reattached so the appended display value passes through it and comes out formatted
        // in currentCurrency.
        editText.removeTextChangedListener(watcher)
        editText.setText("")
        editText.addTextChangedListener(watcher)
        editText.append(viewModel.displayValue())
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        val adapter = HintArrayAdapter(mainController.activity!!,
                R.layout.item_spinner_options,
                android.R.id.text1,
                CURRENCY_TYPE.keys.toList(),
                R.string.choose_option)
        this.spinner.adapter = adapter
        // Map iteration follows insertion order, so this index matches the position of the same
        // currency's name in the key list given to the adapter.
        spinner.setViewModelSelection(CURRENCY_TYPE.values.indexOf(this.currentCurrency))
    }

    override fun makeTextItalic() {
        super.makeTextItalic()
        editText.setTypeface(editText.typeface, Typeface.ITALIC)
    }

    override fun makeTextDefault() {
        super.makeTextDefault()
        editText.typeface = defaultEditTextTypeface
    }

    override fun onAttach() {
        super.onAttach()
        viewModel?.let { currentViewModel ->
            RxTextView.textChanges(editText)
                    .map { text ->
                        markRequiredField(text?.isEmpty() ?: true)
                        text.toString()
                    }
                    .doOnNext { isChanged = true }
                    .bindTo(currentViewModel.currentValue)
                    .addToComposite(compositeSubscription)
        }

        RxAdapterView.itemSelections(spinner)
                .doOnNext { isChanged = true }
                .map {
                    // The hint row maps to null, which leaves currentCurrency unchanged but still
                    // counts as a change.
                    if (spinner.selectedItem is HintArrayAdapter.HintPlaceholder) {
                        null
                    } else {
                        spinner.selectedItem as String
                    }
                }
                .subscribe {
                    if (it != null) {
                        currentCurrency = CURRENCY_TYPE[it]!!
                    }
                    // Reformats the current text so the shown symbol follows the newly chosen
                    // currency.
                    watcher.afterTextChanged(editText.editableText)
                }
    }

    // Treats every typed digit as part of the amount in cents and reformats the field as currency.
    inner class FractionalCurrencyTextWatcher(et: EditText) : TextWatcher {

        var editTextWeakReference: WeakReference<EditText> = WeakReference(et)

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

        }

        /**
         * Works on digits only: "$12.345" becomes "12345", then 12345.00, then 123.45 after a
         * floor division by 100, formatted as e.g. "$123.45". The listener is removed first
         * because setText would otherwise call this method again, and it is re-added on every exit
         * path.
         */
        override fun afterTextChanged(editable: Editable?) {
            val editText = editTextWeakReference.get() ?: return
            editText.removeTextChangedListener(this)
            if (editable == null || editable.toString().isEmpty()) {
                editText.addTextChangedListener(this)
                return
            }
            val editableString = replaceUnitSymbolToEmpty(editable.toString())
                    .replace(",", "")
                    .replace(".", "")
                    .replace("[^\\d.]", "")
            if (editableString.isEmpty()) {
                editText.addTextChangedListener(this)
                return
            }

            val decimal = BigDecimal(editableString).setScale(2, BigDecimal.ROUND_FLOOR)
            val fractionAmount = decimal.divide(BigDecimal(100), BigDecimal.ROUND_FLOOR) ?: return

            val formatCurrency = NumberFormat.getCurrencyInstance()
            formatCurrency.currency = currentCurrency
            var formattedCurrencyAmount = formatCurrency.format(fractionAmount)
            // Turns currency codes the formatter may output into the symbols that bind recognises,
            // so a later bind maps the text back to the same currency.
            if (formattedCurrencyAmount.contains("CHF"))
                formattedCurrencyAmount = formattedCurrencyAmount.replace("CHF", "₣")
            if (formattedCurrencyAmount.contains("CA"))
                formattedCurrencyAmount = formattedCurrencyAmount.replace("CA", "C")

            editText.setText(formattedCurrencyAmount)
            // Moves the cursor to the end so newly typed digits are added to the end of the
            // amount.
            editText.setSelection(editText.length())
            editText.addTextChangedListener(this)
        }

        private fun replaceUnitSymbolToEmpty(str: String): String {
            return str.replace("[^\\d.]".toRegex(), "")
        }
    }

    companion object {
        /**
         * The keys feed the spinner and the lookups in onAttach; the values are matched by
         * position in bind.
         */
        private val CURRENCY_TYPE: Map<String, Currency> = mapOf(
                "Dollars" to Currency.getInstance("USD"),
                "Euro" to Currency.getInstance("EUR"),
                "Swiss Franc" to Currency.getInstance("CHF"),
                "British Pound" to Currency.getInstance("GBP"),
                "Canadian Dollar" to Currency.getInstance("CAD")
        )
    }

}
