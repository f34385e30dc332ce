/*
 * Runs one queued API call in the background through WorkManager and turns its outcome into a
 * success, retry or failure result. doWork rebuilds a FenbeLorWorkRequest from the worker's input
 * and passes its method and parameters to a new ApiExecutor. A thrown exception is the failure
 * signal, and handleException classifies it. Network errors and HTTP 5xx, 408 and 429 ask
 * WorkManager to retry until the attempt budget is spent, while everything else fails at once.
 * Every result carries output data with a success flag and the 1-based attempt number, plus an
 * error message on failure.
 */
package io.fenbelor.sdk.work

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import io.fenbelor.sdk.network.ApiExecutor
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException

/** Background worker for executing API requests with retry logic */
class ApiWorker(
        private val context: Context,
        private val workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "ApiWorker"
        /**
         * Caps total runs: runAttemptCount starts at 0 and retries are requested only at counts 0
         * and 1, so the third run (count 2) ends in failure.
         */
        private const val MAX_RETRIES = 3
    }

    override suspend fun doWork(): Result {

        // Check if we've exceeded retry limits
        if (runAttemptCount >= MAX_RETRIES) {
            Log.w(TAG, "Max retries ($MAX_RETRIES) exceeded for work")
            // Stops a run whose count has already reached the cap before any request is built.
            return Result.failure(createErrorOutput("Max retries exceeded"))
        }

        val workRequest = FenbeLorWorkRequest.fromWorkerParameters(workerParams)

        Log.d(TAG, "Work request: $workRequest")

        // A null means the input data could not be turned into a request, and a retry gets the
        // same input, so this fails outright.
        if (workRequest == null) {
            Log.e(TAG, "Invalid work request data")
            return Result.failure(createErrorOutput("Invalid work request data"))
        }

        return try {
            Log.d(
                    TAG,
                    "Executing work request: ${workRequest.apiMethod}, attempt: ${runAttemptCount + 1}"
            )

            // Execute the API call using ApiExecutor
            executeApiCall(workRequest)

            Log.d(TAG, "Work request completed successfully: ${workRequest.apiMethod}")
            Result.success(createSuccessOutput())
        } catch (e: Exception) {
            Log.e(TAG, "Work request exception: ${workRequest.apiMethod}", e)
            handleException(e)
        }
    }

    /** Executes the API call using internal API executor */
    private suspend fun executeApiCall(workRequest: FenbeLorWorkRequest): Boolean {
        return ApiExecutor(context).executeApiCall(workRequest.apiMethod, workRequest.parameters)
    }

    /** Handles different types of exceptions and determines retry strategy */
    private fun handleException(exception: Exception): Result {
        return when (exception) {
            is IOException, is SocketTimeoutException -> {
                // Network issues - retry
                Log.w(TAG, "Network error, will retry: ${exception.message}")
                // Retries only while another run stays under the cap: with MAX_RETRIES 3, counts 0
                // and 1 retry, and count 2 fails with the exception message.
                if (runAttemptCount < MAX_RETRIES - 1) {
                    Result.retry()
                } else {
                    Result.failure(createErrorOutput(exception.message ?: "Network error"))
                }
            }
            is HttpException -> {
                // Server errors, 408 timeouts and 429 rate limits are treated as transient, while
                // any other status, such as 404, fails immediately.
                when (exception.code()) {
                    in 500..599, 408, 429 -> {
                        // Server errors, request timeouts and rate limits - retry
                        Log.w(
                                TAG,
                                "Retriable HTTP error ${exception.code()}, will retry"
                        )
                        if (runAttemptCount < MAX_RETRIES - 1) {
                            Result.retry()
                        } else {
                            Result.failure(createErrorOutput("HTTP error ${exception.code()}"))
                        }
                    }
                    else -> {
                        Log.e(
                                TAG,
                                "Non-retriable HTTP error ${exception.code()}"
                        )
                        Result.failure(createErrorOutput("HTTP error ${exception.code()}"))
                    }
                }
            }
            else -> {
                // Any other exception fails without a retry.
                Log.e(TAG, "Non-retriable error: ${exception.message}")
                Result.failure(createErrorOutput(exception.message ?: "Unknown error"))
            }
        }
    }

    /** Creates error output data for failed work */
    private fun createErrorOutput(error: String): Data =
            workDataOf(
                    "success" to false,
                    "error" to error,
                    "attempt" to (runAttemptCount + 1)
            )

    /** Creates success output data */
    private fun createSuccessOutput(): Data =
            workDataOf(
                    "success" to true,
                    "attempt" to (runAttemptCount + 1)
            )
}
