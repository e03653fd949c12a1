/*
 * Makes every image, corrective action and note by userId visible, then updates each observable
 * list and persists it. For each of the three lists in turn, matching items that are not yet
 * visible are flagged and stamped with dirtyAt in place. The Variable is then reassigned so its
 * observers see the mapped list, and the whole list is saved asynchronously.
 */
package com.elrilix.whitelabel.domain.assigned_issue

import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.util.Variable
import rx.lang.kotlin.onError

/**
 * Sets data of a user visible.
 */
class AnswerMakeContentVisibleUseCase(
        var images: Variable<List<Image>>,
        var notes: Variable<List<Note>>,
        var actions: Variable<List<CorrectiveAction>>,
        var userId: Long?,
        var dbMetadata: DbMetadataHelper) : BaseUseCase() {

    override fun run() {
        // apply changes the items in place, so the new list holds the same objects; a null userId
        // leaves every item unchanged.
        images.value = images.value.map {
            if (userId != null && it.user?.id == userId) {
                if(it.isVisible != true) it.apply { this.isVisible = true; it.dirtyAt = System.currentTimeMillis() }
                else it
            } else it
        }
        // The whole list is saved, untouched items included; errors are only printed, and run does
        // not wait for the write to finish.
        dbMetadata.putListAsObservable(images.value)
                .onError { it.printStackTrace() }
                .subscribe({ }, { })

        actions.value = actions.value.map {
            if (userId != null && it.author?.id == userId) {
                if (it.isVisible != true) it.apply { this.isVisible = true; this.dirtyAt = System.currentTimeMillis() }
                else it
            } else it
        }
        dbMetadata.putListAsObservable(actions.value)
                .onError { it.printStackTrace() }
                .subscribe({ }, { })

        notes.value = notes.value.map {
            if (userId != null && it.author?.id == userId) {
                if (it.isVisible != true) it.apply { this.isVisible = true; this.dirtyAt = System.currentTimeMillis() }
                else it
            } else it
        }
        dbMetadata.putListAsObservable(notes.value)
                .onError { it.printStackTrace() }
                .subscribe({ }, { })
    }
}
