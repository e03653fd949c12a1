/*
 * Creates a file attachment record for the signed-in user, tied to an owner by id and type, and
 * stores it with a blocking write before returning it. The author is a copy of the user's id,
 * names and company at creation time. Location fields stay null when no Location is supplied.
 */
package com.elrilix.whitelabel.domain.db

import android.location.Location
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.extensions.age
import com.elrilix.whitelabel.model.Author
import com.elrilix.whitelabel.model.FileAttachment
import com.elrilix.whitelabel.model.FileAttachmentOwnerType
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.util.AccountManager

internal class FileAttachmentAddUseCase(val dbMetadata: DbMetadataHelper,
                                   val fileName: String,
                                   val fileSize: Long,
                                   val fileExtension: String,
                                   val fileMimeType: String,
                                   val filePath: String,
                                   val ownerId: Long,
                                   val ownerType: FileAttachmentOwnerType,
                                   val accountManager: AccountManager,
                                   val location: Location?) : BaseUseCaseWithResult<FileAttachment>() {
    override fun run(): FileAttachment {
        // Throws if the account manager has no user, before any record is built or written.
        val me = accountManager.user!!
        val file = FileAttachment(
                _id = null, id = null, externalContact = null, url = null,
                // files above this size are not marked dirty, so they are never uploaded
                dirtyAt = if(fileSize > 50000000L) { null } else { System.currentTimeMillis() },
                name = fileName,
                extension = fileExtension,
                size = fileSize,
                mimeType = fileMimeType,
                path = filePath,
                uploadedAt = ISO8601Date(System.currentTimeMillis()),
                user = Author(id = me.id, userName = me.username, firstName = me.firstName, lastName = me.lastName, companyName = me.companyName),
                ownerId = ownerId,
                ownerType = ownerType,
                lat = location?.latitude,
                lng = location?.longitude,
                locationRadius = location?.accuracy?.toDouble(),
                locationAge = location?.age()?.toDouble())
        // The write finishes before run returns, and the caller receives the same instance that
        // was passed to it.
        dbMetadata.putBlocking(file)
        return file
    }

}
