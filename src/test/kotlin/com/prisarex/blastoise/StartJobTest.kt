/*
 * Checks what PlaybackService does at start with the cookie saved in preferences. No cookie asks
 * for sign-in, a valid one restores the session and joins main, and one the server rejects is
 * cleared.
 */
package com.prisarex.blastoise

import org.junit.Assert.assertEquals
import org.junit.Test

class StartJobTest : ServiceTest() {
    @Test
    fun startWithoutCookieAsksForSignIn() {
        startService()
        // Read without await: with no cookie, the state is already set after create.
        assertEquals(AuthState.SIGNED_OUT, snapshot.authState)
        assertEquals("Sign in required", snapshot.status)
    }

    @Test
    fun startWithStoredCookieRestoresSessionAndJoins() {
        startService(login("listener"))
        val joined = await("session restored") { it.authState == AuthState.SIGNED_IN && it.currentChannelId == "main" }
        assertEquals("listener", joined.currentUser?.username)
    }

    @Test
    fun startWithCookieTheServerForgotClearsIt() {
        startService("blastoise_session=forgotten")
        await("session refused") { it.authState == AuthState.SIGNED_OUT && it.status == "Sign in required" }
        assertEquals("", SessionStore.cookieHeader)
    }
}
