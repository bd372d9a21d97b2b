package com.jaldelin.empconnect

import android.app.Application
import androidx.work.Configuration

/**
 * WorkManager starts on demand from this configuration the first time it is asked for.
 */
class EmpConnectApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
