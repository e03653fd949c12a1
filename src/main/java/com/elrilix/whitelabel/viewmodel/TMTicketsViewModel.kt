/*
 * Builds a time-and-material ticket from several inputs: project details, labor and material
 * lines, and a signature. It keeps running totals and posts the ticket and its lines over the
 * network. During construction, injection runs and active projects load from the local database
 * into originalProjectList. Subscriptions then link the search text, the project selection and the
 * form fields to the filtered project lists and to enableToSave. Totals flow through combineLatest
 * chains: the three line totals feed total, and total with markup feeds markupValue and
 * grandTotal. Saving runs in order: upload the signature image, post the ticket with the image id,
 * then post every line with the returned ticket id.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.SharedPreferences
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.domain.timesheet.UploadSignatureImageUseCase
import com.elrilix.whitelabel.domain.timesheet.time_and_material.TMTicket
import com.elrilix.whitelabel.domain.timesheet.time_and_material.TMUseCase
import com.elrilix.whitelabel.domain.timesheet.time_and_material.tm_values.TMValue
import com.elrilix.whitelabel.domain.timesheet.time_and_material.tm_values.TMValueId
import com.elrilix.whitelabel.domain.timesheet.time_and_material.tm_values.TMValueType
import com.elrilix.whitelabel.domain.timesheet.time_and_material.tm_values.TMValuesUseCase
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.TimeAndMaterialForTicketData
import com.elrilix.whitelabel.model.User
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.util.CombineTriple
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.TimeCardSettingsSharedPrefHelper
import com.elrilix.whitelabel.util.Variable
import com.cesarferreira.pluralize.singularize
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import java.util.Date
import javax.inject.Inject
import rx.Observable
import rx.schedulers.Schedulers

class TMTicketsViewModel(bundle : JvmBundle) : ViewModel(bundle) {

    /**
     * These lateinit fields are filled by the inject call at the top of init, and reading any of
     * them before that throws.
     */
    @Inject lateinit var accountManager: AccountManager
    @Inject lateinit var service : NetworkService
    @Inject lateinit var db : StorIOSQLite
    @Inject lateinit var config : Config
    @Inject lateinit var sharedPrefs : SharedPreferences
    @Inject lateinit var syncManager: SyncManager

    companion object {
        /**
         * Builds the view model with an empty bundle, so it starts with no state from a bundle.
         */
        fun create() = TMTicketsViewModel(JvmBundle())
    }

    override var title = "Time and Material"

    var currentUser: User? = null

    /**
     * This reads the injected config, so it is only usable after init has run.
     */
    val projectConfigDisplayName: String
        get() = config.projectsDisplay.singularize()

    // =============== Project Info ===============

    private val originalProjectList = Variable<List<Project>>(emptyList())
    /**
     * Working subset of originalProjectList after search or selection; projectIdList and
     * projectNameList are always derived from it, never set directly.
     */
    private val projectList = Variable<List<Project>>(emptyList())

    /**
     * Holds only projects with a non-empty number, sorted by lowercase number; projectNameList
     * holds only projects with a non-empty name, sorted by lowercase name.
     */
    val projectIdList = Variable<List<Project>>(emptyList())
    val projectNameList = Variable<List<Project>>(emptyList())

    /**
     * Each search field replaces projectList on its own, so the field changed last decides the
     * list. An empty string restores the full original list.
     */
    val projectSearchId = Variable("")
    val projectSearchName = Variable("")
    val project = Variable<Project?>(null)
    val clientPO = Variable<String?>(null)
    val description = Variable<String?>(null)
    val isWorkCompleted = Variable<Boolean?>(null)
    var projectInfoDate = Variable<Date?>(null)

    // =============== Labor ===============

    val regularHoursList = Variable<List<TimeAndMaterialForTicketData>>(emptyList())
    /**
     * Private mutable backing list; after each add, the public list receives a fresh copy so
     * subscribers see a new value.
     */
    private val _regularHoursList = Variable<MutableList<TimeAndMaterialForTicketData>>(arrayListOf())
    /**
     * This class only reads the three line totals, summing them into total in init.
     */
    val totalRegularHours = Variable<Float>(0f)

    val overtimeHoursList = Variable<List<TimeAndMaterialForTicketData>>(emptyList())
    private val _overtimeHoursList = Variable<MutableList<TimeAndMaterialForTicketData>>(arrayListOf())
    val totalOvertimeHours = Variable<Float>(0f)

    // =============== Materials ===============

    val materialList = Variable<List<TimeAndMaterialForTicketData>>(emptyList())
    private val _materialList = Variable<MutableList<TimeAndMaterialForTicketData>>(arrayListOf())
    val totalMaterial = Variable<Float>(0f)

    // =============== Totals ===============

    val total = Variable<Float>(0f)
    /**
     * Markup is a percentage loaded from shared preferences in init; markupValue and grandTotal
     * are recomputed from it and total.
     */
    val markup = Variable<Float>(0f)
    val markupValue = Variable<Float>(0f)
    val grandTotal = Variable<Float>(0f)

    // =============== Signature ===============

    val signedName = Variable<String?>(null)
    /**
     * Of the signature fields, only this flag is part of the enableToSave condition; signedName
     * just triggers a recheck.
     */
    val signed = Variable(false)

    // =============== Terms ===============

    val termsList = Variable<List<String>>(emptyList())

    // =============== Save ===============

    val enableToSave = Variable<Boolean>(false)
    /**
     * Holds the ticket number returned by the server, or an empty string when the response has
     * none.
     */
    val tmTicketNumber = Variable("")
    /**
     * Becomes true once all three posted flags are true; nothing in this class sets it back to
     * false.
     */
    val saved = Variable<Boolean>(false)
    val regularHoursPosted = Variable<Boolean>(false)
    val overtimeHoursPosted = Variable<Boolean>(false)
    val materialsPosted = Variable<Boolean>(false)

    init {
        // Injection must come first, because every later step here reads injected fields.
        DaggerService.getAppComponent().inject(this)

        currentUser = accountManager.getUser()

        // The database query runs on the io scheduler, so the project list can arrive after the
        // subscriptions below are attached.
        initProjects()

        // Every emission of active projects resets the working list, which drops any search or
        // selection filter in effect.
        originalProjectList.asObservable().subscribe { projectList.value = it }

        projectSearchId.asObservable().subscribe {
            projectList.value = if (it.isEmpty()) {
                originalProjectList.value
            } else {
                getProjectsBySearchQueryNumber(it)
            }
        }

        projectSearchName.asObservable().subscribe {
            projectList.value = if (it.isEmpty()) {
                originalProjectList.value
            } else {
                getProjectsBySearchQueryName(it)
            }
        }

        projectList.asObservable().subscribe {
            projectIdList.value = it.filter { it.number.isNullOrEmpty().not() }.sortedBy { it.number?.lowercase() }
            projectNameList.value = it.filter { it.name.length > 0 }.sortedBy { it.name.lowercase() }
        }

        // Choosing a project narrows the working list to the entries whose id equals the chosen
        // project's id, and rechecks enableToSave.
        project.asObservable().subscribe { selectedProject ->
            projectList.value = originalProjectList.value.filter { selectedProject?.id == it.id }

            updateSaveButton()
        }

        // The date, client PO, description, work-completed and signature fields each trigger a
        // recheck. Only the date, project, user and signed flag decide the result.
        projectInfoDate.asObservable().subscribe {
            updateSaveButton()
        }

        clientPO.asObservable().subscribe {
            updateSaveButton()
        }

        description.asObservable().subscribe {
            updateSaveButton()
        }

        isWorkCompleted.asObservable().subscribe {
            updateSaveButton()
        }

        signedName.asObservable().subscribe {
            updateSaveButton()
        }

        signed.asObservable().subscribe {
            updateSaveButton()
        }

        // Recomputes the pre-markup total whenever any of the three line totals changes.
        Observable.combineLatest(
            totalRegularHours.asObservable(),
            totalOvertimeHours.asObservable(),
            totalMaterial.asObservable(),
            CombineTriple<Float, Float, Float>()
        ).subscribe {
            total.value = it.first + it.second + it.third
        }

        // Markup is assigned after the total chain is wired but before the markup chain below
        // subscribes.
        markup.value = TimeCardSettingsSharedPrefHelper.getMarkup(sharedPrefs)

        termsList.value = TimeCardSettingsSharedPrefHelper.getTerms(sharedPrefs)?.toList() ?: emptyList()

        Observable.combineLatest(
            total.asObservable(),
            markup.asObservable(),
            CombinePair<Float, Float>()
        ).subscribe {
            // For example, total 200 and markup 15 give markupValue 30 and grandTotal 230;
            // markupValue is set first because grandTotal reads it.
            markupValue.value = (it.first * it.second) / 100
            grandTotal.value = it.first + markupValue.value
        }

        Observable.combineLatest(
            regularHoursPosted.asObservable(),
            overtimeHoursPosted.asObservable(),
            materialsPosted.asObservable(),
            CombineTriple<Boolean, Boolean, Boolean>()
        ).subscribe {
            // The nested checks mean saved is set only when regular, overtime and material lines
            // all report posted.
            if (it.first) {
                if (it.second) {
                    if (it.third) {
                        saved.value = true
                    }
                }
            }
        }
    }

    /**
     * The save button needs a date, a chosen project, a user with an id and a signature; the other
     * fields may stay null.
     */
    private fun updateSaveButton() {
        enableToSave.value = (
                projectInfoDate.value != null
                        && project.value != null
                        && currentUser?.id != null
                        && signed.value)
    }

    private fun initProjects() {
        // Loads only projects matched by ProjectTable.ACTIVE_QUERY, and binds each result to
        // originalProjectList.
        db.getListAsObservable<Project>(Project::class.java, ProjectTable.ACTIVE_QUERY)
            .subscribeOn(Schedulers.io())
            .bindTo(originalProjectList)
    }

    // =============== Labor ===============

    fun addRegularHours(timeAndMaterialForTicketData: TimeAndMaterialForTicketData) {
        // Mutates the private list in place, then publishes a copy; the same pattern serves
        // overtime and materials.
        _regularHoursList.value.add(timeAndMaterialForTicketData)
        regularHoursList.value = _regularHoursList.value.toList()
    }

    fun addOvertimeHours(timeAndMaterialForTicketData: TimeAndMaterialForTicketData) {
        _overtimeHoursList.value.add(timeAndMaterialForTicketData)
        overtimeHoursList.value = _overtimeHoursList.value.toList()
    }

    // =============== Materials ===============

    fun addMaterial(timeAndMaterialForTicketData: TimeAndMaterialForTicketData) {
        _materialList.value.add(timeAndMaterialForTicketData)
        materialList.value = _materialList.value.toList()

    }

    fun saveTM(imageFilename: String) {
        // Disabled right away so the button cannot start a second save while requests are in
        // flight.
        enableToSave.value = false

        UploadSignatureImageUseCase(service).uploadSignatureImage(imageFilename, object : OnUseCaseResult<Long?> {
            // The ticket is built and posted only when the upload returns an image id; a null id
            // stops the chain here.
            override fun onFinished(imageId: Long?) {
                if (imageId != null) {
                    // The first argument is null because the server assigns the ticket id. The
                    // date goes through DateOnlyDate.format as epoch milliseconds.
                    val ticket = TMTicket(
                        null,
                        project.value?.id,
                        DateOnlyDate.format(projectInfoDate.value?.time),
                        clientPO.value,
                        description.value,
                        isWorkCompleted.value,
                        grandTotal.value,
                        markup.value,
                        currentUser?.id,
                        imageId,
                        null,
                        signedName.value
                    )

                    TMUseCase(service).postTMTicket(ticket, object : OnUseCaseResult<TMTicket> {
                        override fun onFinished(tmTicket: TMTicket?) {
                            // Lines are posted only when the server returns a ticket with an id,
                            // because each line needs that id.
                            if (tmTicket?.id != null) {
                                tmTicketNumber.value = tmTicket.number ?: ""
                                postTMValues(tmTicket.id)
                            }
                        }
                    })
                }
            }
        })
    }

    /**
     * Each of the three groups sends one request per line without waiting for earlier ones. An
     * empty group is marked posted at once, so saved can still turn true.
     */
    fun postTMValues(tmTicketId: Long) {
        // Post regular hours
        if (regularHoursList.value.isNotEmpty()) {
            var count = 0

            regularHoursList.value.forEach {
                // Hours become whole seconds: 1.5 hours gives 5400, and null hours give 0.
                // Material lines use the same conversion.
                val tmValue = TMValue(
                        null,
                        TMValueType.R.name.lowercase(),
                        it.labor,
                        it.number,
                        it.hours?.times(3600)?.toInt() ?: 0,
                        it.rate,
                        tmTicketId
                )

                TMValuesUseCase(service).postTMValue(
                        tmValue,
                        object : OnUseCaseResult<TMValueId?> {
                            override fun onFinished(tmValueId: TMValueId?) {
                                if (tmValueId != null) {
                                    // Only callbacks with a non-null id raise count, and the flag
                                    // flips only when count reaches the list size, so every post
                                    // must succeed.
                                    count++

                                    if (count == regularHoursList.value.size) {
                                        regularHoursPosted.value = true
                                    }
                                }
                            }
                        })
            }
        } else {
            regularHoursPosted.value = true
        }

        // Post overtime hours
        if (overtimeHoursList.value.isNotEmpty()) {
            var count = 0

            overtimeHoursList.value.forEach {
                val tmValue = TMValue(
                        null,
                        TMValueType.O.name.lowercase(),
                        it.labor,
                        it.number,
                        it.hours?.times(3600)?.toInt() ?: 0,
                        it.rate,
                        tmTicketId
                )

                TMValuesUseCase(service).postTMValue(
                        tmValue,
                        object : OnUseCaseResult<TMValueId?> {
                            override fun onFinished(tmValueId: TMValueId?) {
                                if (tmValueId != null) {
                                    count++

                                    if (count == overtimeHoursList.value.size) {
                                        overtimeHoursPosted.value = true
                                    }
                                }
                            }
                        })
            }
        } else {
            overtimeHoursPosted.value = true
        }

        // Post materials
        if (materialList.value.isNotEmpty()) {
            var count = 0

            materialList.value.forEach {
                val tmValue = TMValue(
                        null,
                        TMValueType.M.name.lowercase(),
                        it.labor,
                        it.number,
                        it.hours?.times(3600)?.toInt() ?: 0,
                        it.rate,
                        tmTicketId
                )

                TMValuesUseCase(service).postTMValue(
                        tmValue,
                        object : OnUseCaseResult<TMValueId?> {
                            override fun onFinished(tmValueId: TMValueId?) {
                                if (tmValueId != null) {
                                    count++

                                    if (count == materialList.value.size) {
                                        materialsPosted.value = true
                                    }
                                }
                            }
                        })
            }
        } else {
            materialsPosted.value = true
        }
    }

    fun hasInternetConnection() : Boolean {
        // Reports the sync manager's current connectivity value at the moment of the call.
        return syncManager.connected.value
    }

    // =============== Helper Functions ===============

    private fun getProjectsBySearchQueryNumber(searchQuery: String): List<Project> {
        // Case-insensitive substring match on the project number; projects with no number never
        // match. Sorting ignores spaces, so "A 2" sorts as "a2".
        return originalProjectList.value
            .filter {
                it.number?.lowercase()?.contains(searchQuery.lowercase()) == true
            }.sortedBy {
                it.number?.replace(" ", "")?.lowercase()
            }
    }

    private fun getProjectsBySearchQueryName(searchQuery: String): List<Project> {
        // Same matching and space-ignoring sort as the number search, applied to the project name.
        return originalProjectList.value
            .filter {
                it.name.lowercase().contains(searchQuery.lowercase())
            }.sortedBy {
                it.name.toString().replace(" ", "").lowercase()
            }
    }
}
