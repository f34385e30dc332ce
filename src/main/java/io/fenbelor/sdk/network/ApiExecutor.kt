/*
 * Turns a method name and a loose parameter map into one typed backend request, then reports
 * success or throws. Each call to executeApiCall reads the stored token, install instance id,
 * platform and optional signing keys through PreferenceManager. It then builds a fresh ApiClient,
 * collects device info and branches on the method name to parse the parameters, build the matching
 * request object and send it through the API service. The private parse helpers turn nested maps
 * into UserDataRequest, CapturePaymentRequest and RemovePaymentRequest, and turn strings into
 * PaymentType and PaymentStatus. Nothing is kept between calls, so a token must already be stored
 * in preferences before any call can succeed.
 */
package io.fenbelor.sdk.network

import android.content.Context
import android.util.Log
import io.fenbelor.sdk.models.PaymentStatus
import io.fenbelor.sdk.models.PaymentType
import io.fenbelor.sdk.models.request.CapturePaymentApiRequest
import io.fenbelor.sdk.models.request.CapturePaymentRequest
import io.fenbelor.sdk.models.request.InitRequest
import io.fenbelor.sdk.models.request.IntegrationRequest
import io.fenbelor.sdk.models.request.RemovePaymentApiRequest
import io.fenbelor.sdk.models.request.RemovePaymentRequest
import io.fenbelor.sdk.models.request.SetUserDataRequest
import io.fenbelor.sdk.models.request.TrackEventApiRequest
import io.fenbelor.sdk.models.request.TriggerRequest
import io.fenbelor.sdk.models.request.UpdatePushTokenRequest
import io.fenbelor.sdk.models.request.UserDataRequest
import io.fenbelor.sdk.utils.DeviceInfoProvider
import io.fenbelor.sdk.utils.PreferenceManager
import retrofit2.HttpException

/**
 * Executes API calls identified by a method name and a map of parameters.
 */
