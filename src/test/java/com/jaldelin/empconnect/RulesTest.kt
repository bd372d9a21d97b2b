package com.jaldelin.empconnect

import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules the jobs rest on: pairing results, the pending request id, payload protection and
 * the upload's outcome.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = resetWorkManager()

    @Test
    fun pairingClientMapsStatusesAndBodiesToResults() {
        EmpConnectApiStub(mapOf("PAIR-1" to ("org-1" to "emp-1"))).use { api ->
            assertEquals(PairingResult.ACCEPTED, PairingClient.pair(api.baseUrl, "PAIR-1", UUID.randomUUID()).result)
            assertEquals(PairingResult.INVALID_OR_EXPIRED, PairingClient.pair(api.baseUrl, "PAIR-1", UUID.randomUUID()).result)
            repeat(4) { PairingClient.pair(api.baseUrl, "UNKNOWN", UUID.randomUUID()) }
            assertEquals(PairingResult.RATE_LIMITED, PairingClient.pair(api.baseUrl, "UNKNOWN", UUID.randomUUID()).result)
        }
        assertEquals(PairingResult.SERVER_UNAVAILABLE, PairingClient.classifyStatus(503).result)
        assertEquals(PairingResult.INVALID_RESPONSE, PairingClient.pair("http://localhost/", "PAIR-1", UUID.randomUUID()).result)
        val body = JSONObject().put("organizationId", "org-1").put("employeeId", "emp-1")
            .put("deviceId", "0F8FAD5B-D9CB-469F-A165-70867728950E").put("deviceToken", "token")
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", PairingClient.parseAccepted("https://a/", body.toString()).config!!.deviceId)
        for ((key, value) in listOf("deviceId" to "not-a-uuid", "heartbeatSeconds" to 5, "webSocketUrl" to "ws://a/")) {
            val changed = JSONObject(body.toString()).put(key, value).toString()
            assertEquals(key, PairingResult.INVALID_RESPONSE, PairingClient.parseAccepted("https://a/", changed).result)
        }
    }

    @Test
    fun configStoreKeepsPendingRequestIdAndProtectsPayloads() {
        val store = ConfigStore(app)
        val id = store.getOrCreatePairingRequestId("https://a/", "CODE-1")
        assertEquals(id, ConfigStore(app).getOrCreatePairingRequestId("https://a/", "CODE-1"))
        val other = store.getOrCreatePairingRequestId("https://a/", "CODE-2")
        assertNotEquals(id, other)
        store.clearPendingPairing()
        assertNotEquals(other, store.getOrCreatePairingRequestId("https://a/", "CODE-2"))

        val protected = store.protectPayload("""{"ticket":"T-1"}""")
        assertFalse(protected.contains("T-1"))
        assertEquals("""{"ticket":"T-1"}""", ConfigStore(app).unprotectPayload(protected))
        val tampered = Base64.getDecoder().decode(protected).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows(Exception::class.java) { store.unprotectPayload(Base64.getEncoder().encodeToString(tampered)) }
    }

    @Test
    fun telemetryWorkerSucceedsFailsOrRetriesByStatus() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        EmpConnectApiStub(mapOf("PAIR-1" to ("org-1" to "emp-1"))).use { api ->
            val config = PairingClient.pair(api.baseUrl, "PAIR-1", UUID.randomUUID()).config!!
            assertEquals(WorkInfo.State.SUCCEEDED, upload(config).state)
            assertEquals(WorkInfo.State.FAILED, upload(config.copy(deviceToken = "unknown")).state)
            assertEquals(WorkInfo.State.FAILED, upload(config, stored = false).state)
        }
        val unavailable = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        unavailable.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        unavailable.start()
        val retried = upload(DeviceConfig("http://localhost:${unavailable.address.port}/", "org-1", "emp-1", "device", "token"))
        unavailable.stop(0)
        assertEquals(WorkInfo.State.ENQUEUED to 1, retried.state to retried.runAttemptCount)
    }

    /** Queues a device snapshot with [config] stored (or none) and returns the work after its first run. */
    private fun upload(config: DeviceConfig, stored: Boolean = true): WorkInfo {
        if (stored) ConfigStore(app).save(config) else ConfigStore(app).clear()
        val work = WorkManager.getInstance(app)
        val earlier = work.getWorkInfosByTag(Telemetry.WORK_TAG).get().map { it.id }
        Telemetry.enqueueDeviceSnapshot(app, config)
        lateinit var info: WorkInfo
        awaitWithNetwork {
            info = work.getWorkInfosByTag(Telemetry.WORK_TAG).get().single { it.id !in earlier }
            info.state.isFinished || (info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0)
        }
        return info
    }
}
