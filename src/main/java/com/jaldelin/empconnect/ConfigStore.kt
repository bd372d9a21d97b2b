package com.jaldelin.empconnect

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The pairing, the pending pairing request and the telemetry payload key, kept in the app's
 * private preferences. A write that can't be stored throws with a message for the user.
 */
class ConfigStore(context: Context) {
    private val prefs = context.getSharedPreferences("emp_connect_config", Context.MODE_PRIVATE)

    fun isConfigured(): Boolean = load() != null

    /**
     * The same URL and code keep the same id until the pending pairing is cleared, so a retry
     * after a failure resends it; another URL or code gets a new id.
     */
    fun getOrCreatePairingRequestId(apiBaseUrl: String, pairingCode: String): UUID {
        val pending = "$apiBaseUrl\n$pairingCode"
        if (prefs.getString(PENDING_PAIRING, null) == pending) {
            prefs.getString(PENDING_REQUEST_ID, null)?.let { return UUID.fromString(it) }
        }
        val id = UUID.randomUUID()
        commit("The pairing request could not be stored") {
            putString(PENDING_PAIRING, pending).putString(PENDING_REQUEST_ID, id.toString())
        }
        return id
    }

    fun clearPendingPairing() = commit("The pending pairing could not be cleared") {
        remove(PENDING_PAIRING).remove(PENDING_REQUEST_ID)
    }

    fun save(config: DeviceConfig) = commit("The configuration could not be saved") {
        putString(API_BASE_URL, config.apiBaseUrl)
            .putString(ORGANIZATION_ID, config.organizationId)
            .putString(EMPLOYEE_ID, config.employeeId)
            .putString(DEVICE_ID, config.deviceId)
            .putString(DEVICE_TOKEN, config.deviceToken)
    }

    fun load(): DeviceConfig? {
        return DeviceConfig(
            prefs.getString(API_BASE_URL, null) ?: return null,
            prefs.getString(ORGANIZATION_ID, null) ?: return null,
            prefs.getString(EMPLOYEE_ID, null) ?: return null,
            prefs.getString(DEVICE_ID, null) ?: return null,
            prefs.getString(DEVICE_TOKEN, null) ?: return null,
        )
    }

    fun clear() = commit("The configuration could not be removed") {
        listOf(API_BASE_URL, ORGANIZATION_ID, EMPLOYEE_ID, DEVICE_ID, DEVICE_TOKEN, PENDING_PAIRING, PENDING_REQUEST_ID)
            .fold(this) { editor, key -> editor.remove(key) }
    }

    /**
     * AES/GCM with a fresh IV, which leads the Base64 result.
     */
    fun protectPayload(body: String): String {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, payloadKey(), GCMParameterSpec(TAG_BITS, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(body.toByteArray(Charsets.UTF_8)))
    }

    /**
     * The reverse of protectPayload; throws when the payload was changed or protected with another key.
     */
    fun unprotectPayload(protectedBody: String): String {
        val bytes = Base64.getDecoder().decode(protectedBody)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, payloadKey(), GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }

    /**
     * Made on first use and kept apart from the pairing, so clear() leaves queued payloads readable.
     */
    private fun payloadKey(): SecretKey {
        prefs.getString(PAYLOAD_KEY, null)?.let { return SecretKeySpec(Base64.getDecoder().decode(it), "AES") }
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        commit("The payload key could not be stored") {
            putString(PAYLOAD_KEY, Base64.getEncoder().encodeToString(key.encoded))
        }
        return key
    }

    private fun commit(failure: String, change: SharedPreferences.Editor.() -> SharedPreferences.Editor) {
        check(prefs.edit().change().commit()) { failure }
    }

    private companion object {
        const val API_BASE_URL = "api_base_url"
        const val ORGANIZATION_ID = "organization_id"
        const val EMPLOYEE_ID = "employee_id"
        const val DEVICE_ID = "device_id"
        const val DEVICE_TOKEN = "device_token"
        const val PENDING_PAIRING = "pending_pairing"
        const val PENDING_REQUEST_ID = "pending_pairing_request_id"
        const val PAYLOAD_KEY = "payload_key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
