/*
 * Builds the ordered sync list for one toolbox talk. It looks up the talk's own Synchronization
 * entry, then gathers signature, image and toolbox-note entries through the base-class helpers in
 * one chained Observable, where each step receives the list the previous step emitted. The last
 * step keeps only these four types and orders them as talk, notes, signatures, images.
 */
package com.elrilix.whitelabel.synchelper.db.root

import com.elrilix.whitelabel.model.DirtyStateDbModel
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.SignatureOwnerType
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

class LoadRootToolboxTalkUseCase(private val db: StorIOSQLite, private val dbScanHelper: DBScanHelper) :
    BaseLoadRootUseCase(db, dbScanHelper) {
    override fun getDb(): StorIOSQLite {
        return db
    }

    /**
     * The cast throws ClassCastException for anything but a ToolboxTalk, and the !! throws
     * NullPointerException if the lookup returns null, so callers must pass a stored toolbox talk.
     */
    override fun execute(obj: DirtyStateDbModel): Observable<List<Synchronization>> {

        val toolboxTalkWithTitle = dbScanHelper.getToolboxTalkWithTitle((obj as ToolboxTalk))
        return loadToolboxTalkChildItems(listOf(toolboxTalkWithTitle!!))
    }

    private fun loadToolboxTalkChildItems(rootList: List<Synchronization>): Observable<List<Synchronization>> {
        val root = rootList

        // Both the signature and the image helper get the toolbox-talk owner type, so each one
        // looks for children that belong to the talk itself.
        val getChildsObs = getChildSignature(root,SynchronizationType.TOOLBOX_TALK,SignatureOwnerType.TOOLBOX_TALK)
            .flatMap {
                getChildImage(it, SynchronizationType.TOOLBOX_TALK,ImageOwnerType.TOOLBOX_TALK)
            }
            .flatMap {
                getChildToolboxNote(it)
            }
            .flatMap { items ->

                val images = items.filter {
                    it.type == SynchronizationType.IMAGE
                }
                val signatureImage = images.filter {
                    it.ownerType == SynchronizationType.SIGNATURE
                }
                val signatureImageIds = signatureImage.map {
                    it.ownerId
                }

                // only signatures that own at least one image
                val signatureChilds = items.filter {
                    it.type == SynchronizationType.SIGNATURE
                }.filter {
                    signatureImageIds.contains(it.localId)
                }

                val notes = items.filter {
                    it.type == SynchronizationType.TOOLBOX_NOTE
                }


                val currentRoot = items.filter { it.type == SynchronizationType.TOOLBOX_TALK }



                return@flatMap Observable.just(currentRoot + notes + signatureChilds + images)


            }
        return getChildsObs
    }
}
