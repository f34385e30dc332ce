/*
 * Drives each public FenbeLor call against the MockWebServer from SdkTest and checks the JSON body
 * the server receives. idle runs the queued work on the main looper, and next takes the following
 * request and checks its path. The last test clears the WorkManager instance to exercise the
 * direct path.
 */
package io.fenbelor.sdk

import android.os.Looper
import androidx.work.WorkManager
import io.fenbelor.sdk.models.IntegrationData
import io.fenbelor.sdk.models.PaymentStatus
import io.fenbelor.sdk.models.PaymentType
import io.fenbelor.sdk.models.request.CapturePaymentRequest
import io.fenbelor.sdk.models.request.RemovePaymentRequest
import io.fenbelor.sdk.models.request.UserDataRequest
import io.fenbelor.sdk.utils.SecureKeyManager
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One test a job, each through FenbeLor and, but for the fallback, the queued path. */
class FenbeLorTest : SdkTest() {

    @Test
    fun initializeSendsSettingsAndDeviceDataAndKeepsTheInstallId() {
        // initRequest is the setup's own initialize: packageVersion 1.0.0, appVersion 2.0, and the
        // default ANDROID platform.
        val body = json(initRequest)
        assertEquals("test-token", body["token"].asString)
        assertEquals("1.0.0", body["package_version"].asString)
        assertEquals("2.0", body["app_version"].asString)
        assertEquals("ANDROID", body["platform"].asString)
        assertEquals(context.packageName, body["device_data"].asJsonObject["package_name"].asString)
        assertTrue(installId.isNotEmpty())

        // A second initialize with a new token and link must still send the first install id,
        // because that id is read back from preferences rather than made again.
        assertTrue(runBlocking { FenbeLor.initialize(context, "other-token", baseUrl, "2.1", link = "app://promo") })
        idle()
        val again = json(next("initialize"))
        assertEquals("other-token", again["token"].asString)
        assertEquals("app://promo", again["link"].asString)
        assertEquals(installId, again["install_instance_id"].asString)
    }

    @Test
    fun sendEvent() {
        // The nested hero map checks that event data goes out as a JSON object tree, neither
        // flattened nor turned into a string.
        assertTrue(runBlocking { FenbeLor.sendEvent(context, "level_up", mapOf("level" to 5, "hero" to mapOf("name" to "Ada")), "event-1") })
        idle()
        // Comparing whole Gson trees fails on any extra or missing key, not just on a wrong value.
        // Key order does not matter.
        assertEquals(
            json("""{"token":"test-token","event_name":"level_up","event_data":{"level":5,"hero":{"name":"Ada"}},
                "event_id":"event-1","platform":"ANDROID","install_instance_id":"$installId"}"""),
            json(next("track_event"))
        )
    }

    @Test
    fun signupLaysAdditionalDataOverTheDeviceData() {
        val user = UserDataRequest("user-1", name = "Ada", email = "ada@example.com", isFirstTimeUser = true)
        // locale is also a device-data key, so seeing xx-XX in the body proves the app's
        // additional data overrides the collected value.
        assertTrue(runBlocking { FenbeLor.signup(context, user, mapOf("campaign" to "spring", "locale" to "xx-XX")) })
        idle()
        val body = json(next("trigger"))
        // Only the four fields that were set appear; the null ones are left out of user_data.
        assertEquals(json("""{"id":"user-1","name":"Ada","email":"ada@example.com","is_first_time_user":true}"""), body["user_data"])
        val eventData = body["event_data"].asJsonObject
        assertEquals("spring", eventData["campaign"].asString)
        assertEquals("xx-XX", eventData["locale"].asString)
        assertEquals(context.packageName, eventData["package_name"].asString)
        assertEquals("ANDROID", body["platform"].asString)
        assertEquals(installId, body["install_instance_id"].asString)
    }

    @Test
    fun capturePayment() {
        // The expected body carries type and status as the constants' upper-case names.
        val payment = CapturePaymentRequest("pay-1", "user-1", 9.99, PaymentType.SUBSCRIPTION_RENEWED, PaymentStatus.PAYMENT_INITIATED)
        assertTrue(runBlocking { FenbeLor.capturePayment(context, payment) })
        idle()
        assertEquals(
            json("""{"token":"test-token","platform":"ANDROID","payment_id":"pay-1","user_id":"user-1","amount":9.99,
                "type":"SUBSCRIPTION_RENEWED","status":"PAYMENT_INITIATED","install_instance_id":"$installId"}"""),
            json(next("capture_payment"))
        )
    }

