/*
 * Builds the dirty list for images, signatures, sketches and file attachments, concatenated in
 * that order. Each kind is read with its table's dirty query and turned into Synchronization items
 * by convertTo. Signatures and sketches also take a second query on the image table and are kept
 * only when an image is owned by them. A dirty signature or sketch with no matching image
 * therefore stays out of the result.
 */
package com.elrilix.whitelabel.synchelper.db.dirty

import com.elrilix.whitelabel.db.FileAttachmentTable
import com.elrilix.whitelabel.db.ImageTable
import com.elrilix.whitelabel.db.SignatureTable
import com.elrilix.whitelabel.db.SketchTable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.FileAttachment
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.Sketch
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.util.convertTo
import com.elrilix.whitelabel.util.UseCase
import com.pushtorefresh.storio.sqlite.StorIOSQLite

import rx.Observable

class LoadDirtyGeneralUseCase(val db: StorIOSQLite,
                              private val dbScanHelper: DBScanHelper) :
        UseCase<Any?, Observable<List<Synchronization>>> {

    /**
     * Each step waits for the previous list, then appends its own; the request argument is
     * ignored.
     */
    override fun execute(request: Any?): Observable<List<Synchronization>> {
        return getDirtyImages()
                .flatMap { images ->
                    getDirtySignatures()
                            .flatMap { signatures -> Observable.just(images + signatures) }
                }
                .flatMap { all ->
                    getDirtySketches()
                            .flatMap { sketches -> Observable.just(all + sketches) }
                }
                .flatMap { current ->
                    getDirtyFileAttachments()
                            .flatMap { files -> Observable.just(current + files) }
                }
    }

    /**
     * Dirty images and file attachments need no owner check and are converted exactly as the query
     * returns them.
     */
    private fun getDirtyImages(): Observable<List<Synchronization>> {
        return db.getOneListAsObservable(
                Image::class.java,
                ImageTable.DIRTY_QUERY)
                .flatMap { images ->
                    Observable.just(convertTo(images))
                }
    }

    private fun getDirtyFileAttachments(): Observable<List<Synchronization>> {
        return db.getOneListAsObservable(
                FileAttachment::class.java,
                FileAttachmentTable.DIRTY_QUERY)
                .flatMap { files ->
                    Observable.just(convertTo(files))
                }
    }

    /**
     * Runs two queries in sequence: first the dirty signatures, then the images of owner type
     * SIGNATURE whose owner id is one of those signature ids. A signature with a null _id is left
     * out of the id list and can never match.
     */
    private fun getDirtySignatures(): Observable<List<Synchronization>> {
        return db.getOneListAsObservable(
                Signature::class.java,
                SignatureTable.DIRTY_QUERY)
                .flatMap { dirtySignatures ->
                    db.getOneListAsObservable(
                            Image::class.java,
                            ImageTable.ownersQueryIgnoreDeleted(ImageOwnerType.SIGNATURE, dirtySignatures.mapNotNull { it._id }))
                            .map { images ->
                                val ownerIds = images.mapNotNull { image ->
                                    image.ownerId
                                }
                                // Keeps the signatures whose _id appears among the images' owner
                                // ids. For example, dirty ids 3, 5 and 7 with images owned by 5
                                // and 7 keep only 5 and 7.
                                dirtySignatures
                                        .filter {
                                            it._id in ownerIds
                                        }
                                        .toList()
                            }
                }
                .flatMap { signatures ->
                    Observable.just(convertTo(signatures))
                }
    }

    /**
     * Uses the same two-step filter as getDirtySignatures, but with owner type SKETCH: a dirty
     * sketch is kept only if the image query returns an image whose ownerId equals the sketch's
     * _id.
     */
    private fun getDirtySketches(): Observable<List<Synchronization>> {
        return db.getOneListAsObservable(
                Sketch::class.java,
                SketchTable.DIRTY_QUERY)
                .flatMap { dirtySketches ->
                    db.getOneListAsObservable(
                            Image::class.java,
                            ImageTable.ownersQueryIgnoreDeleted(ImageOwnerType.SKETCH, dirtySketches.mapNotNull { it._id }))
                            .map { images ->
                                val ownerIds = images.mapNotNull { image ->
                                    image.ownerId
                                }
                                dirtySketches
                                        .filter {
                                            it._id in ownerIds
                                        }
                                        .toList()
                            }
                }
                .flatMap { sketches ->
                    Observable.just(convertTo(sketches))
                }
    }
}
