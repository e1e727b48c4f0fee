/*
 * Tests PlaybackService while it follows a room over the channel WebSocket. The cases are tracking
 * the room's track and position, drift correction, room controls, queue edits, permission
 * refusals, pushed server events, reconnecting after a kick and shutdown. The main room starts
 * paused at index 0 with the queue dawn, tide, ember. The listener account is refused queue and
 * mode changes.
 */
package com.prisarex.blastoise

import java.time.Duration
import kotlin.math.abs
import okhttp3.Request
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

class RoomJobsTest : ServiceTest() {
    private fun PlaybackSnapshot.queueIds() = queue.map { it.id }

    @Test
    fun playerFollowsRoomTrackAndPosition() {
        val service = signedIntoRoom()
        service.seekTo(2.5)
        // Worked example: the player sits at 0 and the room seeks to 2.5 s, a gap of 2 s or more,
        // so the player seeks to 2500 ms.
        await("re-seek at 2 s off") { it.serverTimestampMs == 2500L && it.playerPositionMs == 2500L }
        service.seekTo(1.0)
        // The room at 1 s is only 1.5 s from the player's 2.5 s, so the player keeps its position.
        assertEquals(2500L, await("under 2 s off") { it.serverTimestampMs == 1000L }.playerPositionMs)
        service.joinChannel("lounge")
        await("in lounge") { it.currentTrackId == "tide" }
        service.joinChannel("main")
        val back = await("new track") { it.currentTrackId == "dawn" }
        // Loading dawn afresh takes the room's current 1 s position.
        assertEquals(1000L, back.playerPositionMs)
    }

    @Test
    fun tickCorrectsDriftWhileRoomPlays() {
        val service = signedIntoRoom()
        service.togglePlay()
        await("room playing") { !it.paused && it.isPlaying }
        service.next()
        await("next track loading") { it.currentTrackId == "tide" }
        // SystemClock moves 2.5 s while tide is still loading and no looper task runs, so the
        // player starts at least 2 s behind, a negative drift.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500))
        val late = await("loaded late") { it.isPlaying }
        assertTrue(late.toString(), late.driftMs <= -2000)
        advanceClock(500)
        // Half a second of ticks brings the drift under 100 ms.
        assertTrue(abs(snapshot.driftMs) < 100)
    }

    @Test
    fun roomControlsDriveTheRoom() {
        val service = signedIntoRoom()
        service.togglePlay()
        await("unpaused") { !it.paused }
        service.togglePlay()
        await("paused") { it.paused }
        service.next()
        await("next") { it.currentIndex == 1 }
        service.previous()
        await("previous") { it.currentIndex == 0 }
        service.previous()
        // previous at index 0 wraps to the last entry, index 2.
        await("wrapped to the end") { it.currentIndex == 2 && it.trackTitle == "Ember Tone" }
        service.seekTo(2.0)
        await("seek") { it.serverTimestampMs == 2000L && it.playerPositionMs == 2000L }
        service.seekBy(1)
        // seekBy adds to the room position: 2 s plus 1 s gives 3000 ms.
        await("seek by") { it.serverTimestampMs == 3000L }
        service.stopPlayback()
        await("stopped at 0") { it.serverTimestampMs == 0L && it.paused }
        service.jumpToQueueIndex(1)
        await("jump") { it.currentIndex == 1 }
        service.cyclePlaybackMode()
        await("mode") { it.playbackMode == "repeat-one" }
    }

    @Test
    fun queueEditsReachTheRoom() {
        val service = signedIntoRoom()
        service.jumpToQueueIndex(1)
        await("at index 1") { it.currentIndex == 1 }
        service.queueTrackIds(listOf("dawn"), playNext = true)
        // playNext inserts right after the current index 1, ahead of ember.
        await("play next") { it.queueIds() == listOf("dawn", "tide", "dawn", "ember") }
        service.queueTrack(snapshot.libraryTracks[2], playNext = false)
        await("appended") { it.queueIds() == listOf("dawn", "tide", "dawn", "ember", "ember") }
        service.addPlaylistToQueue(snapshot.selectedPlaylist!!, playNext = false)
        await("playlist") { it.queueIds() == listOf("dawn", "tide", "dawn", "ember", "ember", "tide", "ember") }
        service.removeQueueIndex(0)
        val removed = await("removed") { it.queueIds().size == 6 }
        assertEquals(0, removed.currentIndex)
        // Removing an entry before the current one shifts the current index from 1 to 0, still on
        // tide.
        assertEquals("tide", removed.currentTrackId)
    }

    @Test
    fun queueAndModeDeniedWithoutPermission() {
        val service = signedIntoRoom("listener")
        service.queueTrackIds(listOf("dawn"), playNext = false)
        await("queue denied") { it.status == "Queue denied" }
        service.cyclePlaybackMode()
        await("mode denied") { it.status == "Mode denied" }
    }

    @Test
    fun serverEventsReachTheService() {
        val service = signedIntoRoom()
        service.joinChannel("lounge")
        await("switched") { it.status == "Tuned" && it.currentChannelId == "lounge" }
        // A second client with a listener session joins lounge, and the server pushes the new
        // listener list to the service.
        val other = http.newWebSocket(
            Request.Builder().url(serverUrl.replace("http", "ws") + "/api/channels/lounge").header("Cookie", login("listener")).build(),
            object : WebSocketListener() {}
        )
        await("channel_list") { "listener" in it.currentRoomListeners }
        other.close(1000, null)
        service.seekTo(99.0)
        await("error") { it.status == "Seek out of range" }
    }

    @Test
    fun kickedSocketReconnectsAfterBackoff() {
        signedIntoRoom()
        // Logging out a fresh admin session from outside makes the server drop the service's
        // socket with this reason.
        call("POST", "/api/auth/logout", login("admin"))
        await("kick") { it.status == "Disconnected: Signed out elsewhere" }
        // The first reconnect waits 3 s: nothing happens by 2.9 s, then it reconnects within 100
        // ms more.
        advanceClock(2900)
        assertFalse(snapshot.debugEvents.any { it.endsWith("reconnect channel=main attempt=1") })
        advanceClock(100)
        await("reconnected") { it.status == "Tuned" && "admin" in it.currentRoomListeners }
    }

    @Test
    fun stopPlaybackAndExitStopsTheService() {
        val service = signedIntoRoom()
        service.togglePlay()
        await("playing") { it.isPlaying }
        service.stopPlaybackAndExit()
        assertEquals("Stopped", snapshot.status)
        assertFalse(snapshot.isPlaying)
        assertNull(snapshot.currentTrackId)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // onDestroy is called by hand because stopSelf under Robolectric does not destroy the
        // service; onDestroy clears PlaybackBridge.service.
        service.onDestroy()
        assertNull(PlaybackBridge.service)
    }

    @Test
    fun taskRemovedStopsOnlyAnIdleService() {
        val service = signedIntoRoom()
        service.togglePlay()
        await("playing") { it.isPlaying }
        // While playing, removing the task leaves the service running; once paused, the same call
        // stops it.
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf)
        service.togglePlay()
        await("paused") { !it.isPlaying }
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
