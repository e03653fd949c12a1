/*
 * Fetches one page of toolbox talks from the service and stores the talks and their child records.
 * Invoking it with a page number requests talks, passing newest's updatedAt, or null when newest
 * is null. It then chains five flatMap steps: it marks the page as loaded and writes the talks,
 * then writes notes, photos, signatures and signature images. Each step hands the same PagedList
 * to the next. Under Rx rules, an error from any write ends the chain, and the later steps do not
 * run.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.extensions.putListAsObservable
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.SignatureOwnerType
import com.elrilix.whitelabel.model.ToolboxNote
import com.elrilix.whitelabel.model.ToolboxTalk
import com.pushtorefresh.storio.sqlite.operations.put.PutResults
import kotlin.reflect.KClass
import rx.Observable

/**
 * newest supplies the updatedAt sent with every page request, and cls is only passed on to
 * onPageLoaded.
 */
internal class ToolboxTalkPageLoader(
    private val manager: FetchDataManager,
    private val newest: ToolboxTalk?,
    private val cls: KClass<ToolboxTalk>
) : (Int) -> Observable<PagedList<ToolboxTalk>> {
    /**
     * The order matters: the talks are written before the children that copy talk._id, and
     * signatures are written before their images, which take the signature's _id as owner.
     */
    override fun invoke(page: Int): Observable<PagedList<ToolboxTalk>> {
        return manager.service.getToolboxTalks(page, newest?.updatedAt)
            .flatMap { pageList -> loadPage(manager, cls, page, pageList) }
            .flatMap { pageList -> writeNotes(manager, pageList) }
            .flatMap { pageList -> writePhotos(manager, pageList) }
            .flatMap { pageList -> writeSignatures(manager, pageList) }
            .flatMap { pageList -> writeSignatureImages(manager, pageList) }
    }

    private fun loadPage(
        manager: FetchDataManager,
        cls: KClass<ToolboxTalk>,
        page: Int,
        pageList: PagedList<ToolboxTalk>
    ): Observable<PagedList<ToolboxTalk>> {
        // onPageLoaded is called synchronously, before the write observable is even created, so it
        // has already run if dbWritePage later fails.
        manager.onPageLoaded(cls, page)
        return manager.dbWritePage(pageList)
    }

    private fun writeNotes(
        manager: FetchDataManager,
        pageList: PagedList<ToolboxTalk>
    ): Observable<PagedList<ToolboxTalk>> {
        // Every talk's notes are gathered into one list, so they go to the database in a single
        // put.
        val objects = ArrayList<ToolboxNote>()
        for (talk in pageList.results) {
            val notes = talk.notes
            for (note in notes) {
                // Each note is linked to its parent: the talk's _id becomes answerId and its id
                // becomes externalAnswerId, the field ToolboxNoteHasExternalAnswerId tests.
                note.answerId = talk._id
                note.externalAnswerId = talk.id
            }
            objects.addAll(notes)
        }

        return manager.db.putListAsObservable(objects)
            .map { notesWritten(pageList, it) }
    }

    /**
     * The put results are dropped, and the page passes through unchanged so the next flatMap can
     * keep reading the talks. The same applies to the other ...Written helpers.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun notesWritten(
        pageList: PagedList<ToolboxTalk>,
        putResults: PutResults<ToolboxNote>
    ): PagedList<ToolboxTalk> {
        return pageList
    }

    private fun writePhotos(
        manager: FetchDataManager,
        pageList: PagedList<ToolboxTalk>
    ): Observable<PagedList<ToolboxTalk>> {
        val objects = ArrayList<Image>()
        for (talk in pageList.results) {
            val photos = talk.photos
            for (photo in photos) {
                // The filename lookup runs on each photo before it is stored with owner type
                // TOOLBOX_TALK.
                manager.setImageFilenameIfExist(photo)
                photo.ownerType = ImageOwnerType.TOOLBOX_TALK
                // The owner is the talk's local _id, not its external id.
                photo.ownerId = talk._id
            }
            objects.addAll(photos)
        }

        return manager.db.putListAsObservable(objects)
            .map { photosWritten(pageList, it) }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun photosWritten(
        pageList: PagedList<ToolboxTalk>,
        putResults: PutResults<Image>
    ): PagedList<ToolboxTalk> {
        return pageList
    }

    private fun writeSignatures(
        manager: FetchDataManager,
        pageList: PagedList<ToolboxTalk>
    ): Observable<PagedList<ToolboxTalk>> {
        val objects = ArrayList<Signature>()
        for (talk in pageList.results) {
            val signatures = talk.signatures
            for (signature in signatures) {
                // The signatures are tied to the talk here, and the next step reads these same
                // signature objects to store their images.
                signature.ownerType = SignatureOwnerType.TOOLBOX_TALK
                signature.ownerId = talk._id
            }
            objects.addAll(signatures)
        }

        return manager.db.putListAsObservable(objects)
            .map { signaturesWritten(pageList, it) }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun signaturesWritten(
        pageList: PagedList<ToolboxTalk>,
        putResults: PutResults<Signature>
    ): PagedList<ToolboxTalk> {
        return pageList
    }

    private fun writeSignatureImages(
        manager: FetchDataManager,
        pageList: PagedList<ToolboxTalk>
    ): Observable<PagedList<ToolboxTalk>> {
        val objects = ArrayList<Image>()
        for (talk in pageList.results) {
            val signatures = talk.signatures
            // Signatures whose image is null are skipped, so a talk with two signatures and one
            // image contributes one Image. The !! can't fail because the filter runs first.
            val images =
                signatures.filter { it.image != null }.map { it.image!!.apply {
                    manager.setImageFilenameIfExist(this)
                    ownerType = ImageOwnerType.SIGNATURE
                    // Here `it` is the signature from map, not the image, because apply only
                    // rebinds `this`.
                    ownerId = it._id
                } }
            objects.addAll(images)
        }

        // The page emitted here becomes the value that invoke returns for this page number.
        return manager.db.putListAsObservable(objects)
            .map { signatureImagesWritten(pageList, it) }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun signatureImagesWritten(
        pageList: PagedList<ToolboxTalk>,
        putResults: PutResults<Image>
    ): PagedList<ToolboxTalk> {
        return pageList
    }
}
