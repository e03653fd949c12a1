/*
 * Builds the sync list for one observation. Its root Synchronization is passed first to the
 * inherited signature step and then to the observation-note step.
 */
package com.elrilix.whitelabel.synchelper.db.root

import com.elrilix.whitelabel.model.DirtyStateDbModel
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.SignatureOwnerType
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

class LoadRootObservationUseCase
constructor(private val db: StorIOSQLite,
            private val dbScanHelper: DBScanHelper):
        BaseLoadRootUseCase(db, dbScanHelper){

    override fun getDb(): StorIOSQLite {
        return db
    }

    override fun execute(obj: DirtyStateDbModel): Observable<List<Synchronization>> {
        // Throws at once for a non-Observation argument or a null helper result.
        val synchronization:Synchronization = dbScanHelper.getObservationWithTitle(obj as Observation)!!
        var list = listOf(synchronization)
        return loadObservationChildItems(list)
    }

    private fun loadObservationChildItems(rootList: List<Synchronization>): Observable<List<Synchronization>> {
        // Unlike the answer and lesson variants, the emitted list is not filtered or regrouped by
        // type, so its order is whatever the two inherited steps produce.
        return getChildSignature(rootList, SynchronizationType.OBSERVATION, SignatureOwnerType.OBSERVATION)
                .flatMap { list -> this.getChildObservationNote(list)}
    }

}