class ApiExecutor(private val context: Context) {
    companion object {
        private const val TAG = "ApiExecutor"
    }
    /**
     * Executes an API call based on the method name and parameters.
     *
     * @param apiMethod The API method name
     * @param parameters The parameters to pass to the API method
     * @return true on success; an unsuccessful response throws [HttpException]
     */
    suspend fun executeApiCall(apiMethod: String, parameters: Map<String, Any?>): Boolean {
        // Preferences, client and device data are all read anew on every call, so a value changed
        // in preferences takes effect on the next call without rebuilding this executor.
        val preferenceManager = PreferenceManager(context)
        val token = preferenceManager.getString("fenbelor_token")
        val installInstanceId = preferenceManager.getString("install_instance_id")
        // An empty stored platform falls back to "ANDROID". The capture, remove, send_event,
        // set_user_data and update_integrations branches use this value; signup and
        // update_push_token always send "ANDROID".
        val platform = preferenceManager.getString("fenbelor_platform").takeIf { it.isNotEmpty() } ?: "ANDROID"
        
        // This check runs before any client or request is built, so a missing token surfaces as
        // IllegalStateException rather than as a network or HTTP error.
        if (token.isEmpty()) {
            Log.e(TAG, "Token not found in preferences")
            throw IllegalStateException("Token not found in preferences")
        }
        
        // A new ApiClient is created per call, so signature setup below must run on this instance
        // before getApiService is used.
        val apiClient = ApiClient(context)
        
        // Set SDK signature on the ApiClient if key_id and secret_key are available
        val keyId = preferenceManager.getString("fenbelor_key_id")
        val secretKey = preferenceManager.getString("fenbelor_secret_key")
        // Both values must be non-empty; if only one is stored, setSDKSignature is skipped
        // entirely.
        if (keyId.isNotEmpty() && secretKey.isNotEmpty()) {
            apiClient.setSDKSignature(keyId, secretKey)
            Log.d(TAG, "Set SDK signature for ApiExecutor ApiClient")
        }
        
        // Device info is gathered for every method, but only the signup and initialize branches
        // put it into their requests.
        val deviceData = DeviceInfoProvider(context).getDeviceInfo()
        
        // Every branch either evaluates to true or throws, so the function never returns false.
        // Callers must treat exceptions as the failure signal: IllegalArgumentException for bad
        // input or an unknown method, and HttpException for a non-2xx response.
        return when (apiMethod) {
            "signup" -> {
                // A missing key, a value that is not a map, or a map without a String "id" all end
                // as null here, and all three cases raise the same "userData is required" error.
                val userData = parseUserDataRequest(parameters["userData"] as? Map<String, Any?>)
                    ?: throw IllegalArgumentException("userData is required")
                
                val additionalData = parameters["additionalData"] as? Map<String, Any?> ?: emptyMap()
                // Map plus lets additionalData win on duplicate keys. For example, deviceData {"a"
                // to 1} plus additionalData {"a" to 2} yields {"a" to 2}.
                val combinedData = deviceData + additionalData
                
                // Convert UserDataRequest to a map, dropping null values
                val userDataMap = mapOf(
                    "id" to userData.id,
                    "name" to userData.name,
                    "email" to userData.email,
                    "phone" to userData.phone,
                    "mixpanel_distinct_id" to userData.mixpanelDistinctId,
                    "amplitude_device_id" to userData.amplitudeDeviceId,
                    "posthog_distinct_id" to userData.posthogDistinctId,
                    "braze_device_id" to userData.brazeDeviceId,
                    "ga_app_instance_id" to userData.gaAppInstanceId,
                    "user_created_at" to userData.userCreatedAt,
                    "is_first_time_user" to userData.isFirstTimeUser
                ).filterValues { it != null }
                
                // userDataMap drops null entries, so fields the caller left out are omitted from
                // the body rather than sent as null. Its keys are snake_case even though the input
                // map uses camelCase.
                val request = TriggerRequest(
                    token = token,
                    userData = userDataMap,
                    os = "ANDROID",
                    eventData = combinedData,
                    installInstanceId = installInstanceId
                )
                Log.d(TAG, "Signup request: $request")
                val response = apiClient.getApiService().trigger(request)
                Log.d(TAG, "Signup response: $response")
                
                // HttpException is built from the unsuccessful response, so the caller can read
                // its status code and error body.
                if (response.isSuccessful) true else throw HttpException(response)
            }
            
            "capture_payment" -> {
                // For a non-null map the parser falls back to defaults instead of returning null,
                // so this error fires only when paymentData is absent or not a map, or when
                // construction throws.
                val paymentData = parseCapturePaymentRequest(parameters["paymentData"] as? Map<String, Any?>)
                    ?: throw IllegalArgumentException("paymentData is required")
                
                // The payment type and status are sent as enum constant names, such as
                // "RECURRING", not as the caller's original strings.
                val request = CapturePaymentApiRequest(
                    token = token,
                    os = platform,
                    paymentId = paymentData.paymentId,
                    userId = paymentData.userId,
                    amount = paymentData.amount,
                    type = paymentData.type.name,
                    status = paymentData.status.name,
                    installInstanceId = installInstanceId
                )
                Log.d(TAG, "Capture payment request: $request")
                val response = apiClient.getApiService().capturePayment(request)
                Log.d(TAG, "Capture payment response: $response")
                
                if (response.isSuccessful) true else throw HttpException(response)
            }
            
            "remove_payment" -> {
                val removeData = parseRemovePaymentRequest(parameters["removeData"] as? Map<String, Any?>)
                    ?: throw IllegalArgumentException("removeData is required")
                
                // A null payment or user id is sent as an empty string rather than omitted.
                val request = RemovePaymentApiRequest(
                    token = token,
                    platform = platform,
                    payment_id = removeData.paymentId ?: "",
                    user_id = removeData.userId ?: "",
                    install_instance_id = installInstanceId
                )
                Log.d(TAG, "Remove payment request: $request")
                val response = apiClient.getApiService().removePayment(request)
                Log.d(TAG, "Remove payment response: $response")
                
                if (response.isSuccessful) true else throw HttpException(response)
            }
            
            "update_push_token" -> {
                // The push token must be a String; any other type, like a missing key, raises the
                // error.
                val pushToken = parameters["pushToken"] as? String
                    ?: throw IllegalArgumentException("pushToken is required")
                
                val request = UpdatePushTokenRequest(
                    token = token,
                    pushToken = pushToken,
                    os = "ANDROID",
                    installInstanceId = installInstanceId
                )
                Log.d(TAG, "Update push token request: $request")
                val response = apiClient.getApiService().updatePushToken(request)
                Log.d(TAG, "Update push token response: $response")
                
                if (response.isSuccessful) true else throw HttpException(response)
            }
            
            "send_event" -> {
                val eventName = parameters["eventName"] as? String
                    ?: throw IllegalArgumentException("eventName is required")
                // The event data and event id are optional and are passed through as null when
                // absent or of the wrong type.
                val eventData = parameters["eventData"] as? Map<String, Any?>
                val eventId = parameters["eventId"] as? String
                
                val request = TrackEventApiRequest(
                    token = token,
                    event_name = eventName,
                    event_data = eventData,
                    event_id = eventId,
                    platform = platform,
                    install_instance_id = installInstanceId
                )
                Log.d(TAG, "Track event request: $request")
                val response = apiClient.getApiService().trackEvent(request)
                Log.d(TAG, "Track event response: $response")
                
                if (response.isSuccessful) true else throw HttpException(response)
            }
            
            "initialize" -> {
                // Missing version strings become empty, and the platform here comes from the
                // parameters with its own "ANDROID" default, not from preferences.
                val packageVersionValue = parameters["packageVersion"] as? String ?: ""
                val appVersion = parameters["appVersion"] as? String ?: ""
                val platformValue = parameters["platform"] as? String ?: "ANDROID"
                val linkValue = parameters["link"] as? String
                val sourceValue = parameters["source"] as? String
                val debugValue = parameters["debug"] as? Boolean
                
                // InitRequest is built positionally, so this argument order must match its
                // constructor.
                val request = InitRequest(
                    token,
                    packageVersionValue,
                    appVersion,
                    deviceData,
                    platformValue,
                    installInstanceId,
                    linkValue,
                    sourceValue,
                    debugValue
                )
                Log.d(TAG, "Initialize request: $request")
                val response = apiClient.getApiService().initialize(request)
                Log.d(TAG, "Initialize response: $response")
                
                if (response.isSuccessful) true else throw HttpException(response)
            }
            
            "set_user_data" -> {
                val userData = parseUserDataRequest(parameters["userData"] as? Map<String, Any?>)
                    ?: throw IllegalArgumentException("userData is required")
                
                // Convert UserDataRequest to a map, dropping null values
                val userDataMap = mapOf(
                    "id" to userData.id,
                    "name" to userData.name,
                    "email" to userData.email,
                    "phone" to userData.phone,
                    "mixpanel_distinct_id" to userData.mixpanelDistinctId,
                    "amplitude_device_id" to userData.amplitudeDeviceId,
                    "posthog_distinct_id" to userData.posthogDistinctId,
                    "braze_device_id" to userData.brazeDeviceId,
                    "ga_app_instance_id" to userData.gaAppInstanceId,
                    "user_created_at" to userData.userCreatedAt,
                    "is_first_time_user" to userData.isFirstTimeUser
                ).filterValues { it != null }
                
                // This branch builds the same filtered user map as signup but sends no device or
                // additional event data.
                val request = SetUserDataRequest(
                    token = token,
                    user_data = userDataMap,
                    platform = platform,
                    install_instance_id = installInstanceId
                )
                Log.d(TAG, "Set user data request: $request")
                val response = apiClient.getApiService().setUserData(request)
                Log.d(TAG, "Set user data response: $response")
                
                if (response.isSuccessful) true else throw HttpException(response)
            }
            
            "update_integrations" -> {
                // The integration map is forwarded as-is with no field parsing or validation.
                val integrationData = parameters["integrationData"] as? Map<String, Any?>
                    ?: throw IllegalArgumentException("integrationData is required")
                
                val request = IntegrationRequest(
                    token = token,
                    installInstanceId = installInstanceId,
                    integrationInfo = integrationData,
                    platform = platform
                )
                Log.d(TAG, "Update integrations request: $request")
                val response = apiClient.getApiService().updateIntegrations(request)
                Log.d(TAG, "Update integrations response: $response")
                
                if (response.isSuccessful) true else throw HttpException(response)
            }
            
            else -> {
                // Names are matched exactly and case-sensitively, so "Signup" lands here.
                Log.w(TAG, "Unknown API method: $apiMethod")
                throw IllegalArgumentException("Unknown API method: $apiMethod")
            }
        }
    }
    
