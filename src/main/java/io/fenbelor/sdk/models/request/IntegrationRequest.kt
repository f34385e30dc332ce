/*
 * Carries integration details, with Gson annotations mapping each camelCase property to its
 * snake_case JSON key; integrationInfo values may be null.
 */
package io.fenbelor.sdk.models.request

import com.google.gson.annotations.SerializedName

data class IntegrationRequest(
    @SerializedName("token") val token: String,
    @SerializedName("install_instance_id") val installInstanceId: String,
    @SerializedName("integration_info") val integrationInfo: Map<String, Any?>,
    @SerializedName("platform") val platform: String
)
