// Stand-in for androidx.work (WorkManager), which no reachable registry serves: only the members
// this SDK and its tests call. The worker base classes and their results.
package androidx.work

import android.content.Context

/**
 * The context is ignored here, while WorkManager's worker keeps it for getApplicationContext.
 */
abstract class ListenableWorker(context: Context, private val workerParams: WorkerParameters) {
    /** 0 on the first run, one higher on each retry. */
    val runAttemptCount: Int get() = workerParams.runAttemptCount

    sealed class Result {
        class Success(val outputData: Data) : Result()
        class Failure(val outputData: Data) : Result()
        object Retry : Result()

        companion object {
            @JvmStatic fun success(outputData: Data): Result = Success(outputData)
            @JvmStatic fun failure(outputData: Data): Result = Failure(outputData)
            @JvmStatic fun retry(): Result = Retry
        }
    }
}

abstract class CoroutineWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    abstract suspend fun doWork(): Result
}