    /**
     * Parse a map to a UserDataRequest.
     */
    private fun parseUserDataRequest(data: Map<String, Any?>?): UserDataRequest? {
        // A null input yields null, which the calling branch turns into its "required" error.
        if (data == null) return null
        
        return try {
            UserDataRequest(
                id = data["id"] as? String ?: run {
                    // The return inside run is a non-local return from parseUserDataRequest, so a
                    // missing or non-String id skips construction and the whole parse yields null.
                    Log.e(TAG, "UserDataRequest id is required but was null")
                    return null
                },
                name = data["name"] as? String,
                email = data["email"] as? String,
                phone = data["phone"] as? String,
                mixpanelDistinctId = data["mixpanelDistinctId"] as? String,
                amplitudeDeviceId = data["amplitudeDeviceId"] as? String,
                posthogDistinctId = data["posthogDistinctId"] as? String,
                brazeDeviceId = data["brazeDeviceId"] as? String,
                gaAppInstanceId = data["gaAppInstanceId"] as? String,
                userCreatedAt = data["userCreatedAt"] as? String,
                isFirstTimeUser = data["isFirstTimeUser"] as? Boolean
            )
        } catch (e: Exception) {
            // Any exception during construction is logged and turned into null, which the caller
            // reports as missing userData.
            Log.e(TAG, "Failed to parse UserDataRequest", e)
            null
        }
    }
    
