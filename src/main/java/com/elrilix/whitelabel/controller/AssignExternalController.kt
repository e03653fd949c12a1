/*
 * Drives a screen for assigning external users by email, with a search field, a drop-down list of
 * suggestions with checkboxes, and a list of users already chosen. Text typed in the search field
 * flows into the view model, which supplies the suggested and assigned lists; two diffing adapters
 * render them and emit a binding event per row, which the controller handles to fill in each row.
 * Two view-model flags, combined, decide whether to show a format error or an offer to add the
 * typed email as a new contact. Contacts are queried only once READ_CONTACTS is granted, asking
 * the user first if needed.
 */
package com.elrilix.whitelabel.controller

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.bindView

import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.extensions.hideKeyboardWithAppWindowToken
import com.elrilix.whitelabel.extensions.inflate
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.util.animateDropDown
import com.elrilix.whitelabel.util.animateDropDownArrow
import com.elrilix.whitelabel.util.animateViewToView
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.util.RxDiffRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.viewmodel.AssignExternalViewModel
import com.elrilix.whitelabel.widget.ClearableAutoEditText
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.textChanges
import com.trello.rxlifecycle.kotlin.bindToLifecycle

import rx.Observable

/**
 * Both constructors hand their argument to the base controller, which owns the view model.
 */
class AssignExternalController : BaseController<AssignExternalViewModel> {
    constructor(bundle: Bundle) : super(bundle)

    constructor(viewModel: AssignExternalViewModel) : super(viewModel)

    override val layoutResId = R.layout.controller_assign_external

    override val menuResId = R.menu.support_home

    /**
     * Both adapters are created in onBindView and stay null until then.
     */
    private var dataAdapter: UsersAdapter? = null
    private var dataSuggestAdapter: UserSuggestAdapter? = null

    /**
     * These lateinit views are assigned at the start of onBindView, so the show and hide helpers
     * below must not run before it.
     */
    private lateinit var usersChooseRecycleView: View

    private lateinit var addContactBtn: Button
    private lateinit var newContactView: View
    private lateinit var emailFormatErrorTv: TextView
    private lateinit var newEmailDescriptionTv: TextView