    @Test
    fun removePaymentByOneId() {
        // Only paymentId is given, yet the body still carries user_id, as an empty string.
        assertTrue(runBlocking { FenbeLor.removePayment(context, RemovePaymentRequest(paymentId = "pay-1")) })
        idle()
        assertEquals(
            json("""{"token":"test-token","platform":"ANDROID","payment_id":"pay-1","user_id":"","install_instance_id":"$installId"}"""),
            json(next("remove_payment"))
        )
    }

    @Test
    fun setUserData() {
        assertTrue(runBlocking { FenbeLor.setUserData(context, UserDataRequest("user-1", phone = "555", mixpanelDistinctId = "mp-1")) })
        idle()
        assertEquals(
            json("""{"token":"test-token","user_data":{"id":"user-1","phone":"555","mixpanel_distinct_id":"mp-1"},
                "platform":"ANDROID","install_instance_id":"$installId"}"""),
            json(next("set_user_data"))
        )
    }

    @Test
    fun updatePushToken() {
        assertTrue(runBlocking { FenbeLor.updatePushToken(context, "push-1") })
        idle()
        assertEquals(
            json("""{"token":"test-token","push_token":"push-1","platform":"ANDROID","install_instance_id":"$installId"}"""),
            json(next("update_push_token"))
        )
    }

    @Test
    fun setAdditionalData() {
        assertTrue(runBlocking { FenbeLor.setAdditionalData(context, IntegrationData(mapOf("crm_id" to "crm-1", "visits" to 3))) })
        idle()
        assertEquals(
            json("""{"token":"test-token","install_instance_id":"$installId","integration_info":{"crm_id":"crm-1","visits":3},
                "platform":"ANDROID"}"""),
            json(next("update_integrations"))
        )
    }

    @Test
    fun queuedWorkIsRetriedAfterItsBackoffUntilCancelled() {
        // Two 503 answers fail the first run and its retry. Counting the setup's initialize, that
        // makes three requests. The final count shows cancelAllWork stops the third attempt, which
        // the fail-fast 200 would otherwise have answered within the five idle minutes.
        repeat(2) { server.enqueue(MockResponse().setResponseCode(503)) }
        runBlocking { FenbeLor.sendEvent(context, "retry_me") }
        idle()
        next("track_event")
        // Moving the looper clock forward 10 seconds lets the first backoff run out, so the retry
        // is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        next("track_event")

        FenbeLor.cancelAllWork()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals(3, server.requestCount)
    }

    @Test
    fun requestsAreSignedWhileAKeyIdAndSecretAreStored() {
        // Rebuilds the expected signature from scratch. Take the SHA-256 of the sent body and
        // Base64 it. Then compute HMAC-SHA256 over the timestamp header, a newline and that hash,
        // keyed with the key reconstructed from the setup's secret.
        val key = SecureKeyManager.reconstructSigningKey(context, context.packageName, "secret")!!
        // The body is cloned because reading an okio Buffer consumes it, and installId parses the
        // same recorded body again later.
        val bodyHash = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(initRequest.body.clone().readByteArray())
        )
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        val expected = Base64.getEncoder().encodeToString(mac.doFinal("${initRequest.getHeader("X-Timestamp")}\n$bodyHash".toByteArray()))
        assertEquals("key-1", initRequest.getHeader("X-Key-Id"))
        assertEquals(expected, initRequest.getHeader("X-Signature"))

        // Re-initializing without keyId and secretKey replaces the stored pair, and the next
        // request must carry no signature.
        runBlocking { FenbeLor.initialize(context, "test-token", baseUrl, "2.0") }
        idle()
        assertNull(next("initialize").getHeader("X-Signature"))
    }

    @Test
    fun withoutWorkManagerTheCallGoesStraightToTheServer() {
        // Clearing the stub's instance plays an app that never initialized WorkManager. The call
        // then returns the server's outcome: true on 200, false on 500.
        WorkManager.instance = null
        assertTrue(runBlocking { FenbeLor.sendEvent(context, "direct") })
        // next follows without idle because the direct path has already sent the request by the
        // time sendEvent returns.
        assertEquals("direct", json(next("track_event"))["event_name"].asString)

        server.enqueue(MockResponse().setResponseCode(500))
        assertFalse(runBlocking { FenbeLor.sendEvent(context, "lost") })
    }
}
