/*
 * Shows a form row whose value is chosen outside the row: a location picker screen for address
 * fields, or a date or time dialog for the others. bind wires the add button to the matching
 * picker and the clear button to reset the value. Every pick goes through updateCurrentValue into
 * the view model's currentValue. onAttach subscribes to that value, so the row swaps between the
 * add button and the value container and refreshes the shown text and the required marker. The
 * italic and default styling hooks extend the base holder's title styling to this row's value text
 * and button.
 */
package com.elrilix.whitelabel.controller.form

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import butterknife.bindView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.FormController
import com.elrilix.whitelabel.controller.LocationPickerController
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.extensions.addToComposite
import com.elrilix.whitelabel.util.FormattedDateSetListener
import com.elrilix.whitelabel.util.FormattedTimeSetListener
import com.elrilix.whitelabel.viewmodel.LocationPickerViewModel
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import com.elrilix.whitelabel.viewmodel.form.FormFieldViewModel.ViewType
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.util.Calendar

class ExternalPickerViewHolder(view: View, override var mainController: FormController) : FieldBackedViewHolder(view, mainController) {
    val content by bindView<View>(R.id.containerValue)
    val textView by bindView<TextView>(com.elrilix.woodframing.R.id.textView)
    /**
     * Captured when the holder is built, before any italic is applied, so makeTextDefault can
     * restore the plain face even after repeated binds.
     */
    private val defaultTextViewtTypeface = textView.typeface
    val btnAdd by bindView<Button>(R.id.btnAdd)
    private val defaultbBtnAddTypeface = btnAdd.typeface

    val btnClear by bindView<View>(com.elrilix.woodframing.R.id.btnClear)

    override fun bind(viewModel: FieldBackedFormFieldViewModel) {
        super.bind(viewModel)

        btnAdd.setOnClickListener {
            // Read on each click, so a dialog opens on the current date and time rather than the
            // time of binding.
            val calendar = Calendar.getInstance()
            if (viewModel.viewType == ViewType.ADDRESS) {
                // Shows the dialog when neither fine nor coarse location permission is granted, or
                // when the controller reports location as off. Holding either permission is
                // enough, as long as location is on.
                if ((ActivityCompat.checkSelfPermission(mainController.activity!!, Manifest.permission.ACCESS_FINE_LOCATION) !== PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(mainController.activity!!, Manifest.permission.ACCESS_COARSE_LOCATION) !== PackageManager.PERMISSION_GRANTED) || !mainController.isLocationEnabled()) {
                    mainController.showDialog(
                            "Location Services are disabled:",
                            "Please turn on location services within settings on your device. ",
                            "OK")
                } else {
                    // Records this row's adapter position on the form controller before the picker
                    // screen is pushed.
                    mainController.rowListener = adapterPosition
                    mainController.router.pushController(RouterTransaction.with(LocationPickerController(LocationPickerViewModel.create(), mainController))
                            .pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(HorizontalChangeHandler())
                    )
                }
            } else if (viewModel.viewType == ViewType.TIME) {
                // Opens on the current hour and minute with 24-hour mode off. The chosen value
                // reaches the view model only through the listener's callback.
                val dialog = TimePickerDialog.newInstance(
                        FormattedTimeSetListener { value ->
                            updateCurrentValue(value)
                        },
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE), false)
                dialog.show((mainController.activity!! as AppCompatActivity).supportFragmentManager, "time")
            } else {
                val dialog: DatePickerDialog = DatePickerDialog.newInstance(
                        FormattedDateSetListener { value ->
                            updateCurrentValue(value)
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH))
                dialog.show((mainController.activity!! as AppCompatActivity).supportFragmentManager, "date")
            }
        }
        // Only DATE, TIME and ADDRESS are accepted here. Any other view type throws while binding,
        // so this holder must not be used for other field types.
        btnAdd.setText(when (viewModel.viewType) {
            ViewType.DATE -> R.string.add_date
            ViewType.TIME -> R.string.add_time
            ViewType.ADDRESS -> R.string.set_location
            else -> throw RuntimeException("Invalid view type: ${viewModel.viewType}")
        })
        // Address text may span more, so it gets 15dp. Date and time values get 23dp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, when (viewModel.viewType) {
            ViewType.ADDRESS -> 15
            else -> 23
        }.toFloat())
        // Marks the field as needing a value before clearing it. The value subscription then
        // applies the same marker again from the now-empty text.
        btnClear.setOnClickListener({
            markRequiredField(true)
            updateCurrentValue(null)
        })
    }

    override fun makeTextItalic() {
        super.makeTextItalic()
        textView.setTypeface(textView.typeface, Typeface.ITALIC)
        btnAdd.setTypeface(btnAdd.typeface, Typeface.ITALIC)
    }

    override fun makeTextDefault() {
        super.makeTextDefault()
        textView.typeface = defaultTextViewtTypeface
        btnAdd.typeface = defaultbBtnAddTypeface
    }

    /**
     * super.onAttach must run first: it replaces compositeSubscription, so a subscription added
     * earlier would land in the discarded composite.
     */
    override fun onAttach() {
        super.onAttach()
        viewModel?.let {
            it.currentValue
                    .asObservable()
                    .subscribe {
                        viewModel?.let { viewModel ->
                            btnAdd.setVisible(viewModel.currentValue.value == null)
                            content.setVisible(viewModel.currentValue.value != null)
                            textView.text = viewModel.displayValue()
                            // An empty or null display text marks a required field as missing, and
                            // non-empty text clears the mark.
                            markRequiredField(textView.text.isNullOrEmpty())
                        }
                    }
                    .addToComposite(compositeSubscription)
        }
    }
}
