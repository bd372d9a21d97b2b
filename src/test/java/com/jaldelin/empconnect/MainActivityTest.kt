package com.jaldelin.empconnect

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsPairingFormAndBlankFieldsAreRefused() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.status_not_configured), activity.texts()[1])
        activity.button(R.string.save_and_test).performClick()
        assertEquals(activity.getString(R.string.all_fields_required), activity.texts()[1])
    }
}
