/*
 * Describes one event; event_data and event_id may be null, while the other properties are
 * required.
 */
package io.fenbelor.sdk.models.request

data class TrackEventApiRequest(
    val token: String,
    val event_name: String,
    val event_data: Map<String, Any?>?,
    val event_id: String?,
    val platform: String,
    val install_instance_id: String
)
