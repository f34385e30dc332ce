/*
 * Calls ApiExecutor directly, bypassing the queue, to see how it checks its method name and
 * parameter map, and what it sends or throws. A count of 1 means only the setup's initialize
 * reached the server.
 */
package io.fenbelor.sdk.network

import io.fenbelor.sdk.SdkTest
import io.fenbelor.sdk.utils.PreferenceManager
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import retrofit2.HttpException

class ApiExecutorTest : SdkTest() {
    private fun execute(method: String, parameters: Map<String, Any?>) =
        runBlocking { ApiExecutor(context).executeApiCall(method, parameters) }

    @Test
    fun withoutAStoredTokenNothingIsSent() {
        // With the stored token emptied, the executor throws IllegalStateException and builds no
        // request.
        PreferenceManager(context).setString("fenbelor_token", "")
        assertThrows(IllegalStateException::class.java) { execute("send_event", mapOf("eventName" to "x")) }
        assertEquals(1, server.requestCount)
    }

    @Test
    fun aMissingRequiredValueOrAnUnknownMethodIsRefused() {
        // Each entry either lacks a required value, carries one of the wrong type (a number as the
        // push token), or names an unknown method. All of them must throw IllegalArgumentException
        // before anything is sent.
        val calls = listOf(
            "signup" to mapOf("userData" to mapOf("name" to "no id")),
            "send_event" to emptyMap(),
            "update_push_token" to mapOf("pushToken" to 42),
            "remove_payment" to mapOf("removeData" to emptyMap<String, Any?>()),
            "capture_payment" to emptyMap(),
            "update_integrations" to emptyMap(),
            "track_install" to mapOf("eventName" to "x")
        )
        calls.forEach { (method, parameters) ->
            assertThrows(method, IllegalArgumentException::class.java) { execute(method, parameters) }
        }
        assertEquals(1, server.requestCount)
    }

    @Test
    fun unknownPaymentTypeAndStatusFallBackToTheirDefaults() {
        // With no amount or status and an unknown type, the body shows amount 0.0, status
        // PAYMENT_COMPLETED and type DEFAULT.
        execute("capture_payment", mapOf("paymentData" to mapOf("paymentId" to "pay-1", "type" to "barter")))
        val body = json(next("capture_payment"))
        assertEquals("DEFAULT", body["type"].asString)
        assertEquals("PAYMENT_COMPLETED", body["status"].asString)
        assertEquals(0.0, body["amount"].asDouble, 0.0)
    }

    @Test
    fun anUnsuccessfulAnswerThrowsWithItsCode() {
        server.enqueue(MockResponse().setResponseCode(404))
        // A 404 surfaces as Retrofit's HttpException, with the code kept on it.
        val error = assertThrows(HttpException::class.java) { execute("send_event", mapOf("eventName" to "x")) }
        assertEquals(404, error.code())
    }
}
