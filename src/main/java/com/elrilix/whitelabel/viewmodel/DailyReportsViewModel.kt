/*
 * Drives a daily report form in which choosing a date loads that date's projects, choosing a
 * project loads its crew users, and crew categories are fetched once at start. Reactive Variables
 * chain these steps: setting projectInfoDate or project starts network use cases, and each form
 * field change recomputes enableToSave. Saving runs in order: upload the signature image, post the
 * report carrying the returned signature, then post one crew entry per user under the new report
 * id. Search text narrows the project list into separate number and name views.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.domain.timesheet.UploadSignatureImageUseCase
import com.elrilix.whitelabel.domain.timesheet.daily_reports.DailyReport
import com.elrilix.whitelabel.domain.timesheet.daily_reports.DailyReportsUseCase
import com.elrilix.whitelabel.domain.timesheet.daily_reports.crew.Crew
import com.elrilix.whitelabel.domain.timesheet.daily_reports.crew.DailyReportsCrewUseCase
import com.elrilix.whitelabel.domain.timesheet.daily_reports.crew_categories.CrewCategory
import com.elrilix.whitelabel.domain.timesheet.daily_reports.crew_categories.CrewCategoryUseCase
import com.elrilix.whitelabel.domain.timesheet.daily_reports.crew_users.CrewUser
import com.elrilix.whitelabel.domain.timesheet.daily_reports.crew_users.DailyReportsCrewUsersUseCase
import com.elrilix.whitelabel.domain.timesheet.daily_reports.projects.DailyReportProject
import com.elrilix.whitelabel.domain.timesheet.daily_reports.projects.DailyReportsProjectsUseCase
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.User
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.cesarferreira.pluralize.singularize
import com.pushtorefresh.storio.sqlite.StorIOSQLite

import java.util.Date

import javax.inject.Inject

class DailyReportsViewModel(bundle: JvmBundle) : ViewModel(bundle) {

	@Inject
	lateinit var accountManager: AccountManager

	@Inject
	lateinit var config: Config

	@Inject
	lateinit var db: StorIOSQLite

	@Inject
	lateinit var service: NetworkService

	@Inject
	lateinit var syncManager: SyncManager

	override var title = "Daily Report"

	private val originalProjectList = Variable<List<DailyReportProject>>(emptyList())
	private val projectList = Variable<List<DailyReportProject>>(emptyList())
	val projectIdList = Variable<List<DailyReportProject>>(emptyList())
	val projectNameList = Variable<List<DailyReportProject>>(emptyList())
	val projectSearchId = Variable<String>("")
	val projectSearchName = Variable<String>("")
	val project = Variable<DailyReportProject?>(null)
	val weatherDescription = Variable<String?>(null)
	val workDescription = Variable<String?>(null)
	var projectInfoDate: Variable<Date?> = Variable(null)
	val originalUserList = Variable<List<CrewUser>>(emptyList())
	val originalCrewCategoriesList = Variable<List<CrewCategory>>(emptyList())
	val totalWorkers = Variable<Long?>(null)
	val totalSeconds = Variable<Float?>(null)
	val signedName = Variable<String?>(null)
	val signed = Variable(false)
	val enableToSave = Variable(false)
	val saved = Variable(false)

	var currentUser: User? = null

	val projectConfigDisplayName: String
		get() = config.projectsDisplay.singularize()

	init {
		// Injection must run first, because accountManager and service are lateinit and the next
		// lines read them.
		DaggerService.appComponent.inject(this)
		currentUser = accountManager.getUser()

		initCrewCategories()

		// Each new fetch replaces projectList, which drops any active search filter.
		originalProjectList.asObservable().subscribe {
			projectList.value = it
		}
		// An empty query restores the full list; both search Variables write projectList, so
		// whichever changed last decides its content.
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
		// Projects with a null or empty number are left out of projectIdList, and those with an
		// empty name are left out of projectNameList.
		projectList.asObservable().subscribe {
			projectIdList.value = it.filter { !it.number.isNullOrEmpty() }
			projectNameList.value = it.filter { it.name.isNotEmpty() }
		}
		// Selecting a project narrows projectList to entries whose id matches it and refetches
		// that project's crew users.
		project.asObservable().subscribe {
			projectList.value = originalProjectList.value.filter { p -> it?.id == p.id }
			initUsers()
			updateSaveButton()
		}
		// A new date clears the user list and refetches projects; a null date only re-evaluates
		// the save button.
		projectInfoDate.asObservable().subscribe {
			if (it != null) {
				originalUserList.value = emptyList()
				initProjects()
			}
			updateSaveButton()
		}
		weatherDescription.asObservable().subscribe {
			updateSaveButton()
		}
		workDescription.asObservable().subscribe {
			updateSaveButton()
		}
		totalWorkers.asObservable().subscribe {
			updateSaveButton()
		}
		totalSeconds.asObservable().subscribe {
			updateSaveButton()
		}
		signedName.asObservable().subscribe {
			updateSaveButton()
		}
		signed.asObservable().subscribe {
			updateSaveButton()
		}
	}

	private fun initProjects() {
		DailyReportsProjectsUseCase(this.service)
			.getProjects(
				projectInfoDate.value ?: Date(),
				OnUseCaseResult {
					// A null result keeps the previous project list.
					if (it != null) {
						originalProjectList.value = it

						// The current selection is kept only if it is still offered on the new
						// date; otherwise it is cleared, which fires the project subscriber.
						if (project.value != null) {
							originalProjectList.value.firstOrNull { p ->
								p.id == project.value?.id
							}.let { p ->
								if (p == null) {
									project.value = null
								} else {
									// The kept project's users are reloaded because they depend on
									// the changed date.
									initUsers()
								}
							}
						}
					}
				}
			)

	}

	private fun initUsers() {
			// Without a selected project nothing is fetched and the user list stays as it is.
			project.value?.let { project ->
				DailyReportsCrewUsersUseCase(this.service)
					.getCrewUsers(
						projectInfoDate.value ?: Date(),
						project.id,
						OnUseCaseResult {
							if (it != null) {
								originalUserList.value = it
								updateSaveButton()
							}
						}
					)
			}
	}

	private fun initCrewCategories() {
		CrewCategoryUseCase(this.service)
			.getCrewCategory(
				OnUseCaseResult {
					if (it != null) {
						// Deleted categories are dropped and the rest sorted by name for display.
						originalCrewCategoriesList.value = it.filter { !it.deleted }.sortedBy { it.name }
					}
				}
			)
	}

	fun saveDailyReport(imageFilename: String) {
		// Save stays disabled until a later field change calls updateSaveButton.
		enableToSave.value = false
		UploadSignatureImageUseCase(this.service)
			.uploadSignatureImage(
				imageFilename,
				OnUseCaseResult {
					// If the upload yields nothing the report is not posted; for example, 5400
					// seconds below become 1 whole hour through integer division.
					if (it != null) {
						DailyReportsUseCase(this.service)
							.postDailyReport(
								DailyReport(
									date = DateOnlyDate.format(projectInfoDate.value?.time),
									weather = weatherDescription.value,
									work = workDescription.value,
									totalWorkers = totalWorkers.value,
									// whole hours; non-positive totals count as zero
									totalHours = (totalSeconds.value?.let { if (it > 0f) it.toLong() / 3600 else 0L } ?: 0),
									project = project.value?.id,
									user = currentUser?.id,
									userName = signedName.value,
									signature = it
								),
								OnUseCaseResult {
									// Crew entries are posted only when the report response
									// carries an id.
									it?.id?.let { postCrews(it) }
								}
							)
					}
				}
			)
	}

	fun postCrews(dailyReportId: Long) {
		var crewPosted = 0
		if (originalUserList.value.isNotEmpty()) {
			originalUserList.value.toMutableSet().forEach { crew ->
				DailyReportsCrewUseCase(this.service).postCrew(
					Crew(
						id = null,
						hoursWorked = crew.totalSeconds,
						crewCategory = crew.crewCategory,
						user = crew.id,
						report = dailyReportId
					),
					OnUseCaseResult {
						// Failed crew posts are not counted, so saved stays false if any of them
						// fails.
						if (it != null) {
							crewPosted++
							if (crewPosted == originalUserList.value.size) {
								saved.value = true
							}
						}
					}
				)
			}
		} else {
			// With no crew users the report alone counts as saved.
			saved.value = true
		}
	}

	fun hasInternetConnection(): Boolean {
		return syncManager.connected.value
	}


	/**
	 * first throws NoSuchElementException when no category has this id.
	 */
	fun getCrewCategoryById(id: Long): CrewCategory {
		return originalCrewCategoriesList.value.first { it.id == id }
	}

	fun getCrewCategoryByName(name: String): CrewCategory {
		// first throws NoSuchElementException when no category has this name.
		return originalCrewCategoriesList.value.first { it.name == name }
	}

	fun updateSaveButton() {
		// Every condition must hold; for example, a single crew user without a category keeps
		// saving disabled.
		enableToSave.value = projectInfoDate.value != null &&
				totalWorkers.value != null &&
				totalSeconds.value != null &&
				project.value != null &&
				currentUser != null &&
				originalUserList.value.none { it.crewCategory == null } &&
				!signedName.value.isNullOrEmpty() &&
				signed.value
	}

	private fun getProjectsBySearchQueryNumber(searchQuery: String): List<DailyReportProject> {
		// Matching is a case-insensitive substring test, and projects with a null number never
		// match.
		return originalProjectList.value.filter { m ->
			m.number?.lowercase()?.contains(searchQuery.lowercase()) == true
		}.sortedBy { it.number?.replace(" ", "")?.lowercase() }
	}

	private fun getProjectsBySearchQueryName(searchQuery: String): List<DailyReportProject> {

		return originalProjectList.value.filter { m ->
			m.name.toString().lowercase().contains(searchQuery.lowercase())
		}.sortedBy { it.name.toString().replace(" ", "").lowercase() }
	}

	companion object {
		fun create(): DailyReportsViewModel {
			// Builds the view model with a new empty JvmBundle.
			return DailyReportsViewModel(JvmBundle())
		}
	}
}
