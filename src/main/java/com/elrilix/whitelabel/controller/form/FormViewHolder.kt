/*
 * This is the base row for a form field: bind stores the view model, bindUnsafe casts a general
 * field view model to the subclass's type, and attach and detach are empty hooks.
 */
package com.elrilix.whitelabel.controller.form

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.elrilix.whitelabel.viewmodel.form.FormFieldViewModel

abstract class FormViewHolder<ViewModel: FormFieldViewModel>(val view: View) : RecyclerView.ViewHolder(view) {
    var viewModel: ViewModel? = null
    fun bindUnsafe(viewModel: FormFieldViewModel){
        bind(viewModel as ViewModel)
    }
    open fun bind(viewModel: ViewModel){
        this.viewModel = viewModel
    }
    open fun onAttach(){

    }
    open fun onDetach(){

    }
}
