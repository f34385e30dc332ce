package io.fenbelor.sdk.models.request

import com.google.gson.annotations.SerializedName
import io.fenbelor.sdk.models.PaymentStatus
import io.fenbelor.sdk.models.PaymentType

/**
 * A payment the app captures.
 */
data class CapturePaymentRequest(
    @SerializedName("payment_id") val paymentId: String,
    @SerializedName("user_id") val userId: String,
    @SerializedName("amount") val amount: Double,
    @SerializedName("type") val type: PaymentType,
    @SerializedName("status") val status: PaymentStatus
)
