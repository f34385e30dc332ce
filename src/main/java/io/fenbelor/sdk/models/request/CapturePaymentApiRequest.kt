package io.fenbelor.sdk.models.request

import com.google.gson.annotations.SerializedName

/**
 * Body of the capture-payment call; the os value goes out under "platform".
 */
data class CapturePaymentApiRequest(
    @SerializedName("token") val token: String,
    @SerializedName("platform") val os: String,
    @SerializedName("payment_id") val paymentId: String,
    @SerializedName("user_id") val userId: String,
    @SerializedName("amount") val amount: Double,
    @SerializedName("type") val type: String,
    @SerializedName("status") val status: String,
    @SerializedName("install_instance_id") val installInstanceId: String
)
