/*
 * Payment kinds. DEFAULT is what the executor sends when the type string matches no constant, as
 * the barter case in its test shows.
 */
package io.fenbelor.sdk.models

/**
 * Kind of a captured payment. [value] is the lower-case name that travels in work data and is
 * parsed back case-blind by the executor.
 */
enum class PaymentType {
    ONE_TIME,
    RECURRING,
    WALLET_TOPUP,
    FUNDS_WITHDRAWAL,
    SUBSCRIPTION_CREATED,
    FIRST_PAYMENT,
    SUBSCRIPTION_RENEWED,
    DEFAULT;

    val value: String get() = name.lowercase()
}
