/*
 * Reads lessons through the lesson table's dirty query and converts the ones that pass two checks
 * into Synchronization items.
 */
package com.elrilix.whitelabel.synchelper.db.dirty

import com.elrilix.whitelabel.db.LessonTable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.util.convertTo
import com.elrilix.whitelabel.util.UseCase
import com.pushtorefresh.storio.sqlite.StorIOSQLite

import rx.Observable

class LoadDirtyLessonUseCase(val db: StorIOSQLite,
                             private val dbScanHelper: DBScanHelper) :
        UseCase<Any?, Observable<List<Synchronization>>> {
    /**
     * The request is ignored, so callers pass either null or Unit.
     */
    override fun execute(request: Any?): Observable<List<Synchronization>> {
        return getDirtyLessons()
    }

    private fun getDirtyLessons(): Observable<List<Synchronization>> {
        return db.getOneListAsObservable(
                Lesson::class.java,
                LessonTable.DIRTY_QUERY)
                .flatMap {
                    // Skip temporary lessons and those without a resolvable title
                    val list = mutableListOf<Synchronization>()
                    // Only a lesson whose temporary flag equals false passes; true, or null where
                    // the type allows it, is skipped. Kept lessons follow the query's order.
                    it.forEach { lesson ->
                        if (lesson.temporary == false) {
                            // When getLessonWithTitle returns null the lesson is dropped;
                            // otherwise the returned object, not the raw row, is what gets added.
                            val _lesson = dbScanHelper.getLessonWithTitle(lesson)
                            _lesson?.let { it1 ->
                                list.add(it1)
                            }
                        }
                    }
                    Observable.just(convertTo(list))
                }
    }
}
