/*
 * A form row that only exposes a divider view bound from the layout; it holds the controller but
 * reads no view model data.
 */
package com.elrilix.whitelabel.controller.form

import android.view.View
import butterknife.bindView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.FormController
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel

class DividerViewHolder(view: View, var mainController: FormController) : FormViewHolder<FieldBackedFormFieldViewModel>(view) {
    val divider: View by bindView(R.id.two_bottom_lines_divider)
}
