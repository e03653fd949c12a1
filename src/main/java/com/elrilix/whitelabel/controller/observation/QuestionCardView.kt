/*
 * A ConstraintLayout card that shows one question answer of an observation and rebuilds its layout
 * as the answer moves between collapsed, answer-choosing, yes, issue, resolved and pending states.
 * setViewModel binds a QuestionCardViewModel: it detaches the previously bound one, fires a
 * subject that ends the old card subscriptions, and wires Rx streams from the card view model into
 * the child containers and from the severity spinner and reference field back into it. The root
 * ObservationViewModel decides by list position which card is expanded, and each expandedState
 * emission ends in setupUIState, which shows or hides groups of child views and sets the card
 * margins. Button taps log analytics and then hand off to the card view model, the root view model
 * or the root controller's router. A party-observed suggestion list is kept in step with the
 * checked suggestions and typed rows through SuggestionAdapter.
 */
package com.elrilix.whitelabel.controller.observation

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.AssignExternalController
import com.elrilix.whitelabel.controller.AssignInternalController
import com.elrilix.whitelabel.controller.ObservationController
import com.elrilix.whitelabel.controller.ObservationController.ViewHolder
import com.elrilix.whitelabel.extensions.addToComposite
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getVisible
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.extensions.showCopyAnswerDialog
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.extensions.showKeyboard
import com.elrilix.whitelabel.extensions.showNotSynchedEmailDialog
import com.elrilix.whitelabel.extensions.toDp
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.GeneralAssigned
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.model.PartyObservedAnswer
import com.elrilix.whitelabel.model.QuestionAnswer
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.util.ViewBindingData
import com.elrilix.whitelabel.viewmodel.AssignExternalViewModel
import com.elrilix.whitelabel.viewmodel.AssignInternalViewModel
import com.elrilix.whitelabel.viewmodel.ObservationViewModel
import com.elrilix.whitelabel.viewmodel.observation.QuestionCardViewModel
import com.elrilix.whitelabel.widget.AssigneeTextContainer
import com.elrilix.whitelabel.widget.MultiTextAndExpandContainer
import com.elrilix.whitelabel.widget.MultiTextContainer
import com.elrilix.whitelabel.widget.QuestionCardContainer
import com.elrilix.whitelabel.widget.TwoColumnMultiImageContainerRecycled
import com.jakewharton.rxbinding.widget.AdapterViewNothingSelectionEvent
import com.jakewharton.rxbinding.widget.RxAdapterView
import com.jakewharton.rxbinding.widget.RxTextView

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.PublishSubject
import rx.lang.kotlin.filterNotNull
import rx.lang.kotlin.onError
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

/**
 * Most members read the lateinit fields set in setViewModel, so the answer actions and listeners
 * must not run before it. onFinishInflate can run earlier because the COLLAPSED path of
 * setupUIState never touches viewModel.
 */
class QuestionCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Set by setViewModel and used by the click handlers and answer actions to show dialogs and
     * push controllers.
     */
    private lateinit var rootController: ObservationController
    /**
     * Holds the adapter position and view holder of the bound row; the root listeners compare
     * against data.position and stop on its viewHolder's recycle subject.
     */
    private lateinit var data: ViewBindingData<ViewHolder, QuestionAnswer>

    internal lateinit var viewModel: QuestionCardViewModel
    private lateinit var rootViewModel: ObservationViewModel
    /**
     * Emits once per setViewModel call. Card-level subscriptions use it as their takeUntil
     * trigger, so binding a new view model ends the streams of the previous binding.
     */
    private val viewModelSetSubject: PublishSubject<Void> = PublishSubject()
    internal lateinit var suggestionAdapter: SuggestionAdapter
    /**
     * Kept in a field so updatePartyObservedAnswersFromSuggestions can detach it during
     * programmatic edits and then attach it again.
     */
    private var suggestionTextChangeListener: MultiTextAndExpandContainer.TextChangeListener? = null

    /**
     * These six callbacks are assigned in setupUIListeners; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var photoRemoveListener: (Image) -> Unit
    lateinit var photoClickListener: (Image, View) -> Unit
    lateinit var noteRemoveListener: (Note, Int) -> Unit
    lateinit var correctiveActionRemoveListener: (CorrectiveAction, Int) -> Unit
    lateinit var assigneeRemoveListener: (GeneralAssigned) -> Unit
    lateinit var partyObservedRemoveListener: (PartyObservedAnswer, Int) -> Unit

    /**
     * Whether the latest setupUIState call ran with animations blocked. The next call reads it as
     * alreadyBlocked to decide whether to install a LayoutTransition, and setViewModel sets it to
     * true once binding is done.
     */
    private var animationsBlocked = false
    /**
     * Set to true by the expanded-state scan when the card collapses or leaves COLLAPSED; this
     * class never sets it back to false.
     */
    internal var expandedDelegateBlocked = false
    /**
     * The state last applied by setupUIState. It is compared against the requested state to skip
     * repeat work and to find out whether the size class changed.
     */
    var expandedState = ExpandedState.COLLAPSED
    /**
     * Delegated to expandedObservable, starting at false. setViewModel reads it to pick the seed
     * state for the expanded-state scan.
     */
    var expanded: Boolean by expandedObservable(false, this)

    // child views are looked up on every access
    private val btnYes: Button get() = findViewById(R.id.btnYes)
    private val btnFollowUp: Button get() = findViewById(R.id.btnFollowUp)
    private val btnIssueResolved: Button get() = findViewById(R.id.btnIssueResolved)
    private val dividerPhotos: View get() = findViewById(R.id.dividerPhotos)
    private val containerImages: TwoColumnMultiImageContainerRecycled get() = findViewById(R.id.containerImages)
    private val btnAddPhoto: Button get() = findViewById(R.id.btnAddPhoto)
    private val dividerNotes: View get() = findViewById(R.id.dividerNotes)
    private val containerNotes: MultiTextContainer get() = findViewById(R.id.containerNotes)
    private val btnAddNote: Button get() = findViewById(R.id.btnAddNote)
    private val dividerPartyObserved: View get() = findViewById(R.id.dividerPartyObserved)
    private val containerPartyObserved: MultiTextAndExpandContainer get() = findViewById(R.id.containerPartyObserved)
    private val btnAddPartyObserved: Button get() = findViewById(R.id.btnAddPartyObserved)
    private val dividerReference: View get() = findViewById(R.id.dividerReference)
    private val tvReferenceTitle: TextView get() = findViewById(R.id.tvReferenceTitle)
    private val etReference: EditText get() = findViewById(R.id.etReference)
    private val dividerButtons: View get() = findViewById(R.id.dividerButtons)
    private val btnSendDetailsByEmail: Button get() = findViewById(R.id.btnSendDetailsByEmail)
    private val dividerCopyQuestion: View get() = findViewById(R.id.dividerCopyQuestion)
    private val btnCopyQuestion: Button get() = findViewById(R.id.btnCopyQuestion)
    private val btnAssignInternal: Button get() = findViewById(R.id.btnAssignInternal)
    private val btnAssignExternal: Button get() = findViewById(R.id.btnAssignExternal)
    private val dividerSeverity: View get() = findViewById(R.id.dividerSeverity)
    private val spnSeverity: Spinner get() = findViewById(R.id.spnSeverity)
    private val dividerCorrectiveActions: View get() = findViewById(R.id.dividerCorrectiveActions)
    private val containerCorrectiveActions: MultiTextContainer get() = findViewById(R.id.containerCorrectiveActions)
    private val btnAddCorrectiveAction: Button get() = findViewById(R.id.btnAddCorrectiveAction)
    private val containerAssignees: AssigneeTextContainer get() = findViewById(R.id.containerAssignees)
    private val suggestionsRecycleView: RecyclerView get() = findViewById(R.id.suggestionsRecycleView)
    private val bgCard: View get() = findViewById(R.id.bgCard)
    private val ivCopyQuestion: ImageView get() = findViewById(R.id.ivCopyQuestion)
    private val tvTitle: TextView get() = findViewById(R.id.tvTitle)

    /**
     * cardMargins is converted with toDp and used as the left and right margins of bgCard.
     * sizeClass ranks how tall the card gets: moving from a higher to a lower class asks the
     * parent for a 200 ms resize, and moving to a higher class asks for 0 ms. For example, ISSUE
     * (3) to YES (2) gives 200, COLLAPSED (0) to ANSWER (1) gives 0, and ISSUE to RESOLVED (both
     * 3) makes no resize call.
     */
    enum class ExpandedState(val cardMargins: Int, val sizeClass: Int) {
        COLLAPSED(20, 0),
        ANSWER(8, 1),
        YES(8, 2),
        ISSUE(5, 3),
        RESOLVED(8, 3),
        PENDING_REVIEW(5, 3),
        PENDING_APPROVE(5, 3)
    }

    /**
     * Runs once the layout is inflated, so every findViewById getter resolves from here on.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        // force is required because expandedState already starts as COLLAPSED, and the early
        // return would otherwise leave the inflated views visible. blockAnimations means the next
        // state change is applied without a LayoutTransition.
        setupUIState(ExpandedState.COLLAPSED, force = true, blockAnimations = true)
    }

    /**
     * Applies one expanded state to the card: animation setup, visibility of three view groups,
     * the assignee row, text listeners, the copy icon and card margins. The order matters, because
     * expandedState is written only at the end, after the old value has been used for the
     * size-class comparison.
     */
    private fun setupUIState(newState: ExpandedState, blockAnimations: Boolean = false, force: Boolean = false) {
        // The flag from the previous call is captured before being overwritten, so this call's
        // animation choice depends on how the previous call ran.
        val alreadyBlocked = animationsBlocked
        // Stored before the early return, so even a skipped call changes whether the following
        // call animates.
        animationsBlocked = blockAnimations

        // An unforced call with the current state does nothing apart from the flag update above.
        if (!force && expandedState == newState) return

        // On Samsung devices layout animations are switched off entirely and the parent container
        // is told not to animate card resizes.
        if (requireAnimationLimitations()) {
            layoutTransition = null
            (parent as QuestionCardContainer?)?.disableCardResize()
        } else {
            // After a blocked call the transition is removed. Otherwise a fresh LayoutTransition
            // animates the visibility changes below.
            layoutTransition = if (alreadyBlocked) null else LayoutTransition()

            // Only a change of size class, not just a change of state, makes the parent prepare a
            // resize.
            val sizeClassChanged = expandedState.sizeClass != newState.sizeClass
            if (!alreadyBlocked && sizeClassChanged) {
                val duration = when {
                    expandedState.sizeClass > newState.sizeClass -> 200L
                    else -> 0L
                }
                (parent as QuestionCardContainer?)?.prepareForCardResize(duration)
            }
        }

        // Answer choice buttons, shown in every state except COLLAPSED.
        val answerButtons = arrayOf<View>(btnYes, btnFollowUp, btnIssueResolved)
        // Photo, note, party-observed, reference, email and copy controls, shown only once an
        // answer has been picked (any state other than COLLAPSED or ANSWER).
        val answeredButtons = arrayOf(
            dividerPhotos,
            containerImages,
            btnAddPhoto,
            dividerNotes,
            containerNotes,
            btnAddNote,
            dividerPartyObserved,
            containerPartyObserved,
            btnAddPartyObserved,
            dividerReference,
            tvReferenceTitle,
            etReference,
            dividerButtons,
            btnSendDetailsByEmail,
            dividerCopyQuestion,
            btnCopyQuestion
        )

        // Assignment, severity and corrective-action controls, shown only in ISSUE, RESOLVED,
        // PENDING_REVIEW and PENDING_APPROVE.
        val issueButtons = arrayOf<View>(
            btnAssignInternal, btnAssignExternal, dividerSeverity, spnSeverity, dividerCorrectiveActions, containerCorrectiveActions,
            btnAddCorrectiveAction
        )

        // The button label is built from two string resources joined by a space, for example "Add"
        // followed by the party-observed title.
        btnAddPartyObserved.text = "${resources.getString(R.string.add)} ${resources.getString(R.string.observation_party_observed)}"

        // The assignee list stays hidden while collapsed or choosing an answer. In later states it
        // appears only when the answer has at least one internal or external assignee.
        if (newState == ExpandedState.COLLAPSED || newState == ExpandedState.ANSWER) {
            containerAssignees.setVisible(false)
        } else {
            containerAssignees.setVisible(viewModel.questionAnswer.answer.internalAssignes.isNotEmpty() || viewModel.questionAnswer.answer.externalAssignes.isNotEmpty())
        }

        // Example: for YES, the answer buttons and the answered group are visible and the issue
        // group is hidden; for ANSWER, only the answer buttons are visible.
        for (view in answerButtons) {
            view.setVisible(newState != ExpandedState.COLLAPSED)
        }
        for (view in answeredButtons) {
            view.setVisible(newState != ExpandedState.COLLAPSED && newState != ExpandedState.ANSWER)
        }
        for (view in issueButtons) {
            view.setVisible(newState == ExpandedState.ISSUE || newState == ExpandedState.RESOLVED || newState == ExpandedState.PENDING_REVIEW ||
                    newState == ExpandedState.PENDING_APPROVE)
        }
        // Skipped for COLLAPSED, which lets onFinishInflate call this method before any view model
        // is bound.
        if (newState != ExpandedState.COLLAPSED) {
            validateCopyAnswer()
        }

        // Text change listeners are attached only to containers that are visible after the toggles
        // above and removed from hidden ones, so hidden rows do not react to edits.
        if (containerNotes.getVisible()) {
            containerNotes.addTextChangeListenersToAllRows()
        } else {
            containerNotes.removeTextChangeListeners()
        }
        if (containerCorrectiveActions.getVisible()) {
            containerCorrectiveActions.addTextChangeListenersToAllRows()
        } else {
            containerCorrectiveActions.removeTextChangeListeners()
        }
        if (containerPartyObserved.getVisible()) {
            containerPartyObserved.addTextChangeListenersToAllRows()
        } else {
            containerPartyObserved.removeTextChangeListeners()
        }

        // Every applied state closes the party-observed suggestion dropdown.
        suggestionsRecycleView.visibility = View.GONE
        val card = bgCard
        val layoutParams = card.layoutParams as ViewGroup.MarginLayoutParams
        // Example: COLLAPSED sets 20 dp on both sides and ISSUE sets 5 dp. The params are assigned
        // back so the new margins take effect in layout.
        layoutParams.leftMargin = newState.cardMargins.toDp(resources)
        layoutParams.rightMargin = newState.cardMargins.toDp(resources)
        card.layoutParams = layoutParams
        expandedState = newState
    }

    /**
     * The only condition that turns animations off is the device manufacturer check below.
     */
    private fun requireAnimationLimitations(): Boolean {
        return isNewSamsung()
    }

    private fun isNewSamsung() : Boolean {
        // Matches any device whose manufacturer string, in lowercase, equals "samsung", whatever
        // the model.
        return Build.MANUFACTURER!!.lowercase() == "samsung"
    }


    /**
     * Binds this card to a row, possibly replacing an earlier binding when the view is recycled.
     * Steps run in this order: capture the shown state, store references, detach the old view
     * model, end the old subscriptions, attach the new view model, build UI streams and listeners,
     * block the next animation, then set up the party-observed dropdown.
     */
    fun setViewModel(
        viewModel: QuestionCardViewModel,
        compositeSubscription: CompositeSubscription,
        rootViewModel: ObservationViewModel,
        rootController: ObservationController,
        data: ViewBindingData<ViewHolder, QuestionAnswer>,
        connected: Variable<Boolean>
    ) {
        // Null on the first bind of this view, because the lateinit field is still unset.
        val shownViewModel = if (this::viewModel.isInitialized) this.viewModel else null

        // This is read before the shown view model is detached and before the new subscriptions
        // exist, so it is the state the card shows now. It seeds the scan below, which then
        // compares against what is on screen rather than against COLLAPSED.
        val currentState = if (expanded) (shownViewModel ?: viewModel).expandedState.value else ExpandedState.COLLAPSED

        // The fields are replaced before initUI, so every subscription created below reads the new
        // view model and row data.
        this.viewModel = viewModel
        this.rootViewModel = rootViewModel
        this.rootController = rootController
        this.data = data

        // The previously bound view model is detached before the new one is attached.
        shownViewModel?.onDetach()
        // Completes every takeUntil(takeUntilEvent) chain from the earlier binding. takeUntilEvent
        // is taken only after this emission, and a PublishSubject does not replay, so the new
        // chains are not ended by it.
        viewModelSetSubject.onNext(null)
        val takeUntilEvent = viewModelSetSubject.asObservable()
        viewModel.onAttach()

        initUI(compositeSubscription, takeUntilEvent, currentState, connected)
        setupReactiveUIListeners(compositeSubscription, takeUntilEvent)
        setupUIListeners(rootController, rootViewModel, data)
        setupRootViewModelListeners(rootViewModel, compositeSubscription, data)
        // Makes the next setupUIState call see alreadyBlocked, so the first state change after
        // binding is applied without a layout animation or resize preparation.
        animationsBlocked = true
        validateCopyAnswer()

        // A new adapter is built on each bind from a mutable copy of the root's current
        // party-observed suggestions.
        suggestionAdapter = SuggestionAdapter(rootViewModel.expandedPositionPartyObserved.value.toMutableSet())
        // Texts of the answer's party-observed entries that are not deleted become the checked
        // entries, so the dropdown opens with the existing answers ticked.
        suggestionAdapter.updateCheckedSuggestionList(viewModel.partyObservedAnswers.value.filter { !it.isDeleted }.map { it.text })
        // Ticking or unticking a suggestion refreshes the "items selected" hint in the edit row.
        suggestionAdapter.setItemClickListener { _, _ ->
            updateHintForContainerPartyObserved()
        }
        suggestionsRecycleView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        suggestionsRecycleView.apply {
            setHasFixedSize(true)
            adapter = suggestionAdapter
        }
        suggestionsRecycleView.addOnItemTouchListener(SetViewModelTouchListener())
        // The arrow toggles the dropdown. Closing it through the arrow commits the checked
        // suggestions with addPartyObservedOnDropDownClose before hiding the list.
        containerPartyObserved.setExpandClickListener(object : MultiTextAndExpandContainer.ExpandClickListener {
            override fun onClick() {
                if (suggestionsRecycleView.visibility == View.VISIBLE) {
                    addPartyObservedOnDropDownClose()
                    suggestionsRecycleView.visibility = View.GONE
                } else {
                    suggestionsRecycleView.visibility = View.VISIBLE
                }
            }

            override fun showDropDownList() {
                // The list is opened on request only when the root has suggestions, and the hint
                // is then refreshed with the count of checked entries.
                if (rootViewModel.expandedPositionPartyObserved.value.isNotEmpty()) {
                    suggestionsRecycleView.visibility = View.VISIBLE
                    updateHintForContainerPartyObserved()
                }
            }

            override fun hideDropDownList() {
                suggestionsRecycleView.visibility = View.GONE
            }
        })
        // Each bind creates a new text listener tied to the new view model and installs it on the
        // party-observed container.
        suggestionTextChangeListener = SuggestionTextChangeListener(viewModel, this)
        containerPartyObserved.setTextChangeListener(suggestionTextChangeListener)
    }

    /**
     * Sets the edit-row hint from the checked suggestions. Example: with three checked entries,
     * the selected-items format string gets 3 (mapping keeps the list length); with none, the hint
     * becomes an empty string.
     */
    private fun updateHintForContainerPartyObserved() {
        if (suggestionAdapter.checkedSuggestionsList.size > 0) {
            containerPartyObserved.setHintToEditText(String.format(
                rootView.resources.getString(R.string.items_selected_capital_letter),
                suggestionAdapter.checkedSuggestionsList.map { it.isNotEmpty() }.size))
        } else {
            containerPartyObserved.setHintToEditText("")
        }
    }

    /**
     * The copy icon is hidden only for a custom question (setId of 0) whose answer is NA. Example:
     * setId 0 with NA hides it, while setId 0 with YES, or setId 7 with NA, shows it.
     */
    private fun validateCopyAnswer() {
        val views = arrayOf(
            ivCopyQuestion
        )
        val answerIsNotNA = viewModel.questionAnswer.answer.answer != AnswerValue.NA
        val questionIsCustom = viewModel.questionAnswer.answer.setId == 0L
        for (view in views) {
            view.setVisible(!questionIsCustom || answerIsNotNA)
        }
    }


    /**
     * Fills the static parts of the card and subscribes child containers to the card view model;
     * every subscription ends on takeUntilEvent and is also added to the caller's composite.
     */
    private fun initUI(compositeSubscription: CompositeSubscription, takeUntilEvent: Observable<Void>, currentState: ExpandedState, connected: Variable<Boolean>) {
        // The severity values 1, 2 and 3 sit at spinner positions 0, 1 and 2, which is the offset
        // used by setSelection(value - 1) in setupReactiveUIListeners.
        val severityOptions = arrayOf(
            SeverityModel(1, Config.SEVERITY_LOW, ContextCompat.getColor(context, R.color.severityLow)),
            SeverityModel(2, Config.SEVERITY_MEDIUM, ContextCompat.getColor(context, R.color.severityMed)),
            SeverityModel(3, Config.SEVERITY_HIGH, ContextCompat.getColor(context, R.color.severityHigh))
        )
        spnSeverity.adapter = SeveritySpinnerAdapter(severityOptions, context)

        // Without a filter, or when the title does not contain it (ignoring case), the title is
        // shown plain.
        if (viewModel.filter.isNullOrEmpty() || !viewModel.title.contains(
                viewModel.filter.toString(),
                ignoreCase = true
            )
        ) {
            tvTitle.text = viewModel.title
        } else {
            // Every case-insensitive occurrence of the filter gets a yellow background. Example:
            // title "Fire exit fire" with filter "fire" gets spans over 0..4 and 10..14, and the
            // search from 14 returns -1, which ends the loop.
            val span = SpannableStringBuilder(viewModel.title)
            var startIndex = viewModel.filter?.let { viewModel.title.indexOf(it, ignoreCase = true) }
            val patternLength = viewModel.filter?.length

            while (startIndex != null && startIndex >= 0 && patternLength != null) {
                span.setSpan(
                    BackgroundColorSpan(Color.YELLOW),
                    startIndex, startIndex + patternLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                // The next search starts at the end of the current match, so matches never
                // overlap.
                startIndex = viewModel.filter?.let {
                    viewModel.title.indexOf(
                        it,
                        startIndex!! + patternLength,
                        ignoreCase = true
                    )
                }
            }

            tvTitle.text = span
        }


        // Images are redrawn whenever either the image list or the connectivity flag changes.
        // Errors are swallowed by the empty onError handler and the emission is moved to the main
        // thread before touching views.
        Observable.combineLatest(
            viewModel.images.asObservable(),
            connected.asObservable(),
            CombinePair()
        )
            .filter { it.first != null }
            .observeOn(AndroidSchedulers.mainThread())
            .onError { }
            .takeUntil(takeUntilEvent)
            .subscribe {
                // Only images owned by this answer's _id are kept, oldest upload first, and the
                // same list is given to the remove and click callbacks so they see the shown
                // order.
                val images = it.first.filter { image -> image.ownerId == viewModel.questionAnswer.answer._id }
                    .sortedBy { image -> image.uploadedAt }
                    .toList()

                val isConnected = it.second
                containerImages.setImagesWithOwner(
                    viewModel.questionAnswer.user.id,
                    viewModel.observation.user?.id,
                    images,
                    isConnected,
                    ImageRemoveCallback(images, this),
                    ImageClickCallback(this, images)
                )
            }
            .addToComposite(compositeSubscription)

        // Each notes emission resets the header and rebuilds all note rows, passing the answer's
        // user id and the observation's user id as owner information.
        viewModel.notes
            .asObservable()
            .takeUntil(takeUntilEvent)
            .subscribe { it ->
                containerNotes.setTitle(R.string.observation_note_header)
                containerNotes.setFields(
                    it,
                    viewModel.questionAnswer.user.id,
                    viewModel.observation.user?.id,
                    NoteRemoveCallback(this)
                )
            }
            .addToComposite(compositeSubscription)

        // Corrective actions are rebuilt the same way as notes on every emission.
        viewModel.correctiveActions
            .asObservable()
            .takeUntil(takeUntilEvent)
            .subscribe { it ->
                containerCorrectiveActions.setTitle(R.string.observation_corrective_action_header)
                containerCorrectiveActions.setFields(
                    it,
                    viewModel.questionAnswer.user.id,
                    viewModel.observation.user?.id,
                    CorrectiveActionRemoveCallback(this)
                )
            }
            .addToComposite(compositeSubscription)

        // On each party-observed emission the rows are rebuilt, and the dropdown arrow is hidden
        // while the root has no suggestions.
        viewModel.partyObservedAnswers
            .asObservable()
            .takeUntil(takeUntilEvent)
            .subscribe {
                containerPartyObserved.setTitle(R.string.observation_party_observed)
                containerPartyObserved.setHideDropDownArrow(rootViewModel.expandedPositionPartyObserved.value.isEmpty())
                containerPartyObserved.setFields(
                    it,
                    viewModel.questionAnswer.user.id,
                    viewModel.observation.user?.id,
                    PartyObservedRemoveCallback(this)
                )
            }
            .addToComposite(compositeSubscription)

        // The assignee rows are rebuilt from the combined assignee list, and the remove callback
        // receives that same list.
        viewModel.assigneeCombine
            .asObservable()
            .takeUntil(takeUntilEvent)
            .subscribe { assigned ->
                containerAssignees.setTitle(R.string.observation_assigned_header)
                containerAssignees.setFields(assigned, AssigneeRowRemoveCallback(this, assigned))
            }
            .addToComposite(compositeSubscription)

        // Repaints the status icon, the three answer button backgrounds and text colors whenever
        // the expanded state changes; distinctUntilChanged skips repeated equal values.
        viewModel.expandedState
            .asObservable()
            .takeUntil(takeUntilEvent)
            .distinctUntilChanged()
            .subscribe {
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, viewModel.statusImage()), null)
                btnYes.setBackgroundResource(viewModel.yesBackground())
                btnFollowUp.setBackgroundResource(viewModel.issueBackground())
                btnIssueResolved.setBackgroundResource(viewModel.resolvedBackground())
                btnYes.setTextColor(ContextCompat.getColor(context, viewModel.yesTextColor()))
                btnFollowUp.setTextColor(ContextCompat.getColor(context, viewModel.issueTextColor()))
                btnIssueResolved.setTextColor(ContextCompat.getColor(context, viewModel.resolvedTextColor()))
                // In pending states the follow-up button shows the pending label from Config
                // instead of the follow-up text. In COLLAPSED and ANSWER the text is left as it
                // was.
                when (viewModel.expandedState.value) {
                    ExpandedState.PENDING_REVIEW, ExpandedState.PENDING_APPROVE -> {
                        btnFollowUp.text = if (viewModel.expandedState.value == ExpandedState.PENDING_REVIEW) {
                            Config.ANSWER_PENDING_REVIEW
                        } else {
                            Config.ANSWER_PENDING_APPROVE
                        }
                    }
                    ExpandedState.ISSUE, ExpandedState.YES, ExpandedState.RESOLVED -> {
                        btnFollowUp.setText(R.string.observation_follow_up_required)
                    }
                    else -> Unit
                }
            }
            .addToComposite(compositeSubscription)

        // Pairs each state with the one before it. The seed (currentState, currentState, 0) is
        // emitted first, then each state builds a tuple from (state, previous newState, count +
        // 1), so the first transition compares against what the card was showing.
        viewModel.expandedState
            .asObservable()
            .takeUntil(takeUntilEvent)
            .scan(StateObservingTuple(currentState, currentState, 0)) { tuple, state ->
                StateObservingTuple(state, tuple.newState, tuple.changeCount + 1)
            }
            .subscribe { tuple ->
                if (tuple.newState == ExpandedState.COLLAPSED || tuple.oldState == ExpandedState.COLLAPSED && tuple.newState != tuple.oldState) {
                    expandedDelegateBlocked = true
                }
                if (tuple.newState != tuple.oldState) {
                    // Any real state change moves focus to the focusStealer view, taking it away
                    // from edit fields that may be about to be hidden.
                    findViewById<View>(R.id.focusStealer).requestFocus()
                }
                // The seed (count 0) and the first emitted state (count 1) are applied with
                // animations blocked; later changes animate.
                setupUIState(tuple.newState, tuple.changeCount <= 1)
            }
            .addToComposite(compositeSubscription)
    }

    /**
     * Connects the severity spinner and the reference field to the view model; the stored values
     * are put into the widgets first, so the widgets show them before the bindings start.
     */
    private fun setupReactiveUIListeners(compositeSubscription: CompositeSubscription, takeUntilEvent: Observable<Void>) {
        // Severity values 1..3 map to spinner positions 0..2, so a severity of 2 selects position
        // 1.
        spnSeverity.setSelection(viewModel.severity.value - 1)
        RxAdapterView
            .selectionEvents(spnSeverity)
            .onBackpressureDrop()
            .takeUntil(takeUntilEvent)
            .filter { it !is AdapterViewNothingSelectionEvent }
            .map { (spnSeverity.selectedItem as SeverityModel).value }
            .bindTo(viewModel.severity)
            .addToComposite(compositeSubscription)

        // The stored reference is shown before text changes are bound back to viewModel.reference.
        etReference.setText(viewModel.reference.value)
        RxTextView
            .textChanges(etReference)
            .onBackpressureDrop()
            .takeUntil(takeUntilEvent)
            .bindTo(viewModel.reference)
            .addToComposite(compositeSubscription)
    }

    /**
     * Installs click handlers that log analytics and delegate to the view model, root view model
     * or controller, and creates the removal and photo-click callbacks.
     */
    private fun setupUIListeners(rootController: ObservationController, rootViewModel: ObservationViewModel, data: ViewBindingData<ViewHolder, QuestionAnswer>) {
        tvTitle.setOnClickListener {
            // The toggle runs inside the controller's showValidationErrorOr block. Example: with
            // row 4 expanded, tapping row 4's title sets -1 so no row is expanded, and tapping row
            // 2's title sets 2.
            rootController.showValidationErrorOr {
                rootViewModel.expandedPosition.value = if (rootViewModel.expandedPosition.value == data.position) {
                    -1
                } else {
                    data.position
                }
            }
        }
        btnYes.setOnClickListener {
            rootViewModel.analytics.eventTapObservationQuestionYes(category = rootViewModel.category.id.toString())
            onYesAction()
        }
        btnFollowUp.setOnClickListener {
            rootViewModel.analytics.eventTapObservationQuestionFollowUpRequired(category = rootViewModel.category.id.toString())
            onFollowUpAction()
        }
        btnIssueResolved.setOnClickListener {
            rootViewModel.analytics.eventTapObservationQuestionIssueResolved(category = rootViewModel.category.id.toString())
            onIssueResolvedAction()
        }
        btnAddPhoto.setOnClickListener {
            rootViewModel.analytics.eventTapObservationAddPhoto(category = rootViewModel.category.id.toString())
            // The controller keeps this row's position before the image picker opens, for use when
            // the picked images come back.
            rootController.rowListener = data.position
            rootController.pickMultipleImage(
                allowCamera = true,
                allowGallery = true
            )
        }
        btnAssignInternal.setOnClickListener {
            rootViewModel.analytics.eventTapObservationAssignInternalEmployee(category = rootViewModel.category.id.toString())
            // The root view model is told this row was answered before the internal assignment
            // screen is pushed.
            rootViewModel.onQuestionAnswered(data.position)
            rootController.router.pushController(RouterTransaction.with(
                AssignInternalController(AssignInternalViewModel.create(data.data.answer)))
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler())
            )
        }

        btnAssignExternal.setOnClickListener {
            rootViewModel.analytics.eventTapObservationAssignExternalEmployee(category = rootViewModel.category.id.toString())
            // When the observation is not synced, or currentAnswerStatusBeforeEmailing is above
            // -1, the not-synced dialog is shown first and the assignment screen is pushed from
            // its callback; otherwise it is pushed directly.
            if (!rootViewModel.observationSynchStatus.value || viewModel.currentAnswerStatusBeforeEmailing > -1) {
                rootController.showNotSynchedEmailDialog {
                    rootController.router.pushController(
                        RouterTransaction.with(
                            AssignExternalController(AssignExternalViewModel.create(data.data.answer))
                        )
                            .pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(HorizontalChangeHandler())
                    )
                }
            } else {
                rootController.router.pushController(
                    RouterTransaction.with(AssignExternalController(AssignExternalViewModel.create(data.data.answer)))
                        .pushChangeHandler(HorizontalChangeHandler())
                        .popChangeHandler(HorizontalChangeHandler())
                )
            }
        }

        btnSendDetailsByEmail.setOnClickListener {
            rootViewModel.analytics.eventTapObservationQuestionSendDetailsByEmail(category = rootViewModel.category.id.toString())
            // Same gate as external assignment: emailing waits for the not-synced dialog callback
            // under those two conditions.
            if (!rootViewModel.observationSynchStatus.value || viewModel.currentAnswerStatusBeforeEmailing > -1) {
                rootController.showNotSynchedEmailDialog {
                    viewModel.sendAnswerEmail(rootViewModel)
                }
            } else {
                viewModel.sendAnswerEmail(rootViewModel)
            }
        }
        btnAddCorrectiveAction.setOnClickListener {
            rootViewModel.analytics.eventTapObservationAddCorrectiveAction(category = rootViewModel.category.id.toString())
            // Marks the editing row, adds an empty action in the model, closes the dropdown, drops
            // empty party rows, focuses the new last row, attaches listeners so they include it,
            // and opens the keyboard.
            containerCorrectiveActions.editingRow()
            viewModel.addCorrectiveAction()
            suggestionsRecycleView.visibility = View.GONE
            removeEmptyPartyObserved()
            containerCorrectiveActions.focusLast()
            containerCorrectiveActions.addTextChangeListenersToAllRows()
            showKeyboard()
        }
        btnAddNote.setOnClickListener {
            rootViewModel.analytics.eventTapObservationAddNote(category = rootViewModel.category.id.toString())
            // Same sequence as adding a corrective action, applied to notes.
            containerNotes.editingRow()
            viewModel.addNote()
            suggestionsRecycleView.visibility = View.GONE
            removeEmptyPartyObserved()
            containerNotes.focusLast()
            containerNotes.addTextChangeListenersToAllRows()
            showKeyboard()
        }
        // Adding a party commits the checked suggestions or adds an empty row, depending on the
        // dropdown and typed text.
        btnAddPartyObserved.setOnClickListener { updatePartyObservedAnswersFromSuggestions() }
        btnCopyQuestion.setOnClickListener {
            rootViewModel.analytics.eventTapObservationCopyQuestionButton(category = rootViewModel.category.id.toString())
            // The copy button and the copy icon below share the same flow and differ only in the
            // analytics event.
            copyQuestionClick(rootController)
        }
        ivCopyQuestion.setOnClickListener {
            rootViewModel.analytics.eventTapObservationCopyQuestionIcon(category = rootViewModel.category.id.toString())
            copyQuestionClick(rootController)
        }
        // The removal and click callbacks are rebuilt on every bind so they use the current root
        // view model and controller.
        photoRemoveListener = PhotoRemoveListener(rootViewModel, rootController, this)
        assigneeRemoveListener = AssigneeRemoveListener(rootController, this)
        noteRemoveListener = NoteRemoveListener(rootViewModel, rootController, this)
        correctiveActionRemoveListener = CorrectiveActionRemoveListener(rootViewModel, rootController, this)
        partyObservedRemoveListener = PartyObservedRemoveListener(rootController, rootViewModel, this)
        photoClickListener = PhotoClickListener(rootController)
        // A click on the root view is treated as a click outside the party-observed area.
        rootView.setOnClickListener { handleClickOutSidePartyObserved() }
    }

    /**
     * On every finger release outside both the suggestion list and the party-observed container,
     * in screen coordinates, the dropdown is closed or committed. The event is still dispatched
     * normally afterwards.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_UP) {
            val outRectSuggestion = Rect()
            val outRectPartyObserved = Rect()
            suggestionsRecycleView.getGlobalVisibleRect(outRectSuggestion)
            containerPartyObserved.getGlobalVisibleRect(outRectPartyObserved)
            if (!(outRectSuggestion.contains(ev.rawX.toInt(), ev.rawY.toInt()) || outRectPartyObserved.contains(
                    ev.rawX.toInt(),
                    ev.rawY.toInt()
                ))
            ) {
                handleClickOutSidePartyObserved()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun handleClickOutSidePartyObserved() {
        // Acts only when the dropdown is open or text has been typed. With nothing checked and no
        // text it only drops empty rows; otherwise it commits the checked entries.
        if (suggestionsRecycleView.visibility == View.VISIBLE || containerPartyObserved.getEnteredText() != null) {
            if (suggestionAdapter.checkedSuggestionsList
                    .isEmpty() && containerPartyObserved.getEnteredText() == null
            ) {
                removeEmptyPartyObserved()
            } else {
                addPartyObservedOnDropDownClose()
            }
        }
    }

    /**
     * Commits the checked suggestions, clears empty rows again and moves focus to the add button.
     */
    private fun addPartyObservedOnDropDownClose() {
        updatePartyObservedAnswersFromSuggestions()
        removeEmptyPartyObserved()
        btnAddPartyObserved.requestFocus()
    }

    /**
     * Syncs the party-observed answers with the checked suggestions: it removes answers that were
     * unticked, adds ticked ones that are missing, and refreshes the suggestion list.
     */
    private fun updatePartyObservedAnswersFromSuggestions() {
        // The text listener is detached so the programmatic text changes below do not reach
        // SuggestionTextChangeListener.
        containerPartyObserved.setTextChangeListener(null)
        containerPartyObserved.setHideDropDownArrow(rootViewModel.expandedPositionPartyObserved.value.isEmpty())

        removeEmptyPartyObserved()
        // With the dropdown open and text typed, the typed text is cleared instead of a row being
        // added. Otherwise an empty row is added in the model.
        if (suggestionsRecycleView.visibility == View.VISIBLE && containerPartyObserved.getEditTextValue() != null && containerPartyObserved.getEditTextValue()!!.isNotEmpty()) {
            containerPartyObserved.setTextToView("")
        } else {
            containerPartyObserved.editingRow()
            viewModel.addPartyObserved()
        }
        containerPartyObserved.focusLast()
        containerPartyObserved.addTextChangeListenersToAllRows()
        btnAddPartyObserved.requestFocus()
        containerPartyObserved.setTextChangeListener(suggestionTextChangeListener)

        // Texts are captured before any additions, so new entries added below are not compared
        // against themselves.
        val existingPartyObservedAnswer = viewModel.partyObservedAnswers.value.map { it.text }
        // Each non-empty existing answer whose text is no longer checked is removed by text. Empty
        // rows are left for removeEmptyPartyObserved.
        for (party in existingPartyObservedAnswer) {
            if (!suggestionAdapter.checkedSuggestionsList.contains(party)) {
                if (party.isNotEmpty()) {
                    viewModel.removePartyObserved(party)
                }
            }
        }
        if (suggestionAdapter.checkedSuggestionsList.isNotEmpty()) {
            // Each checked entry not already an answer is typed into the edit field and then
            // added. Example: existing {"A"} with checked {"A","B"} adds only "B".
            for (party in suggestionAdapter.checkedSuggestionsList) {
                if (!existingPartyObservedAnswer.contains(party)) {
                    containerPartyObserved.setTextToView(party)
                    containerPartyObserved.editingRow()
                    viewModel.addPartyObserved()
                    containerPartyObserved.focusLast()
                    containerPartyObserved.addTextChangeListenersToAllRows()
                    // store the entry as a suggestion if the remote list doesn't have it yet
                    if (!rootViewModel.isPartyObservedRemoteContainsValue(party)) {
                        rootViewModel.savePartyObservedSuggestion(party)
                    }
                }

            }
        }
        btnAddPartyObserved.requestFocus()
        containerPartyObserved.setTextChangeListener(suggestionTextChangeListener)
        // The suggestion list is reset to what the view model returns for a null prefix.
        updatePartyObservedSuggestions(viewModel.getSuggestionListStartWith(null))
    }

    private fun removeEmptyPartyObserved() {
        // Indexes are removed from highest to lowest so earlier removals do not shift later ones.
        // Example: empty rows [1, 3] remove 3 first, then 1.
        for (index in containerPartyObserved.getEmptyIndexesOfFields().sortedDescending()) {
            viewModel.removePartyObserved(index)
        }
    }

    /**
     * firstItem, when given, is passed to the adapter together with the list.
     */
    internal fun updatePartyObservedSuggestions(partyObservedSuggestions: List<String>, firstItem: String? = null) {
        suggestionAdapter.updateData(firstItem, partyObservedSuggestions)
    }

    private fun updateAnswerIfNeeded(rootViewModel: ObservationViewModel, data: ViewBindingData<ViewHolder, QuestionAnswer>, isSwiped: Boolean = false) {
        // Every answer action reports the row position and whether it came from a swipe to the
        // root view model.
        rootViewModel.onQuestionAnswered(data.position, isSwiped)
    }

    private fun copyQuestionClick(rootController: ObservationController) {
        // With copying already allowed the question is copied at once. Otherwise the dialog's
        // first callback copies once, and the second also saves the permission so later copies
        // skip the dialog.
        if (viewModel.allowQuestionCopy) {
            viewModel.copyQuestion()
        } else {
            rootController.showCopyAnswerDialog(
                {
                    viewModel.copyQuestion()
                },
                {
                    viewModel.saveAllowQuestionCopy()
                    viewModel.copyQuestion()
                }
            )
        }
    }

    /**
     * Root-level subscriptions end on the view holder's recycle subject, not on takeUntilEvent, so
     * they live as long as the row holder.
     */
    private fun setupRootViewModelListeners(
        rootViewModel: ObservationViewModel,
        compositeSubscription: CompositeSubscription,
        data: ViewBindingData<ViewHolder, QuestionAnswer>
    ) {
        // The card counts as expanded exactly when the root's expanded position equals this row's
        // position; -1 matches no row.
        rootViewModel.expandedPosition.asObservable()
            .onBackpressureDrop()
            .takeUntil(data.viewHolder.willRecycleSubject)
            .map { it == data.position }
            .bindTo(viewModel.expanded)
            .addToComposite(compositeSubscription)


        // Image updates from the root are forwarded only while this row is the expanded one.
        rootViewModel.expandedPositionImages.asObservable()
            .onBackpressureDrop()
            .takeUntil(data.viewHolder.willRecycleSubject)
            .filter { rootViewModel.expandedPosition.value == data.position }
            .bindTo(viewModel.images)
            .addToComposite(compositeSubscription)

        // An answer reload from the root reaches only the expanded row and runs on the main
        // thread.
        rootViewModel.expandedPositionAnswer.asObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .onBackpressureDrop()
            .takeUntil(data.viewHolder.willRecycleSubject)
            .filter { rootViewModel.expandedPosition.value == data.position }
            .subscribe {
                viewModel.reloadAnswer()
            }
            .addToComposite(compositeSubscription)


        // Null suggestion lists are skipped; every other list replaces the adapter data.
        rootViewModel.expandedPositionPartyObserved.asObservable().observeOn(AndroidSchedulers.mainThread())
            .onBackpressureDrop()
            .takeUntil(data.viewHolder.willRecycleSubject)
            .filterNotNull()
            .subscribe { partyObservedQuery ->
                updatePartyObservedSuggestions(partyObservedQuery)
            }.addToComposite(compositeSubscription)
    }

    /**
     * These checks read the answer value of the bound view model, so they require setViewModel to
     * have run.
     */
    fun isCurrentAnswerNA() = AnswerValue.NA == viewModel.questionAnswer.answer.answer

    fun isCurrentAnswerYes() = AnswerValue.YES == viewModel.questionAnswer.answer.answer

    fun isCurrentAnswerFollowUp() = AnswerValue.FOLLOW_UP_REQUIRED == viewModel.questionAnswer.answer.answer

    fun isCurrentAnswerIssueResolved() = AnswerValue.ISSUE_RESOLVED == viewModel.questionAnswer.answer.answer

    fun isCurrentAnswerPendingReview() = AnswerValue.PENDING_REVIEW == viewModel.questionAnswer.answer.answer

    fun isCurrentAnswerPendingApprove() = AnswerValue.PENDING_APPROVE == viewModel.questionAnswer.answer.answer

    /**
     * Delegates to the root view model reached through the card view model.
     */
    fun getSwipeLeftNextAnswer(position: Int) = viewModel.rootViewModel.getSwipeLeftNextAnswer(position)

    /**
     * Selecting YES first changes the card state, then reports the answer.
     */
    fun onYesAction(isSwiped: Boolean = false) {
        viewModel.onExpandClick(ExpandedState.YES)
        updateAnswerIfNeeded(rootViewModel, data, isSwiped)
    }

    fun onFollowUpAction(isSwiped: Boolean = false) {
        // Only a tap (not a swipe) on an answer pending approval asks to confirm reassignment. The
        // change and the report run only if Yes is pressed; Cancel leaves the answer unchanged.
        if (viewModel.expandedState.value == ExpandedState.PENDING_APPROVE && !isSwiped) {
            rootController.showDialog("", resources.getString(R.string.reassign_issue), resources.getString(R.string.yes), {
                viewModel.onFollowUpClick(isSwiped)
                updateAnswerIfNeeded(rootViewModel, data, isSwiped)
            },
                resources.getString(R.string.cancel))
        } else {
            viewModel.onFollowUpClick(isSwiped)
            updateAnswerIfNeeded(rootViewModel, data, isSwiped)
        }
    }

    /**
     * Selecting issue resolved first changes the card state, then reports the answer.
     */
    fun onIssueResolvedAction(isSwiped: Boolean = false) {
        viewModel.onExpandClick(ExpandedState.RESOLVED)
        updateAnswerIfNeeded(rootViewModel, data, isSwiped)
    }
}
