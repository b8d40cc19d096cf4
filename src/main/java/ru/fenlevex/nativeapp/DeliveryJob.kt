/*
 * Uploads pending deliveries from a DeliveryStore to the server in a background job. schedule()
 * registers a periodic job and a one-off job with exponential backoff, both on this service.
 * onStartJob() runs each pass on one worker thread and posts each committed delivery whose owner
 * has an unexpired credential, recording the outcome per HTTP status. onStopJob() flags the job
 * id, so the loop breaks and the pass ends without calling jobFinished.
 */
package ru.fenlevex.nativeapp

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class DeliveryJob : JobService() {
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Holds the ids of jobs that onStopJob has stopped; the main thread and the worker both use
     * it, so it is a concurrent set.
     */
    private val stopped = ConcurrentHashMap.newKeySet<Int>()

    override fun onStartJob(params: JobParameters): Boolean {
        // Cleared on start so that a later run of the same job id is not treated as stopped.
        stopped.remove(params.jobId)
        executor.execute {
            val store = try { DeliveryStore(this) } catch (_: Exception) { null }
            // A store that fails to open counts as a failed pass and asks for a retry.
            var retry = store == null
            try {
                store?.use { deliveries ->
                    for (pending in deliveries.pending()) {
                        if (stopped.contains(params.jobId)) break
                        if (!deliveries.committed(pending)) continue
                        val credential = deliveries.credential(pending.owner) ?: continue
                        // expires is compared in seconds: a credential that expires at or before
                        // the current second is dropped, and its delivery is skipped.
                        if (credential.getLong("expires") <= System.currentTimeMillis() / 1000) {
                            deliveries.clearCredential(pending.owner)
                            continue
                        }
                        val connection =
                            URL("https://app.example/auth/native/deliver").openConnection() as HttpURLConnection
                        try {
                            // With redirects off, any 3xx reply reaches the else branch and is
                            // retried instead of followed.
                            connection.instanceFollowRedirects = false
                            connection.connectTimeout = 15_000
                            connection.readTimeout = 30_000
                            connection.requestMethod = "POST"
                            connection.doOutput = true
                            connection.setRequestProperty(
                                "Authorization",
                                "Bearer ${credential.getString("token")}",
                            )
                            connection.setRequestProperty("Content-Type", "application/json")
                            val body = deliveries.body(pending.id).toByteArray(Charsets.UTF_8)
                            connection.setFixedLengthStreamingMode(body.size)
                            connection.outputStream.use { it.write(body) }
                            when (connection.responseCode) {
                                200 -> {
                                    val response = JSONObject(
                                        connection.inputStream
                                            .use { it.readBytesLimited(64 * 1024) }
                                            .toString(Charsets.UTF_8),
                                    )
                                    // A 200 reply that names another id or state throws, so the
                                    // delivery stays unmarked and the whole pass ends with a
                                    // retry, skipping the remaining deliveries.
                                    check(
                                        response.optString("id") == pending.id &&
                                            response.optString("state") == "applied",
                                    )
                                    deliveries.mark(pending.id, "applied")
                                }
                                409 -> deliveries.mark(pending.id, "conflict")
                                // A 401 only clears the credential; the delivery stays pending.
                                401 -> deliveries.clearCredential(pending.owner)
                                400, 403, 404, 413 -> deliveries.mark(pending.id, "denied")
                                // Any other response is treated as transient and retried later.
                                else -> retry = true
                            }
                        } finally {
                            connection.disconnect()
                        }
                    }
                }
            } catch (_: Exception) {
                retry = true
            }
            // After onStopJob the scheduler decides what happens next, so jobFinished is not
            // called.
            if (!stopped.contains(params.jobId)) jobFinished(params, retry)
        }
        // True tells the scheduler that work continues on the worker until jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped.add(params.jobId)
        return true
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    private fun InputStream.readBytesLimited(limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val count = read(buffer)
            if (count < 0) return output.toByteArray()
            // Throws once the body would exceed the limit; with 64 KiB, 65,536 bytes are accepted
            // and one more byte throws.
            check(output.size() + count <= limit)
            output.write(buffer, 0, count)
        }
    }

    companion object {
        fun schedule(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val component = ComponentName(context, DeliveryJob::class.java)
            // The periodic job is registered only if it is absent, so its timing is not reset; job
            // 24_302 is scheduled on every call and replaces any pending one.
            if (scheduler.getPendingJob(24_301) == null) scheduler.schedule(
                JobInfo.Builder(24_301, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(900_000L)
                    .build(),
            )
            scheduler.schedule(
                JobInfo.Builder(24_302, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build(),
            )
        }
    }
}
