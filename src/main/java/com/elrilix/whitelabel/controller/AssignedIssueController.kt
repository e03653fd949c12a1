/*
 * Shows one assigned issue and keeps its screen in step with an AssignedIssueViewModel. onBindView
 * subscribes to the view model's observable values (answer, question, images, assignees, notes,
 * corrective actions, read-only party-observed answers, status) and redraws the matching views on
 * each emission. The subscriptions on view-model values and on the network go through
 * bindToLifecycle and drop backpressure. Button clicks call view-model actions, and each delete
 * first asks for confirmation in a dialog. A network watcher writes into `connected`, which is
 * combined with the images so the image strip is redrawn when connectivity changes.
 */
package com.elrilix.whitelabel.controller

import android.Manifest
import android.graphics.Typeface
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.draw.DrawController
import com.elrilix.whitelabel.controller.observation.SeverityModel
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.hideKeyboard
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.extensions.showErrorDialog
import com.elrilix.whitelabel.extensions.showUnSynchronizedDataDialog
import com.elrilix.whitelabel.extensions.showKeyboard
import com.elrilix.whitelabel.extensions.toDp
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.GeneralAssigned
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.AssignedIssueViewModel
import com.elrilix.whitelabel.viewmodel.PhotoViewerViewModel
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork
import com.jakewharton.rxbinding.view.clicks
import kotlinx.android.synthetic.main.controller_assigned_issue.view.*
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.lang.kotlin.filterNotNull
import rx.schedulers.Schedulers

/**
 * Screen for an issue assigned to the current user; it picks media through its base class and also
 * implements the draw-complete and assign-to listener callbacks.
 */
