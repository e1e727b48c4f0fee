/*
 * Keeps the server base URL, cookie header and theme key in process-wide volatile fields, and load
 * and save read and write them in private shared preferences. Until load runs, URL builders use
 * the default base URL. httpUrl, wsUrl and trackUrl all build on whatever base URL is current at
 * call time.
 */
package com.prisarex.blastoise

import android.content.Context
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object SessionStore {
    @Volatile var serverBaseUrl: String = SessionStore.defaultServerBaseUrl

    @Volatile var cookieHeader: String = ""

    @Volatile var themeKey: String = "seraph"

    const val userAgent = "BlastoiseAndroid/0.1"

    fun load(context: Context) {
        val prefs = context.getSharedPreferences("blastoise", Context.MODE_PRIVATE)
        val storedBaseUrl = prefs.getString("serverBaseUrl", defaultServerBaseUrl)?.trim().orEmpty()
        // A blank stored URL, or one equal to the legacy default, falls back to the current
        // default; any other value loses its trailing slashes.
        serverBaseUrl = storedBaseUrl.takeIf {
            it.isNotBlank() && it.trimEnd('/') != legacyDefaultServerBaseUrl
        }?.trimEnd('/') ?: defaultServerBaseUrl
        cookieHeader = prefs.getString("cookieHeader", "") ?: ""
        themeKey = prefs.getString("themeKey", "seraph") ?: "seraph"
    }

    fun save(context: Context) {
        context.getSharedPreferences("blastoise", Context.MODE_PRIVATE)
            .edit()
            .putString("serverBaseUrl", serverBaseUrl)
            .putString("cookieHeader", cookieHeader)
            .putString("themeKey", themeKey)
            .apply()
    }

    fun setBaseUrl(input: String) {
        val cleaned = input.trim().trimEnd('/')
        serverBaseUrl = when {
            cleaned.isEmpty() -> defaultServerBaseUrl
            cleaned.startsWith("http://") || cleaned.startsWith("https://") -> cleaned
            else -> "http://$cleaned"
        }
    }

    fun httpUrl(path: String): String = "${serverBaseUrl.trimEnd('/')}$path"

    /**
     * Only the scheme and authority of the base URL are kept, so any base path is dropped; https
     * maps to wss and anything else maps to ws.
     */
    fun wsUrl(channelId: String): String {
        val uri = URI(serverBaseUrl)
        val scheme = if (uri.scheme == "https") "wss" else "ws"
        val authority = uri.rawAuthority
        return "$scheme://$authority/api/channels/${encodePath(channelId)}"
    }

    fun trackUrl(trackId: String): String = httpUrl("/api/tracks/${encodePath(trackId)}")

    /**
     * URLEncoder encodes for form data, turning spaces into "+", so these are replaced with %20 to
     * suit path segments.
     */
    private fun encodePath(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")

    const val defaultServerBaseUrl = "https://music-server.example"
    private const val legacyDefaultServerBaseUrl = "http://legacy-server.example:3001"
}
