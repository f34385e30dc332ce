/*
 * Declares the back end's POST endpoints as Retrofit suspend functions. Each returns the raw
 * Response, so a non-2xx answer comes back as a value carrying its code rather than as a thrown
 * exception. Gson serializes every body under its @SerializedName keys. The paths are relative, so
 * any path in the base URL is kept in front of them.
 */
package io.fenbelor.sdk.network

import io.fenbelor.sdk.models.request.CapturePaymentApiRequest
import io.fenbelor.sdk.models.request.InitRequest
import io.fenbelor.sdk.models.request.IntegrationRequest
import io.fenbelor.sdk.models.request.RemovePaymentApiRequest
import io.fenbelor.sdk.models.request.SetUserDataRequest
import io.fenbelor.sdk.models.request.TrackEventApiRequest
import io.fenbelor.sdk.models.request.TriggerRequest
import io.fenbelor.sdk.models.request.UpdatePushTokenRequest
import io.fenbelor.sdk.models.response.GeneralResponse
import io.fenbelor.sdk.models.response.InitResponse
import io.fenbelor.sdk.models.response.TriggerResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The back end's endpoints, relative to the stored base URL.
 */
internal interface ApiService {
    @POST("initialize")
    suspend fun initialize(@Body request: InitRequest): Response<InitResponse>

    /**
     * The sign-up call is sent here, with a TriggerRequest body.
     */
    @POST("trigger")
    suspend fun trigger(@Body request: TriggerRequest): Response<TriggerResponse>

    @POST("track_event")
    suspend fun trackEvent(@Body request: TrackEventApiRequest): Response<GeneralResponse>

    @POST("capture_payment")
    suspend fun capturePayment(@Body request: CapturePaymentApiRequest): Response<GeneralResponse>

    @POST("remove_payment")
    suspend fun removePayment(@Body request: RemovePaymentApiRequest): Response<GeneralResponse>

    @POST("set_user_data")
    suspend fun setUserData(@Body request: SetUserDataRequest): Response<GeneralResponse>

    @POST("update_push_token")
    suspend fun updatePushToken(@Body request: UpdatePushTokenRequest): Response<GeneralResponse>

    /**
     * The map from setAdditionalData arrives here under integration_info, as the test shows.
     */
    @POST("update_integrations")
    suspend fun updateIntegrations(@Body request: IntegrationRequest): Response<GeneralResponse>
}
