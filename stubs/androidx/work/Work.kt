// Stand-in for androidx.work (WorkManager is not served by the registries here): only the members
// this app calls. Enqueued workers really run, on background threads: one-time work at once,
// unique work by its policy (REPLACE stops the running one, APPEND_OR_REPLACE runs after it),
// Result.retry() again after the request's exponential backoff, periodic work (kept while one of
// that name is enqueued) every interval, starting one interval after it is enqueued. Constraints
// are recorded but not waited for.
package androidx.work

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

enum class NetworkType { NOT_REQUIRED, CONNECTED, UNMETERED }
enum class BackoffPolicy { EXPONENTIAL }
enum class OutOfQuotaPolicy { RUN_AS_NON_EXPEDITED_WORK_REQUEST }
enum class ExistingWorkPolicy { REPLACE, APPEND_OR_REPLACE }
enum class ExistingPeriodicWorkPolicy { KEEP }

class Data private constructor(private val values: Map<String, Any?>) {
    fun getString(key: String): String? = values[key] as? String
    /**
     * Any stored Number is converted, so an Int put under the key reads back as a Long; AndroidX
     * returns the default unless the stored value is a Long.
     */
    fun getLong(key: String, default: Long): Long = (values[key] as? Number)?.toLong() ?: default
    fun getBoolean(key: String, default: Boolean): Boolean = values[key] as? Boolean ?: default

    class Builder {
        private val values = LinkedHashMap<String, Any?>()
        /**
         * Any value is stored as given; AndroidX accepts only null, primitives, strings and their
         * arrays, throwing IllegalArgumentException for other types, and refuses data above 10 KB.
         */
        fun put(key: String, value: Any?) = apply { values[key] = value }
        fun build() = Data(HashMap(values))
    }

    companion object {
        @JvmField val EMPTY = Data(emptyMap())
    }
}

fun workDataOf(vararg pairs: Pair<String, Any?>): Data =
    Data.Builder().apply { pairs.forEach { put(it.first, it.second) } }.build()

class Constraints private constructor(val network: NetworkType, val charging: Boolean, val idle: Boolean) {
    class Builder {
        private var network = NetworkType.NOT_REQUIRED
        private var charging = false
        private var idle = false
        fun setRequiredNetworkType(type: NetworkType) = apply { network = type }
        fun setRequiresCharging(value: Boolean) = apply { charging = value }
        fun setRequiresDeviceIdle(value: Boolean) = apply { idle = value }
        fun build() = Constraints(network, charging, idle)
    }
}

class ForegroundInfo(val notificationId: Int, val notification: Notification, val foregroundServiceType: Int = 0)

class WorkerParameters(val inputData: Data, val runAttemptCount: Int)

abstract class ListenableWorker(context: Context, private val parameters: WorkerParameters) {
    val applicationContext: Context = context.applicationContext
    val inputData: Data get() = parameters.inputData
    val runAttemptCount: Int get() = parameters.runAttemptCount
    @Volatile private var stopped = false
    val isStopped: Boolean get() = stopped

    internal fun stop() { stopped = true }

    abstract fun startWork(): Result

    /** Shows the worker's notification, as a foreground worker would. */
    fun setForegroundAsync(info: ForegroundInfo): Future<Void?> {
        applicationContext.getSystemService(NotificationManager::class.java).notify(info.notificationId, info.notification)
        return CompletableFuture.completedFuture(null)
    }

    sealed class Result {
        class Success internal constructor() : Result()
        class Retry internal constructor() : Result()
        class Failure internal constructor() : Result()

        companion object {
            @JvmStatic fun success(): Result = Success()
            @JvmStatic fun retry(): Result = Retry()
            @JvmStatic fun failure(): Result = Failure()
        }
    }
}

abstract class Worker(context: Context, parameters: WorkerParameters) : ListenableWorker(context, parameters) {
    abstract fun doWork(): Result
    final override fun startWork(): Result = doWork()
}

abstract class WorkRequest internal constructor(
    val workerClass: Class<out ListenableWorker>,
    val inputData: Data,
    val constraints: Constraints,
    val backoffMillis: Long,
    val intervalMillis: Long,
) {
    abstract class Builder<B : Builder<B, W>, W : WorkRequest>(internal val workerClass: Class<out ListenableWorker>) {
        internal var inputData = Data.EMPTY
        internal var constraints = Constraints.Builder().build()
        internal var backoffMillis = 30_000L
        @Suppress("UNCHECKED_CAST") private fun self() = this as B
        fun setInputData(data: Data) = self().also { inputData = data }
        fun setConstraints(value: Constraints) = self().also { constraints = value }
        /**
         * The delay is stored as given; AndroidX clamps it to between 10 seconds and 5 hours.
         */
        fun setBackoffCriteria(policy: BackoffPolicy, delay: Long, unit: TimeUnit) =
            self().also { backoffMillis = unit.toMillis(delay) }
        abstract fun build(): W
    }
}

