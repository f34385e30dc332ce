/*
 * Pairs a user data map, values nullable, with token, platform and install instance.
 */
package io.fenbelor.sdk.models.request

data class SetUserDataRequest(
    val token: String,
    val user_data: Map<String, Any?>,
    val platform: String,
    val install_instance_id: String
)
