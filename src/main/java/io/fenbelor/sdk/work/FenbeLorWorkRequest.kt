package io.fenbelor.sdk.work

import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit

data class FenbeLorWorkRequest(
    val apiMethod: String,
    val parameters: Map<String, Any?>
) {
    companion object {
        // Constants for different API methods
        const val KIND_INITIALIZE = "initialize"
        /**
         * These values are persisted with queued work, so changing one leaves pending requests
         * carrying the old string.
         */
        const val KIND_SEND_EVENT = "send_event"
        const val KIND_TRACK_INSTALL = "track_install"
        const val KIND_SIGNUP = "signup"
        const val KIND_CAPTURE_PAYMENT = "capture_payment"
        const val KIND_REMOVE_PAYMENT = "remove_payment"
        const val KIND_SET_USER_DATA = "set_user_data"
        const val KIND_DEEPLINK_TRIGGERED = "deeplink_triggered"
        const val KIND_ATTRIBUTION_DATA = "attribution_data"
        const val KIND_UPDATE_PUSH_TOKEN = "update_push_token"
        const val KIND_LOG = "log"
        const val KIND_UPDATE_INTEGRATIONS = "update_integrations"
        
        /**
         * These keys are shared by enqueue and fromWorkerParameters. Renaming one orphans work
         * that is already persisted.
         */
        private const val WORK_DATA_API_METHOD = "api_method"
        /**
         * Parameters travel as one JSON string because WorkManager input Data holds only
         * primitives and strings, and its total size is capped.
         */
        private const val WORK_DATA_PARAMETERS = "parameters"
        private const val WORK_TAG = "fenbelor_api_work"
        private val gson = Gson()
        
        /**
         * Enqueue a work request to be processed by the background worker
         * @param workRequest The work request to enqueue
         * @param immediate Whether the work should be executed immediately or can be deferred
         */
        fun enqueue(workRequest: FenbeLorWorkRequest, immediate: Boolean = true) {
            // Convert parameters map to JSON string
            val parametersJson = gson.toJson(workRequest.parameters)
            
            // Create the input Data
            val inputData = workDataOf(
                WORK_DATA_API_METHOD to workRequest.apiMethod,
                WORK_DATA_PARAMETERS to parametersJson
            )
            
            // Create work constraints
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED) // Require network connectivity
                .build()
            
            // Create the work request with exponential backoff
            val workRequestBuilder = OneTimeWorkRequest.Builder(ApiWorker::class.java)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    1L,
                    TimeUnit.SECONDS
                )
                .setConstraints(constraints)
                .setInputData(inputData)
                .addTag(WORK_TAG)
            
            // If immediate is true, set no initial delay
            if (immediate) {
                workRequestBuilder.setInitialDelay(0, TimeUnit.SECONDS)
            }
            
            // The backoff of 1 second is raised to WorkManager's 10-second minimum, so retries
            // wait roughly 10 s, 20 s, 40 s and so on.
            val request = workRequestBuilder.build()
            
            // Enqueue the work
            WorkManager.getInstance().enqueue(request)
        }
        
        /**
         * Extract work request data from input data in a WorkerParameters object
         * @param workerParameters The WorkerParameters instance from the worker
         * @return The WorkRequest object or null if parsing failed
         */
        internal fun fromWorkerParameters(workerParameters: WorkerParameters): FenbeLorWorkRequest? {
            // Malformed JSON or any other parse failure is logged and returns null rather than
            // throwing into the worker.
            return try {
                val apiMethod = workerParameters.inputData.getString(WORK_DATA_API_METHOD)
                val parametersJson = workerParameters.inputData.getString(WORK_DATA_PARAMETERS)
                
                // A missing or blank method or payload yields null instead of a request with empty
                // parameters.
                if (apiMethod.isNullOrBlank() || parametersJson.isNullOrBlank()) {
                    null
                } else {
                    // Convert JSON string to Map, falling back to an empty map
                    val type = object : TypeToken<Map<String, Any>>() {}.type
                    // Gson reads JSON numbers in an untyped map as Double, so a parameter enqueued
                    // as 5 comes back as 5.0. A JSON literal null yields an empty map.
                    val parameters: Map<String, Any> =
                        gson.fromJson<Map<String, Any>>(parametersJson, type) ?: emptyMap()
                    
                    Log.d("FenbeLorWorkRequest", "API Method: $apiMethod")
                    Log.d("FenbeLorWorkRequest", "Parameters: $parameters")
                    
                    FenbeLorWorkRequest(
                        apiMethod = apiMethod,
                        parameters = parameters
                    )
                }
            } catch (e: Exception) {
                Log.e("FenbeLorWorkRequest", "Failed to parse work data", e)
                null
            }
        }
        
        /**
         * Cancel all pending and running work requests with the FenbeLor tag
         */
        fun cancelAll() {
            // This matches every request enqueued above, because each one carries this tag.
            // Running work is stopped as well.
            WorkManager.getInstance().cancelAllWorkByTag(WORK_TAG)
        }
    }
}
