package io.fenbelor.sdk.models.request

import com.google.gson.annotations.SerializedName

/**
 * The user an app signs up or updates; only [id] is required.
 */
data class UserDataRequest(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("mixpanel_distinct_id") val mixpanelDistinctId: String? = null,
    @SerializedName("amplitude_device_id") val amplitudeDeviceId: String? = null,
    @SerializedName("posthog_distinct_id") val posthogDistinctId: String? = null,
    @SerializedName("braze_device_id") val brazeDeviceId: String? = null,
    @SerializedName("ga_app_instance_id") val gaAppInstanceId: String? = null,
    @SerializedName("user_created_at") val userCreatedAt: String? = null,
    @SerializedName("is_first_time_user") val isFirstTimeUser: Boolean? = null
)
