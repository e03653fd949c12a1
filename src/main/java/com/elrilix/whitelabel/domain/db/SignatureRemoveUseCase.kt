/*
 * Soft-deletes a signature and its image: each record is flagged deleted, stamped with dirtyAt and
 * written back, the image first and then the signature.
 */
package com.elrilix.whitelabel.domain.db

import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.model.SignatureImage

class SignatureRemoveUseCase(
    val signature: SignatureImage,
    val dbMetadata: DbMetadataHelper
) : BaseUseCase() {

    override fun run() {
        // also changes the objects held by the SignatureImage in place, so the caller's instance
        // carries the flags too.
        dbMetadata.putBlocking(signature.image.also {
            it.isDeleted = true
            it.dirtyAt = System.currentTimeMillis()
        })
        dbMetadata.putBlocking(signature.signature.also {
            it.isDeleted = true
            it.dirtyAt = System.currentTimeMillis()
        })
    }
}
