// Stand-in for androidx.work (WorkManager), which no reachable registry serves: only the members
// this SDK and its tests call. A one-time work request and its settings.
package androidx.work

import java.util.concurrent.TimeUnit

enum class BackoffPolicy { EXPONENTIAL }

enum class NetworkType { CONNECTED }

/** Kept for the caller's sake: this stand-in treats the device as always connected. */
class Constraints private constructor() {
    class Builder {
        fun setRequiredNetworkType(networkType: NetworkType) = this
        fun build() = Constraints()
    }
}

class OneTimeWorkRequest internal constructor(
    internal val workerClass: Class<out ListenableWorker>,
    internal val inputData: Data,
    internal val tags: Set<String>,
    internal val initialDelayMillis: Long,
    internal val backoffDelayMillis: Long
) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var inputData = Data(emptyMap())
        /**
         * Starts empty here, while WorkManager's builder puts the worker class's name in the tag
         * set.
         */
        private val tags = mutableSetOf<String>()
        private var initialDelayMillis = 0L
        private var backoffDelayMillis = 30_000L

        /** Exponential: the delay doubles on each retry. Like WorkManager, it is at least 10 s. */
        fun setBackoffCriteria(backoffPolicy: BackoffPolicy, backoffDelay: Long, timeUnit: TimeUnit) = apply {
            // WorkManager also caps this delay at five hours, but this stub sets no upper bound.
            backoffDelayMillis = maxOf(timeUnit.toMillis(backoffDelay), 10_000L)
        }

        fun setConstraints(constraints: Constraints) = this

        fun setInputData(inputData: Data) = apply { this.inputData = inputData }

        fun addTag(tag: String) = apply { tags += tag }

        fun setInitialDelay(duration: Long, timeUnit: TimeUnit) = apply { initialDelayMillis = timeUnit.toMillis(duration) }

        fun build() = OneTimeWorkRequest(workerClass, inputData, tags.toSet(), initialDelayMillis, backoffDelayMillis)
    }
}
