/*
 * Wraps the app's map without changing it, and toMap returns that same instance rather than a
 * copy.
 */
package io.fenbelor.sdk.models

/**
 * Ids the app holds in other services, sent as the integration data; unset ones stay null.
 */
data class IntegrationData(val values: Map<String, Any?>) {
    fun toMap(): Map<String, Any?> = values
}
