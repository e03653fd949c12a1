package com.elrilix.whitelabel.viewmodel

import android.content.SharedPreferences
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.InternalUserTable
import com.elrilix.whitelabel.db.TimeCardTable
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.TimeCard
import com.elrilix.whitelabel.model.TimecardSupervisor
import com.elrilix.whitelabel.model.TimecardUser
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.TimeCardSettingsSharedPrefHelper
import com.elrilix.whitelabel.util.TimeUtils
import com.elrilix.whitelabel.util.TimerDataSharedPrefHelper
import com.elrilix.whitelabel.util.Variable
import com.google.android.gms.maps.model.LatLng
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Punches the current user's time card for today: in, meal, back in and out. Every punch is
 * written to the TimeCard table as dirty, so the sync engine posts it. The card's status is "i",
 * "mw" (meal started, minimum meal time still running), "m", "b" or "o".
 */
class MyTimeCardViewModel(bundle: JvmBundle) : ViewModel(bundle) {

    /**
     * Declaration order does not follow the punch order; init maps the status strings.
     */
    enum class Status { MealWaiting, Meal, BackIn, In, Out }

    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var dbMetadata: DbMetadataHelper
    @Inject lateinit var accountManager: AccountManager
    @Inject lateinit var sharedPrefs: SharedPreferences
    @Inject lateinit var timerDataSharedPrefHelper: TimerDataSharedPrefHelper

    override val title = "My Timecard"

    /**
     * Today's card of the current user, or null until the user clocks in.
     */
    var myTimecard: TimeCard? = null

    /**
     * Null while the user has not clocked in today.
     */
    val workdayStatus = Variable<Status?>(null)

    /**
     * Remaining minimum meal time as "mm:ss" while the status is MealWaiting, otherwise null.
     */
    val mealTimerString = Variable<String?>(null)

    val mapEnabled = Variable(false)
    val location = Variable<LatLng?>(null)

    val supervisors = Variable<List<InternalUser>>(listOf())
    val supervisorSearch = Variable("")
    val supervisorsNameSurname = Variable<List<String>>(listOf())
    val supervisor = Variable<InternalUser?>(null)

    private var supervisorId: Long? = null
    private var mealTimerSubscription: Subscription? = null

    init {
        DaggerService.appComponent.inject(this)
        isTitleUpperCase.value = false
        // Blocking database reads on the constructing thread. This must run before initSupervisors
        // so supervisorId can preselect the supervisor.
        myTimecard = loadTimecard()
        supervisorId = myTimecard?.supervisor?.id
        initSupervisors()
        workdayStatus.value = when {
            myTimecard == null -> null
            // A set outDate means Out, whatever the status string says.
            myTimecard!!.outDate != null || myTimecard!!.status == "o" -> Status.Out
            myTimecard!!.status == "mw" -> Status.MealWaiting
            myTimecard!!.status == "m" -> Status.Meal
            myTimecard!!.status == "b" -> Status.BackIn
            else -> Status.In
        }
        // Resumes the countdown after re-creation. If the stored end has already passed, the first
        // tick switches to Meal.
        if (workdayStatus.value == Status.MealWaiting) {
            startMealTimer()
        }
    }

    /**
     * The open card (clocked in, not out) wins over a card already closed today, so a shift that
     * started yesterday can still be closed.
     */
    private fun loadTimecard(): TimeCard? {
        val userId = accountManager.user?.id
        // Midnight in the base time zone. The range below is [todayStart, todayStart + 86,399,999
        // ms].
        val todayStart = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            time = TimeUtils.dateToBaseTimeZone(Date())
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // The last matching card in query order wins.
        return db.getListBlocking(TimeCard::class.java, TimeCardTable.openTimeCardQuery())
            .lastOrNull { it.inDate != null && it.user?.employee_id == userId }
            ?: db.getListBlocking(TimeCard::class.java, TimeCardTable.todayTimeCards(todayStart, todayStart + TimeUnit.DAYS.toMillis(1) - 1))
                .lastOrNull { !it.isDeleted && it.user?.employee_id == userId }
    }

