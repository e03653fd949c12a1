/*
 * Builds the sync list for one lesson. The lesson is turned into a root Synchronization, its
 * images are loaded through the inherited getChildImage step, and the result is regrouped so the
 * lesson record comes first, followed by its images.
 */
package com.elrilix.whitelabel.synchelper.db.root

import com.elrilix.whitelabel.model.DirtyStateDbModel
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

class LoadRootLessonUseCase
constructor(private val db: StorIOSQLite,
            private val dbScanHelper: DBScanHelper):
        BaseLoadRootUseCase(db, dbScanHelper){

    override fun getDb(): StorIOSQLite {
        return db
    }

    override fun execute(obj: DirtyStateDbModel): Observable<List<Synchronization>> {
        // Throws ClassCastException for a non-Lesson argument and NullPointerException if the
        // helper returns null.
        val synchronization:Synchronization = dbScanHelper.getLessonWithTitle(obj as Lesson)!!
        var list = listOf(synchronization)
        return loadLessonChildItems(list)
    }

    private fun loadLessonChildItems(rootList: List<Synchronization>): Observable<List<Synchronization>> {
        return getChildImage(rootList, SynchronizationType.LESSON, ImageOwnerType.LESSON)
                .flatMap {list -> val outerList = list.filter { it.type == SynchronizationType.LESSON }
                    .plus(list.filter { it.type == SynchronizationType.IMAGE })
                    Observable.just(outerList)
                }
    }

}
