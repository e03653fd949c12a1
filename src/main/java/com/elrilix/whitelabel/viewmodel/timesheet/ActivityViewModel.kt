/*
 * Holds the editable state for one timesheet activity: project and cost code pick lists, their
 * search text, the chosen values and the entered duration, each kept in a Variable. onAttach must
 * run first; it loads active projects from the local db, asks the service for their cost codes and
 * subscribes so that search text and project choice recompute the shown lists. saveEnteredTimeData
 * copies the choices into activityToShow, and postActivity then sends it and reports the outcome
 * through isPostResultSuccess.
 */
package com.elrilix.whitelabel.viewmodel.timesheet

import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.domain.base.OnUseCaseResultWithFinish
import com.elrilix.whitelabel.domain.timesheet.ActivityUseCase
import com.elrilix.whitelabel.domain.timesheet.CostCodeUseCase
import com.elrilix.whitelabel.domain.timesheet.CostCodeUseCaseWithResultCallback
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.Activity
import com.elrilix.whitelabel.model.ActivityToShow
import com.elrilix.whitelabel.model.CostCode
import com.elrilix.whitelabel.model.CostCodeProject
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.util.TimeUtils
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.viewmodel.TimeSheetViewModel

class ActivityViewModel(
    private val rootViewModel: TimeSheetViewModel,
    var activityToShow: ActivityToShow,
    private val usedCostCodeIds: List<Long>
) {
    /**
     * Unfiltered project list; costCodeProjectList holds the sorted or search-filtered copy that
     * is shown.
     */
    private val originalCostCodeProjectList =
        Variable<List<CostCodeProject>>(emptyList())
    val costCodeProjectList = Variable<List<CostCodeProject>>(emptyList())

    val costCodeProjectSearch = Variable("")

    val costCodeProject = Variable<CostCodeProject?>(null)

    /**
     * Grows with every non-empty service result; each append builds a new list, so its observers
     * fire again.
     */
    private val originalCostCodeList = Variable<MutableList<CostCode>>(ArrayList())
    val costCodeList = Variable<List<CostCode>>(emptyList())

    val costCodeSearch = Variable("")

    val costCode = Variable<CostCode?>(null)

    val hours = Variable<Int?>(null)

    val minutes = Variable<Int?>(null)

    val isPostResultSuccess = Variable<Boolean?>(null)

    fun onAttach() {
        val costCodeProjects =
            rootViewModel.db.getListBlocking(Project::class.java, ProjectTable.ACTIVE_QUERY)
                .map {
                    CostCodeProject(
                        it.name,
                        it.id,
                        null,
                        null,
                        it.isActive,
                        null,
                        it.number
                    )
                }
        originalCostCodeProjectList.value = costCodeProjects.distinct()

        val costCodeUseCase: CostCodeUseCaseWithResultCallback =
            CostCodeUseCase(rootViewModel.service)

        // Only projects with a non-null id are requested.
        costCodeUseCase.getCostCodesByProjectIds(
            costCodeProjects.mapNotNull { it.id },
            object : OnUseCaseResultWithFinish<List<CostCode>> {
                override fun onResult(output: List<CostCode>) {
                    val filtered = output.filterNotNull()
                    if (filtered.isNotEmpty()) {
                        originalCostCodeList.value =
                            (originalCostCodeList.value + filtered).toMutableList()
                    }
                }

                override fun onFinished() {
                }
            })


        // Every change to the cost code list re-applies the activity's saved project, cost code
        // and duration, so a later result resets these selections to the saved values.
        originalCostCodeList.asObservable().subscribe {
            costCodeProject.value = activityToShow.costcode?.project
            costCode.value = activityToShow.costcode
            val values =
                TimeUtils.convertFloatToHoursAndMinutesValues(activityToShow.duration)
            // When the duration cannot be converted, hours and minutes keep their current values.
            if (values != null) {
                hours.value = values.first
                minutes.value = values.second
            }
        }

        originalCostCodeProjectList.asObservable().subscribe {
            costCodeProjectList.value = getCostCodeProjects()
        }

        // An empty keyword restores the full sorted list.
        costCodeProjectSearch.asObservable().subscribe {
            val keyword = it
            if (keyword.isEmpty()) {
                costCodeProjectList.value = getCostCodeProjects()
            } else {
                costCodeProjectList.value =
                    getCostCodeProjectsBySearchQuery(keyword)
            }
        }

        // Cost codes of the selected project that are not used yet
        costCodeProject.asObservable().subscribe {
            // Keeps codes whose project id equals the selected project's id, then drops ids in
            // usedCostCodeIds; with project codes 4 and 5 and usedCostCodeIds [5], only 4 remains.
            // With no project selected, only codes without a project id match.
            costCodeList.value =
                originalCostCodeList.value.filter { cost -> it?.id == cost.project?.id }
                    .filter { !usedCostCodeIds.contains(it.id) }
        }

    }

    private fun getCostCodeProjects(): List<CostCodeProject> {
        // Sorting ignores spaces and case, so "Ab c" and "abc" get the same key.
        return originalCostCodeProjectList.value.sortedBy {
            it.toString().replace(
                " ",
                ""
            ).lowercase()
        }
    }

    private fun getCostCodeProjectsBySearchQuery(query: String): List<CostCodeProject> {
        val searchQuery = query.lowercase()
        return getCostCodeProjects().filter {
            // Matching ignores case but keeps spaces, so the query "a b" matches "A B" but not
            // "AB".
            it.toString().lowercase().contains(searchQuery)
        }.sortedBy {
            it.toString().replace(" ", "").lowercase()
        }
    }

    /**
     * Takes the time from its arguments, not from the hours and minutes Variables.
     */
    fun saveEnteredTimeData(hours: Int, minutes: Int) {
        activityToShow.costcode = costCode.value
        activityToShow.duration = TimeUtils.convertHoursAndMinutesToFloat(hours, minutes)
    }

    fun postActivity() {
        // Without a time card nothing is sent and success is reported as true.
        if (activityToShow.timeCard != null) {
            ActivityUseCase(rootViewModel.service).postActivity(
                Activity(
                    id = activityToShow.id,
                    costcode = activityToShow.costcode?.id,
                    timeCard = activityToShow.timeCard,
                    duration = activityToShow.duration
                ),
                object : OnUseCaseResult<Boolean> {
                    override fun onFinished(output: Boolean?) {
                        // A null output is passed through, which observers see the same as the
                        // initial unknown state.
                        isPostResultSuccess.value = output
                    }
                }
            )
        } else {
            isPostResultSuccess.value = true
        }
    }
}
