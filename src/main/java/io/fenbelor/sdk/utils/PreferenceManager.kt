/*
 * Thin wrapper over one private SharedPreferences file. Every instance opens the same file by
 * name, so a value written through one instance can be read through any other.
 */
package io.fenbelor.sdk.utils

import android.content.Context

/**
 * The SDK's settings, kept in one SharedPreferences file. Unset strings read as "".
 */
internal class PreferenceManager(context: Context) {
    private val preferences = context.getSharedPreferences("fenbelor_preferences", Context.MODE_PRIVATE)

    fun getString(key: String): String = preferences.getString(key, null) ?: ""

    fun setString(key: String, value: String) = preferences.edit().putString(key, value).apply()
}
