/*
 * Sends a dirty model to the root-loading use case that matches its runtime type and returns that
 * case's Observable of sync entries. A new use case is built on each call with the same database
 * and scan helper.
 */
package com.elrilix.whitelabel.synchelper.db.root

import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.DirtyStateDbModel
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.validator.root.AnswerSyncWrapper
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

class LoadRootWithChildsUseCase(private val db: StorIOSQLite, private val dbScanHelper: DBScanHelper) :
    BaseLoadRootUseCase(db, dbScanHelper) {
    override fun getDb(): StorIOSQLite {
        return db
    }

    override fun execute(obj: DirtyStateDbModel): Observable<List<Synchronization>> {

        // An AnswerSyncWrapper is unwrapped to its answer, so it loads exactly like a plain
        // Answer.
        return when (obj) {
            is Report -> LoadRootReportUseCase(db,dbScanHelper).execute(obj)
            is ToolboxTalk -> LoadRootToolboxTalkUseCase(db,dbScanHelper).execute(obj)
            is Observation -> LoadRootObservationUseCase(db,dbScanHelper).execute(obj)
            is Answer -> LoadRootAnswerUseCase(db,dbScanHelper).execute(obj)
            is AnswerSyncWrapper -> LoadRootAnswerUseCase(db,dbScanHelper).execute(obj.answer)
            is Lesson -> LoadRootLessonUseCase(db,dbScanHelper).execute(obj)
            else -> {
                // An unrecognised type emits a single empty list rather than an error, so a
                // subscriber still gets one value and then completes.
                return Observable.just(listOf())
            }
        }
    }


}
