/*
 * Drives PlaybackService's account calls against the test server and checks the PlaybackSnapshot
 * each one leads to. The calls covered are sign-in and sign-up, wrong or blank credentials,
 * sign-out, a guest login and switching servers. Tests wait with await until the expected status,
 * auth state or channel is published, and some also read SessionStore's cookie and base URL
 * directly.
 */
package com.prisarex.blastoise

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountJobsTest : ServiceTest() {
    @Test
    fun signInLoadsEverythingAndJoinsDefaultRoom() {
        // signedIntoRoom has already waited for the room, the library and a selected playlist, so
        // these reads need no further await.
        signedIntoRoom("listener")
        val joined = snapshot
        assertEquals(AuthState.SIGNED_IN, joined.authState)
        assertEquals(listOf("main", "lounge"), joined.channels.map { it.id })
        assertEquals(3, joined.libraryTracks.size)
        assertEquals(listOf("listener-mix"), joined.myPlaylists.map { it.id })
        assertEquals(listOf("admin-picks"), joined.sharedPlaylists.map { it.id })
        assertEquals("Dawn Tone", joined.trackTitle)
        assertTrue(SessionStore.cookieHeader.startsWith("blastoise_session="))
    }

    @Test
    fun wrongPasswordAsksForSignInAgain() {
        startService().signIn(serverUrl, "admin", "nope")
        // A 401 shows only as a sign-in prompt, and its HTTP code appears just in the debug
        // events.
        await("401 shown as sign-in prompt") { it.status == "Sign in required" && it.debugEvents.any { e -> e.endsWith("ERROR Login failed: HTTP 401") } }
        assertEquals(null, snapshot.currentUser)
    }

    @Test
    fun emptyUsernameShowsTheServerRefusal() {
        startService().signIn(serverUrl, "  ", "x")
        // Unlike the 401 case, the server's 400 for a blank name keeps its code in the status.
        await("400 shown") { it.status == "Login failed: HTTP 400" }
    }

    @Test
    fun signUpSignsInTheNewAccount() {
        startService().signUp(serverUrl, " newcomer ", "pw")
        val joined = await("newcomer in the room") { it.currentUser?.username == "newcomer" && it.currentChannelId == "main" }
        assertEquals(AuthState.SIGNED_IN, joined.authState)
    }

    @Test
    fun signUpWithTakenNameFails() {
        startService().signUp(serverUrl, "admin", "pw")
        await("taken name refused") { it.status == "Signup failed: HTTP 409" }
    }

    @Test
    fun signOutEndsTheSessionOnBothSides() {
        val service = signedIntoRoom()
        val cookie = SessionStore.cookieHeader
        service.signOut()
        val out = await("signed out") { it.status == "Signed out" }
        assertEquals(AuthState.SIGNED_OUT, out.authState)
        assertEquals(false, out.isPlaying)
        assertEquals("", SessionStore.cookieHeader)
        // The old cookie now gets 401, so sign-out ended the session on the server too, not only
        // locally.
        assertEquals(401, call("GET", "/api/auth/me", cookie))
    }

    @Test
    fun guestSignInIsBlocked() {
        val service = startService()
        service.signIn(serverUrl, "guest", "guest-pass")
        // The guest login and the me request both succeed, yet the service stays in GUEST and
        // still prompts for sign-in.
        await("guest blocked") { it.authState == AuthState.GUEST && it.status == "Sign in required" && it.debugEvents.any { e -> e.endsWith("me HTTP 200; cookie=true") } }
        service.joinChannel("main")
        assertEquals("Sign in to join rooms", snapshot.status)
        assertEquals(null, snapshot.currentChannelId)
    }

    @Test
    fun connectToServerReloadsAndEnsureRadioModeRejoinsDefault() {
        val service = signedIntoRoom()
        service.joinChannel("lounge")
        await("in lounge") { it.trackTitle == "Tide Tone" }
        // The trailing slash is dropped and reconnecting leaves the room at once; ensureRadioMode
        // then sets main as the current channel without await.
        service.connectToServer("$serverUrl/")
        assertEquals(serverUrl, SessionStore.serverBaseUrl)
        assertEquals(null, snapshot.currentChannelId)
        service.ensureRadioMode()
        assertEquals("main", snapshot.currentChannelId)
        await("back in main") { it.trackTitle == "Dawn Tone" && it.playbackState == "ready" }
    }
}
