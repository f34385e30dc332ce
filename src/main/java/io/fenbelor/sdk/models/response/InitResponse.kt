/*
 * Gson maps the response's optional "campaign_data" object into campaignData, alongside
 * GeneralResponse's fields.
 */
package io.fenbelor.sdk.models.response

import com.google.gson.annotations.SerializedName

internal data class InitResponse(
    @SerializedName("campaign_data") val campaignData: ClientCampaignData? = null
) : GeneralResponse()
