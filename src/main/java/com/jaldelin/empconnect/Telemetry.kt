/*
 * Builds telemetry events as JSON envelopes, either a device snapshot or a completed support call,
 * and queues each as a one-time WorkManager job run by TelemetryWorker. Every envelope gets a
 * fresh random eventId and a capture time taken when it is built, not when it is uploaded. Bodies
 * are passed through ConfigStore.protectPayload before they enter the work input. Jobs wait for
 * connectivity and retry with exponential backoff starting at 30 seconds.
 */
package com.jaldelin.empconnect

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object Telemetry {
    const val WORK_TAG = "emp_connect_telemetry"

    fun enqueueDeviceSnapshot(context: Context, config: DeviceConfig) =
        enqueue(context, deviceSnapshotEnvelope(context, config))

    fun deviceSnapshotEnvelope(context: Context, config: DeviceConfig): String = envelope(
        config,
        JSONObject()
            .put("operatingSystem", "Android ${Build.VERSION.RELEASE}")
            .put("operatingSystemArchitecture", Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown")
            .put("processArchitecture", Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown")
            .put("logicalProcessorCount", Runtime.getRuntime().availableProcessors())
            .put("agentVersion", "1.0.0")
            .put("hardwareFingerprintHash", hardwareFingerprint(context))
            .put("hardwareFingerprintVersion", "sha256-v1")
    )

    /**
     * Trims and uppercases ANDROID_ID, hashes it with SHA-256 and returns 64 lowercase hex
     * characters. A null or blank id throws IllegalArgumentException, which escapes
     * enqueueDeviceSnapshot before anything is queued.
     */
    fun hardwareFingerprint(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        require(!androidId.isNullOrBlank()) { "Stable Android device identity is unavailable" }
        val normalized = androidId.trim().uppercase(Locale.ROOT).toByteArray(Charsets.UTF_8)
        return MessageDigest.getInstance("SHA-256")
            .digest(normalized)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun enqueueSupportCall(
        context: Context,
        config: DeviceConfig,
        callId: String,
        direction: String,
        started: Instant,
        ended: Instant,
        ticket: String?,
        contact: String?
    ) {
        val payload = JSONObject()
            .put("callSessionId", callId)
            .put("direction", direction)
            .put("status", "completed")
            .put("startedAtUtc", started.toString())
            .put("endedAtUtc", ended.toString())
        // Null or blank references are left out entirely rather than sent empty, and present ones
        // are trimmed.
        if (!ticket.isNullOrBlank()) payload.put("ticketReference", ticket.trim())
        if (!contact.isNullOrBlank()) payload.put("contactReference", contact.trim())
        enqueue(context, envelope(config, payload))
    }

    private fun envelope(config: DeviceConfig, payload: JSONObject): String = JSONObject()
        .put("eventId", UUID.randomUUID().toString())
        .put("organizationId", config.organizationId)
        .put("employeeId", config.employeeId)
        .put("deviceId", config.deviceId)
        .put("capturedAtUtc", Instant.now().toString())
        .put("schemaVersion", "1.0")
        .put("payload", payload)
        .toString()

    private fun enqueue(context: Context, body: String) {
        // The worker reads this protected text back from the "telemetry_body" key.
        val protectedBody = ConfigStore(context).protectPayload(body)
        val input = Data.Builder().put("telemetry_body", protectedBody).build()
        val request = OneTimeWorkRequest.Builder(TelemetryWorker::class.java)
            .setInputData(input)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag(WORK_TAG)
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }
}
