/*
 * Outcomes of a pairing attempt.
 */
package com.jaldelin.empconnect

enum class PairingResult {
    ACCEPTED,
    INVALID_OR_EXPIRED,
    RATE_LIMITED,
    SERVER_UNAVAILABLE,
    NETWORK_ERROR,
    INVALID_RESPONSE
}
