/*
 * Runs every public call once, in the order an app would, against a live back end and prints each
 * Boolean result. initialize comes first so the token, URL and signing pair are stored before the
 * rest. It asserts nothing.
 */
package io.fenbelor.sdk.example

import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import io.fenbelor.sdk.FenbeLor
import io.fenbelor.sdk.models.IntegrationData
import io.fenbelor.sdk.models.PaymentStatus
import io.fenbelor.sdk.models.PaymentType
import io.fenbelor.sdk.models.request.CapturePaymentRequest
import io.fenbelor.sdk.models.request.RemovePaymentRequest
import io.fenbelor.sdk.models.request.UserDataRequest
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Plays an app that uses the SDK, against the back end at -Dfenbelor.baseUrl (see the README).
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        // Sends Android log output to standard output, so the SDK's logs appear next to the
        // printed results.
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication()
        WorkManager.initialize(context, Configuration.Builder().build())
        // Falls back to a local port when the property is unset. Any value given must end in a
        // slash for Retrofit.
        val baseUrl = System.getProperty("fenbelor.baseUrl", "http://127.0.0.1:8089/")
        val user = UserDataRequest("user-42", name = "Ada", email = "ada@example.com", isFirstTimeUser = true)
        runBlocking {
            println("initialize: " + FenbeLor.initialize(context, "demo-token", baseUrl, "1.0", keyId = "demo-key", secretKey = "demo-secret"))
            println("sendEvent: " + FenbeLor.sendEvent(context, "level_up", mapOf("level" to 3)))
            println("signup: " + FenbeLor.signup(context, user, mapOf("campaign" to "winter")))
            println("capturePayment: " + FenbeLor.capturePayment(
                context, CapturePaymentRequest("pay-7", "user-42", 4.99, PaymentType.ONE_TIME, PaymentStatus.PAYMENT_COMPLETED)
            ))
            println("removePayment: " + FenbeLor.removePayment(context, RemovePaymentRequest(paymentId = "pay-7")))
            // copy keeps the signed-up user and adds a phone, so this updates the same id.
            println("setUserData: " + FenbeLor.setUserData(context, user.copy(phone = "+1 555 0100")))
            println("updatePushToken: " + FenbeLor.updatePushToken(context, "push-token-1"))
            println("setAdditionalData: " + FenbeLor.setAdditionalData(context, IntegrationData(mapOf("crm_id" to "crm-9"))))
        }
        // The calls above only queued their work. Idling the main looper runs it, so the requests
        // go out here, after everything has been printed.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
