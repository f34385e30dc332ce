/*
 * Builds ApiWorker directly from hand-made work data with a chosen runAttemptCount, and compares
 * only the class of the Result. Across the three-run cases, attempts 0 and 1 retry and attempt 2
 * gives up.
 */
package io.fenbelor.sdk.work

import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import io.fenbelor.sdk.SdkTest
import io.fenbelor.sdk.utils.PreferenceManager
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Test

/** One case per branch of the worker's retry policy, on the work data the SDK enqueues. */
class ApiWorkerTest : SdkTest() {
    private fun run(runAttemptCount: Int, apiMethod: String? = "send_event") = runBlocking {
        val data = workDataOf("api_method" to apiMethod, "parameters" to """{"eventName":"tick"}""")
        ApiWorker(context, WorkerParameters(data, runAttemptCount)).doWork()::class
    }

    @Test
    fun networkErrorsAreRetriedOnTheFirstTwoRuns() {
        // With the server shut down, every call ends in a connection error.
        server.shutdown()
        assertEquals(listOf(Result.Retry::class, Result.Retry::class, Result.Failure::class), (0..2).map { run(it) })
    }

    @Test
    fun serverErrorsAndRateLimitsAreRetriedOnTheFirstTwoRuns() {
        // One failing answer for each of attempts 0, 1 and 2. Together with the setup's
        // initialize, that is four requests, so the last attempt still calls the server before it
        // fails.
        listOf(503, 429, 500).forEach { server.enqueue(MockResponse().setResponseCode(it)) }
        assertEquals(listOf(Result.Retry::class, Result.Retry::class, Result.Failure::class), (0..2).map { run(it) })
        assertEquals(4, server.requestCount)
    }

    @Test
    fun otherErrorsFailAtOnce() {
        server.enqueue(MockResponse().setResponseCode(400))
        assertEquals(Result.Failure::class, run(0))
        // With an empty token, the run throws before sending anything, so the count rises only by
        // the 400 run.
        PreferenceManager(context).setString("fenbelor_token", "")
        assertEquals(Result.Failure::class, run(0))
        assertEquals(2, server.requestCount)
    }

    @Test
    fun aFourthRunOrWorkWithoutAMethodFailsWithoutCallingTheServer() {
        // runAttemptCount 3 is already past the limit, and a null api_method is refused, so
        // neither run reaches the server.
        assertEquals(Result.Failure::class, run(3))
        assertEquals(Result.Failure::class, run(0, apiMethod = null))
        assertEquals(1, server.requestCount)
    }
}
