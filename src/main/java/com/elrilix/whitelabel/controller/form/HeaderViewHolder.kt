/*
 * This row shows a section header's title and an arrow, which points down when the section is
 * collapsed and up when it is expanded. Clicks are passed to the view model, and any touch the
 * layout intercepts records this row as the controller's focused row.
 */
package com.elrilix.whitelabel.controller.form

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import butterknife.bindView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.FormController
import com.elrilix.whitelabel.viewmodel.form.HeaderFormFieldViewModel
import com.elrilix.whitelabel.widget.TouchInterceptingLinearLayout
import rx.subscriptions.CompositeSubscription

class HeaderViewHolder(view: View, var mainController: FormController) : FormViewHolder<HeaderFormFieldViewModel>(view) {
    val headerStatus: ImageView by bindView(R.id.ivHeaderStatus)
    private val textView: TextView by bindView(R.id.tvTitle)

    var compositeSubscription = CompositeSubscription()

    override fun bind(viewModel: HeaderFormFieldViewModel) {
        super.bind(viewModel)

        textView.text = viewModel.title
        if (viewModel.collapsed) {
            headerStatus.setImageResource(R.drawable.ic_keyboard_arrow_down)
        } else {
            headerStatus.setImageResource(R.drawable.ic_keyboard_arrow_up)
        }
        view.setOnClickListener {
            viewModel.onHeaderClick()
        }
        (itemView as TouchInterceptingLinearLayout).setTouchInterceptListener {
            mainController.focusedRow = adapterPosition
        }
    }

    override fun onAttach() {
        // In RxJava 1, a CompositeSubscription that has been unsubscribed cancels anything added
        // to it later. For that reason, each attach disposes of the old set and starts a fresh
        // one.
        compositeSubscription.unsubscribe()
        compositeSubscription = CompositeSubscription()

    }

    override fun onDetach() {
        compositeSubscription.unsubscribe()
    }
}
