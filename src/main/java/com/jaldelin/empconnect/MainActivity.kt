/*
 * Builds the whole screen in code and switches between a pairing form and a call manager depending
 * on whether ConfigStore reports a configuration. Pairing calls PairingClient.pair on a background
 * thread and posts the outcome back to the UI thread. There, an accepted config is saved, the
 * pending pairing is cleared, a device snapshot is enqueued and the foreground TrackingService is
 * started. An active support call lives only in the "call_state" preferences; finishing it passes
 * those values to Telemetry and wipes them. Most state changes end with render, which discards and
 * rebuilds every view.
 */
package com.jaldelin.empconnect

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.work.WorkManager
import java.time.Instant
import java.util.UUID

class MainActivity : Activity() {
    /**
     * Lazy because an Activity has no usable Context at construction; both delegates are first
     * read inside render, after onCreate has begun.
     */
    private val store by lazy { ConfigStore(this) }
    private val state by lazy { getSharedPreferences("call_state", MODE_PRIVATE) }
    private lateinit var root: LinearLayout
    /**
     * Reassigned on every render; callbacks read this property when they run, so they update
     * whichever label is currently shown.
     */
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 40, 40, 40)
        }
        setContentView(ScrollView(this).apply { addView(root) })
        render()
    }

    private fun render() {
        root.removeAllViews()
        heading(getString(R.string.app_name))
        // Read again on each render, so the label and the branch below always agree with the
        // stored configuration.
        status = label(getString(if (store.isConfigured()) R.string.status_ready else R.string.status_not_configured))
        root.addView(status)
        if (!store.isConfigured()) renderConfiguration() else renderCallManager()
    }

    private fun renderConfiguration() {
        val apiUrl = input(getString(R.string.api_url), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val pairingCode = input(getString(R.string.pairing_code), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        // Declared before assignment so the click lambda can refer to the button it is passed to.
        lateinit var saveButton: Button
        saveButton = button(getString(R.string.save_and_test)) {
            val url = apiUrl.text.toString().trim()
            val code = pairingCode.text.toString().trim()
            // Both values are trimmed first, so input made only of spaces is rejected here.
            if (url.isBlank() || code.isBlank()) {
                status.text = getString(R.string.all_fields_required)
                return@button
            }
            val views = listOf(apiUrl, pairingCode)
            // Disabling the form while a request is in flight keeps a second tap from starting a
            // parallel pairing.
            views.forEach { it.isEnabled = false }
            saveButton.isEnabled = false
            saveButton.text = getString(R.string.connecting)
            status.text = getString(R.string.verifying_assignment)
            // If no request id can be obtained, nothing is sent: the form is re-enabled and the
            // exception message is shown.
            val requestId = runCatching { store.getOrCreatePairingRequestId(url, code) }
                .getOrElse {
                    views.forEach { it.isEnabled = true }
                    saveButton.isEnabled = true
                    saveButton.text = getString(R.string.save_and_test)
                    status.text = it.message ?: getString(R.string.configuration_failed)
                    return@button
                }
            // The network call runs off the main thread; any exception it throws is reported as
            // NETWORK_ERROR.
            Thread {
                val attempt = runCatching { PairingClient.pair(url, code, requestId) }
                    .getOrElse { PairingAttempt(PairingResult.NETWORK_ERROR) }
                // View updates must happen on the UI thread, so the whole outcome is handled
                // inside this block.
                runOnUiThread {
                    val config = attempt.config
                    // An ACCEPTED result without a config falls to the else branch and shows the
                    // network_error text.
                    if (attempt.result == PairingResult.ACCEPTED && config != null) {
                        runCatching {
                            store.save(config)
                            // The pending pairing is cleared only after save succeeds; a failure
                            // in either step keeps the form on screen with the error message.
                            store.clearPendingPairing()
                        }.onSuccess {
                            // A snapshot failure is swallowed so it cannot stop the service start
                            // or the re-render.
                            runCatching { Telemetry.enqueueDeviceSnapshot(this, config) }
                            startVisibleService()
                            Toast.makeText(this, R.string.configuration_saved, Toast.LENGTH_LONG).show()
                            render()
                        }.onFailure {
                            status.text = it.message ?: getString(R.string.configuration_failed)
                        }
                    } else {
                        status.text = getString(
                            when (attempt.result) {
                                PairingResult.INVALID_OR_EXPIRED -> R.string.invalid_pairing_code
                                PairingResult.RATE_LIMITED -> R.string.pairing_rate_limited
                                PairingResult.SERVER_UNAVAILABLE -> R.string.server_unavailable
                                PairingResult.INVALID_RESPONSE -> R.string.invalid_pairing_response
                                else -> R.string.network_error
                            }
                        )
                    }
                    // On success render has already replaced these views, so they are re-enabled
                    // only when pairing did not end in a stored configuration.
                    if (!store.isConfigured()) {
                        views.forEach { it.isEnabled = true }
                        saveButton.isEnabled = true
                        saveButton.text = getString(R.string.save_and_test)
                    }
                }
            }.start()
        }
    }

    private fun renderCallManager() {
        startVisibleService()
        root.addView(label(getString(R.string.privacy_summary)))
        val directionSpinner = Spinner(this).apply {
            // List order matters: position 0 is stored as "inbound" and any other position as
            // "outbound" when a call starts.
            adapter = ArrayAdapter(
                this@MainActivity,
                android.R.layout.simple_spinner_dropdown_item,
                listOf(getString(R.string.inbound), getString(R.string.outbound)),
            )
        }
        root.addView(directionSpinner, marginParams())
        val ticketReference = input(getString(R.string.ticket_reference))
        val contactReference = input(getString(R.string.contact_reference))
        // The presence of "id" alone decides whether a call counts as active, even across
        // restarts.
        val activeCall = state.getString("id", null)
        if (activeCall == null) {
            button(getString(R.string.start_support_call)) {
                // apply writes asynchronously, but the in-memory preferences update at once, so
                // the render below already sees the new id.
                state.edit()
                    .putString("id", UUID.randomUUID().toString())
                    .putString("started", Instant.now().toString())
                    .putString("direction", if (directionSpinner.selectedItemPosition == 0) "inbound" else "outbound")
                    .putString("ticket", ticketReference.text.toString())
                    .putString("contact", contactReference.text.toString())
                    .apply()
                Toast.makeText(this, R.string.call_started, Toast.LENGTH_SHORT).show()
                render()
            }
        } else {
            root.addView(label(getString(R.string.call_active, state.getString("started", ""))))
            button(getString(R.string.finish_support_call)) {
                // Without a stored config the tap does nothing and the call stays active.
                val config = store.load() ?: return@button
                Telemetry.enqueueSupportCall(
                    context = this,
                    config = config,
                    callId = activeCall,
                    direction = state.getString("direction", "inbound")!!,
                    started = Instant.parse(state.getString("started", null)),
                    ended = Instant.now(),
                    ticket = state.getString("ticket", null),
                    contact = state.getString("contact", null),
                )
                // Cleared only after the enqueue call returns, so an exception leaves the call
                // recorded for another attempt.
                state.edit().clear().apply()
                Toast.makeText(this, R.string.call_queued, Toast.LENGTH_LONG).show()
                render()
            }
        }
        button(getString(R.string.send_device_status)) {
            store.load()?.let { Telemetry.enqueueDeviceSnapshot(this, it) }
            Toast.makeText(this, R.string.status_queued, Toast.LENGTH_SHORT).show()
        }
        // Confirmation is required because removal cancels queued work and drops any active call.
        button(getString(R.string.replace_assignment)) {
            AlertDialog.Builder(this)
                .setTitle(R.string.replace_assignment)
                .setMessage(R.string.replace_assignment_warning)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.remove_assignment) { _, _ -> clearAssignment() }
                .show()
        }
    }

    private fun clearAssignment() {
        // Pending telemetry is cancelled and call state wiped before the config is removed, so
        // nothing queued outlives the assignment.
        WorkManager.getInstance(this).cancelAllWorkByTag(Telemetry.WORK_TAG)
        state.edit().clear().apply()
        stopService(Intent(this, TrackingService::class.java))
        // If clearing fails, the screen is not re-rendered and only the status label changes.
        runCatching { store.clear() }
            .onSuccess {
                Toast.makeText(this, R.string.assignment_removed, Toast.LENGTH_LONG).show()
                render()
            }
            .onFailure { status.text = getString(R.string.assignment_remove_failed) }
    }

    private fun startVisibleService() {
        // The notification permission is a runtime permission only from API 33; the request is not
        // awaited and the service starts either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 100)
        }
        startForegroundService(Intent(this, TrackingService::class.java))
    }

    private fun heading(text: String) {
        root.addView(TextView(this).apply {
            this.text = text
            textSize = 24f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.rgb(15, 23, 42))
        }, marginParams())
    }

    /**
     * Unlike input and button, the label is returned without being added to root; callers add it
     * themselves.
     */
    private fun label(text: String) = TextView(this).apply {
        this.text = text
        textSize = 15f
        setTextColor(Color.DKGRAY)
        setPadding(0, 12, 0, 12)
    }

    /**
     * Adds itself to root on creation, so the order of helper calls sets the order on screen.
     */
    private fun input(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        this.hint = hint
        inputType = type
        background = square(Color.WHITE)
        setPadding(20, 16, 20, 16)
        root.addView(this, marginParams())
    }

    /**
     * Also appends itself to root, which is why callers in renderCallManager can ignore the
     * returned Button.
     */
    private fun button(text: String, action: (View) -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        background = square(Color.rgb(15, 118, 110))
        setTextColor(Color.WHITE)
        setOnClickListener(action)
        root.addView(this, marginParams())
    }

    /**
     * A flat fill with a 1-pixel light border and square corners, shared by inputs and buttons.
     */
    private fun square(color: Int) = GradientDrawable().apply {
        setColor(color)
        setStroke(1, Color.rgb(203, 213, 225))
        cornerRadius = 0f
    }

    /**
     * A new params object is built for each view, with 10-pixel vertical margins.
     */
    private fun marginParams() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { setMargins(0, 10, 0, 10) }
}
