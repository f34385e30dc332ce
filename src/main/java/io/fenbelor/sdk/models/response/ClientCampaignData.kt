package io.fenbelor.sdk.models.response

/**
 * The campaign data an initialize answer may carry; the SDK reads none of it yet.
 */
class ClientCampaignData
