/*
 * Pairs a pairing result with the config that an accepted result carries.
 */
package com.jaldelin.empconnect

data class PairingAttempt(
    val result: PairingResult,
    val config: DeviceConfig? = null,
)