    override fun onBindView(view: View) {
        super.onBindView(view)
        // Panning instead of resizing keeps the focused search field visible when the keyboard
        // opens.
        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        addContactBtn = view.findViewById(R.id.btnAddNewContact)
        newContactView = view.findViewById(R.id.newContactView)
        emailFormatErrorTv = view.findViewById(R.id.textErrorContactDescription)
        newEmailDescriptionTv = view.findViewById(R.id.textNewContactDescription)
        usersChooseRecycleView = view.findViewById(com.elrilix.woodframing.R.id.usersChooseRecycleView)

        val userChoose = view.findViewById<ClearableAutoEditText>(R.id.usersChooseEditText)
        // Each text change is sent as a String into usersSearch, which showAddUser later reads
        // back to build its message.
        userChoose.textChanges()
                .map { it.toString() }
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .bindTo(viewModel.usersSearch)

        // This filter returns null for every edit, which accepts input unchanged; assigning the
        // array replaces any filters set earlier on the field.
        view.findViewById<ClearableAutoEditText>(R.id.usersChooseEditText).filters = arrayOf(object : InputFilter {
            override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? = null
        })

        val dropdown = view.findViewById<RelativeLayout>(R.id.usersChooseContainer)
        dropdown.clicks()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe {
                    // The list being visible at the time of the click means it is about to
                    // collapse, so true drives the animations toward the closed state.
                    val dimensionsChange = view.findViewById<RecyclerView>(R.id.usersChooseRecycleView).visibility == View.VISIBLE
                    animateViewToView(view.findViewById(R.id.usersChooseText), view.findViewById(R.id.usersChooseEditText), dimensionsChange)
                    animateDropDown(view.findViewById(R.id.usersChooseRecycleView), dimensionsChange)
                    animateDropDownArrow(view.findViewById(R.id.usersChooseDropdownArrow), dimensionsChange)
                    // The keyboard is hidden only when collapsing; opening leaves it as it is.
                    if (dimensionsChange)
                        hideKeyboardWithAppWindowToken(view.findViewById<ClearableAutoEditText>(R.id.usersChooseEditText))
                }


        val dataSuggested = viewModel.dataSuggested

        dataSuggestAdapter = UserSuggestAdapter(dataSuggested.asObservable(), bindToLifecycle(),
                { parent -> UserSuggestViewHolder(parent.inflate(R.layout.row_suggest_assign_internal_user)) })

        dataSuggestAdapter!!
                .viewBindingSubject
                .asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe { data ->
                    val user = (data.data as ExternalUser)
                    // Rows alternate colours by position parity: position 0 gets the primary
                    // background, position 1 the secondary, position 2 the primary again.
                    val backgroundColor = if (data.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground

                    (data.viewHolder as UserSuggestViewHolder).itemView.setBackgroundColor(getColor(backgroundColor))
                    (data.viewHolder as UserSuggestViewHolder).userName.text = formUserString(user)
                    (data.viewHolder as UserSuggestViewHolder).selected.isChecked = viewModel.assignedUsers.value.any {
                        (user.id != null && it.id == user.id) || (user._id != null && it._id == user._id) ||
                                (user.id == null && user._id == null && it.email.equals(user.email, true))
                    }
                    (data.viewHolder as UserSuggestViewHolder).selected.setOnClickListener {
                        // The checkbox state is computed only at bind time, so it reflects
                        // assignedUsers again only when the row is rebound.
                        viewModel.onToggleAssignedUser(user)
                    }

                }

        view.findViewById<RecyclerView>(R.id.usersChooseRecycleView).layoutManager = LinearLayoutManager(activity!!)
        view.findViewById<RecyclerView>(R.id.usersChooseRecycleView).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.usersChooseRecycleView).adapter = dataSuggestAdapter


        val userData = viewModel.assignedUsers

        // Rows of this list come from assignedUsers, the same list the suggestion checkboxes are
        // tested against.
        dataAdapter = UsersAdapter(userData.asObservable(), bindToLifecycle(),
                { parent -> UsersViewHolder(parent.inflate(R.layout.row_assign_internal_user)) })

        dataAdapter!!
                .viewBindingSubject
                .asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe { data ->
                    val user = (data.data as ExternalUser)
                    val backgroundColor = if (data.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground

                    (data.viewHolder as UsersViewHolder).itemView.setBackgroundColor(getColor(backgroundColor))
                    (data.viewHolder as UsersViewHolder).userName.text = formUserString(user)

                    (data.viewHolder as UsersViewHolder).btnDelete.clicks()
                            .subscribe {
                                // After removing the user, the whole suggestion list is redrawn so
                                // its checkboxes are recomputed and the removed user shows
                                // unchecked.
                                viewModel.deleteAssignedUser(user)
                                view.findViewById<RecyclerView>(R.id.usersChooseRecycleView).adapter!!.notifyDataSetChanged()
                            }
                }

        view.findViewById<RecyclerView>(R.id.selectedRecyclerView).layoutManager = LinearLayoutManager(activity!!)
        view.findViewById<RecyclerView>(R.id.selectedRecyclerView).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.selectedRecyclerView).adapter = dataAdapter

        view.findViewById<Button>(R.id.btnAssignIssue).setOnClickListener { assignUsers() }
        view.findViewById<Button>(R.id.btnAssignCancel).setOnClickListener { closeAssign() }

        doQueryWithContactsPermission()


        // combineLatest emits only after both flags have emitted once, then on every change of
        // either; the format error wins over the uniqueness result.
        Observable.combineLatest(viewModel.hasErrorEmail.asObservable(), viewModel.hasUniqueEmail.asObservable(), CombinePair<Boolean, Boolean>())
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe {
                    if (it.first) {
                        showEmailError()
                    }else{
                        // With a valid email, a true uniqueness flag offers to add it as a
                        // contact; false hides the offer.
                        if (it.second) {
                            showAddUser()
                        }else{
                            hideAddUser()
                        }
                    }
                }


        addContactBtn.setOnClickListener {

            // Clearing the field afterwards pushes an empty string into usersSearch through the
            // text-change stream.
            viewModel.addNewContact()

            view.findViewById<ClearableAutoEditText>(R.id.usersChooseEditText).setText("")
        }

    }

    private fun showEmailError() {
        addContactBtn.visibility = View.GONE
        newContactView.visibility = View.VISIBLE
        emailFormatErrorTv.visibility = View.VISIBLE
        newEmailDescriptionTv.visibility = View.GONE
    }