    /**
     * Parse a map to a CapturePaymentRequest.
     */
    private fun parseCapturePaymentRequest(data: Map<String, Any?>?): CapturePaymentRequest? {
        if (data == null) return null
        
        return try {
            // Missing ids become empty strings, and the amount accepts any Number: Int 5 becomes
            // 5.0, while a missing value or a String such as "5" becomes 0.0.
            CapturePaymentRequest(
                paymentId = data["paymentId"] as? String ?: "",
                userId = data["userId"] as? String ?: "",
                amount = (data["amount"] as? Number)?.toDouble() ?: 0.0,
                type = parsePaymentType(data["type"] as? String),
                status = parsePaymentStatus(data["status"] as? String)
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse CapturePaymentRequest", e)
            null
        }
    }
    
    /**
     * Parse a map to a RemovePaymentRequest.
     */
    private fun parseRemovePaymentRequest(data: Map<String, Any?>?): RemovePaymentRequest? {
        if (data == null) return null
        
        return try {
            // Both ids stay nullable here; the remove_payment branch replaces nulls with empty
            // strings.
            RemovePaymentRequest(
                paymentId = data["paymentId"] as? String,
                userId = data["userId"] as? String
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse RemovePaymentRequest", e)
            null
        }
    }
    
    /**
     * Parse a string to a PaymentType.
     */
    private fun parsePaymentType(typeString: String?): PaymentType {
        // Uppercasing makes the match case-insensitive, so "recurring" maps to RECURRING, and a
        // null or unrecognised string maps to DEFAULT.
        return when (typeString?.uppercase()) {
            "ONE_TIME" -> PaymentType.ONE_TIME
            "RECURRING" -> PaymentType.RECURRING
            "WALLET_TOPUP" -> PaymentType.WALLET_TOPUP
            "FUNDS_WITHDRAWAL" -> PaymentType.FUNDS_WITHDRAWAL
            "SUBSCRIPTION_CREATED" -> PaymentType.SUBSCRIPTION_CREATED
            "FIRST_PAYMENT" -> PaymentType.FIRST_PAYMENT
            "SUBSCRIPTION_RENEWED" -> PaymentType.SUBSCRIPTION_RENEWED
            else -> PaymentType.DEFAULT
        }
    }
    
    /**
     * Parse a string to a PaymentStatus.
     */
    private fun parsePaymentStatus(statusString: String?): PaymentStatus {
        // The match is case-insensitive through uppercase, so "payment_failed" maps to
        // PAYMENT_FAILED.
        return when (statusString?.uppercase()) {
            "PAYMENT_CANCELLED" -> PaymentStatus.PAYMENT_CANCELLED
            "PAYMENT_FAILED" -> PaymentStatus.PAYMENT_FAILED
            "PAYMENT_COMPLETED" -> PaymentStatus.PAYMENT_COMPLETED
            "PAYMENT_INITIATED" -> PaymentStatus.PAYMENT_INITIATED
            else -> PaymentStatus.PAYMENT_COMPLETED
        }
    }
}
