/*
 * Checks how SessionStore normalises the server URL it is given and builds HTTP, track and
 * WebSocket URLs from it. It also checks what load makes of saved preferences.
 */
package com.prisarex.blastoise

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    @Test
    fun trailingSlashIsDroppedBeforePaths() {
        // Spaces and the trailing slash are both removed, so the path joins with a single slash.
        SessionStore.setBaseUrl(" http://127.0.0.1:8080/ ")
        assertEquals("http://127.0.0.1:8080/api/library", SessionStore.httpUrl("/api/library"))
    }

    @Test
    fun missingSchemeBecomesHttp() {
        SessionStore.setBaseUrl("127.0.0.1:8080")
        assertEquals("http://127.0.0.1:8080", SessionStore.serverBaseUrl)
    }

    @Test
    fun blankInputFallsBackToDefault() {
        SessionStore.setBaseUrl("   ")
        assertEquals(SessionStore.defaultServerBaseUrl, SessionStore.serverBaseUrl)
    }

    @Test
    fun loadReplacesLegacyDefaultAndKeepsSavedSession() {
        val context = RuntimeEnvironment.getApplication()
        SessionStore.cookieHeader = "blastoise_session=abc"
        SessionStore.save(context)
        context.getSharedPreferences("blastoise", Context.MODE_PRIVATE).edit()
            .putString("serverBaseUrl", "http://legacy-server.example:3001/").commit()
        // Cleared in memory so the check below passes only if load reads the cookie back from
        // preferences.
        SessionStore.cookieHeader = ""
        SessionStore.load(context)
        // The saved address here is replaced by the default on load.
        assertEquals(SessionStore.defaultServerBaseUrl, SessionStore.serverBaseUrl)
        assertEquals("blastoise_session=abc", SessionStore.cookieHeader)
    }

    @Test
    fun socketSchemeFollowsHttpScheme() {
        SessionStore.setBaseUrl("https://rooms.example/")
        // https gives wss and http gives ws; ids are percent-encoded, with a space becoming %20.
        assertEquals("wss://rooms.example/api/channels/late%20night", SessionStore.wsUrl("late night"))
        SessionStore.setBaseUrl("http://127.0.0.1:8080")
        assertEquals("ws://127.0.0.1:8080/api/channels/main", SessionStore.wsUrl("main"))
        assertEquals("http://127.0.0.1:8080/api/tracks/a%20b", SessionStore.trackUrl("a b"))
    }
}