    private fun showAddUser() {
        addContactBtn.visibility = View.VISIBLE
        newContactView.visibility = View.VISIBLE
        emailFormatErrorTv.visibility = View.GONE
        newEmailDescriptionTv.visibility = View.VISIBLE

        // The typed text is wrapped in quotes and both spans cover the quotes too; for "bob" the
        // quoted form has length 5, so characters 0 to 5 are bold and black.
        val invitedUserName = "\"${viewModel.usersSearch.value}\""
        val builder = SpannableString("$invitedUserName doesn't exist.")
        val foregroundSpan = ForegroundColorSpan(getColor(R.color.black))
        builder.setSpan(StyleSpan(Typeface.BOLD), 0, invitedUserName.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        builder.setSpan(foregroundSpan, 0, invitedUserName.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        newEmailDescriptionTv.text = builder
    }

    private fun hideAddUser() {
        // INVISIBLE keeps the view's space in the layout, unlike GONE, and the visibility of the
        // button and texts inside it is left as it was.
        newContactView.visibility = View.INVISIBLE
    }

    private fun formUserString(user: ExternalUser): String {

        // A width of 1 only pads to at least one character, so an empty email shows as a single
        // space.
        return "%1s".format(user.email)

    }

    private fun assignUsers() {


        // The screen closes only after the update emits; on an error it stays open.
        viewModel.updateAnswer().subscribe({
            // Failures are swallowed by the empty error handler.
            router.handleBack()
        }, { })


    }

    /**
     * Leaves without calling updateAnswer, so the selection is not saved.
     */
    fun closeAssign() {
        router.handleBack()
    }


    private fun doQueryWithContactsPermission() {

        // When permission is already granted the view model is told directly; otherwise a dialog
        // explains the need, and only its OK button triggers the system request.
        if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {

            viewModel.onContactsPermissionGranted()

        } else {

            // Cancel dismisses without requesting, so no contacts are queried.
            showDialog("Request contact permission", "Please provide access to contacts",
                    "OK", { requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), AssignToController.REQUEST_PERMISSION_CONTACTS) },
                    "Cancel")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The request code is shared with AssignToController; any other code goes to the base
        // class.
        if (requestCode == AssignToController.REQUEST_PERMISSION_CONTACTS) {
            // On a grant this re-enters doQueryWithContactsPermission, which now takes the granted
            // branch; a denial or an empty result does nothing.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doQueryWithContactsPermission()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Holds the title and delete button of one assigned-user row.
     */
    class UsersViewHolder(view: View) : RxViewHolder(view) {
        val userName by bindView<TextView>(com.elrilix.woodframing.R.id.tvTitle)
        val btnDelete by bindView<Button>(R.id.btnDelete)
    }

    /**
     * Holds the title and checkbox of one suggestion row.
     */
    class UserSuggestViewHolder(view: View) : RxViewHolder(view) {
        val userName by bindView<TextView>(com.elrilix.woodframing.R.id.tvTitle)
        val selected by bindView<AppCompatCheckBox>(R.id.cbSelectUser)
    }

    inner class UsersAdapter(data: Observable<List<ExternalUser>>, lifecycleTransformer: Observable.Transformer<List<ExternalUser>, List<ExternalUser>>,
                             viewHolderFactory: (ViewGroup) -> UsersViewHolder)
        : RxDiffRecyclerViewAdapter<UsersViewHolder, ExternalUser>(data, lifecycleTransformer, viewHolderFactory) {

        /**
         * Items match by equals, so a user counts as the same row only when equal in every
         * compared field.
         */
        override fun areItemsTheSame(oldItem: ExternalUser?, newItem: ExternalUser?, oldPosition: Int, newPosition: Int): Boolean = oldItem == newItem

        /**
         * Parity is part of the content check so a row that moves between an even and odd
         * position, such as from 2 to 3, is rebound and recoloured.
         */
        override fun areContentsTheSame(oldItem: ExternalUser?, newItem: ExternalUser?, oldPosition: Int, newPosition: Int): Boolean = oldItem?.equals(newItem) == true && oldPosition % 2 == newPosition % 2
    }

    inner class UserSuggestAdapter(data: Observable<List<ExternalUser>>, lifecycleTransformer: Observable.Transformer<List<ExternalUser>, List<ExternalUser>>,
                                   viewHolderFactory: (ViewGroup) -> UserSuggestViewHolder)
        : RxDiffRecyclerViewAdapter<UserSuggestViewHolder, ExternalUser>(data, lifecycleTransformer, viewHolderFactory) {

        /**
         * Same equality rule as the assigned list.
         */
        override fun areItemsTheSame(oldItem: ExternalUser?, newItem: ExternalUser?, oldPosition: Int, newPosition: Int): Boolean = oldItem == newItem

        /**
         * Parity again forces a rebind when a suggestion moves between even and odd positions,
         * which also refreshes its checkbox.
         */
        override fun areContentsTheSame(oldItem: ExternalUser?, newItem: ExternalUser?, oldPosition: Int, newPosition: Int): Boolean = oldItem?.equals(newItem) == true && oldPosition % 2 == newPosition % 2
    }
}
