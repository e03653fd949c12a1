package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * Representation of the external user model.
 */
data class ExternalUser(
    override var _id: Long?,

    override var id: Long?,

    override var dirtyAt: Long?,

    var email: String,

    @SerializedName("phone_number")
    var telephone: String?,

    @SerializedName("date_created")
    val createdAt: ISO8601Date?,

    @SerializedName("date_updated")
    val updatedAt: ISO8601Date?,

    @SerializedName("first_name")
    var firstName: String?,

    @SerializedName("last_name")
    var lastName: String?,

    @SerializedName("company_name")
    var company: String?,

    @SerializedName("owner")
    val ownerId: Long?,

    @SerializedName("deleted")
    var isDeleted: Boolean,

    var client: Long?
) : DirtyStateDbModel {

    /**
     * Creates a stub user with only an email and an owner id. The rest will be filled through sync
     */
    constructor(email: String, userId: Long) : this(
        null,
        null,
        null,
        email,
        null,
        ISO8601Date(),
        ISO8601Date(),
        null,
        null,
        null,
        userId,
        false,
        null
    )

    /**
     * Creates a user for purposes of just displaying the name and a contact email.
     */
    constructor(firstName: String?, lastName: String?, email: String, company: String?) : this(
        null,
        null,
        null,
        email,
        null,
        ISO8601Date(),
        ISO8601Date(),
        firstName,
        lastName,
        company,
        null,
        false,
        null
    )

    /**
     * Creates a user with contact details and an owner id.
     */
    constructor(
        firstName: String?,
        lastName: String?,
        email: String,
        company: String?,
        telephone: String?,
        userId: Long
    ) : this(
        null,
        null,
        null,
        email,
        telephone,
        ISO8601Date(),
        ISO8601Date(),
        firstName,
        lastName,
        company,
        userId,
        false,
        null
    )
}