class OneTimeWorkRequest private constructor(b: Builder) :
    WorkRequest(b.workerClass, b.inputData, b.constraints, b.backoffMillis, 0) {
    class Builder(workerClass: Class<out ListenableWorker>) : WorkRequest.Builder<Builder, OneTimeWorkRequest>(workerClass) {
        /**
         * The expedited request is ignored, so this work runs like any other one-time work.
         */
        fun setExpedited(policy: OutOfQuotaPolicy) = this
        override fun build() = OneTimeWorkRequest(this)
    }
}

class PeriodicWorkRequest private constructor(b: Builder) :
    WorkRequest(b.workerClass, b.inputData, b.constraints, b.backoffMillis, b.interval) {
    /**
     * The interval is used as given; AndroidX raises any interval under 15 minutes to 15 minutes.
     */
    class Builder(workerClass: Class<out ListenableWorker>, internal val interval: Long) :
        WorkRequest.Builder<Builder, PeriodicWorkRequest>(workerClass) {
        override fun build() = PeriodicWorkRequest(this)
    }
}

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder() = OneTimeWorkRequest.Builder(W::class.java)

inline fun <reified W : ListenableWorker> PeriodicWorkRequestBuilder(repeatInterval: Long, unit: TimeUnit) =
    PeriodicWorkRequest.Builder(W::class.java, unit.toMillis(repeatInterval))

class WorkManager private constructor(private val context: Context) {
    private val pool = Executors.newCachedThreadPool { Thread(it, "work").apply { isDaemon = true } }
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "work-timer").apply { isDaemon = true } }
    private val unique = HashMap<String, MutableList<Job>>()

    private inner class Job(val request: WorkRequest) {
        @Volatile var cancelled = false
        @Volatile var worker: ListenableWorker? = null
        var attempt = 0
        val done = CompletableFuture<Unit>()
        fun cancel() { cancelled = true; worker?.stop(); done.complete(Unit) }
    }

    fun enqueue(request: WorkRequest) = schedule(Job(request), request.intervalMillis)

    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) = synchronized(unique) {
        val jobs = unique.getOrPut(name) { mutableListOf() }.apply { removeAll { it.done.isDone } }
        if (policy == ExistingWorkPolicy.REPLACE) { jobs.forEach { it.cancel() }; jobs.clear() }
        val job = Job(request)
        val before = jobs.lastOrNull()
        jobs += job
        if (before == null) schedule(job, 0) else before.done.whenComplete { _, _ -> schedule(job, 0) }
    }

    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) = synchronized(unique) {
        val jobs = unique.getOrPut(name) { mutableListOf() }.apply { removeAll { it.done.isDone } }
        if (policy == ExistingPeriodicWorkPolicy.KEEP && jobs.isNotEmpty()) return@synchronized
        val job = Job(request)
        jobs += job
        // The first run waits one full interval here, while AndroidX lets the first period run as
        // soon as its constraints are met.
        schedule(job, request.intervalMillis)
    }

    fun cancelUniqueWork(name: String) = synchronized(unique) { unique.remove(name)?.forEach { it.cancel() } }

    private fun shutdown() {
        synchronized(unique) { unique.values.flatten().forEach { it.cancel() }; unique.clear() }
        timer.shutdownNow(); pool.shutdownNow()
    }

    private fun schedule(job: Job, delayMillis: Long) {
        if (job.cancelled) return
        timer.schedule({ pool.execute { run(job) } }, delayMillis, TimeUnit.MILLISECONDS)
    }

    private fun run(job: Job) {
        if (job.cancelled) return
        val result = try {
            val worker = job.request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(job.request.inputData, job.attempt))
            job.worker = worker
            worker.startWork()
        } catch (e: Throwable) {
            ListenableWorker.Result.failure()
        }
        when {
            job.cancelled -> Unit
            result is ListenableWorker.Result.Retry -> {
                val delay = (job.request.backoffMillis shl job.attempt.coerceAtMost(20)).coerceAtMost(5 * 3_600_000L)
                job.attempt++
                schedule(job, delay)
            }
            job.request.intervalMillis > 0 -> { job.attempt = 0; schedule(job, job.request.intervalMillis) }
            else -> job.done.complete(Unit)
        }
    }

    companion object {
        private var instance: WorkManager? = null

        /** One WorkManager per application; a new application (a new process) ends the old one's work. */
        @JvmStatic @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            instance?.takeIf { it.context === app }?.let { return it }
            instance?.shutdown()
            return WorkManager(app).also { instance = it }
        }
    }
}
