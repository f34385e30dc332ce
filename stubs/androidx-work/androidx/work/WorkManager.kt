// Stand-in for androidx.work (WorkManager), which no reachable registry serves: only the members
// this SDK and its tests call. Work runs on the main Looper through a Handler, so a host (or
// Robolectric's clock) drives it; retries wait for the request's backoff.
package androidx.work

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.runBlocking

class Configuration private constructor() {
    class Builder {
        fun build() = Configuration()
    }
}

class WorkManager private constructor(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private val waiting = mutableMapOf<Runnable, Set<String>>()

    fun enqueue(request: OneTimeWorkRequest) = schedule(request, 0, request.initialDelayMillis)

    /** Drops the tag's work that has not run yet, including work waiting for a retry. */
    fun cancelAllWorkByTag(tag: String) {
        waiting.filterValues { tag in it }.keys.forEach {
            handler.removeCallbacks(it)
            waiting.remove(it)
        }
    }

    private fun schedule(request: OneTimeWorkRequest, runAttemptCount: Int, delayMillis: Long) {
        lateinit var run: Runnable
        run = Runnable {
            waiting.remove(run)
            val worker = request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(request.inputData, runAttemptCount)) as CoroutineWorker
            if (runBlocking { worker.doWork() } is ListenableWorker.Result.Retry) {
                // The delay keeps doubling with no upper bound, whereas the library caps backoff
                // at a fixed maximum.
                schedule(request, runAttemptCount + 1, request.backoffDelayMillis shl runAttemptCount)
            }
        }
        waiting[run] = request.tags
        handler.postDelayed(run, delayMillis)
    }

    companion object {
        /** Set by [initialize]; the tests clear it to play an app that never initialized. */
        internal var instance: WorkManager? = null

        @JvmStatic
        fun initialize(context: Context, configuration: Configuration) {
            // Each call replaces the instance and ignores configuration, whereas the library
            // throws IllegalStateException when initialized twice.
            instance = WorkManager(context.applicationContext)
        }

        @JvmStatic
        fun getInstance(): WorkManager = instance
            ?: throw IllegalStateException("WorkManager is not initialized: call WorkManager.initialize first")
    }
}
