/*
 * Turns each SDK operation into a typed work request and hands it to FenbeLorWorkRequest, falling
 * back to running the same call at once through ApiExecutor when enqueueing throws. Every enqueue
 * method follows one path: build a string-keyed input map, wrap it with a type string, try
 * FenbeLorWorkRequest.enqueue, and on any Exception call ApiExecutor(context).executeApiCall with
 * the same type string and map. The private converters flatten request models into plain maps so
 * both paths receive the same fields. The object holds no mutable state; its only field is the log
 * tag.
 */
package io.fenbelor.sdk.work

import android.content.Context
import android.util.Log
import io.fenbelor.sdk.models.IntegrationData
import io.fenbelor.sdk.models.request.CapturePaymentRequest
import io.fenbelor.sdk.models.request.RemovePaymentRequest
import io.fenbelor.sdk.models.request.UserDataRequest
import io.fenbelor.sdk.network.ApiExecutor

/**
 * Schedules API calls as work requests.
 *
 * Each public method enqueues a [FenbeLorWorkRequest]. If enqueueing throws,
 * it falls back to a direct API call.
 * Each returns `true` if the call was enqueued or executed directly, `false` if both failed.
 */
internal object ApiWorkScheduler {

    /**
     * Shared log tag for every message below, so filtering logcat by it shows both the enqueue
     * path and the fallback path.
     */
    private const val TAG = "ApiWorkScheduler"

    // --- Work Scheduling Methods ---

    /**
     * Schedules initialize work.
     */
    suspend fun enqueueInitialize(
        context: Context,
        token: String,
        packageVersion: String,
        appVersion: String,
        deviceData: Map<String, Any?>,
        platform: String,
        installInstanceId: String,
        link: String? = null,
        source: String? = null,
        debug: Boolean? = null
    ): Boolean {
        // Required arguments always go in, so the map starts with these six keys.
        val inputData = mutableMapOf<String, Any?>(
            "token" to token,
            "packageVersion" to packageVersion,
            "appVersion" to appVersion,
            "deviceData" to deviceData,
            "platform" to platform,
            "installInstanceId" to installInstanceId
        )
        // Optional arguments are added only when non-null, so an absent key means the caller
        // passed nothing; e.g. link = null, source = "ads", debug = false yields eight keys, with
        // no "link" entry at all.
        if (link != null) inputData["link"] = link
        if (source != null) inputData["source"] = source
        if (debug != null) inputData["debug"] = debug

        // The same inputData instance is reused by the fallback below, so the queued and direct
        // paths carry identical fields.
        val workRequest = FenbeLorWorkRequest("initialize", inputData)
        return try {
            // Returning true here means only that enqueue returned without throwing; this method
            // does not wait for or check the outcome of the queued work.
            FenbeLorWorkRequest.enqueue(workRequest)
            Log.d(TAG, "Enqueued initialize work")
            true
        } catch (e: Exception) {
            // Any Exception from enqueue, not one specific type, sends control to the direct call;
            // context is used only on this path.
            Log.w(TAG, "Failed to enqueue initialize work, falling back to direct API call", e)
            try {
                // A new executor is built from the caller's context for each fallback call. The
                // type string must match the one given to FenbeLorWorkRequest above so both
                // paths reach the same endpoint.
                ApiExecutor(context).executeApiCall("initialize", inputData)
                Log.d(TAG, "Direct API call successful for initialize")
                true
            } catch (fallbackException: Exception) {
                // Neither failure is rethrown; the enqueue exception was logged above at warn
                // level, this one at error level, and the caller sees only false.
                Log.e(TAG, "Both enqueue and direct API call failed for initialize", fallbackException)
                false
            }
        }
    }

    /**
     * Schedules an event.
     */
    suspend fun enqueueSendEvent(
        context: Context,
        eventName: String,
        eventData: Map<String, Any?>? = null,
        eventId: String? = null
    ): Boolean {
        // eventName is the only required key; e.g. eventName = "open", eventData = null, eventId =
        // "e1" gives the two-key map {eventName, eventId}.
        val inputData = mutableMapOf<String, Any?>("eventName" to eventName)
        if (eventData != null) inputData["eventData"] = eventData
        if (eventId != null) inputData["eventId"] = eventId

        // The type string "send_event" appears twice in this method and must stay identical in
        // both places.
        val workRequest = FenbeLorWorkRequest("send_event", inputData)
        return try {
            FenbeLorWorkRequest.enqueue(workRequest)
            Log.d(TAG, "Enqueued send event work: $eventName")
            true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enqueue send event work, falling back to direct API call", e)
            try {
                // The fallback runs inside this call, so the caller gets true only after
                // executeApiCall has returned.
                ApiExecutor(context).executeApiCall("send_event", inputData)
                Log.d(TAG, "Direct API call successful for send event: $eventName")
                true
            } catch (fallbackException: Exception) {
                Log.e(TAG, "Both enqueue and direct API call failed for send event: $eventName", fallbackException)
                false
            }
        }
    }

