/*
 * Soft-deletes an attachment: the given object is flagged deleted and stamped dirty in place, then
 * written with a blocking put instead of being removed.
 */
package com.elrilix.whitelabel.domain.db

import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.model.FileAttachment

internal class FileAttachmentRemoveUseCase(val file: FileAttachment,
                                   val dbMetadata: DbMetadataHelper) : BaseUseCase() {
    override fun run() {
        dbMetadata.putBlocking(file.apply {
            isDeleted = true
            dirtyAt = System.currentTimeMillis()
        })
    }

}
