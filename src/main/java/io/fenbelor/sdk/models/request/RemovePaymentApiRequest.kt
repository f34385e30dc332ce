/*
 * Bundles token, platform, install instance, payment id and user id, all non-null strings.
 */
package io.fenbelor.sdk.models.request

data class RemovePaymentApiRequest(
    val token: String,
    val platform: String,
    val payment_id: String,
    val user_id: String,
    val install_instance_id: String
)
