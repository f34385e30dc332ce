/*
 * Base for the Robolectric tests. startSdk runs before each test and leaves initRequest holding
 * the setup's initialize, already taken from the server. A server requestCount of 1 therefore
 * means nothing beyond the setup was sent. Requests are read in the order they arrived.
 */
package io.fenbelor.sdk

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the SDK as an app does (WorkManager initialized, FenbeLor.initialize with a key id and
 * secret) against a MockWebServer that answers 200 {} unless a test enqueues otherwise, and runs
 * the queued initialize work.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    protected val context: Context get() = RuntimeEnvironment.getApplication()
    protected val server = MockWebServer()
    /**
     * The server's root URL ends in a slash, which Retrofit needs in a base URL.
     */
    protected val baseUrl get() = server.url("/").toString()
    protected lateinit var initRequest: RecordedRequest
    /**
     * Read from the recorded initialize body rather than from preferences, so tests compare
     * against what was actually sent.
     */
    protected val installId get() = json(initRequest)["install_instance_id"].asString

    @Before
    fun startSdk() {
        (server.dispatcher as QueueDispatcher).setFailFast(MockResponse().setBody("{}"))
        server.start()
        WorkManager.initialize(context, Configuration.Builder().build())
        runBlocking {
            FenbeLor.initialize(context, "test-token", baseUrl, "2.0", packageVersion = "1.0.0", keyId = "key-1", secretKey = "secret")
        }
        // The initialize is queued work, so it reaches the server only once the main looper is
        // idled.
        idle()
        initRequest = next("initialize")
    }

    @After
    fun stopServer() = server.shutdown()

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The next request the server got, checked to have gone to [path]. */
    protected fun next(path: String): RecordedRequest {
        // The 5-second wait turns a request that never arrives into an assertion failure instead
        // of a hang.
        val request = server.takeRequest(5, TimeUnit.SECONDS) ?: throw AssertionError("no request to /$path")
        assertEquals("/$path", request.path)
        return request
    }

    protected fun json(request: RecordedRequest): JsonObject =
        JsonParser.parseString(request.body.clone().readUtf8()).asJsonObject

    protected fun json(text: String): JsonElement = JsonParser.parseString(text)
}
