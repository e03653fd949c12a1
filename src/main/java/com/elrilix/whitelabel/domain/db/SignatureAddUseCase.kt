/*
 * Stores a signature and then an image record that points back to it as its owner. The image is
 * built from the signed-in user, the optional location and the given filename. Both writes are
 * blocking puts on the metadata helper, and their order matters because the image needs the
 * signature's local id.
 */
package com.elrilix.whitelabel.domain.db

import android.location.Location

import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.extensions.age
import com.elrilix.whitelabel.model.Author
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.util.AccountManager

class SignatureAddUseCase(
    val signature: Signature,
    val dbMetadata: DbMetadataHelper,
    val accountManager: AccountManager,
    val location: Location?,
    val filename: String
) : BaseUseCase() {

    override fun run() {
        // The image below reads signature._id!!, so the signature is put first. If _id is still
        // null after this put, run throws, and by then the signature is already stored without an
        // image.
        dbMetadata.putBlocking(signature)
        // Throws if no user is signed in, after the signature has already been saved.
        val user = accountManager.user!!
        // With no location, latitude, longitude, accuracy and age are all stored as null. Accuracy
        // and age are widened to Double.
        val image = Image(
            null,
            null,
            System.currentTimeMillis(),
            true,
            Author(
                user.id,
                user.username,
                user.firstName, user.lastName, user.companyName
            ),
            null,
            signature._id!!,
            ImageOwnerType.SIGNATURE,
            null,
            location?.latitude,
            location?.longitude,
            location?.accuracy?.toDouble(),
            location?.age()?.toDouble(),
            ISO8601Date(System.currentTimeMillis()),
            false,
            filename
        )
        dbMetadata.putBlocking(image)
    }
}
