package io.fenbelor.sdk.models.response

/**
 * Base of the back end's answers.
 */
open class GeneralResponse
