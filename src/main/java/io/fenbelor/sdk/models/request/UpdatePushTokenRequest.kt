package io.fenbelor.sdk.models.request

import com.google.gson.annotations.SerializedName

/**
 * Body of the push-token call; the os value goes out under "platform".
 */
data class UpdatePushTokenRequest(
    @SerializedName("token") val token: String,
    @SerializedName("push_token") val pushToken: String,
    @SerializedName("platform") val os: String,
    @SerializedName("install_instance_id") val installInstanceId: String
)
