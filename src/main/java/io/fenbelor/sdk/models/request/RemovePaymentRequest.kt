/*
 * Identifies a payment removal by payment id, user id, or both.
 */
package io.fenbelor.sdk.models.request

import com.google.gson.annotations.SerializedName

data class RemovePaymentRequest(
    @SerializedName("payment_id") val paymentId: String? = null,
    @SerializedName("user_id") val userId: String? = null
) {
    init {
        // Construction throws IllegalArgumentException when both are null, so
        // RemovePaymentRequest() with no arguments fails.
        require(paymentId != null || userId != null) {
            "Either paymentId or userId must be provided"
        }
    }
}
