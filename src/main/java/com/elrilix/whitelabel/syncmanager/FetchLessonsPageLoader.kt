/*
 * Loads one numbered page of lessons, passing the newest stored lesson's update time or null,
 * stores the page, then stores each lesson's images and emits the page.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.extensions.putListAsObservable
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.PagedList
import rx.Observable
import kotlin.reflect.KClass

/**
 * Handle paging of lessons.
 */

internal class FetchLessonsPageLoader(
        private val manager: FetchDataManager,
        private val newest: Lesson?,
        private val cls: KClass<Lesson>) : Function1<Int, Observable<PagedList<Lesson>>> {

    override fun invoke(page: Int): Observable<PagedList<Lesson>> {

        return manager.service.getLessons(page, newest?.updatedAt)
                .flatMap {
                    // onPageLoaded runs as a side effect before the page write starts.
                    manager.onPageLoaded(cls, page)
                    manager.dbWritePage(it)
                }
                .flatMap {
                    // Images are tagged LESSON with their lesson's _id, then written together:
                    // lessons with three and zero images give one write of three.
                    val images = it.results.flatMap { lesson ->
                        lesson.images.forEach {
                            manager.setImageFilenameIfExist(it)
                            it.ownerType = ImageOwnerType.LESSON
                            it.ownerId = lesson._id
                        }
                        lesson.images
                    }
                    manager.db.putListAsObservable(images)
                            .map { _ -> it }
                }
    }
}
