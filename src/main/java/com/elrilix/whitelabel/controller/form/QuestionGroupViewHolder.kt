/*
 * Shows a group field as one italic button, titled with the group's title, that calls onGroupClick
 * when tapped. Its subscription bag is reset on attach and released on detach.
 */
package com.elrilix.whitelabel.controller.form

import android.graphics.Typeface
import android.view.View
import android.widget.Button

import butterknife.bindView

import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.viewmodel.form.GroupFormFieldViewModel

import rx.subscriptions.CompositeSubscription

class QuestionGroupViewHolder(view: View) : FormViewHolder<GroupFormFieldViewModel>(view) {
    var compositeSubscription = CompositeSubscription()
    val btnAddGroup: Button by bindView(R.id.btnAddGroup)

    override fun bind(viewModel: GroupFormFieldViewModel) {
        super.bind(viewModel)

        btnAddGroup.text = viewModel.title
        btnAddGroup.setTypeface(btnAddGroup.typeface, Typeface.ITALIC)
        btnAddGroup.setOnClickListener {
            viewModel.onGroupClick()
        }

    }

    override fun onAttach() {
        // An unsubscribed CompositeSubscription cannot hold new subscriptions, so a fresh one
        // replaces it on every attach.
        compositeSubscription.unsubscribe()
        compositeSubscription = CompositeSubscription()
    }

    override fun onDetach() {
        compositeSubscription.unsubscribe()
    }
}
