/*
 * Payment states. When a status is missing, the executor sends PAYMENT_COMPLETED, as its test
 * shows.
 */
package io.fenbelor.sdk.models

/**
 * State of a captured payment. [value] is the lower-case name that travels in work data and is
 * parsed back case-blind by the executor.
 */
enum class PaymentStatus {
    PAYMENT_CANCELLED,
    PAYMENT_FAILED,
    PAYMENT_COMPLETED,
    PAYMENT_INITIATED;

    val value: String get() = name.lowercase()
}
