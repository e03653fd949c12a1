/*
 * Creates an image record for the signed-in user, attached to an owner by id and type with a
 * visibility flag from the caller, and stores it with a blocking write. Location coordinates,
 * accuracy radius and age are copied when a Location is given and left null otherwise. The author
 * is a copy of the user's id, names and company.
 */
package com.elrilix.whitelabel.domain.db

import android.location.Location
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.extensions.age
import com.elrilix.whitelabel.model.Author
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.util.AccountManager

internal class ImageAddUseCase(val dbMetadata: DbMetadataHelper,
                               val accountManager: AccountManager,
                               val location: Location?,
                               val filename: String,
                               val ownerId: Long,
                               val ownerType: ImageOwnerType,
                               val isVisible: Boolean) : BaseUseCaseWithResult<Image>() {
    /**
     * Stores a new image for the signed-in user, blocking until the write completes. Throws if no
     * user is signed in. Unlike attachments, every image is marked dirty for upload regardless of size.
     */
    override fun run(): Image {
        // Reading the user first means a missing user leaves nothing written.
        val me = accountManager.user!!
        // Identifiers and url start null; dirtyAt and uploadedAt come from separate clock reads,
        // so they may differ slightly.
        val image = Image(
                _id = null, id = null, externalContact = null, url = null,
                user = Author(id = me.id,
                        userName = me.username,
                        firstName = me.firstName,
                        lastName = me.lastName,
                        companyName = me.companyName),
                dirtyAt = System.currentTimeMillis(),
                isVisible = isVisible,
                ownerId = ownerId,
                ownerType = ownerType,
                lat = location?.latitude,
                lng = location?.longitude,
                locationRadius = location?.accuracy?.toDouble(),
                locationAge = location?.age()?.toDouble(),
                uploadedAt = ISO8601Date(System.currentTimeMillis()),
                filename = filename)
        // The caller receives the very instance passed to the write.
        dbMetadata.putBlocking(image)
        return image
    }

}
