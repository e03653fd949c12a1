/*
 * A screen for picking internal users and assigning them. Text typed in the search field goes to
 * the view model's usersSearch, and the view model's dataSuggested list fills a drop-down of
 * checkbox rows, while assignedUsers fills a second list of rows with delete buttons. Each adapter
 * emits row bindings through viewBindingSubject, and the controller fills the row views in those
 * subscriptions. onBindView must run after the view model is set, since it dereferences viewModel
 * with !!. The issue button saves through updateAnswer and leaves on success; cancel leaves
 * without saving.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.bindView

import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.hideKeyboardWithAppWindowToken
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.util.animateDropDown
import com.elrilix.whitelabel.util.animateDropDownArrow
import com.elrilix.whitelabel.util.animateViewToView
import com.elrilix.whitelabel.util.RxDiffRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.viewmodel.AssignInternalViewModel
import com.elrilix.whitelabel.widget.ClearableAutoEditText
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.textChanges
import com.trello.rxlifecycle.kotlin.bindToLifecycle

import rx.Observable

class AssignInternalController : BaseController<AssignInternalViewModel> {

    override val layoutResId = R.layout.controller_assign_internal
    override val menuResId = R.menu.support_home
    /**
     * Both adapters are created in onBindView, so they stay null until the view is bound.
     */
    private var dataAdapter: UsersAdapter? = null
    private var dataSuggestAdapter: UserSuggestAdapter? = null



    constructor(bundle: Bundle) : super(bundle)
    constructor(viewModel: AssignInternalViewModel) : super(viewModel)

    override fun onBindView(view: View) {
        super.onBindView(view)
        // With ADJUST_PAN the window shifts up when the keyboard opens, instead of resizing the
        // layout under the drop-down.
        this.activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // Each text change is turned into a String and bound to usersSearch. The stream stops with
        // the controller's lifecycle, and events arriving faster than they are consumed are
        // dropped.
        view.findViewById<ClearableAutoEditText>(R.id.usersChooseEditText)
                .textChanges()
                .map { text -> text.toString() }
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .bindTo(viewModel!!.usersSearch)

        view.findViewById<RelativeLayout>(R.id.usersChooseContainer)
                .clicks()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe {
                    // The visibility is read before any animation starts, so all three helpers get
                    // the state from before this tap.
                    val visible = (view.findViewById<RecyclerView>(R.id.usersChooseRecycleView)).visibility == View.VISIBLE

                    val targetView: TextView = view.findViewById<TextView>(R.id.usersChooseText)
                    val sourceView: ClearableAutoEditText = view.findViewById<ClearableAutoEditText>(R.id.usersChooseEditText)
                    animateViewToView(targetView, sourceView, visible)
                    animateDropDown(view.findViewById<RecyclerView>(R.id.usersChooseRecycleView), visible)
                    animateDropDownArrow(view.findViewById<ImageView>(R.id.usersChooseDropdownArrow), visible)
                    // The keyboard is hidden only when the list was visible at the moment of the
                    // tap.
                    if (visible) hideKeyboardWithAppWindowToken(view.findViewById<ClearableAutoEditText>(R.id.usersChooseEditText))
                }

        // The lifecycle transformer ends the suggestion stream when the controller's lifecycle
        // ends.
        dataSuggestAdapter = UserSuggestAdapter(viewModel!!.dataSuggested.asObservable(), this.bindToLifecycle()) { parent ->
            val suggestedView = LayoutInflater.from(parent.context).inflate(R.layout.row_suggest_assign_internal_user, parent, false)
            UserSuggestViewHolder(suggestedView)
        }

        dataSuggestAdapter!!.viewBindingSubject.asObservable()
            .bindToLifecycle(this@AssignInternalController)
            .onBackpressureDrop()
            .subscribe { viewBinding ->
                val data = viewBinding.data
                // The cast holds because this adapter's factory only creates
                // UserSuggestViewHolder.
                val viewHolder = viewBinding.viewHolder as UserSuggestViewHolder
                val pos = viewBinding.position

                // Rows alternate backgrounds by parity: position 4 gives 4 % 2 = 0 and the primary
                // color, position 5 gives the secondary color.
                viewHolder.itemView.setBackgroundColor(getColor(
                    if (pos % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground))
                // Here %1s is a minimum width of 1, not an argument index, so the arguments fill
                // the slots in order, for example first "Ann", last "Lee" and company "Lab" give
                // "Ann Lee, Lab".
                viewHolder.userName.text = String.format("%1s %2s, %3s", data.firstName, data.lastName, data.companyName)
                // Users match by id, not by equality. The !! throws if assignedUsers holds no
                // value yet.
                viewHolder.selected.isChecked = viewModel?.assignedUsers?.value!!.any { it.id == data.id }

                // The listener is set again on every bind, so a recycled holder toggles the user
                // it shows now.
                viewHolder.selected.setOnClickListener {
                    viewModel?.onToggleAssignedUser(data)
                }
            }

        view.findViewById<RecyclerView>(R.id.usersChooseRecycleView).layoutManager = LinearLayoutManager(this.activity!!)
        view.findViewById<RecyclerView>(R.id.usersChooseRecycleView).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.usersChooseRecycleView).adapter = dataSuggestAdapter

        // Same wiring as the suggestions, but fed from assignedUsers, so this list changes
        // whenever the view model adds or removes a user.
        dataAdapter = UsersAdapter(viewModel!!.assignedUsers.asObservable(), this.bindToLifecycle()) { parent ->
            val assignedView: View? = LayoutInflater.from(parent.context).inflate(R.layout.row_assign_internal_user, parent, false)
            UsersViewHolder(assignedView!!)
        }

        dataAdapter!!.viewBindingSubject.asObservable()
            .bindToLifecycle(this@AssignInternalController)
            .onBackpressureDrop()
            .subscribe { viewBinding ->
                val data = viewBinding.data
                val viewHolder = viewBinding.viewHolder as UsersViewHolder
                val pos = viewBinding.position
                viewHolder.itemView.setBackgroundColor(getColor(if (pos % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground))
                viewHolder.userName.text = String.format("%1s %2s, %3s", data.firstName, data.lastName, data.companyName)

                // A new clicks subscription is made on each bind of this holder.
                viewHolder.btnDelete.clicks().subscribe {
                    viewModel!!.deleteAssignedUser(data)
                    // Refresh the suggestion list so its checkboxes reflect the removal
                    view.findViewById<RecyclerView>(R.id.usersChooseRecycleView).adapter!!.notifyDataSetChanged()
                }

            }

        view.findViewById<RecyclerView>(R.id.selectedRecyclerView).layoutManager = LinearLayoutManager(this.activity!!)
        view.findViewById<RecyclerView>(R.id.selectedRecyclerView).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.selectedRecyclerView).adapter = dataAdapter

        view.findViewById<Button>(R.id.btnAssignIssue).setOnClickListener { this.assignUsers() }
        view.findViewById<Button>(R.id.btnAssignCancel).setOnClickListener { this.closeAssign() }
    }

    /**
     * On success the router goes back. The empty error handler ignores any failure, so the screen
     * stays open.
     */
    private fun assignUsers() {
        viewModel!!.updateAnswer()
            .subscribe({
                router.handleBack()
            }, { })
    }

    /**
     * Leaves the screen without calling updateAnswer, so nothing is saved.
     */
    fun closeAssign() {
        router.handleBack()
    }

    /**
     * Diff rules for the assigned list. Items match by equality. Contents also require equal
     * position parity, so a row that moves from 2 to 3 (0 vs 1) counts as changed and is rebound,
     * which updates its alternating background.
     */
    inner class UsersAdapter
        (
            data: Observable<List<InternalUser>>,
            lifecycleTransformer: Observable.Transformer<List<InternalUser>, List<InternalUser>>,
            viewHolderFactory: (parent: ViewGroup) -> AssignInternalController.UsersViewHolder
        ) :
        RxDiffRecyclerViewAdapter<UsersViewHolder, InternalUser>(data, lifecycleTransformer, viewHolderFactory) {

        override fun areItemsTheSame(oldItem: InternalUser?, newItem: InternalUser?, oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: InternalUser?, newItem: InternalUser?, oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Elvis binds tighter than &&, so a null old item gives false before the parity check.
            return oldItem?.equals(newItem) ?: false &&
                    oldItemPosition % 2 == newItemPosition % 2
        }
    }

    /**
     * Uses the same diff rules as UsersAdapter, so suggestion rows that move to a position of the
     * other parity are rebound and take the right background.
     */
    inner class UserSuggestAdapter(
        data: Observable<List<InternalUser>>,
        lifecycleTransformer: Observable.Transformer<List<InternalUser>, List<InternalUser>>,
        viewHolderFactory: (parent: ViewGroup) -> AssignInternalController.UserSuggestViewHolder
    ) :
        RxDiffRecyclerViewAdapter<UserSuggestViewHolder, InternalUser>(data, lifecycleTransformer, viewHolderFactory) {

        override fun areItemsTheSame(oldItem: InternalUser?, newItem: InternalUser?, oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: InternalUser?, newItem: InternalUser?, oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItem?.equals(newItem) ?: false &&
                    oldItemPosition % 2 == newItemPosition % 2
        }
    }

    /**
     * The views are looked up lazily through bindView. The title id comes from the
     * com.elrilix.woodframing R class, while the button id comes from this module's R.
     */
    class UsersViewHolder(itemView: View) : RxViewHolder(itemView) {
        val userName: TextView by bindView(com.elrilix.woodframing.R.id.tvTitle)
        val btnDelete: Button by bindView(R.id.btnDelete)
    }

    /**
     * The row holder for suggestions, where the checkbox takes the place of the delete button.
     */
    class UserSuggestViewHolder(itemView: View) : RxViewHolder(itemView) {
        val userName: TextView by bindView(com.elrilix.woodframing.R.id.tvTitle)
        val selected: AppCompatCheckBox by bindView(R.id.cbSelectUser)
    }

}
