// Stand-in for androidx.work (WorkManager), which no reachable registry serves: only the members
// this SDK and its tests call. Work data and the parameters a worker is created with.
package androidx.work

class Data internal constructor(private val values: Map<String, Any?>) {
    fun getString(key: String): String? = values[key] as? String
}

/**
 * Accepts any value type, whereas the library's workDataOf throws on unsupported ones.
 */
fun workDataOf(vararg pairs: Pair<String, Any?>): Data = Data(mapOf(*pairs))

class WorkerParameters(val inputData: Data, val runAttemptCount: Int)