class AssignedIssueController : MediaPickingController<AssignedIssueViewModel>,
        DrawController.DrawCompleteListener,
        AssignToController.AssignToListener {
    /**
     * Conductor recreates a controller through its Bundle constructor when it restores the
     * controller.
     */
    constructor(bundle: Bundle) : super(bundle)

    constructor(viewModel: AssignedIssueViewModel) : super(viewModel)

    init {
        // RETAIN_DETACH keeps the inflated view when the controller is detached, so the bindings
        // made in onBindView are not rebuilt on every detach and attach.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }

    override val layoutResId: Int = R.layout.controller_assigned_issue

    override val menuResId: Int = R.menu.support_home

    /**
     * Starts as true, so images render as online before the first network event arrives; the
     * network stream at the end of onBindView is its only writer here.
     */
    val connected: Variable<Boolean> = Variable(true)

    override fun onBindView(view: View) {
        super.onBindView(view)

        // Set once per bind rather than from a stream, so a later change to categoryName only
        // shows after the view is bound again.
        view.tvCategory.text = viewModel.categoryName

        // Maps answer.severity values 1, 2 and 3 to a display title and a color; any other value
        // matches none of them.
        val severityModels = arrayOf(
                SeverityModel(1, Config.SEVERITY_LOW, ContextCompat.getColor(applicationContext!!, R.color.severityLow)),
                SeverityModel(2, Config.SEVERITY_MEDIUM, ContextCompat.getColor(applicationContext!!, R.color.severityMed)),
                SeverityModel(3, Config.SEVERITY_HIGH, ContextCompat.getColor(applicationContext!!, R.color.severityHigh)))

        // Each answer emission refreshes the status icon at the right end of the title, the
        // severity label and the reference text field.
        viewModel.answer.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .filterNotNull()
                .subscribe({ answer ->
                    view.tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            ContextCompat.getDrawable(applicationContext!!, viewModel.statusImage()),
                            null)
                    // Scans for the model whose value equals the answer's severity; for severity 2
                    // the label gets Config.SEVERITY_MEDIUM in severityMed color, and with no
                    // match the label keeps whatever it showed before.
                    severityModels.forEachIndexed { position, severityModel ->
                        if (severityModel?.value == answer.severity) {
                            view.spnSeverity.text = severityModels[position]?.title
                            view.spnSeverity.setTextColor(severityModels[position]!!.color)
                        }
                    }

                    // Rewrites the reference field on every answer emission.
                    view.etReference.setText(answer.reference)
                }, { onAnswerSubscribeError(it) })

        // Title text comes from the question, while its status drawable comes from the answer
        // stream above.
        viewModel.question.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .filterNotNull()
                .subscribe({ question ->
                    view.tvTitle.text = question.name
                }, { onQuestionSubscribeError(it) })

        // combineLatest waits until both images and connectivity have emitted, then fires on a
        // change to either; images are sorted ascending by uploadedAt before display.
        Observable.combineLatest(viewModel.images.asObservable(), connected.asObservable(), CombinePair()).bindToLifecycle(this).onBackpressureDrop()
                .subscribe({ pair ->
                    val images = pair.first.sortedBy { it.uploadedAt }.toList()
                    // The owner id is the signed-in account's user id, and the `!!` throws if no
                    // user is set. The viewer callback indexes the same sorted `images` list that
                    // was passed in.
                    view.containerImages.setImagesWithOwner(
                            viewModel.syncManager.accountManager.user!!.id,
                            images,
                            pair.second,
                            { index ->
                                deleteImage(index)
                            },
                            { index, _ ->
                                router.pushController(
                                        RouterTransaction.with(
                                                PhotoViewerController(PhotoViewerViewModel.create(images[index])))
                                                .pushChangeHandler(VerticalChangeHandler())
                                                .popChangeHandler(VerticalChangeHandler()))
                            })
                }, {onCombineImageSubscribeError(it)})

        // The filter holds back drawing until the answer is present and at least one internal user
        // has loaded, because every name lookup below searches internalUsers.
        Observable.combineLatest(viewModel.answer.asObservable(), viewModel.internalUsers.asObservable(), CombinePair()).bindToLifecycle(this).onBackpressureDrop()
                .filter { pair ->
                    pair.first != null && pair.second != null && !pair.second.isEmpty()
                }
                .filterNotNull()
                .subscribe({ pair ->
                    val answer: Answer = pair.first!!

                    // When there are no assignees of either kind, the rows drawn on the previous
                    // emission are cleared and this returns.
                    if (answer.internalAssignes.isNullOrEmpty() &&
                            answer.externalAssignes.isNullOrEmpty()) {
                        // Keeps child 0 of llAssignees and removes all rows after it; with 5
                        // children it removes 4 starting at index 1.
                        view.llAssignees.removeViews(1, view.llAssignees.childCount - 1)
                        // Leaves the block so no assigner row or assignee rows are drawn for an
                        // answer with no assignees.
                        return@subscribe
                    }
                    // pair로 사용자 정보가 넘어오고 answer를 받는다.
                    // lab. user 는 answer의 내부 assigner(=answer에 적혀 있는 유저 아이디를 기입한 사람)다.
                    // 나머지는 내부 assignee 관련하여 리스트를 형성하여 출력한다.
                    val labAssigning: LinearLayout = view.llAssignees
                    // 첫 번째를 제외한 view를 전부 삭제 후 다시 추가
                    labAssigning.removeViews(1, labAssigning.childCount - 1)
                    // 화면 관련 변수
                    val dateFormatOut: SimpleDateFormat = SimpleDateFormat("MM.dd.yyyy, HH:mm", Locale.US) // MM.dd.yyyy, HH:mm 형식으로 출력한다
                    // The input has six fractional-second digits (microseconds) and a numeric zone
                    // offset, e.g. "2020-03-04T10:15:30.123456+0000", as ISO8601Date reads it.
                    val dateFormatIn: DateFormat = ISO8601Date.dateFormat
                    // 우선 lab assigner 부터 확인한다. if not null 조건접구문이다.
                    answer.user?.let { labAssignerId ->

                        // internal user 내에서 labAssignerId 를 각자의 id로 가지고 아이템을 찾아온다.
                        val assigner: InternalUser? = viewModel.internalUsers.value.firstOrNull {
                            // The assigner is the internal user whose id equals answer.user; if
                            // none matches, no "Assigned By" row is drawn.
                            it.id == labAssignerId
                        }
                        // internalAssignes 내에서 현재 사용자 id(viewModel.userId)와 같은 user 를 가진 아이템 찾아오기
                        val p_Assignee: InAssignee2Answer? = answer.internalAssignes.firstOrNull {
                            // Finds the current user's own entry among the internal assignees, so
                            // the assigner row only appears when this user is one of them.
                            viewModel.userId == it.user
                        }

                        // Resolves that assignee to an internal user; the result is only checked
                        // for presence in the condition below.
                        val p_AssigneeLabUser = viewModel.internalUsers.value.firstOrNull {
                            p_Assignee?.user ==
                            it.id
                        }

                        // All three lookups must succeed, or the "Assigned By" row is left out
                        // while the assignee rows below are still drawn.
                        if (assigner != null && p_Assignee != null && p_AssigneeLabUser != null) {
                            // Builds "First Last, Company" from the assigner's fields.
                            val labAssignerName = assigner.firstName + " " + assigner.lastName + ", " + assigner.companyName
                            // assigned by 뒤에 2개 스페이스 부여
                            val assignedName = "Assigned By: " + " " + labAssignerName

                            // 글꼴 strong 적용
                            val ss1 = SpannableString(assignedName)
                            // Bolds only the 13-character "Assigned By: " prefix; the extra space
                            // and the name after it stay in regular weight.
                            ss1.setSpan(StyleSpan(Typeface.BOLD), 0, "Assigned By: ".length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

                            val tv = TextView(applicationContext)
                            tv.setText(ss1)
                            tv.textSize = 14F
                            // Base text color for the whole row; only the span above changes the
                            // prefix's weight.
                            tv.setTextColor(getColor(this, R.color.matterhorn))

                            labAssigning.addView(tv)
                            // Each row added here is followed by a divider, so the list always
                            // ends with a divider.
                            labAssigning.addView(getDividerView(view))
                        }

                    }
                    // 나머지 assignee 들을 GeneralAssigned 리스트로 모아서 출력한다.

                    val assigneeList: ArrayList<GeneralAssigned> = ArrayList()

                    // Internal assignees whose user id has no match in internalUsers are skipped,
                    // unlike external assignees below.
                    answer.internalAssignes.forEach { internalAssignee ->
                        // internalUsers 가 전체 user 이니까 거기서 대조하면서 lab user 를 찾는다.
                        val labUser: InternalUser? = viewModel.internalUsers.value.firstOrNull {
                            // A linear search through internalUsers for each assignee, so the cost
                            // grows with assignees times users.
                            internalAssignee.user == it.id
                        }
                        // 찾은 lab user 가 null 이 아닐 경우 리스트에 추가한다.
                        labUser?.let { labUser: InternalUser ->
                            /************************
                             * 담길 날짜 -> internalAssignee.createdAt.toString
                             */
                            assigneeList.add(GeneralAssigned(labUser.firstName, labUser.lastName, labUser.email, labUser.companyName, internalAssignee.createdAt.toString(), inAssignee = internalAssignee))
                        }
                    }

                    answer.externalAssignes.forEach { externalAssignee ->
                        // externalUsers 에서 userId 가 같은 external user 를 찾는다.
                        val exUser: ExternalUser? = viewModel.externalUsers.value.firstOrNull {
                            // External assignees are always added, with null name, email and
                            // company when externalUsers has no match for their userId.
                            it.id == externalAssignee.userId
                        }
                        // exUser 가 없으면 사용자 정보 없이 추가한다.
                        /************************
                         * 담길 날짜 -> externalAssignee.createdAt.toString
                         */
                        assigneeList.add(GeneralAssigned(exUser?.firstName, exUser?.lastName, exUser?.email, exUser?.company, externalAssignee.createdAt.toString(), inAssignee = null, exAssignee = externalAssignee))
                    }
                    // 자 아이템들 들어왔고 데이트 타임으로 정렬하자
                    assigneeList.sortBy { it.date } // 날짜 문자열 기준 오름차순 정렬

                    // 그리고 이제 보여주자
                    assigneeList.forEach { item ->
                        val assignData: String = dateFormatOut.format(dateFormatIn.parse(item.date)) + ", "
                        // The date string is parsed with ISO8601Date.dateFormat and reformatted as
                        // "MM.dd.yyyy, HH:mm" plus ", ". A string that fails to parse throws, and
                        // the error goes to the onError handler, which ends this subscription.
                        var assignNamePair = item.text
                        var ss1: SpannableString = SpannableString(assignData + assignNamePair)
                        // Greys out only the date prefix; "MM.dd.yyyy, HH:mm, " is 19 characters,
                        // so span 0..19 is nobel and the rest keeps the matterhorn color set
                        // below.
                        ss1.setSpan(ForegroundColorSpan(getColor(this, R.color.nobel)), 0, assignData.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        // 0 부터 assignData 길이까지 날짜 부분에 색을 적용한다.
                        val tv: TextView = TextView(applicationContext)
                        tv.setText(ss1)
                        tv.textSize = 14F
                        tv.setTextColor(getColor(this, R.color.matterhorn))
                        // tv 스타일링(text size or etc...)은 세팅 끝, labAssigning LinearLayout 에 붙이면 된다.

                        labAssigning.addView(tv) // 붙였고
                        // 그리고 각 항목 사이에 구분선을 만든다.
                        labAssigning.addView(getDividerView(view)) // 구분 부여한 공통 view 를 view 형태로 받아서 addView 한다.

                        }

                }, {onCombineAnswerInternalUserSubscribeError(it)})

        // Resets the flag to false before showing the dialog, so each true value shows the dialog
        // once and the false that follows is ignored.
        viewModel.hasUnSynchronizedAnswer.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({
                    if (it) {
                        viewModel.hasUnSynchronizedAnswer.value = false
                        showUnSynchronizedDataDialog()
                    }
                }, {onUnSynchronizedAnswerSubscribeError(it)})

        // Redraws all note rows from the current notes value, with delete routed through the
        // confirmation dialog in deleteNote.
        viewModel.notes.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({ notes ->
                    view.containerNotes.setFields(viewModel.notes.value, viewModel.syncManager.accountManager.user!!.id,
                            -2L, { deleteNote(it) })
                    // Called after each setFields so the rows drawn by that call also get
                    // text-change listeners.
                    view.containerNotes.addTextChangeListenersToAllRows()
                }, {onNoteSubscribeError(it)})

        // Same redraw pattern as notes, for corrective actions, with deletes routed through
        // deleteCorrectiveAction.
        viewModel.actions.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({ actions ->
                    view.containerCorrectiveActions.setFields(viewModel.actions.value, viewModel.syncManager.accountManager.user!!.id,
                            -2L, { deleteCorrectiveAction(it) })
                    // Called again after each setFields, as for notes.
                    view.containerCorrectiveActions.addTextChangeListenersToAllRows()
                }, {onActionSubscribeError(it)})

        // Read-only rows get an empty delete callback, so deleting does nothing in this container.
        viewModel.readOnlyPartyObservedAnswers.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({ answers ->
                    view.containerReadOnlyPartyObserved.setFields(viewModel.readOnlyPartyObservedAnswers.value, viewModel.syncManager.accountManager.user!!.id,
                            -2L, {  })

                    // An empty list hides the container and shows the N/A view instead; a
                    // non-empty list swaps them back.
                    if (answers.isEmpty()) {
                        view.containerReadOnlyPartyObserved.visibility = View.GONE
                        view.partyObservedNA.visibility = View.VISIBLE
                    } else{
                        view.containerReadOnlyPartyObserved.visibility = View.VISIBLE
                        view.partyObservedNA.visibility = View.GONE
                    }
                }, { onActionSubscribeError(it) })



        // answer status, highlight the pending review or pending approval button
        viewModel.answerStatus.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .filterNotNull()
                .subscribe({ answerStatus ->
                    when(answerStatus) {
                        // The active status button gets white text on dark_orange, and the other
                        // one gets nobel text on white.
                        AnswerValue.PENDING_REVIEW -> {
                            view.btnPendingReview.setTextColor(ContextCompat.getColor(applicationContext!!, R.color.white))
                            view.btnPendingReview.setBackgroundColor(ContextCompat.getColor(applicationContext!!, R.color.dark_orange))
                            view.btnPendingApproval.setTextColor(ContextCompat.getColor(applicationContext!!, R.color.nobel))
                            view.btnPendingApproval.setBackgroundColor(ContextCompat.getColor(applicationContext!!, R.color.white))
                        }
                        // Mirror of the pending-review case, with the highlight moved to the
                        // approval button.
                        AnswerValue.PENDING_APPROVE -> {
                            view.btnPendingReview.setTextColor(ContextCompat.getColor(applicationContext!!, R.color.nobel))
                            view.btnPendingReview.setBackgroundColor(ContextCompat.getColor(applicationContext!!, R.color.white))
                            view.btnPendingApproval.setTextColor(ContextCompat.getColor(applicationContext!!, R.color.white))
                            view.btnPendingApproval.setBackgroundColor(ContextCompat.getColor(applicationContext!!, R.color.dark_orange))
                        }
                        else -> Log.e(TAG, "skip")
                    }
                }, {onAnswerStatusSubscribeError(it)})

        // Adds a corrective action row. Focus is taken from notes and moved to the last action
        // row, which is the one just added, before the keyboard opens.
        view.btnAddCorrectiveAction.clicks()
                .subscribe {
                    // editingRow runs before addAction, ahead of the new row being added.
                    view.containerCorrectiveActions.editingRow()
                    viewModel.addAction()
                    view.containerNotes.removeFocus()
                    view.containerCorrectiveActions.focusLast()
                    // Listeners are attached again so the row just added also reports text
                    // changes.
                    view.containerCorrectiveActions.addTextChangeListenersToAllRows()
                    showKeyboard(view)
                }

        // Mirror of the add-action handler, for notes.
        view.btnAddNote.clicks()
                .subscribe {
                    view.containerNotes.editingRow()
                    viewModel.addNote()
                    view.containerCorrectiveActions.removeFocus()
                    view.containerNotes.focusLast()
                    view.containerNotes.addTextChangeListenersToAllRows()
                    showKeyboard(view)
                }

        // Clears focus from both text containers before opening the picker, which is asked to pick
        // more than one image.
        view.btnAddPhoto.clicks()
                .subscribe {
                    view.containerNotes.removeFocus()
                    view.containerCorrectiveActions.removeFocus()
                    pickMultipleImage(true, true)
                }

        // Submits only when the view model reports the answer valid; otherwise shows the dialog
        // that asks for a photo, note or corrective action.
        view.btnSubmitApproval.clicks()
                .subscribe{
                    view.containerNotes.removeFocus()
                    view.containerCorrectiveActions.removeFocus()
                    when (viewModel.isAnswerValid()) {
                        true -> {
                            viewModel.submitForApproval()
                        }
                        false -> {
                            showErrorDialog("Attention: You must add a photo, note or corrective action before submitting for approval.")
                        }
                    }
                    // The keyboard is hidden in both branches.
                    hideKeyboard()
                }

        // Clears focus in both containers before saving, then hides the keyboard.
        view.btnSaveFinishLater.clicks()
                .subscribe {
                    view.containerNotes.removeFocus()
                    view.containerCorrectiveActions.removeFocus()
                    viewModel.saveAndFinishLater()
                    hideKeyboard()
                }

        // Maps each connectivity event to a boolean. A connect is reported after 200 ms and a
        // disconnect at once, and switchMap drops a pending value when a new event arrives. A
        // connect followed by a disconnect 100 ms later therefore never sets `connected` to true.
        ReactiveNetwork.observeNetworkConnectivity(activity)
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .switchMap { connectivity ->
                    val isConnected = connectivity.state == NetworkInfo.State.CONNECTED
                    Observable.just(isConnected).delay(if (isConnected) 200L else 0L, TimeUnit.MILLISECONDS)
                }
                .subscribe({ isConnected ->
                    connected.value = isConnected
                }, {onObserveNetworkSubscribeError(it)})
    }

    /**
     * Location permissions are requested on every attach on API 23 and above, with request code 1.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        }
    }

    // 라인 붙여 만들기
    private fun getDividerView(view: View): View {
        // Builds a full-width divider 1 pixel tall with 5 dp margins above and below, in the same
        // matterhorn color as the row text.
        val divider = View(applicationContext)
        val layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            1
        )
        val res = view.resources
        layoutParams.topMargin = 5.toDp(res)
        layoutParams.bottomMargin = 5.toDp(res)

        divider.setLayoutParams(layoutParams)
        divider.setBackgroundColor(getColor(view, R.color.matterhorn))

        return divider
    }

    /**
     * Restarts the location service after any permission result, whatever the request code or
     * grant outcome.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        viewModel.restartLocationService()
    }

    /**
     * Both overloads add the picked file to the view model in the same way.
     */
    override fun onImagePicked(filename: String) {
        viewModel.onImageAdded(filename)
    }

    /**
     * isEnd is ignored, so each image in a multi-pick is added as it arrives.
     */
    override fun onImagePicked(filename: String, isEnd: Boolean) {
        viewModel.onImageAdded(filename)
    }

    override fun onSignatureComplete(filename: String, name: String) {
    }

    override fun onSketchComplete(filename: String, name: String) {
    }

    /**
     * Back handling is delegated to the view model; per Conductor's contract, true means the back
     * press was consumed here.
     */
    override fun handleBack(): Boolean {
        return viewModel.onBackPressed()
    }

    /**
     * The dialog wording uses the configured display name for notes; only OK calls removeNote with
     * the row position.
     */
    fun deleteNote(position: Int) {
        showDialog("Remove ${viewModel.config.noteDisplay}?", "Tap OK to confirm you wish to delete this ${viewModel.config.noteDisplay}.",
                "OK", { viewModel.removeNote(position) },
                "Cancel")
    }

    /**
     * Same confirm-then-remove flow as deleteNote, using the configured corrective-action name.
     */
    fun deleteCorrectiveAction(position: Int) {
        showDialog("Remove ${viewModel.config.correctiveActionDisplay}?",
                "Tap OK to confirm you wish to delete this ${viewModel.config.correctiveActionDisplay}.",
                "OK", { viewModel.removeAction(position) },
                "Cancel")
    }

    /**
     * The position is the index in the sorted image list passed to containerImages.
     */
    fun deleteImage(position: Int) {
        showDialog("Remove Image?",
                "Are you sure you want to remove this image?",
                "OK", { viewModel.onImageRemoved(position) },
                "Cancel")
    }

    override fun onAssignToPicked(email: String) {
    }

    /**
     * Every subscription error handler below logs under TAG with the throwable and prints its
     * stack trace; the failed stream is then finished and the screen stops updating from it.
     */
    private fun onAnswerSubscribeError(e: Throwable) {
        Log.e(TAG, "Error occurred during processing answers", e)
        e.printStackTrace()
    }

    private fun onQuestionSubscribeError(e: Throwable) {
        Log.e(TAG, "Error occurred during processing questions", e)
        e.printStackTrace()
    }

    private fun onCombineImageSubscribeError(e: Throwable) {
        Log.e(TAG, "Error occurred during processing combine images", e)
        e.printStackTrace()
    }

    private fun onCombineAnswerInternalUserSubscribeError(e: Throwable) {
        Log.e(TAG, "Error occurred during processing combine answer internal user", e)
        e.printStackTrace()
    }

    private fun onUnSynchronizedAnswerSubscribeError(e: Throwable) {
        Log.e(TAG, "Error occurred during processing unSynchronized answer", e)
        e.printStackTrace()
    }

    private fun onNoteSubscribeError(e: Throwable) {
        Log.e(TAG, "Error occurred during processing notes", e)
        e.printStackTrace()
    }

    private fun onActionSubscribeError(e: Throwable) {
        Log.e(TAG, "Error occurred during processing actions", e)
        e.printStackTrace()
    }

    private fun onAnswerStatusSubscribeError(e: Throwable) {
        Log.e(TAG, "Error occurred during processing answers statuses", e)
        e.printStackTrace()
    }

    private fun onObserveNetworkSubscribeError(e: Throwable) {
        Log.e(TAG, "Error occurred during processing network state", e)
        e.printStackTrace()
    }

    /**
     * TAG is also used for the "skip" log written when the answer status is neither pending state.
     */
    companion object {
        private const val TAG = "AssignedIssueController"
    }
}
