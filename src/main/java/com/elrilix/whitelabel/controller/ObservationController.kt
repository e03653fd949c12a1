/*
 * Shows one observation's questions as a list that can be searched and swiped, with a
 * general-notes header above the question cards and a signatures/email/finish footer below them.
 * `onBindView` wires the view model's observables into the three adapters, the search box, the
 * swipe gestures and a network-connectivity stream. Each question row gets a fresh
 * `QuestionCardViewModel` each time it is bound. Search, clear and the footer buttons run only
 * when the expanded card passes `showValidationErrorOr`. `rowListener` remembers which row asked
 * for an image or an assignee so the later callback reaches that row. Scroll position and that row
 * index are saved and restored across view and instance state.
 */
package com.elrilix.whitelabel.controller

import android.Manifest
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.Button
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.draw.DrawController
import com.elrilix.whitelabel.controller.observation.QuestionCardView
import com.elrilix.whitelabel.extensions.addToComposite
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.hideKeyboard
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.extensions.showErrorDialog
import com.elrilix.whitelabel.extensions.showKeyboard
import com.elrilix.whitelabel.extensions.showUnSynchronizedDataDialog
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.model.ExternalContact
import com.elrilix.whitelabel.model.ObservationNote
import com.elrilix.whitelabel.model.QuestionAnswer
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.util.HeaderFooterContainingRecyclerViewAdapter
import com.elrilix.whitelabel.util.QuestionSwipeGestureCallback
import com.elrilix.whitelabel.util.RxDiffRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.util.TopSnappingLinearLayoutManager
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.ObservationListViewModel
import com.elrilix.whitelabel.viewmodel.ObservationViewModel
import com.elrilix.whitelabel.viewmodel.PhotoViewerViewModel
import com.elrilix.whitelabel.viewmodel.SignatureViewModel
import com.elrilix.whitelabel.viewmodel.observation.QuestionCardViewModel
import com.elrilix.whitelabel.widget.MultiTextContainer
import com.elrilix.whitelabel.widget.SyncMultiImageContainerRecycled
import com.github.pwittchen.reactivenetwork.library.Connectivity
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.editorActionEvents
import com.jakewharton.rxbinding.widget.textChanges
import kotlinx.android.synthetic.main.controller_observation.view.*
import kotlinx.android.synthetic.main.row_question.view.*
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.PublishSubject
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import java.util.concurrent.TimeUnit