    /**
     * Schedules signup work.
     */
    suspend fun enqueueSignup(
        context: Context,
        userData: UserDataRequest,
        additionalData: Map<String, Any?>? = null
    ): Boolean {
        // userData is flattened through userDataToMap, so the work input holds a nested map rather
        // than the UserDataRequest object.
        val inputData = mutableMapOf<String, Any?>("userData" to userDataToMap(userData))
        // additionalData is nested whole under one key rather than merged into the top level, so
        // its keys cannot clash with "userData".
        if (additionalData != null) inputData["additionalData"] = additionalData

        val workRequest = FenbeLorWorkRequest("signup", inputData)
        return try {
            FenbeLorWorkRequest.enqueue(workRequest)
            // userData.id is the only user field written to the log here.
            Log.d(TAG, "Enqueued signup work for user: ${userData.id}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enqueue signup work, falling back to direct API call", e)
            try {
                ApiExecutor(context).executeApiCall("signup", inputData)
                Log.d(TAG, "Direct API call successful for signup: ${userData.id}")
                true
            } catch (fallbackException: Exception) {
                Log.e(TAG, "Both enqueue and direct API call failed for signup: ${userData.id}", fallbackException)
                false
            }
        }
    }

    /**
     * Schedules capture payment work.
     */
    suspend fun enqueueCapturePayment(
        context: Context,
        paymentData: CapturePaymentRequest
    ): Boolean {
        // A read-only map suffices because no optional keys are added afterwards.
        val inputData = mapOf("paymentData" to capturePaymentToMap(paymentData))

        val workRequest = FenbeLorWorkRequest("capture_payment", inputData)
        return try {
            FenbeLorWorkRequest.enqueue(workRequest)
            Log.d(TAG, "Enqueued capture payment work: ${paymentData.paymentId}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enqueue capture payment work, falling back to direct API call", e)
            try {
                ApiExecutor(context).executeApiCall("capture_payment", inputData)
                Log.d(TAG, "Direct API call successful for capture payment: ${paymentData.paymentId}")
                true
            } catch (fallbackException: Exception) {
                Log.e(
                    TAG,
                    "Both enqueue and direct API call failed for capture payment: ${paymentData.paymentId}",
                    fallbackException
                )
                false
            }
        }
    }

    /**
     * Schedules remove payment work.
     */
    suspend fun enqueueRemovePayment(
        context: Context,
        removeData: RemovePaymentRequest
    ): Boolean {
        // Only paymentId and userId are sent for a removal; see removePaymentToMap.
        val inputData = mapOf("removeData" to removePaymentToMap(removeData))

        val workRequest = FenbeLorWorkRequest("remove_payment", inputData)
        return try {
            FenbeLorWorkRequest.enqueue(workRequest)
            Log.d(TAG, "Enqueued remove payment work: ${removeData.paymentId}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enqueue remove payment work, falling back to direct API call", e)
            try {
                ApiExecutor(context).executeApiCall("remove_payment", inputData)
                Log.d(TAG, "Direct API call successful for remove payment: ${removeData.paymentId}")
                true
            } catch (fallbackException: Exception) {
                Log.e(
                    TAG,
                    "Both enqueue and direct API call failed for remove payment: ${removeData.paymentId}",
                    fallbackException
                )
                false
            }
        }
    }

    /**
     * Schedules set user data work.
     */
    suspend fun enqueueSetUserData(
        context: Context,
        userData: UserDataRequest
    ): Boolean {
        // Unlike enqueueSignup, this takes no additional data, so the map always has the single
        // key "userData".
        val inputData = mapOf("userData" to userDataToMap(userData))

        val workRequest = FenbeLorWorkRequest("set_user_data", inputData)
        return try {
            FenbeLorWorkRequest.enqueue(workRequest)
            Log.d(TAG, "Enqueued set user data work for user: ${userData.id}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enqueue set user data work, falling back to direct API call", e)
            try {
                ApiExecutor(context).executeApiCall("set_user_data", inputData)
                Log.d(TAG, "Direct API call successful for set user data: ${userData.id}")
                true
            } catch (fallbackException: Exception) {
                Log.e(
                    TAG,
                    "Both enqueue and direct API call failed for set user data: ${userData.id}",
                    fallbackException
                )
                false
            }
        }
    }

