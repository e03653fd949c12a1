/*
 * Reads and saves timesheets through NetworkService; each request runs on the io scheduler and
 * reports on the Android main thread, and read failures reach the callback as null. postTimeSheet
 * sends the sheet, then sets each time card's status and posts the changed cards under the
 * returned sheet id. Each card post in turn posts its activities and notes, none of which is
 * awaited.
 */
package com.elrilix.whitelabel.domain.timesheet

import android.util.Log
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.TimeCard
import com.elrilix.whitelabel.model.TimeSheet
import com.elrilix.whitelabel.network.NetworkService
import java.util.Date
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers

class TimeSheetUseCase
    (val service: NetworkService) : TimeSheetUseCaseWithResultCallback<TimeSheet> {

    override fun getTimeSheet(timeSheetId: Long, callback: OnUseCaseResult<TimeSheet>) {

        service.getTimeSheet(timeSheetId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onError {
                Log.d(TimeSheetUseCase::class.java.simpleName, "onError: $it")
            }
            .onErrorReturnNull()
            .subscribe { timeSheet -> callback.onFinished(timeSheet) }
    }

    // The response wrapper is unwrapped to its results list; after an error the wrapper is null,
    // so the callback gets null.
    override fun getTimeSheets(periodFrom: Date?, periodTo: Date?, callback: OnUseCaseResult<List<TimeSheet>>) {

        service.getTimeSheets(periodFrom, periodTo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onError {
                Log.d(TimeSheetUseCase::class.java.simpleName, "onError: $it")
            }
            .onErrorReturnNull()
            .subscribe { timesheets -> callback.onFinished(timesheets?.results) }
    }

    override fun postTimeSheet(timeSheet: TimeSheet, callback: OnUseCaseResult<Boolean>) {

        // Set by the onError lambda before onErrorReturnNull emits its null, so the subscriber can
        // tell a failure from a null body.
        var failed = false
        service.postTimeSheet(timeSheet)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onError {
                Log.d(TimeSheetUseCase::class.java.simpleName, "onError: $it")
                failed = true
                // The false result is reported here, and the subscriber then returns early, so the
                // callback fires only once.
                callback.onFinished(false)
            }
            .onErrorReturnNull()
            .subscribe { body ->
                // After a failed post no card is sent: it would not be linked to the timesheet.
                if (failed) return@subscribe
                timeSheet.timecardList?.forEach() {

                    // Null when the card has no date; otherwise the date is wrapped for comparison
                    // with inDate.
                    val fixedDate: ISO8601Date? = it.date?.let { date -> ISO8601Date(date) }

                    with (it) {
                        // The first matching branch wins, and a card matching none keeps its
                        // status. A card with no inDate, or a dirty card whose inDate equals
                        // fixedDate, becomes "n" with inDate set to fixedDate. Otherwise, inDate
                        // unequal to fixedDate with no meal or out times gives "i"; mealIn alone
                        // gives "m"; mealIn and mealOut give "b"; any outDate gives "o".
                        when {
                            inDate == null || (inDate == fixedDate && dirtyAt != null) -> {
                                status = "n"
                                inDate = fixedDate
                            }
                            inDate != null && inDate != fixedDate && mealIn == null && mealOut == null && outDate == null -> status = "i"
                            inDate != null && mealIn != null && mealOut == null && outDate == null -> status = "m"
                            inDate != null && mealIn != null && mealOut != null && outDate == null -> status = "b"
                            inDate != null && outDate != null -> status = "o"
                        }
                    }

                    // Only dirty cards with an inDate are sent; a dateless card left without an
                    // inDate is skipped.
                    if (it.inDate != null && it.dirtyAt != null) {
                        it.timesheetId = body?.id
                        postTimeCard(it)
                    }
                }

                if (!failed) {
                    // Reached as soon as the card posts are started, before any completes; card
                    // failures are only logged.
                    callback.onFinished(true)
                }
            }
    }

    // Posts one card, then links and posts its children using the id in the response; child
    // outcomes are dropped by empty callbacks.
    private fun postTimeCard(timeCard: TimeCard) {

        service.postTimeCard(timeCard)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onError {
                Log.d(TimeSheetUseCase::class.java.simpleName, "onError: $it")
            }
            .onErrorReturnNull()
            .subscribe { response ->

                timeCard?.activities?.forEach {
                    // Only activities not yet linked to a card are posted. If the card post
                    // failed, response is null and the activity is skipped.
                    if (it.timeCard == null) {
                        it.timeCard = (response ?: return@forEach).id
                        ActivityUseCase(service).postActivity(it,
                            object: OnUseCaseResult<Boolean> {
                                override fun onFinished(output: Boolean?) {
                                }
                            }
                        )
                    }
                }

                timeCard?.notes?.forEach() {

                    // Unlike activities, every note is posted, and only unlinked notes get the new
                    // card id; after a failed card post, unlinked notes are skipped.
                    if (it.timecard == null)
                        it.timecard = (response ?: return@forEach).id

                    TimeCardNoteUseCase(service).postTimeCardNote(it,
                        object: OnUseCaseResult<Boolean> {
                            override fun onFinished(output: Boolean?) {
                            }
                        }
                    )
                }
            }
    }
}
