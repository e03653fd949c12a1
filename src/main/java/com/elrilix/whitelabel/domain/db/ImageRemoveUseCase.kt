/*
 * Soft-deletes an image by flagging the passed object deleted and stamping it dirty in place, then
 * storing it with a blocking put.
 */
package com.elrilix.whitelabel.domain.db

import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.model.Image

internal class ImageRemoveUseCase(val image: Image, val dbMetadata: DbMetadataHelper) : BaseUseCase() {
    override fun run() {
        dbMetadata.putBlocking(image.apply {
            isDeleted = true
            dirtyAt = System.currentTimeMillis()
        })
    }

}