    /**
     * Supervisors are the active admins and supervisors among the internal users, kept up to date
     * as the users are fetched.
     */
    private fun initSupervisors() {
        db.getListAsObservable(InternalUser::class.java, InternalUserTable.ALL_USERS)
            .onBackpressureDrop()
            .onError { it.printStackTrace() }
            .map { users ->
                users.filter { it.isActive && accountManager.isAdminOrSupervisor(it) }
                    .sortedBy { supervisorObjectToNameSurname(it).lowercase() }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .takeUntil(instanceDestroyedSubject)
            .subscribe {
                supervisors.value = it
                // Fills the supervisor only while none is chosen. If the id matches nobody yet,
                // the next user list tries again.
                if (supervisor.value == null && supervisorId != null) {
                    supervisor.value = it.firstOrNull { user -> user.id == supervisorId }
                }
            }
        // Matching ignores case, and an empty search lists every supervisor.
        Observable.combineLatest(supervisors.asObservable(), supervisorSearch.asObservable()) { users, search ->
            users.map { supervisorObjectToNameSurname(it) }
                .filter { it.lowercase().contains(search.lowercase()) }
        }
            .takeUntil(instanceDestroyedSubject)
            .subscribe { supervisorsNameSurname.value = it }
    }

    fun supervisorObjectToNameSurname(user: InternalUser) = "${user.firstName} ${user.lastName}"

    /**
     * Throws NoSuchElementException when no name matches. Two supervisors with the same full name
     * resolve to the first.
     */
    fun supervisorNameSurnameToObject(name: String, users: List<InternalUser>): InternalUser =
        users.first { supervisorObjectToNameSurname(it) == name }

    fun setSupervisorId(id: Long?) {
        supervisorId = id
        // With no card yet, only supervisorId is kept, and onInClick uses it for the new card.
        myTimecard?.supervisor = TimecardSupervisor(id)
    }

    /**
     * Clocks in on today's open card, or on a new card when there is none or the last one is out.
     */
    fun onInClick(date: Date) {
        // After Out a new card is made, so a second shift on the same day gets its own card.
        val card = myTimecard?.takeIf { workdayStatus.value != Status.Out } ?: TimeCard(null, null, null, null, null, null, TimecardSupervisor(supervisorId), null,
            null, null, null, null, null, null, null, null, null, TimecardUser(accountManager.user?.id), null, listOf(),
            TimeZone.getDefault().id, true, false, null, null)
        card.inDate = date
        card.inLat = location.value?.latitude
        card.inLon = location.value?.longitude
        // Nothing is stored until saveCommand.
        card.status = "i"
        myTimecard = card
        workdayStatus.value = Status.In
    }

    /**
     * Starts the meal. With a minimum meal duration in the time card settings, back in stays
     * locked until that many minutes have passed.
     */
    fun onMealClick(date: Date) {
        myTimecard?.apply {
            mealIn = date
            mealInLat = location.value?.latitude
            mealInLon = location.value?.longitude
        }
        val mealDuration = TimeCardSettingsSharedPrefHelper.getMealDuration(sharedPrefs)
        // A duration of zero or less means no minimum meal time.
        if (mealDuration > 0) {
            // For example, 30 minutes gives now + 1,800,000 ms. It is kept in preferences so it
            // survives re-creation.
            timerDataSharedPrefHelper.mealTimerEnd = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(mealDuration.toLong())
            myTimecard?.status = "mw"
            workdayStatus.value = Status.MealWaiting
            startMealTimer()
        } else {
            myTimecard?.status = "m"
            workdayStatus.value = Status.Meal
        }
    }

    fun onBackInClick(date: Date) {
        myTimecard?.apply {
            mealOut = date
            mealOutLat = location.value?.latitude
            mealOutLon = location.value?.longitude
            status = "b"
        }
        workdayStatus.value = Status.BackIn
    }

    fun onOutClick(date: Date) {
        // Also clears the stored end, so clocking out during MealWaiting leaves no timer to
        // resume.
        stopMealTimer()
        myTimecard?.apply {
            outDate = date
            outLat = location.value?.latitude
            outLon = location.value?.longitude
            status = "o"
        }
        workdayStatus.value = Status.Out
    }

    /**
     * Stores the card as changed now, which queues it for posting.
     */
    fun saveCommand() {
        myTimecard?.let {
            // Set before the put so the stored row carries the dirty mark.
            it.dirtyAt = System.currentTimeMillis()
            dbMetadata.putBlocking(it)
        }
    }

    /**
     * Ticks every second until the stored end of the minimum meal time, then allows back in.
     */
    private fun startMealTimer() {
        // Cancels any earlier ticker so only one runs.
        mealTimerSubscription?.unsubscribe()
        // The initial delay of 0 shows the countdown at once.
        mealTimerSubscription = Observable.interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .takeUntil(instanceDestroyedSubject)
            .subscribe {
                // A missing end counts as 0, so the meal time is treated as already over.
                val remaining = (timerDataSharedPrefHelper.mealTimerEnd ?: 0L) - System.currentTimeMillis()
                if (remaining > 0) {
                    // Rounds up. For example, 61,500 ms gives 62 s, shown as "01:02", and 500 ms
                    // shows "00:01", so "00:00" never appears while time remains.
                    val seconds = TimeUnit.MILLISECONDS.toSeconds(remaining) + 1
                    mealTimerString.value = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
                } else {
                    stopMealTimer()
                    // The status changes only in memory until saveCommand.
                    myTimecard?.status = "m"
                    workdayStatus.value = Status.Meal
                }
            }
    }

    private fun stopMealTimer() {
        mealTimerSubscription?.unsubscribe()
        mealTimerSubscription = null
        timerDataSharedPrefHelper.mealTimerEnd = null
        mealTimerString.value = null
    }

    companion object {
        fun create() = MyTimeCardViewModel(JvmBundle())
    }
}
