/*
 * Gson reads the response's "trigger" flag into a nullable Boolean; check for null before using
 * it.
 */
package io.fenbelor.sdk.models.response

import com.google.gson.annotations.SerializedName

internal data class TriggerResponse(
    @SerializedName("trigger") val trigger: Boolean? = null
) : GeneralResponse()
