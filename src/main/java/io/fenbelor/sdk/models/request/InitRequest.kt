package io.fenbelor.sdk.models.request

import com.google.gson.annotations.SerializedName

/**
 * Body of the initialize call; null optional values are left out of the JSON.
 */
data class InitRequest(
    @SerializedName("token") val token: String,
    @SerializedName("package_version") val packageVersion: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("device_data") val deviceData: Map<String, Any?>,
    @SerializedName("platform") val platform: String,
    @SerializedName("install_instance_id") val installInstanceId: String,
    @SerializedName("link") val link: String?,
    @SerializedName("source") val source: String?,
    @SerializedName("debug") val debug: Boolean?
)
