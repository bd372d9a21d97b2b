/*
 * Sends a pairing code to the API and turns the outcome into a PairingAttempt, carrying a
 * DeviceConfig only when the result is ACCEPTED. pair normalizes the base URL, POSTs the JSON
 * built by requestBody using the settings from preparePost, maps non-2xx statuses to results, and
 * hands 2xx bodies to parseAccepted. Every failure path returns a result rather than throwing.
 */
package com.jaldelin.empconnect

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

object PairingClient {
    fun pair(apiBaseUrl: String, pairingCode: String, pairingRequestId: UUID): PairingAttempt {
        // Trailing slashes are stripped and exactly one is appended, so the relative path below
        // joins without a doubled or missing slash. This same normalized base is what gets stored
        // in DeviceConfig.
        val base = apiBaseUrl.trim().trimEnd('/') + "/"
        // A non-https base or a blank code is rejected before any network use, and is reported as
        // INVALID_RESPONSE.
        if (!base.startsWith("https://") || pairingCode.isBlank()) {
            return PairingAttempt(PairingResult.INVALID_RESPONSE)
        }
        val endpoint = try { URL(base + "v1/emp-connect/pair") } catch (_: Exception) {
            return PairingAttempt(PairingResult.NETWORK_ERROR)
        }
        val connection = try {
            endpoint.openConnection() as HttpURLConnection
        } catch (_: Exception) {
            return PairingAttempt(PairingResult.NETWORK_ERROR)
        }
        // Any exception from here on, in writing, reading or status retrieval, becomes
        // NETWORK_ERROR. The finally block disconnects on every exit, including the early status
        // returns.
        try {
            preparePost(connection)
            // The body must be written before responseCode is read, because reading the code
            // completes the request.
            connection.outputStream.use {
                it.write(requestBody(pairingCode, pairingRequestId).toByteArray(Charsets.UTF_8))
            }

            val status = connection.responseCode
            if (status !in 200..299) {
                // For example, 422 gives INVALID_OR_EXPIRED, while 500 or a 3xx redirect falls
                // through to classifyStatus and becomes SERVER_UNAVAILABLE.
                return when (status) {
                    422 -> PairingAttempt(PairingResult.INVALID_OR_EXPIRED)
                    429 -> PairingAttempt(PairingResult.RATE_LIMITED)
                    else -> classifyStatus(status)
                }
            }
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // Malformed bodies come back as INVALID_RESPONSE rather than NETWORK_ERROR, because
            // parseAccepted catches its own exceptions.
            return parseAccepted(base, body)
        } catch (_: Exception) {
            return PairingAttempt(PairingResult.NETWORK_ERROR)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The settings of every POST to the API: pairing here, and the telemetry upload in
     * TelemetryWorker.
     */
    internal fun preparePost(connection: HttpURLConnection) {
        connection.requestMethod = "POST"
        // 20 seconds apply separately to connecting and to each read.
        connection.connectTimeout = 20_000
        connection.readTimeout = 20_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
    }

    internal fun requestBody(pairingCode: String, pairingRequestId: UUID): String {
        return JSONObject()
            .put("pairingCode", pairingCode.trim())
            .put("pairingRequestId", pairingRequestId.toString())
            .toString()
    }

    internal fun classifyStatus(status: Int): PairingAttempt = PairingAttempt(
        when (status) {
            in 200..299 -> PairingResult.ACCEPTED
            422 -> PairingResult.INVALID_OR_EXPIRED
            429 -> PairingResult.RATE_LIMITED
            else -> PairingResult.SERVER_UNAVAILABLE
        }
    )

    /**
     * All of organizationId, employeeId, deviceId and deviceToken are required, since getString
     * throws when a field is missing. Any failed check in this block yields INVALID_RESPONSE.
     */
    internal fun parseAccepted(apiBaseUrl: String, body: String): PairingAttempt = try {
        val json = JSONObject(body)
        val organizationId = json.getString("organizationId").trim()
        val employeeId = json.getString("employeeId").trim()
        val deviceId = json.getString("deviceId").lowercase(Locale.ROOT)
        val deviceToken = json.getString("deviceToken")
        // A missing value defaults to 60. A value such as 10 fails the 15..3600 check below.
        val heartbeatSeconds = json.optInt("heartbeatSeconds", 60)
        val webSocketUrl = if (json.isNull("webSocketUrl")) null else json.optString("webSocketUrl").takeIf { it.isNotBlank() }
        require(organizationId.isNotBlank() && employeeId.isNotBlank() && deviceToken.isNotBlank())
        // The parsed value is discarded; this only checks that the lowercased id is UUID-shaped.
        UUID.fromString(deviceId)
        require(heartbeatSeconds in 15..3_600)
        require(webSocketUrl == null || webSocketUrl.startsWith("wss://"))
        PairingAttempt(
            PairingResult.ACCEPTED,
            DeviceConfig(apiBaseUrl, organizationId, employeeId, deviceId, deviceToken)
        )
    } catch (_: Exception) {
        PairingAttempt(PairingResult.INVALID_RESPONSE)
    }
}
