/*
 * Data class with four read-only properties; equality and copy compare or copy all four.
 */
package io.fenbelor.sdk.models.request

data class DeeplinkTriggeredRequest(
    val token: String,
    val device_data: Map<String, Any>,
    val install_instance_id: String,
    val platform: String
)
