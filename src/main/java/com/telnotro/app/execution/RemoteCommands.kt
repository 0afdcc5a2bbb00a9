/*
 * Answers a remote command with a RemoteOutcome, and "ping" is the only type that succeeds,
 * returning pong and the app version.
 */
package com.telnotro.app.execution

// Handles simple remote commands; nothing runs while the portal is off.
object RemoteCommands {

    fun run(type: String, portalOn: Boolean, appVersion: String): RemoteOutcome {
        // The portal check runs before the type is read, so while it is off even ping is rejected.
        if (!portalOn) {
            return RemoteOutcome(
                status = "REJECTED",
                error = "E.BINGWA Portal is off on the phone",
            )
        }
        // Unknown types come back REJECTED, not FAILED.
        return when (type) {
            "ping" -> RemoteOutcome(
                status = "SUCCESSFUL",
                result = mapOf("pong" to true, "app_version" to appVersion),
            )
            else -> RemoteOutcome(
                status = "REJECTED",
                error = "This phone does not support that command yet",
            )
        }
    }
}
