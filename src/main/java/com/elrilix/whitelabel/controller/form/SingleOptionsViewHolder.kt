/*
 * Binds a single-choice form field to a spinner whose adapter lists the field's options plus a
 * hint placeholder. After bind installs the adapter, onAttach subscribes to the user's selections
 * and writes the chosen option, or null for the placeholder, into the field value. Only then does
 * it push the stored value into the spinner.
 */
package com.elrilix.whitelabel.controller.form

import android.util.Log
import android.view.View

import butterknife.bindView

import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.FormController
import com.elrilix.whitelabel.extensions.addToComposite
import com.elrilix.whitelabel.model.FormFieldOption
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import com.elrilix.whitelabel.widget.DeselectableHintArrayAdapter
import com.elrilix.whitelabel.widget.DeselectableHintSpinner
import com.jakewharton.rxbinding.widget.itemSelections

open class SingleOptionsViewHolder(view: View, mainController: FormController) : FieldBackedViewHolder(view, mainController) {
    override var mainController: FormController = mainController

    val spinner: DeselectableHintSpinner by bindView(R.id.spinner)

    override fun bind(viewModel: FieldBackedFormFieldViewModel) {
        super.bind(viewModel)

        spinner.adapter = DeselectableHintArrayAdapter(mainController.activity!!, R.layout.item_spinner_options, android.R.id.text1, viewModel.options, R.string.choose_option)
    }

    override fun onAttach() {
        super.onAttach()

        // skip(1) drops the selection that RxBinding emits on subscribe, so attaching does not
        // mark the field as changed. Each later pick flags the field as required when the
        // placeholder is chosen and stores null for it.
        viewModel?.let { viewModel ->
            val spinnerSelectListener =
                            spinner.itemSelections()
                            .skip(1)
                            .map { markRequiredField(spinner.selectedItem is DeselectableHintArrayAdapter.HintPlaceholder)
                                if (spinner.selectedItem is DeselectableHintArrayAdapter.HintPlaceholder) null else spinner.selectedItem as FormFieldOption }
                            .doOnNext { isChanged = true }
                            .subscribe({ viewModel.currentValue.value = it }, this::onSubscribeError)
            spinnerSelectListener.addToComposite(compositeSubscription)
            setSelection(viewModel)
        }
    }

    /**
     * A stored value is matched to the first option whose name equals its toString(). For example,
     * value "B" among options "A" and "B" selects position 1. With no match, indexOfFirst gives
     * -1, which is passed on as it is.
     */
    private fun setSelection(viewModel: FieldBackedFormFieldViewModel){
        if(viewModel.currentValue.value == null) {
            spinner.setViewModelSelection(spinner.adapter.count) // Set empty selection
        } else {
            viewModel.currentValue.value?.let { currentValue ->
                val position = viewModel.options.indexOfFirst { it.name == currentValue.toString() }
                spinner.setViewModelSelection(position)
            }
        }
    }

    private fun onSubscribeError(throwable: Throwable) {
        Log.e(TAG, "Error occurred during processing selected value", throwable)
        throwable.printStackTrace()
    }

    companion object {
        private const val TAG = "SingleOptionsViewHolder"
    }
}
