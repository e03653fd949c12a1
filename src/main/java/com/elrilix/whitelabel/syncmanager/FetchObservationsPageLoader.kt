/*
 * Loads one numbered page of observations, passing the newest stored observation's update time or
 * null, and hands it to onPageLoaded and dbWritePage. Three steps then run in order on the written
 * page: signatures, then the images of those signatures, then observation notes, each written in
 * one put. Every step maps its put back to the page, so the caller receives the page itself.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.extensions.putListAsObservable
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.SignatureOwnerType
import rx.Observable
import kotlin.reflect.KClass

/**
 * Writes the objects nested in each page of observations (signatures, their
 * images and the observation notes) to the database and assigns their owner ids.
 */

internal class FetchObservationsPageLoader(
        private val manager: FetchDataManager,
        private val newest: Observation?,
        private val cls: KClass<Observation>) : Function1<Int, Observable<PagedList<Observation>>> {

    override fun invoke(page: Int): Observable<PagedList<Observation>> {
        return manager.service.getObservations(page, newest?.updatedAt)
                .flatMap {
                    manager.onPageLoaded(cls, page)
                    manager.dbWritePage(it)
                }
                .flatMap {
                    manager.run {
                        // Each signature gets OBSERVATION as owner type and its observation's _id
                        // as owner id.
                        val signatures = it.results.flatMap { observation ->
                            observation.signatures.forEach {
                                it.ownerType = SignatureOwnerType.OBSERVATION
                                it.ownerId = observation._id
                            }
                            observation.signatures
                        }
                        db.putListAsObservable(signatures)
                                .map { _ -> it }
                    }
                }
                .flatMap {
                    manager.run {
                        val images = it.results.flatMap {
                            // Signatures without an image are skipped, so the !! below never sees
                            // null; each image is owned by its signature's _id.
                            it.signatures.filter { it.image != null }.map { signature ->
                                signature.image!!.apply {
                                    setImageFilenameIfExist(this)
                                    ownerType = ImageOwnerType.SIGNATURE
                                    ownerId = signature._id
                                }
                            }
                        }
                        // Inside this step the inner it names an observation, but the map below
                        // sees the outer page, so the page is passed on.
                        db.putListAsObservable(images)
                                .map { _ -> it }
                    }
                }
                .flatMap {
                    manager.run {
                        val notes = it.results.flatMap { observation ->
                            val observationNotes = observation.observation_notes.orEmpty()
                            observationNotes.forEach {
                                it.answerId = observation._id
                                it.externalObservationId = observation.id
                            }
                            observationNotes
                        }
                        db.putListAsObservable(notes)
                                .map { _ -> it }
                    }
                }

    }
}
