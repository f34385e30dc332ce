package io.fenbelor.sdk.models.request

import com.google.gson.annotations.SerializedName

/**
 * Body of the sign-up call: the user, and the device data with the app's additional data laid over.
 */
data class TriggerRequest(
    @SerializedName("token") val token: String,
    @SerializedName("user_data") val userData: Map<String, Any?>,
    @SerializedName("platform") val os: String,
    @SerializedName("event_data") val eventData: Map<String, Any?>,
    @SerializedName("install_instance_id") val installInstanceId: String
)
