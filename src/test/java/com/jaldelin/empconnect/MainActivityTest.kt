package com.jaldelin.empconnect

import android.app.AlertDialog
import android.content.ComponentName
import android.provider.Settings
import android.widget.Spinner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Each job from MainActivity, against the API stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = EmpConnectApiStub(mapOf("PAIR-1" to ("org-1" to "emp-1")))

    @Before
    fun setUp() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, " a1b2c3 ")
    }

    @After
    fun tearDown() {
        api.close()
        resetWorkManager()
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun pair(code: String = "PAIR-1"): MainActivity {
        val activity = launch()
        activity.field(R.string.api_url).setText(api.baseUrl)
        activity.field(R.string.pairing_code).setText(code)
        activity.button(R.string.save_and_test).performClick()
        await { activity.texts()[1] != activity.getString(R.string.verifying_assignment) }
        return activity
    }

    @Test
    fun launchShowsPairingFormAndBlankFieldsAreRefused() {
        val activity = launch()
        assertEquals(activity.getString(R.string.status_not_configured), activity.texts()[1])
        activity.button(R.string.save_and_test).performClick()
        assertEquals(activity.getString(R.string.all_fields_required), activity.texts()[1])
    }

    @Test
    fun pairingSavesConfigShowsCallScreenAndUploadsSnapshot() {
        val activity = pair()
        assertEquals(activity.getString(R.string.status_ready), activity.texts()[1])
        assertEquals(activity.getString(R.string.configuration_saved), ShadowToast.getTextOfLatestToast())
        assertEquals("org-1", ConfigStore(app).load()!!.organizationId)
        awaitWithNetwork { api.events.size == 1 }
        assertTrue(api.events[0].getJSONObject("payload").has("hardwareFingerprintHash"))
    }

    @Test
    fun wrongCodeShowsInvalidPairingCodeAndLeavesFormUsable() {
        val activity = pair("WRONG")
        assertEquals(activity.getString(R.string.invalid_pairing_code), activity.texts()[1])
        assertTrue(activity.button(R.string.save_and_test).isEnabled && activity.field(R.string.pairing_code).isEnabled)
        activity.field(R.string.pairing_code).setText("PAIR-1")
        activity.button(R.string.save_and_test).performClick()
        await { ConfigStore(app).isConfigured() }
    }

    @Test
    fun callScreenStartsTrackingServiceWithOngoingNotification() {
        pair()
        assertEquals(ComponentName(app, TrackingService::class.java), shadowOf(app).nextStartedService.component)
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(android.app.Notification.EXTRA_TITLE))
    }

    @Test
    fun startedSupportCallIsUploadedWhenFinished() {
        val activity = pair()
        activity.views().filterIsInstance<Spinner>().single().setSelection(1)
        activity.field(R.string.ticket_reference).setText("T-100")
        activity.field(R.string.contact_reference).setText(" C-7 ")
        activity.button(R.string.start_support_call).performClick()
        assertEquals(activity.getString(R.string.call_started), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.texts().any { it.startsWith("Call active since 20") })
        activity.button(R.string.finish_support_call).performClick()
        assertEquals(activity.getString(R.string.call_queued), ShadowToast.getTextOfLatestToast())
        activity.button(R.string.start_support_call)
        awaitWithNetwork { api.events.size == 2 }
        val call = api.events.single { it.getJSONObject("payload").has("callSessionId") }.getJSONObject("payload")
        assertEquals(listOf("outbound", "completed", "T-100", "C-7"), listOf("direction", "status", "ticketReference", "contactReference").map(call::getString))
        assertTrue(call.getString("startedAtUtc") <= call.getString("endedAtUtc"))
    }

    @Test
    fun deviceStatusIsUploadedWithFingerprintHash() {
        val activity = pair()
        activity.button(R.string.send_device_status).performClick()
        assertEquals(activity.getString(R.string.status_queued), ShadowToast.getTextOfLatestToast())
        awaitWithNetwork { api.events.size == 2 }
        // SHA-256 of "A1B2C3", the trimmed and uppercased ANDROID_ID.
        assertEquals(
            "91e45b9dc41b1b0cf5576ae64ebaeb1b649771ead2d68df705c91ead989433b5",
            api.events[1].getJSONObject("payload").getString("hardwareFingerprintHash"),
        )
    }

    @Test
    fun replaceAssignmentCancelsWorkStopsServiceAndShowsPairingForm() {
        val activity = pair()
        activity.button(R.string.replace_assignment).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { !ConfigStore(app).isConfigured() }
        assertEquals(ComponentName(app, TrackingService::class.java), shadowOf(app).nextStoppedService.component)
        val work = WorkManager.getInstance(app).getWorkInfosByTag(Telemetry.WORK_TAG).get()
        assertTrue(work.isNotEmpty() && work.all { it.state == WorkInfo.State.CANCELLED })
        assertEquals(activity.getString(R.string.status_not_configured), activity.texts()[1])
        activity.button(R.string.save_and_test)
    }

    @Test
    fun newLaunchStaysPairedWhileConfigIsStored() {
        pair()
        assertEquals(app.getString(R.string.status_ready), launch().texts()[1])
    }
}
