/*
 * Shows a list of observations the user can tick for a batch report, a dropdown for picking the
 * parties observed, and a button that emails the report. onBindView wires the views to the view
 * model: the filter text feeds partySearch, two party adapters (header rows and party rows) are
 * joined in one wrapper adapter for the dropdown, and view-model streams drive the email button,
 * navigation and checkbox refreshes. Ticked observation ids live in viewModel.selectedSet, while
 * ticked party names live in selectedPartySet and the matching party ids in
 * selectedPartyToObservation, so the last two are always rewritten together. The soft input mode
 * is set to pan on enter and to resize on exit.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.SimpleSwapChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.hideKeyboardWithAppWindowToken
import com.elrilix.whitelabel.extensions.showErrorDialog
import com.elrilix.whitelabel.extensions.showNotSynchedEmailDialog
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.util.RxDiffRecyclerViewAdapter
import com.elrilix.whitelabel.util.WrapperRecyclerViewAdapter
import com.elrilix.whitelabel.util.animateDropDown
import com.elrilix.whitelabel.util.animateDropDownArrow
import com.elrilix.whitelabel.util.animateViewToView
import com.elrilix.whitelabel.viewmodel.BatchFinalizeListViewModel
import com.elrilix.whitelabel.viewmodel.MainMenuViewModel
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.textChanges
import com.trello.rxlifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.controller_batch_finalize.view.*
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class BatchFinalizeListController : FilterableListController<Observation, BatchFinalizeListViewModel, BatchViewHolder> {

	override val layoutResId: Int = R.layout.controller_batch_finalize
	override val menuResId: Int = R.menu.support_home
	/**
	 * Both adapters are created in onBindView; headerAdapter shows partiesHeaderList and
	 * dataAdapter shows partiesDataList, and both are refreshed whenever partyAllSelected emits.
	 */
	private var headerAdapter: PartyRxDiffRecyclerViewAdapter? = null
	private var dataAdapter: PartyRxDiffRecyclerViewAdapter? = null
	/**
	 * Copy of the last ACTION_DOWN that landed on empty space in the dropdown; it is recycled on
	 * the next down, so at most one obtained event is held.
	 */
	private var lastRecyclerViewDownTouchEvent: MotionEvent? = null
	/**
	 * Time in ms of the last empty-space tap turned into a chooser click; 0 means none yet, and
	 * later taps within 1500 ms of it are ignored.
	 */
	private var firstTouch = 0L



	constructor(bundle: Bundle) : super(bundle)
	constructor(viewModel: BatchFinalizeListViewModel) : super(viewModel)

	override fun onBindView(view: View) {
		super.onBindView(view)

		// Pan mode lets the keyboard for the filter field shift the window instead of resizing the
		// layout.
		activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
		view.partyChooseEditText.hint = viewModel.config.partyObservedFilterDisplay
		view.partyChooseText.hint = viewModel.config.partyObservedChooseDisplay

		// Seeds the ticked ids with the observations passed in; selectedObservations must be
		// non-null or the !! throws.
		if (viewModel.selectedObservations!!.isNotEmpty()) {
			viewModel.selectedSet.addAll(viewModel.selectedObservations!!)
		}

		// Every edit of the filter field is pushed into partySearch while the view is bound.
		view.partyChooseEditText.textChanges().map { it.toString() }
			.bindToLifecycle(this)
			.bindTo(viewModel.partySearch)

		view.partyChoose.clicks().bindToLifecycle(this).subscribe {
			onBindViewClickLayout(view)
		}

		// The transformer ties the adapter's subscription to the data to this controller's
		// lifecycle.
		headerAdapter = PartyRxDiffRecyclerViewAdapter(
			viewModel.partiesHeaderList.asObservable(),
			//TODO: check if we can find a better way to do this instead of using raw types?
			bindToLifecycle<List<String>>() as Observable.Transformer<List<String>, List<String>>,
			{ partyViewHolder(it) }
		)
		headerAdapter!!.viewBindingSubject.asObservable()
			.bindToLifecycle(this)
			.subscribe {
				// Backgrounds alternate by position: odd positions get primaryListBackground and
				// even ones secondaryListBackground, so position 0 is secondary and 1 is primary.
				it.viewHolder.itemView.setBackgroundColor(
					getColor(if (it.position % 2 != 0) R.color.primaryListBackground else R.color.secondaryListBackground)
				)
				bindHeaderViewHolder(it.viewHolder, it.data)
			}

		dataAdapter = PartyRxDiffRecyclerViewAdapter(
			viewModel.partiesDataList.asObservable(),
			//TODO: check if we can find a better way to do this instead of using raw types?
			bindToLifecycle<List<String>>() as Observable.Transformer<List<String>, List<String>>,
			{ partyViewHolder(it) }
		)
		dataAdapter!!.viewBindingSubject.asObservable()
			.bindToLifecycle(this)
			.subscribe {
				it.viewHolder.itemView.setBackgroundColor(
					getColor(if (it.position % 2 != 0) R.color.primaryListBackground else R.color.secondaryListBackground)
				)
				bindPartyViewHolder(it.viewHolder, it.data)
			}
		// The header adapter is passed first and the data adapter second; the casts let both go
		// into one array of raw ViewHolder adapters.
		val adapterArray = arrayOf(
			headerAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>,
			dataAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
		)
		val wrapperAdapter = WrapperRecyclerViewAdapter(*adapterArray)

		view.btnEmailBatch.clicks()
			.bindToLifecycle(this)
			.subscribe {
				// The analytics event is logged on every tap; with unsynchronized observations,
				// createReport runs only from the dialog's callback.
				viewModel.analytics.eventTapEmailBatchReport()
				if (viewModel.hasUnSynchronizedObservations()) {
					showNotSynchedEmailDialog { viewModel.createReport() }
				} else {
					viewModel.createReport()
				}
			}

		viewModel.reportSending.asObservable()
			.bindToLifecycle(this)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				// The button stays disabled while a report is being sent, so a second tap cannot
				// start another send.
				view.btnEmailBatch.isEnabled = !it
			}

		// skip(1) drops the first value, so only later results lead to navigation or the error
		// dialog.
		viewModel.reportSent.asObservable().skip(1)
			.bindToLifecycle(this)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				if (it) {
					backToHome()
				} else {
					showErrorDialog("An error occurred while saving this report. Please try again.")
				}
			}

		viewModel.partyAllSelected.asObservable()
			.bindToLifecycle(this)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				// Rebinds every row in both adapters so their checkboxes re-read the selection
				// state.
				headerAdapter!!.notifyDataSetChanged()
				dataAdapter!!.notifyDataSetChanged()
			}

		with(view.partyChooseRecycleView) {

			setHasFixedSize(true)
			setLayoutManager(LinearLayoutManager(activity))
			adapter = wrapperAdapter
		}

		// A tap on empty space of the dropdown list acts as a click on the chooser
		view.partyChooseRecycleView.setOnTouchListener { _, motionEvent ->
			var childWasTouched = false
			// A new gesture begins, so the stored down event is released before anything else.
			if (motionEvent.action == MotionEvent.ACTION_DOWN) {
				lastRecyclerViewDownTouchEvent?.recycle()
				lastRecyclerViewDownTouchEvent = null
			}
			if (motionEvent.action == MotionEvent.ACTION_DOWN && view.partyChooseRecycleView.findChildViewUnder(
					motionEvent.x,
					motionEvent.y
				) == null
			) {
				// A copy is kept because the framework may reuse the event object it passes in.
				lastRecyclerViewDownTouchEvent = MotionEvent.obtain(motionEvent)
			} else {
				// An up on empty space counts as a tap only after a stored empty-space down with
				// less than 60 px of movement on each axis; down at (100,200) and up at (140,250)
				// give dx 40 and dy 50, so it counts.
				if (motionEvent.action == MotionEvent.ACTION_UP && view.partyChooseRecycleView.findChildViewUnder(
						motionEvent.x,
						motionEvent.y
					) == null
				) {
					var dx = 0f
					var dy = 0f
					if (lastRecyclerViewDownTouchEvent != null) {
						dx = Math.abs(lastRecyclerViewDownTouchEvent!!.x - motionEvent.x)
						dy = Math.abs(lastRecyclerViewDownTouchEvent!!.y - motionEvent.y)
					}
					val ptsGiven = System.currentTimeMillis()
					if (lastRecyclerViewDownTouchEvent != null && dx < 60 && dy < 60) {
						// A tap clicks partyChoose unless the previous accepted tap was at most
						// 1500 ms earlier.
						if (firstTouch == 0L || ptsGiven - firstTouch > 1500) {
							firstTouch = ptsGiven
							view.partyChoose.callOnClick()
						}
					}
				}
			}
			// childWasTouched is never set to true, so the listener returns false and the
			// RecyclerView still handles every event, including scrolling and row clicks.
			return@setOnTouchListener childWasTouched
		}

		view.recyclerView.setHasFixedSize(true)
	}

	/**
	 * wasHidden is true when the list is visible now, meaning it is about to close; the same flag
	 * drives the text/edit swap, the list and the arrow animation.
	 */
	private fun onBindViewClickLayout(view: View) {
		var wasHidden = (view.partyChooseRecycleView.visibility == View.VISIBLE)
		animateViewToView(
			view.partyChooseText,
			view.partyChooseEditText,
			wasHidden
		)

		animateDropDown(view.partyChooseRecycleView, wasHidden)
		animateDropDownArrow(view.partyChooseDropdownArrow, wasHidden)
		// With no party and no NA ticked the caption is cleared; otherwise it shows the party
		// count plus one for NA, so two parties and NA show 3.
		if (viewModel.selectedPartySet.value.isEmpty() && !viewModel.partyNASelected.value) {
			view.partyChooseText.text = ""
			view.partyChooseText.typeface = ResourcesCompat.getFont(applicationContext!!, R.font.roboto_regular)
		} else {
			var count = viewModel.selectedPartySet.value.count()
			if (viewModel.partyNASelected.value) {
				count = count + 1
			}

			view.partyChooseText.text = resources!!.getString(R.string.items_selected, count.toString())
			view.partyChooseText.typeface = ResourcesCompat.getFont(applicationContext!!, R.font.roboto_medium)
		}
		// The keyboard is hidden only when the dropdown closes.
		if (wasHidden) {
			view.partyChooseEditText.hideKeyboardWithAppWindowToken()
		}
	}

	/**
	 * The input mode is set before super is called, so the window mode already matches the
	 * direction of the change.
	 */
	override fun onChangeStarted(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
		if (changeType.isEnter) {
			activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
		} else {
			activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
		}

		super.onChangeStarted(changeHandler, changeType)
	}

	/**
	 * Replaces the whole back stack with the main menu; it fades only when attached and otherwise
	 * swaps plainly.
	 */
	private fun backToHome() {
		val changeHandler = if (isAttached) {
			FadeChangeHandler()
		} else {
			SimpleSwapChangeHandler()
		}
		router.setRoot(
			RouterTransaction.with(MainMenuController(MainMenuViewModel.create()))
				.pushChangeHandler(changeHandler)
		)
	}

	private fun partyViewHolder(parent: ViewGroup): PartyObservedViewHolder {
		val view = LayoutInflater.from(parent.context)
			.inflate(R.layout.row_party_observed_entry, parent, false)
		return PartyObservedViewHolder(view)
	}

	/**
	 * The click handler reads selectedPartySet at click time, not the checkbox, so the toggle
	 * follows view-model state.
	 */
	private fun bindPartyViewHolder(viewHolder: PartyObservedViewHolder, data: String) {
		viewHolder.partyName.text = data
		viewHolder.checkBox.isChecked = viewModel.selectedPartySet.value.contains(data)
		viewHolder.rootView.clicks().subscribe {
			val checked = viewModel.selectedPartySet.value.contains(data)
			viewHolder.checkBox.isChecked = !checked
			addToPartySet(!checked, data)
		}
	}

	/**
	 * The row equal to the all string selects every party and NA, or clears both;
	 * addToPartySetFromAll runs before partyAllSelected changes, so the refresh it triggers sees
	 * the new party set.
	 */
	private fun bindHeaderViewHolder(viewHolder: PartyObservedViewHolder, data: String) {
		viewHolder.partyName.text = data
		if (data == resources!!.getString(R.string.all)) {
			viewHolder.checkBox.isChecked = viewModel.partyAllSelected.value
			viewHolder.rootView.clicks().subscribe {
				val checked = viewHolder.checkBox.isChecked
				addToPartySetFromAll(!checked)
				viewHolder.checkBox.isChecked = !checked
				viewModel.partyAllSelected.value = !checked
				viewModel.partyNASelected.value = !checked
			}
		} else {
			// Any other header row toggles only partyNASelected.
			viewHolder.checkBox.isChecked = viewModel.partyNASelected.value
			viewHolder.rootView.clicks().subscribe {
				val checked = viewHolder.checkBox.isChecked
				viewHolder.checkBox.isChecked = !checked
				viewModel.partyNASelected.value = !checked
			}
		}
	}

	override fun viewHolder(parent: ViewGroup): BatchViewHolder {
		val view = LayoutInflater.from(parent.context)
			.inflate(R.layout.row_batch_observation, parent, false)
		return BatchViewHolder(view)
	}

	/**
	 * data.id must be non-null; the click handler re-reads selectedSet to decide the new state.
	 */
	override fun bindViewHolder(viewHolder: BatchViewHolder, data: Observation) {
		viewHolder.projectName.text = data.project.name
		viewHolder.assessmentName.text = data.category.name
		viewHolder.dateTextView.text = DateOnlyDate.dateFormat.format(data.createdAt)
		viewHolder.checkBox.isChecked = viewModel.selectedSet.contains(data.id!!)
		viewHolder.rootView.clicks().subscribe {
			val checked = viewModel.selectedSet.contains(data.id!!)
			viewHolder.checkBox.isChecked = !checked
			addToSet(!checked, data.id!!)
		}
	}

	/**
	 * Adds the id when checked and removes it otherwise; a duplicate add or a missing remove
	 * leaves the set unchanged.
	 */
	private fun addToSet(checked: Boolean, l: Long) {
		if (checked) {
			viewModel.selectedSet.add(l)
		} else {
			viewModel.selectedSet.remove(l)
		}
	}

	/**
	 * Clears selectedPartyToObservation, then adds the id of each party whose name is in the new
	 * set, so names {A} with parties A(1), B(2), A(3) give ids 1 and 3; selectedPartySet is
	 * assigned last.
	 */
	private fun addToPartySet(checked: Boolean, partyName: String) {
		var newParty: Set<String>
		if (checked) {
			newParty = viewModel.selectedPartySet.value + partyName
		} else {
			newParty = viewModel.selectedPartySet.value - partyName
		}
		viewModel.selectedPartyToObservation.value.clear()
		val partiesValues = viewModel.parties.value
		for (party in partiesValues) {
			if (newParty.contains(party.name)) {
				viewModel.selectedPartyToObservation.value.add(party.id)
			}
		}
		viewModel.selectedPartySet.value = newParty
	}

	/**
	 * When true, every party's id and name are added; when false, both sets end empty.
	 */
	private fun addToPartySetFromAll(allChecked: Boolean) {
		var newParty = setOf<String>()
		viewModel.selectedPartyToObservation.value.clear()
		if (allChecked) {
			val partiesValues = viewModel.parties.value
			for (party in partiesValues) {
				viewModel.selectedPartyToObservation.value.add(party.id)
				newParty = newParty + party.name
			}
		}
		viewModel.selectedPartySet.value = newParty
	}

	/**
	 * Diffs lists of party name strings, using the name itself as the item identity.
	 */
	inner class PartyRxDiffRecyclerViewAdapter(
		data: Observable<List<String>>,
		lifecycleTransformer: Observable.Transformer<List<String>, List<String>>,
		viewHolderFactory: (parent: ViewGroup) -> PartyObservedViewHolder) :
		RxDiffRecyclerViewAdapter<PartyObservedViewHolder, String>(data, lifecycleTransformer, viewHolderFactory) {

		override fun areItemsTheSame(oldItem: String?, newItem: String?, oldItemPosition: Int, newItemPosition: Int): Boolean {
			return oldItem == newItem
		}

		override fun areContentsTheSame(oldItem: String?, newItem: String?, oldItemPosition: Int, newItemPosition: Int): Boolean {
			// Contents match only when the strings are equal and the position parity is kept, so a
			// row that moves between odd and even positions is rebound and its alternating
			// background repainted.
			return (oldItem?.equals(newItem) ?: false) && (oldItemPosition % 2 == newItemPosition % 2)
		}
	}
}
