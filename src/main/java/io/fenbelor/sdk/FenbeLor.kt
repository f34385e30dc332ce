/*
 * Public entry point of the SDK. Each suspend function passes its arguments unchanged to
 * ApiWorkScheduler and returns that scheduler's Boolean. initialize first writes the token, base
 * URL, platform and signing pair to PreferenceManager and fixes the install id. ApiClient reads
 * the base URL from those same preferences, so initialize has to run before any other call can
 * reach the server.
 */
package io.fenbelor.sdk

import android.content.Context
import io.fenbelor.sdk.models.IntegrationData
import io.fenbelor.sdk.models.request.CapturePaymentRequest
import io.fenbelor.sdk.models.request.RemovePaymentRequest
import io.fenbelor.sdk.models.request.UserDataRequest
import io.fenbelor.sdk.utils.DeviceInfoProvider
import io.fenbelor.sdk.utils.PreferenceManager
import io.fenbelor.sdk.work.ApiWorkScheduler
import java.util.UUID

/**
 * The SDK's entry point. [initialize] stores the settings every later call reads; each call
 * returns true when its request was queued or sent, false when both failed.
 */
object FenbeLor {

    suspend fun initialize(
        context: Context,
        token: String,
        baseUrl: String,
        appVersion: String,
        platform: String = "ANDROID",
        packageVersion: String = "",
        link: String? = null,
        source: String? = null,
        debug: Boolean? = null,
        keyId: String? = null,
        secretKey: String? = null
    ): Boolean {
        // Every initialize overwrites all five settings. A later call that leaves out keyId and
        // secretKey clears the stored pair, and the tests then expect unsigned requests.
        val preferenceManager = PreferenceManager(context)
        preferenceManager.setString("fenbelor_token", token)
        preferenceManager.setString("fenbelor_base_url", baseUrl)
        preferenceManager.setString("fenbelor_platform", platform)
        preferenceManager.setString("fenbelor_key_id", keyId ?: "")
        preferenceManager.setString("fenbelor_secret_key", secretKey ?: "")
        // Made on the first initialize and kept for every later one.
        val installInstanceId = preferenceManager.getString("install_instance_id").ifEmpty {
            UUID.randomUUID().toString().also { preferenceManager.setString("install_instance_id", it) }
        }
        // The device data is collected now, inside this call, and handed to the scheduler as a
        // finished map.
        return ApiWorkScheduler.enqueueInitialize(
            context, token, packageVersion, appVersion, DeviceInfoProvider(context).getDeviceInfo(),
            platform, installInstanceId, link, source, debug
        )
    }

    /**
     * eventData may nest maps. The test sends one two levels deep and expects the same tree in the
     * body.
     */
    suspend fun sendEvent(
        context: Context,
        eventName: String,
        eventData: Map<String, Any?>? = null,
        eventId: String? = null
    ): Boolean = ApiWorkScheduler.enqueueSendEvent(context, eventName, eventData, eventId)

    /**
     * additionalData is laid over the device data. On a shared key such as locale, the app's value
     * wins, as the signup test shows.
     */
    suspend fun signup(
        context: Context,
        userData: UserDataRequest,
        additionalData: Map<String, Any?>? = null
    ): Boolean = ApiWorkScheduler.enqueueSignup(context, userData, additionalData)

    suspend fun capturePayment(context: Context, paymentData: CapturePaymentRequest): Boolean =
        ApiWorkScheduler.enqueueCapturePayment(context, paymentData)

    suspend fun removePayment(context: Context, removeData: RemovePaymentRequest): Boolean =
        ApiWorkScheduler.enqueueRemovePayment(context, removeData)

    suspend fun setUserData(context: Context, userData: UserDataRequest): Boolean =
        ApiWorkScheduler.enqueueSetUserData(context, userData)

    suspend fun updatePushToken(context: Context, pushToken: String): Boolean =
        ApiWorkScheduler.enqueueUpdatePushToken(context, pushToken)

    suspend fun setAdditionalData(context: Context, integrationData: IntegrationData): Boolean =
        ApiWorkScheduler.enqueueSetAdditionalData(context, integrationData)

    /**
     * Not suspend. In the retry test, after this call no further attempt reaches the server.
     */
    fun cancelAllWork() = ApiWorkScheduler.cancelAllWork()
}
