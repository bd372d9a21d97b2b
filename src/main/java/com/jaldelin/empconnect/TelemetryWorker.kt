package com.jaldelin.empconnect

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Uploads one envelope that Telemetry queued, with the device token. 2xx succeeds; 429, 5xx and
 * I/O errors retry with the request's backoff; any other status, or no stored config, fails.
 */
class TelemetryWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val store = ConfigStore(applicationContext)
        val config = store.load() ?: return Result.failure()
        val body = store.unprotectPayload(inputData.getString("telemetry_body") ?: return Result.failure())
        return try {
            val connection = URL(config.apiBaseUrl + "v1/emp-connect/telemetry").openConnection() as HttpURLConnection
            try {
                PairingClient.preparePost(connection)
                connection.setRequestProperty("Authorization", "Bearer ${config.deviceToken}")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                when (connection.responseCode) {
                    in 200..299 -> Result.success()
                    429, in 500..599 -> Result.retry()
                    else -> Result.failure()
                }
            } finally {
                connection.disconnect()
            }
        } catch (_: IOException) {
            Result.retry()
        }
    }
}