class ObservationController : MediaPickingController<ObservationViewModel>, DrawController.DrawCompleteListener,
        AssignToController.AssignToListener {

    /**
     * Forwards the picked email only when a row is waiting. `rowListener` is cleared either way,
     * so a later pick with no new request is dropped.
     */
    override fun onAssignToPicked(email: String) {
        if(rowListener != null) {
            viewModel.onAssignToPicked(email, rowListener!!)
        }
        rowListener = null
    }

    companion object {
        /**
         * Bundle keys: the row index goes into instance state, and the layout-manager snapshot and
         * first visible row go into view state.
         */
        val KEY_ROW_LISTENER = "ObservationController.rowListener"
        val KEY_LAYOUT_MANAGER_STATE = "ObservationController.layoutManagerState"
        val KEY_VISIBLE_ROW = "ObservationController.visibleRow"
    }

    override val layoutResId: Int
        get() = R.layout.controller_observation

    /**
     * Network state starts as connected until the first reading arrives. It is handed to every
     * card and combined with the signatures in the footer, so both redraw when connectivity
     * changes.
     */
    val connected = Variable(true)

    /**
     * Index of the question row that started an image or assignee request. It is consumed by the
     * pick callbacks and kept across process death in `onSaveInstanceState`.
     */
    var rowListener: Int? = null
    /**
     * Holds the target row for a multi-image pick from the first image until the call with
     * `isEnd`, so every image in the batch goes to the same row.
     */
    var imagesRowListener: Int? = null

    private lateinit var recyclerAdapter : ObservationsRxDiffRecyclerViewAdapter
    lateinit var observationNoteRemoveListener: (ObservationNote, Int) -> Unit
    private var mergedAdapter: HeaderFooterContainingRecyclerViewAdapter<HeaderViewHolder, ViewHolder, FooterViewHolder>? = null

    /**
     * The layout snapshot is taken only while `viewSaveNeeded` is true and is reused by later
     * saves. `onRestoreViewState` sets the flag back to true once the restore has run.
     */
    var savedLayoutManagerState: Parcelable? = null
    var savedVisibleRow = 0
    /**
     * Set before the signature screen is pushed. On the next restore that finds the list at its
     * top, it makes the list jump to the last row instead of the saved row.
     */
    var fetchingSignature = false
    var viewSaveNeeded = true

    override val menuResId : Int
        get() = R.menu.support_home

    /**
     * Passed to `viewModel.onDetach` on every detach. It stays -1 unless something assigns it.
     */
    var cleanDestroyForAnswerLocalId = -1L

    constructor(bundle: Bundle) : super(bundle) {
        // Conductor keeps the view while the controller is detached, so the list and its
        // subscriptions survive while child screens such as the signature or photo viewer are on
        // top.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }

    constructor(viewModel: ObservationViewModel) : super(viewModel) {
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        view.tvCategory.text = viewModel.category.name

        // Typing only toggles the clear button. The filter is applied when the search button is
        // pressed, or when the keyboard's search action clicks that button.
        view.etSearch.textChanges().bindToLifecycle(this)
                .map(Any::toString)
                .subscribe { onBindViewSearchChanged(view, it) }

        view.etSearch.editorActionEvents().bindToLifecycle(this).subscribe { event ->
            if (event.actionId() == EditorInfo.IME_ACTION_SEARCH) {
                view.btnSearch?.callOnClick()
            }
        }

        view.btnSearch.clicks().bindToLifecycle(this).subscribe { onSearchClicked(view) }
        view.btnClear.clicks().bindToLifecycle(this).subscribe { onClearClicked(view) }

        // `scan` turns each expanded position into a pair of (new, previous), starting from
        // (-1,-1). Expanding 3 and then 5 gives (3,-1) and then (5,3). The filter drops collapses
        // to -1. Moving down past a previously expanded card waits 500 ms, so (5,3) is delayed
        // while (2,5) is not.
        viewModel.expandedPosition.asObservable()
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .scan(Pair(-1, -1)) { a, b -> Pair(b, a.first) }
                .filter { it.first >= 0 }
                .flatMap { onBindViewScrollDelay(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this).subscribe { onBindViewScroll(view, it) }

        viewModel.hasUnSynchronizedAnswer.asObservable()
                .bindToLifecycle(this).subscribe {onBindViewUnsynced(it)}

        viewModel.showObservationNotes.asObservable()
                .bindToLifecycle(this).subscribe {onBindViewShowNotes(it)}

        // The adapter diffs each list emitted by `questionsVariable`. The lifecycle transformer
        // stops that stream when the controller's lifecycle ends.
        recyclerAdapter = ObservationsRxDiffRecyclerViewAdapter(viewModel.questionsVariable.asObservable(),
                bindToLifecycle(),
                { parent ->
                    ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_question, parent, false))
                })

        // Collects the subscriptions made by cards, the header and the footer. Completing the
        // lifecycle-bound `detach` subject runs its completion handler, which unsubscribes all of
        // them together.
        val subscription = CompositeSubscription()

        val detach = PublishSubject<Unit>()
        detach.bindToLifecycle(this).subscribe({}, {}, {
            subscription.unsubscribe()
        })

        // Each bind builds a new card view model from the shared observation data. The local
        // `viewModel` shadows the controller's, so the controller's own model is reached through
        // `this@ObservationController`.
        recyclerAdapter.viewBindingSubject.asObservable().onBackpressureDrop().bindToLifecycle(this).subscribe { data ->
            val viewModel = QuestionCardViewModel(viewModel,
                    viewModel.observation,
                    data.data as QuestionAnswer,
                    viewModel.internalUsers,
                    viewModel.externalUsers,
                    viewModel.db,
                    viewModel.dbMetadata)

            // apply the current expansion and search filter to the card
            viewModel.expanded.value = data.position == this@ObservationController.viewModel.expandedPosition.value
            viewModel.filter = this@ObservationController.viewModel.search.value

            (data.viewHolder as ViewHolder).cardView.setViewModel(viewModel,
                    subscription,
                    this@ObservationController.viewModel,
                    this@ObservationController,
                    data,
                    connected)
        }

        // Header binding: the notes container redraws on each emission of `observationNotes`. The
        // remove callback looks up the note at index i in the current list and passes it to
        // `observationNoteRemoveListener`.
        val headerAdapter = HeaderFooterContainingRecyclerViewAdapter.HeaderRecyclerViewAdapter({ parent ->
            HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_question_header, parent, false))
        }, { viewHolder ->
            viewModel.observationNotes.asObservable().subscribe {notes ->
                viewHolder.observationNoteContainer.setTitle("GENERAL ${viewModel.config.observationsSingle} ${viewModel.config.noteDisplay}")
                viewHolder.observationNoteContainer.setFields(notes, viewModel.syncManager.accountManager.user!!.id, viewModel.observation.user?.id, {i -> observationNoteRemoveListener(viewModel.observationNotes.value[i], i)})
            }.addToComposite(subscription)

            viewHolder.btnAddObservationNote.text = "ADD GENERAL ${viewModel.config.observationsSingle} ${viewModel.config.noteDisplay}"
            // The order matters here. The container is put into editing mode and the empty note is
            // added first, and only then is the last row focused, text listeners attached and the
            // keyboard shown. This way the new row is the one that gets focus.
            viewHolder.btnAddObservationNote.setOnClickListener {
                viewModel.analytics.eventTapObservationAddGeneralNote(viewModel.category.id.toString())
                viewHolder.observationNoteContainer.editingRow()
                viewModel.addObservationNote()
                viewHolder.observationNoteContainer.focusLast()
                viewHolder.observationNoteContainer.addTextChangeListenersToAllRows()
                viewHolder.observationNoteContainer.showKeyboard()
            }
        })

        // This lateinit lambda is assigned before the merged adapter is attached. Header binding,
        // and so any remove tap, can only happen after attachment. It asks for confirmation and
        // then removes the note by index.
        observationNoteRemoveListener = {_, i ->
            showDialog(
                    "Remove ${viewModel.config.noteDisplay}?",
                    "Tap OK to confirm you wish to delete this ${viewModel.config.noteDisplay}.",
                    "OK",
                    {viewModel.removeObservationNote(i)},
                    "Cancel"
            )
        }

        // Footer binding re-renders the signatures whenever the signature list or connectivity
        // changes.
        val footerAdapter = HeaderFooterContainingRecyclerViewAdapter.FooterRecyclerViewAdapter({ parent ->
            FooterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_question_footer, parent, false))
        }, { viewHolder ->
            val combinerObs = Observable.combineLatest(viewModel.signatures.asObservable(), connected.asObservable(), CombinePair())

            combinerObs.onError {  }.subscribe {
                viewHolder.signatureContainer.showPrintedName(true)
                val user = viewModel.syncManager.accountManager.user
                // Each signature image is copied with an `ExternalContact` whose first name is the
                // signed name, so the container can show a printed name. `myId` falls back to -1
                // when there is no user.
                viewHolder.signatureContainer.setImages(connected = it.second,
                        allowAuthorInfo = false,
                        myId = user?.id ?: -1L,
                        imagesIn = it.first.map { it.image.copy(externalContact = ExternalContact(firstName = it.signature.name, lastName = "", email = "")) },
                        clearListener = { i -> viewModel.analytics.eventTapObservationRemoveSignature(viewModel.category.id.toString())
                            showDialog(
                                "Remove Signature?",
                                "Are you sure you want to remove this signature?",
                                "OK",
                                { viewModel.onSignatureRemoved(i) },
                                "Cancel"
                            )
                        },
                        clickListener = { index, _ ->
                            if (index < it.first.size)
                                router.pushController(RouterTransaction.with(PhotoViewerController(PhotoViewerViewModel.create(it.first[index].image)))
                                        .pushChangeHandler(VerticalChangeHandler())
                                        .popChangeHandler(VerticalChangeHandler()))
                        }
                )
            }.addToComposite(subscription)

            // Each footer button logs its analytics event first and then acts only if the expanded
            // card passes validation.
            viewHolder.btnAddSignature.setOnClickListener {
                viewModel.analytics.eventTapObservationAddSignature(viewModel.category.id.toString())
                showValidationErrorOr {
                    onAddSignatureValid()
                }
            }

            viewHolder.btnEmail.setOnClickListener {
                viewModel.analytics.eventTapObservationsSendEmail(viewModel.category.id.toString())
                showValidationErrorOr {
                    onSendEmailValid()
                }
            }

            viewHolder.btnFinished.setOnClickListener {
                viewModel.analytics.eventTapObservationsFinished(viewModel.category.id.toString())
                showValidationErrorOr {
                    onFinishedValid()
                }
            }
        })

        // Adapter positions are: the header at 0, then the questions, then the footer. This is why
        // question indexes are shifted by one when reading swipe positions and when scrolling.
        mergedAdapter = HeaderFooterContainingRecyclerViewAdapter(
                headerAdapter,
                recyclerAdapter,
                footerAdapter
        )

        view.recyclerView.setHasFixedSize(true)
        view.recyclerView.layoutManager = TopSnappingLinearLayoutManager(activity!!)
        view.recyclerView.adapter = mergedAdapter

        // Reopens the list with the expanded card's position at the top edge, instead of at the
        // first row.
        if (viewModel.expandedPosition.value >= 0) {
            val layoutManager = view.recyclerView.layoutManager as LinearLayoutManager
            layoutManager.scrollToPositionWithOffset(viewModel.expandedPosition.value, 0)
        }

        // Sets the header's starting visibility. Later changes arrive through
        // `onBindViewShowNotes`.
        if(viewModel.showObservationNotes.value) mergedAdapter?.showHeader() else mergedAdapter?.hideHeader()

        val swipeHandler = object : QuestionSwipeGestureCallback(view.context) {

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The header is position 0, so adapter position 4 is question index 3.
                val index = viewHolder.adapterPosition - 1
                when (direction) {
                    ItemTouchHelper.LEFT -> {
                        // A left swipe normally starts the follow-up action. If the question is
                        // pending approval, it first asks whether to reassign and acts only on
                        // "yes".
                        if(viewModel.getQuestionCurrentAnswer(index) == AnswerValue.PENDING_APPROVE) {

                            showDialog("", view.context.getString(R.string.reassign_issue), view.context.getString(R.string.yes), {
                                (viewHolder as ViewHolder).cardView.onFollowUpAction(true)
                                recyclerAdapter.notifyDataSetChanged()
                            }, view.context.getString(R.string.cancel))
                        }
                        else {
                                (viewHolder as ViewHolder).cardView.onFollowUpAction(true)
                        }
                    }

                    ItemTouchHelper.RIGHT -> {
                        (viewHolder as ViewHolder).cardView.onYesAction(true)
                    }

                }
                // Refreshes the list after any swipe, so the swiped row is redrawn in place
                // instead of staying swiped away.
                recyclerAdapter.notifyDataSetChanged()
            }
        }
        ItemTouchHelper(swipeHandler).attachToRecyclerView(view.recyclerView)

        // Connectivity readings arrive off the main thread and are written into `connected`.
        // `switchMap` drops a reconnect that is still waiting out its delay when a newer reading
        // arrives.
        ReactiveNetwork.observeNetworkConnectivity(activity)
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .switchMap { onBindViewConnectivity(it) }
                .bindTo(connected)

    }

    private fun onBindViewSearchChanged(view: View, s: String) {
        // The clear button shows if either the typed text or the applied filter is non-empty. So
        // clearing the field alone keeps the button while a filter is still active.
        view.btnClear.visibility = if (s.isEmpty() && viewModel.search.value.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Applies the typed text as the filter. An empty search removes the filter and puts focus back
     * in the field. A non-empty search hides the keyboard. Either way it collapses any card,
     * re-binds every row (each card reads the filter at bind time) and scrolls to the top.
     */
    private fun onSearchClicked(view: View) {
        viewModel.analytics.eventTapObservationQuestionSearch(viewModel.category.id.toString())
        showValidationErrorOr {
            val search = view.etSearch?.text.toString()
            viewModel.search.value = if (search.isEmpty()) "" else search
            if (search.isEmpty()) {
                if (view.etSearch.requestFocus()) {
                    view.etSearch.showKeyboard()
                }
            } else {
                view.etSearch.hideKeyboard()
                view.etSearch.clearFocus()
            }
            view.btnClear?.visibility = if (viewModel.search.value.isEmpty()) View.GONE else View.VISIBLE
            viewModel.expandedPosition.value = -1
            recyclerAdapter.onDataChanged()
            view.recyclerView.smoothScrollToPosition(0)
        }
    }

    /**
     * Removes the filter and empties the field, then collapses, refreshes and scrolls to the top
     * in the same way as a search.
     */
    private fun onClearClicked(view: View) {
        showValidationErrorOr {
            viewModel.search.value = ""
            view.etSearch.setText("")
            view.etSearch.hideKeyboard()
            view.etSearch.clearFocus()
            viewModel.expandedPosition.value = -1
            recyclerAdapter.onDataChanged()
            view.recyclerView.smoothScrollToPosition(0)
        }
    }

    private fun onAddSignatureValid() {
        // `onRestoreViewState` reads this flag when the signature screen pops, to jump to the
        // footer.
        fetchingSignature = true
        // The signature comes back through onSignatureComplete.
        router.pushController(RouterTransaction.with(SignatureController(SignatureViewModel.create(), this))
                .pushChangeHandler(VerticalChangeHandler())
                .popChangeHandler(VerticalChangeHandler()))
    }

    private fun onSendEmailValid() {
        viewModel.sendObservationEmail()
    }

    /**
     * With back stack [List, Obs], size-2 is 0, so nothing is removed. The new list goes to index
     * 1, and the pop leaves [List, NewList]. With [A, List, Obs], index 1 is removed and replaced,
     * and the pop leaves [A, NewList]. Index 0 is never removed.
     */
    private fun onFinishedValid() {
        // place the observation list directly below this controller, then pop back to it
        val backstack = router.backstack
        if (backstack.size - 2 > 0) {
            backstack.removeAt(backstack.size - 2)
        }
        backstack.add(backstack.size - 1,
                RouterTransaction.with(ObservationListController(ObservationListViewModel.create(viewModel.externalProjectId)))
                        .pushChangeHandler(HorizontalChangeHandler())
                        .popChangeHandler(HorizontalChangeHandler()))
        router.setBackstack(backstack, null)
        router.popController(this)
    }

    /**
     * Delays 500 ms only when a previous card was expanded and the new one lies below it.
     * Otherwise the pair passes through at once.
     */
    private fun Controller.onBindViewScrollDelay(it: Pair<Int, Int>): Observable<Pair<Int, Int>> {
        var delay: Long = 0
        if (it.second >= 0 && it.first > it.second) {
            delay = 500
        }

        return Observable.just(it).delay(delay, TimeUnit.MILLISECONDS)
    }

    /**
     * Scrolls to the newly expanded question, shifted by one for the header.
     */
    private fun onBindViewScroll(view: View, questionPositionPairs: Pair<Int, Int>) {
        with(view) {
            // When the adapter's count equals the question count, the scroll happens at once.
            // Otherwise it waits for the next layout pass.
            if (recyclerView.adapter!!.itemCount == viewModel.questions.size) {
                recyclerView.smoothScrollToPosition(questionPositionPairs.first + 1)
            } else {
                var make = false
                // The one-shot layout listener removes itself on the first layout. It then scrolls
                // 300 ms later and sets `make`, so the 400 ms fallback below does nothing.
                val tmp = object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        Handler().postDelayed({
                            recyclerView.smoothScrollToPosition(questionPositionPairs.first + 1)
                            make = true
                        }, 300)

                        recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
                recyclerView.viewTreeObserver.addOnGlobalLayoutListener(tmp)

                //If the scroll function is never called for a new item (observedAdapter is the same size as the viewModel),
                //We make sure the ViewTreeObserver is removed
                Handler().postDelayed({
                    if (!make) {
                        recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(tmp)
                        recyclerView.smoothScrollToPosition(questionPositionPairs.first + 1)
                    }
                }, 400)

            }
        }
    }

    /**
     * Resets the flag before showing the dialog, so each true value shows the dialog once.
     */
    private fun onBindViewUnsynced(it: Boolean) {
        if(it) {
            viewModel.hasUnSynchronizedAnswer.value = false
            showUnSynchronizedDataDialog()
        }
    }

    private fun onBindViewShowNotes(it: Boolean) {
        if(it) mergedAdapter?.showHeader() else mergedAdapter?.hideHeader()
    }

    /**
     * A CONNECTED reading is passed on after 200 ms, and any other state is passed on at once as
     * false. A short reconnect followed by a drop therefore never reaches `connected`, because
     * `switchMap` cancels it.
     */
    private fun onBindViewConnectivity(it: Connectivity): Observable<out Boolean>? {
        val isConnected = it.state == NetworkInfo.State.CONNECTED
        var delay: Long = 0
        if (isConnected) {
            delay = 200
        }

        return Observable.just(isConnected).delay(delay, TimeUnit.MILLISECONDS)
    }

    /**
     * Refreshes the expanded row on every attach. On API 23 and above it asks for both location
     * permissions with request code 1.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        viewModel.onAttach()

        if (viewModel.expandedPosition.value >= 0) {
            recyclerAdapter.notifyItemChanged(viewModel.expandedPosition.value)
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                1)

    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        viewModel.onDetach(cleanDestroyForAnswerLocalId)
    }

    /**
     * The location service is restarted after any permission result, whether or not it was
     * granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        viewModel.restartLocationService()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Detaches the adapter from the view that is being destroyed.
        view.recyclerView.adapter = null
    }

    /**
     * Saves once per restore cycle. Repeated saves before the next restore write the stored
     * snapshot and row again, not the current scroll.
     */
    override fun onSaveViewState(view: View, outState: Bundle) {

        val layoutManager = view.recyclerView.layoutManager as LinearLayoutManager
        if (viewSaveNeeded) {
            viewSaveNeeded = false
            savedLayoutManagerState = layoutManager.onSaveInstanceState()
            outState.putParcelable(KEY_LAYOUT_MANAGER_STATE, savedLayoutManagerState)
            savedVisibleRow = layoutManager.findFirstVisibleItemPosition()
        }

        outState.putInt(KEY_VISIBLE_ROW, savedVisibleRow)
        outState.putParcelable(KEY_LAYOUT_MANAGER_STATE, savedLayoutManagerState)
        super.onSaveViewState(view, outState)
    }

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)

        // Posted so it runs after the list has been laid out again. If restoring the layout state
        // still leaves row 0 fully visible, it jumps to the footer (after a signature) or to the
        // saved first visible row.
        view.recyclerView.post {
            val layoutManager = view.recyclerView.layoutManager as LinearLayoutManager
            val layoutManagerState = savedViewState.getParcelable<Parcelable>(KEY_LAYOUT_MANAGER_STATE)
            layoutManager.onRestoreInstanceState(layoutManagerState)

            val firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition()
            if (firstCompletelyVisible == 0) {
                if (fetchingSignature) {
                    fetchingSignature = false
                    view.recyclerView.scrollToPosition(view.recyclerView.adapter!!.itemCount - 1)
                } else {
                    view.recyclerView.scrollToPosition(savedViewState.getInt(KEY_VISIBLE_ROW))
                }
            }

            // Allows the next `onSaveViewState` to take a fresh snapshot.
            viewSaveNeeded = true
        }
    }

    /**
     * The row index is written only when a request is pending, and `onRestoreInstanceState` reads
     * it back only if the key is present.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (rowListener != null) {
            outState.putInt(KEY_ROW_LISTENER, rowListener!!)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState.containsKey(KEY_ROW_LISTENER)) {
            rowListener = savedInstanceState.getInt(KEY_ROW_LISTENER)
        }
    }

    /**
     * A single image goes to the waiting row. The request is then cleared.
     */
    override fun onImagePicked(filename: String) {
        if (rowListener != null) {
            viewModel.onImageAdded(filename, rowListener!!)
        }
        rowListener = null
    }

    /**
     * The first image of a batch fixes its row from `rowListener`, and later images reuse that row
     * even if `rowListener` changes. `isEnd` clears it, while `rowListener` itself is left set.
     */
    override fun onImagePicked(filename: String, isEnd: Boolean) {
        if (imagesRowListener == null) {
            imagesRowListener = rowListener
        }
        if (imagesRowListener != null) {
            viewModel.onImageAdded(filename, imagesRowListener!!)
        }
        if (isEnd) {
            imagesRowListener = null
        }
    }

    override fun onSketchComplete(filename: String, name: String) {
        // sketches are not handled on this screen
    }

    /**
     * The signature name and file go to the view model. The footer then redraws through its
     * `signatures` subscription.
     */
    override fun onSignatureComplete(filename: String, name: String) {
        viewModel.onSignatureAdded(filename, name)
    }

    /**
     * `validateExpanded` returns null when the expanded card is valid. In that case the action
     * runs. Otherwise the returned message is shown as an error and the action is skipped.
     */
    fun showValidationErrorOr(action: () -> Unit) {
        val message = viewModel.validateExpanded()

        if (message == null) {
            action()
        } else {
            showErrorDialog(message)
        }
    }

    /**
     * Diffs question lists by equality and re-renders the whole list when the search changes.
     */
    inner class ObservationsRxDiffRecyclerViewAdapter(data: Observable<List<QuestionAnswer>>,
                                                 lifecycleTransformer: Observable.Transformer<List<QuestionAnswer>, List<QuestionAnswer>>,
                                                 viewHolderFactory: (ViewGroup) -> ViewHolder)
        : RxDiffRecyclerViewAdapter<ObservationController.ViewHolder, QuestionAnswer>(data, lifecycleTransformer,
            viewHolderFactory) {

        override fun areItemsTheSame(oldItem: QuestionAnswer?, newItem: QuestionAnswer?, oldPosition: Int, newPosition: Int): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: QuestionAnswer?, newItem: QuestionAnswer?, oldPosition: Int, newPosition: Int): Boolean {
            // Contents match only if the items are equal and keep the same even/odd position. An
            // unchanged item moving from position 2 to 3 is re-bound.
            return oldItem?.equals(newItem) ?: false && (oldPosition % 2 == newPosition % 2)
        }

        override fun onDataChanged() {
            notifyDataSetChanged()
        }
    }

    /**
     * Holds the general-notes container and its add button for the header row.
     */
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val observationNoteContainer: MultiTextContainer = view.findViewById(R.id.containerObservationNotes)
        val btnAddObservationNote: Button = view.findViewById(R.id.btnAddObservationNote)
    }

    /**
     * Holds the signature container and the three footer actions.
     */
    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val signatureContainer: SyncMultiImageContainerRecycled = view.findViewById(R.id.containerSignatures)
        val btnAddSignature: Button = view.findViewById(R.id.btnAddSignature)
        val btnEmail: Button = view.findViewById(R.id.btnSendObservationEmail)
        val btnFinished: Button = view.findViewById(R.id.btnFinished)
    }

    /**
     * Question row that exposes its card, which `cardView.setViewModel` fills on each bind.
     */
    inner class ViewHolder(view: View) : RxViewHolder(view) {
        val cardView: QuestionCardView = view.card
    }
}