    /**
     * Cancels all pending work requests.
     */
    fun cancelAllWork() {
        // Failures are logged and swallowed, and the method returns nothing, so callers cannot
        // tell whether cancellation happened.
        try {
            FenbeLorWorkRequest.cancelAll()
            Log.d(TAG, "Cancelled all pending work requests")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cancel work requests", e)
        }
    }

    // --- Data Conversion Helpers ---

    /**
     * Converts UserDataRequest to Map for work request input data.
     */
    private fun userDataToMap(userData: UserDataRequest): Map<String, Any?> {
        // All eleven keys are always present; a null property stays as a key with a null value,
        // unlike the optional arguments of the enqueue methods, which are left out when null.
        return mapOf(
            "id" to userData.id,
            "name" to userData.name,
            "email" to userData.email,
            "phone" to userData.phone,
            "mixpanelDistinctId" to userData.mixpanelDistinctId,
            "amplitudeDeviceId" to userData.amplitudeDeviceId,
            "posthogDistinctId" to userData.posthogDistinctId,
            "brazeDeviceId" to userData.brazeDeviceId,
            "gaAppInstanceId" to userData.gaAppInstanceId,
            "userCreatedAt" to userData.userCreatedAt,
            "isFirstTimeUser" to userData.isFirstTimeUser
        )
    }

    /**
     * Converts CapturePaymentRequest to Map for work request input data.
     */
    private fun capturePaymentToMap(paymentData: CapturePaymentRequest): Map<String, Any?> {
        // type and status are stored by their .value rather than as objects, so the map holds
        // those values instead of the model types.
        return mapOf(
            "paymentId" to paymentData.paymentId,
            "userId" to paymentData.userId,
            "amount" to paymentData.amount,
            "type" to paymentData.type.value,
            "status" to paymentData.status.value
        )
    }

    /**
     * Converts RemovePaymentRequest to Map for work request input data.
     */
    private fun removePaymentToMap(removeData: RemovePaymentRequest): Map<String, Any?> {
        // Always exactly two keys; nullability is whatever RemovePaymentRequest declares for these
        // properties.
        return mapOf(
            "paymentId" to removeData.paymentId,
            "userId" to removeData.userId
        )
    }

    /**
     * Schedules set additional data work.
     */
    suspend fun enqueueSetAdditionalData(
        context: Context,
        integrationData: IntegrationData
    ): Boolean {
        // IntegrationData converts itself via toMap(), unlike the request models, which go through
        // the private helpers above.
        val inputData = mapOf("integrationData" to integrationData.toMap())

        // The type string is "update_integrations", which does not match this method's name; the
        // fallback below must use the same string.
        val workRequest = FenbeLorWorkRequest("update_integrations", inputData)
        return try {
            FenbeLorWorkRequest.enqueue(workRequest)
            Log.d(TAG, "Enqueued set additional data work")
            true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enqueue set additional data work, falling back to direct API call", e)
            try {
                ApiExecutor(context).executeApiCall("update_integrations", inputData)
                Log.d(TAG, "Direct API call successful for set additional data")
                true
            } catch (fallbackException: Exception) {
                Log.e(TAG, "Both enqueue and direct API call failed for set additional data", fallbackException)
                false
            }
        }
    }

    /**
     * Schedules update push token work.
     */
    suspend fun enqueueUpdatePushToken(
        context: Context,
        pushToken: String
    ): Boolean {
        // The push token is the only field sent.
        val inputData = mapOf("pushToken" to pushToken)

        // Each call builds a new FenbeLorWorkRequest; nothing in this method checks for an earlier
        // request of the same type.
        val workRequest = FenbeLorWorkRequest("update_push_token", inputData)
        return try {
            FenbeLorWorkRequest.enqueue(workRequest)
            Log.d(TAG, "Enqueued update push token work")
            true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enqueue update push token work, falling back to direct API call", e)
            try {
                ApiExecutor(context).executeApiCall("update_push_token", inputData)
                Log.d(TAG, "Direct API call successful for update push token")
                true
            } catch (fallbackException: Exception) {
                Log.e(TAG, "Both enqueue and direct API call failed for update push token", fallbackException)
                false
            }
        }
    }
}
