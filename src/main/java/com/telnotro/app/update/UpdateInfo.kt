package com.telnotro.app.update

/**
 * Metadata describing a published release.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val releaseNotes: String,
    /** URL of the APK asset. */
    val apkUrl: String,
    /** SHA-256 of the APK. */
    val sha256: String,
    val sizeBytes: Long,
)
