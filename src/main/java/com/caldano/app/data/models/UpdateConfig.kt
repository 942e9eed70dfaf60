package com.caldano.app.data.models

/**
 * Every field has a default, so UpdateConfig() is a disabled config with versionCode 0.
 */
data class UpdateConfig(
    val enabled: Boolean = false,
    val versionCode: Int = 0,
    val versionName: String = "",
    val title: String = "",
    val whatsNew: String = "",
    val downloadUrl: String = "",
    val forceUpdate: Boolean = false,
    // Whether Settings shows the manual update button
    val showSettingsUpdateButton: Boolean = true,
    // Hours to wait before prompting again after the user taps "Later"
    val laterCooldownHours: Int = 24
)
