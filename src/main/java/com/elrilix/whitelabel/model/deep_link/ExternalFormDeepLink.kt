/*
 * Carries a deep link payload for an external form, with JSON keys such as form and project mapped
 * onto longer property names.
 */
package com.elrilix.whitelabel.model.deep_link

import com.google.gson.annotations.SerializedName

/**
 * externalUrl and message are nullable, so the payload may lack them.
 */
class ExternalFormDeepLink(
    @SerializedName("form") val formId: Long,
    @SerializedName("project") val projectId: Long,
    @SerializedName("client_object_key") val clientObjectKey: String,
    @SerializedName("user") val user: Long,
    @SerializedName("project_is_active") val isActive: Boolean,
    @SerializedName("external_url") val externalUrl: String?,
    @SerializedName("message") val message: String?
)
