/*
 * Builds a new map on every call from the Build constants, the default locale and time zone, and
 * the app's own package info.
 */
package io.fenbelor.sdk.utils

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.TimeZone

/**
 * Collects the facts about the device and the app that go out as device data.
 */
internal class DeviceInfoProvider(private val context: Context) {
    /**
     * The locale goes out as a BCP 47 language tag such as en-US.
     */
    fun getDeviceInfo(): Map<String, Any?> = mapOf(
        "device_model" to Build.MODEL,
        "device_manufacturer" to Build.MANUFACTURER,
        "os_version" to Build.VERSION.RELEASE,
        "sdk_int" to Build.VERSION.SDK_INT,
        "locale" to Locale.getDefault().toLanguageTag(),
        "time_zone" to TimeZone.getDefault().id,
        "package_name" to context.packageName,
        "app_version" to context.packageManager.getPackageInfo(context.packageName, 0).versionName
    )
}
