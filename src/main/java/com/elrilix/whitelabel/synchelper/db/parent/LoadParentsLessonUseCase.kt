package com.elrilix.whitelabel.synchelper.db.parent

import com.elrilix.whitelabel.db.LessonTable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

/**
 * Adds missing parent lessons of the given items as Synchronization entries.
 */
class LoadParentsLessonUseCase(val db: StorIOSQLite, private val dbScanHelper: DBScanHelper) : BaseLoadParentsUseCase() {
    override fun execute(request: List<Synchronization>): Observable<List<Synchronization>> {
        return getParentLesson(request).flatMap { Observable.just(it) }
    }

    private fun getParentLesson(items: List<Synchronization>): Observable<List<Synchronization>> {
        val type = SynchronizationType.LESSON
        // Parent lessons referenced by the items but not already present among them
        val ids = items.filter { it.ownerType == type }.map { it.ownerId }.toMutableList().apply {
            // removeAll drops every copy of a matching value, so owners already present as items
            // are not fetched again; the local ids of LESSON items are removed.
            removeAll(items.filter { it.type == type }.map { it.localId })
        }.filterNotNull()
        val externalIds = items.filter { it.ownerType == type }.map { it.exOwnerId }.toMutableList().apply {
            // External ids of LESSON items are subtracted here, as their local ids are above.
            removeAll(items.filter { it.type == type }.map { it.externalId })
        }.filterNotNull()
        return db.getOneListAsObservable(Lesson::class.java, LessonTable.idsExternalIdsQuery(ids, externalIds))
                .flatMap { lessons ->
                    mutableListOf<Synchronization>()
                            .apply {
                                // Lessons for which getLessonWithTitle returns null are skipped;
                                // the fetched parents come first, then the original items,
                                // unchanged.
                                lessons.forEach { lesson ->
                                    dbScanHelper.getLessonWithTitle(lesson)?.let { add(it) }
                                }
                            }
                            .let { list ->
                                Observable.just(list + items)
                            }
                }
    }
}
