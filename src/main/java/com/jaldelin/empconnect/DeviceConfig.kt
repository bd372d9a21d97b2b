package com.jaldelin.empconnect

/**
 * What a pairing gives this phone. apiBaseUrl always ends with "/".
 */
data class DeviceConfig(
    val apiBaseUrl: String,
    val organizationId: String,
    val employeeId: String,
    val deviceId: String,
    val deviceToken: String,
)
