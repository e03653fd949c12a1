package com.elrilix.whitelabel.controller.form

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

import butterknife.bindView

import com.elrilix.whitelabel.controller.FormController
import com.elrilix.whitelabel.model.FormFieldOption
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import com.elrilix.woodframing.R

/**
 * Single-choice field shown as one radio button per option; the value is the chosen option's name.
 */
class RadioButtonViewHolder(view: View, override var mainController: FormController) : FieldBackedViewHolder(view, mainController) {

    val radioGroup: RadioGroup by bindView(R.id.radioGroup)

    override fun bind(viewModel: FieldBackedFormFieldViewModel) {
        super.bind(viewModel)
        // The listener is dropped while the buttons are rebuilt, so restoring the saved choice of
        // a recycled row does not count as a change.
        radioGroup.setOnCheckedChangeListener(null)
        // clearCheck runs while no listener is set, so it reports no change and leaves no stale
        // checked id.
        radioGroup.clearCheck()
        radioGroup.removeAllViews()
        val currentValue = viewModel.currentValue.value?.toString()
        viewModel.options.forEach { option ->
            val radioButton = RadioButton(radioGroup.context)
            // check() needs an id, and generated ids keep each button distinct within the group.
            radioButton.id = View.generateViewId()
            radioButton.text = option.name
            // The tag lets the listener map a checked id back to its option.
            radioButton.tag = option
            radioGroup.addView(radioButton)
            // The value is stored as the option's name; if no name matches, nothing is checked.
            if (option.name == currentValue) {
                radioGroup.check(radioButton.id)
            }
        }
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            val option = group.findViewById<RadioButton>(checkedId)?.tag as FormFieldOption?
            markRequiredField(option == null)
            updateCurrentValue(option?.name)
        }
    }
}
