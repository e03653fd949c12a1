/*
 * Builds the batch-report finalize screen for a given list of observation ids, then sends the
 * report and emits an email intent with its URL. Construction injects dependencies, streams the
 * observations and their answers' party lists, and computes once which observations count as
 * having no party. Party names are deduplicated, sorted and narrowed by the party search, while
 * subscriptions keep the party selection, the N/A flag and the "all" flag in step.
 * hasUnSynchronizedObservations and createReport both reapply the party rule of additionalFilter
 * and also require each id to be in selectedSet.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.Context
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.emailIntentMessage
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.model.BatchReportResponse
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.synchelper.SyncHelper
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.ShareManager
import com.elrilix.whitelabel.util.Variable
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import javax.inject.Inject
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.filterNotNull
import rx.lang.kotlin.onError
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers

class BatchFinalizeListViewModel constructor(bundle: JvmBundle) : FilterableListViewModel<Observation>(bundle) {

    companion object {
        val KEY_SELECTED_OBSERVATIONS_LIST = "BatchFinalizeListViewModel.selectedList"

        /**
         * The init block reads this key back with !!, so a bundle built without it fails at
         * construction.
         */
        fun create(selected: List<Long>): BatchFinalizeListViewModel
        = BatchFinalizeListViewModel(
                JvmBundle()
                .putLongList(KEY_SELECTED_OBSERVATIONS_LIST, selected)
        )
    }


    @Inject lateinit var accountManager: AccountManager
    @Inject lateinit var analytics: Analytics
    @Inject lateinit var config: Config
    @Inject lateinit var context: Context
    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var service: NetworkService
    @Inject lateinit var shareManager : ShareManager
    @Inject lateinit var syncHelper: SyncHelper
    @Inject lateinit var syncManager: SyncManager

    override var title = "Batch Reporting"

    /**
     * Case-sensitive substring match on the category name, so the search "fire" does not match
     * "Fire Safety".
     */
    override val searchFilter = { value: Observation, search: String ->
        value.category.name.contains(search)
    }


    /**
     * With no parties chosen and N/A off, every observation passes; otherwise an id passes if it
     * is in selectedPartyToObservation or, with N/A on, in emptyPartySet. For example, with {5}
     * chosen and N/A on, id 5 and every party-less id pass.
     */
    override val additionalFilter = { value: Observation ->
        ((selectedPartyToObservation.value.isEmpty() && !partyNASelected.value)
                || (selectedPartyToObservation.value.isNotEmpty() && selectedPartyToObservation.value.contains(value.id))
                || (partyNASelected.value && emptyPartySet.contains(value.id)))
    }

    val parties = Variable(listOf<PartyNameId>())
    /**
     * In practice it receives every distinct party name from parties, sorted ignoring case; the
     * search narrowing lands in partiesDataList instead.
     */
    val partiesUnfiltered = Variable(listOf<String>())    /** Party names matching the current party search */
    var partiesDataList = Variable<List<String>>(listOf())
    var partiesHeaderList = Variable<List<String>>(listOf())
    val selectedPartySet = Variable(setOf<String>())
    val selectedPartyToObservation = Variable(hashSetOf<Long>())
    val partySearch = Variable("")
    /**
     * Plain set, not a Variable, so changes emit nothing; it is only read when
     * hasUnSynchronizedObservations or createReport runs.
     */
    val selectedSet = HashSet<Long>()
    val reportSending = Variable(false)
    val reportSent = Variable(false)
    val partyAllSelected =  Variable(false)
    val partyNASelected =  Variable(false)
    /**
     * Filled once during construction and not refreshed when answers later change.
     */
    private val emptyPartySet =  HashSet<Long>()

    var selectedObservations: List<Long>?

    init {
        // Must run first, since config, db and context are lateinit and used by the steps below.
        DaggerService.appComponent.inject(this)
        title = config.batchReportingFinalizeDisplay
        selectedObservations = bundle.longList(KEY_SELECTED_OBSERVATIONS_LIST)!!
        db.getListAsObservable(Observation::class.java, ObservationTable.observationsBatchQueryInList(selectedObservations))
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .bindTo(unfilteredListData)

        // Each answer with a non-empty party list becomes one PartyNameId named by the list's
        // toString(); an answer lacking externalObservationId throws here.
        db.getListAsObservable(Answer::class.java, AnswerTable.observationListQuery(selectedObservations))
                .filter { it != null }
                .map{ answer ->  answer.filter {it.partyObservedAnswerList != null && it.partyObservedAnswerList!!.any()}.map { PartyNameId(it.partyObservedAnswerList!!.toString(), it.externalObservationId!!, false) }
                }.onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .bindTo(parties)

        // Runs one blocking query per id on the thread that constructs the view model.
        selectedObservations!!.forEach { observationId ->
            val answersList = db.getListBlocking(Answer::class.java, AnswerTable.extObservationQuery(observationId)).filterNotNull()
            // Set once a non-N/A answer is seen; the first such answer without parties marks its observation and stops the scan
            var checked = false
            for (answer in answersList) {
                // N/A answers neither mark the observation checked nor count as party-less.
                if (answer.answer == AnswerValue.NA) continue
                checked = true
                if (answer.partyObservedAnswerList.isNullOrEmpty()) {
                    emptyPartySet.add(answer.externalObservationId!!)
                    break
                }
            }
            // An observation with no answers, or with only N/A answers, is treated as having no
            // party.
            if (!checked || answersList.isEmpty())
            {
                emptyPartySet.add(observationId)
            }
        }

        // HashSet.add returns false for repeats, so only the first entry per exact name survives;
        // "Acme" and "acme" both stay.
        parties.asObservable().takeUntil(instanceDestroyedSubject).subscribe {
            val found = HashSet<String>()
            val occurrences = it.filter { found.add(it.name) }
            // Example: "beta", "Alpha", "beta" becomes "Alpha", "beta".
            partiesUnfiltered.value = occurrences.map { it.name }.sortedWith(kotlin.Comparator { a, b -> a.compareTo(b, true) })
        }

        selectedPartySet.asObservable().takeUntil(instanceDestroyedSubject).subscribe{
            additionalFilterUpdated.onNext(null)
            // Compared against partiesDataList, the search-narrowed list, so the "all" flag
            // follows what is currently shown: with N/A on, selecting fewer than the shown names
            // clears it and selecting as many sets it.
            if (partyAllSelected.value && partyNASelected.value &&
                    (it.size < partiesDataList.value.size)) {
                partyAllSelected.value = false
            }
            if (!partyAllSelected.value && partyNASelected.value &&
                    (it.size == partiesDataList.value.size)) {
                partyAllSelected.value = true
            }
        }

        // With the "all" flag off, turning N/A on while every shown party is selected sets it;
        // turning N/A off always clears it.
        partyNASelected.asObservable().takeUntil(instanceDestroyedSubject).subscribe{
            additionalFilterUpdated.onNext(null)
            if (!partyAllSelected.value)
            {
                if (it &&
                        (selectedPartySet.value.size == partiesDataList.value.size)) {
                    partyAllSelected.value = true
                }
            }
            if (partyAllSelected.value && !it)
            {
                partyAllSelected.value = false
            }
        }

        // Setup headers list for recycler view
        partiesHeaderList.value = listOf(context.getString(R.string.all), context.getString(R.string.party_observed_na))

        // combineLatest emits only after both sources have a value, then again on each change of
        // either.
        Observable.combineLatest(
                partiesUnfiltered.asObservable(),
                partySearch.asObservable(),
                CombinePair<List<String>, String>())
                .asObservable()
                .takeUntil(viewDestroyedSubject)
                .map {
                    // Case-insensitive contains, so the search "ac" keeps "Acme" and "Tracker".
                    it.first.filter{ it.contains(partySearch.value, true) }
                }
                .bindTo(partiesDataList)
    }

    override fun onActivated() {
        super.onActivated()
        syncManager.fetchObservations()
    }

    fun hasUnSynchronizedObservations(): Boolean {
        // distinct() drops repeated observations before the sync lookup.
        val selectedObservations =
                unfilteredListData.value.filter {
                    ((selectedPartyToObservation.value.isEmpty() && !partyNASelected.value)
                            || (selectedPartyToObservation.value.isNotEmpty() && selectedPartyToObservation.value.contains(it.id))
                            || (partyNASelected.value && emptyPartySet.contains(it.id))) &&
                selectedSet.contains(it.id)
                }.distinct()

        val observationSyncGraph = syncHelper.rootGraph.filter { it.type == SynchronizationType.OBSERVATION }

        return selectedObservations.any {
            // An observation matches a sync node by local _id or by external id.
            observation -> val graph = observationSyncGraph.firstOrNull{ (observation._id != null && observation._id == it.localId) ||
                                             (observation.id != null && observation.id == it.externalId) }
            // Observations with no sync node count as synchronized.
            graph != null && !graph.isSynchronized }
        }

    fun createReport() {
        // Set before the request so the UI can show progress until a success or error path clears
        // it.
        reportSending.value = true
        val selectedObservations =
                unfilteredListData.value.filter {
                    ((selectedPartyToObservation.value.isEmpty() && !partyNASelected.value)
                            || (selectedPartyToObservation.value.isNotEmpty() && selectedPartyToObservation.value.contains(it.id))
                            || (partyNASelected.value && emptyPartySet.contains(it.id))) &&
                            selectedSet.contains(it.id)
                }.map { it.id!! }.distinct()

        var selectedParties = emptyList<PartyName>()
        selectedPartySet.value.forEach { selectedParties = selectedParties.plus(PartyName(it)) }

        // The request runs on a new thread and its results come back on the main thread;
        // destroying the view stops delivery.
        service
            .createBatchReport(selectedObservations, selectedParties, partyNASelected.value)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .takeUntil(viewDestroyedSubject)
            .onError {
                // Resets both flags on failure; onErrorReturnNull then turns the error into a null
                // item, which the null checks below skip.
                reportSending.value = false
                reportSent.value = false
            }
            .onErrorReturnNull()
            .doOnNext{ it?.run {
                // The email is emitted before the flags switch to sent.
                sendAnswerEmail(this)
            }}
            .subscribe{ it?.let { reportSending.value = false
            reportSent.value = true }
            }
    }

    private fun sendAnswerEmail(batchResponse: BatchReportResponse)
    {
        // Throws if the account manager has no current user.
        val emailUserName = syncManager.accountManager.user!!.emailUserName
        val emailSubject = "Here is a ${config.batchReportingSingle}"
        val emailMessage = "Report URL: ${shareManager.shareURL(batchResponse)} \n\n$emailUserName"

        // The intent goes out on the intents stream instead of being started here.
        intents.onNext(this.emailIntentMessage(emailSubject, emailMessage))
    }
}
