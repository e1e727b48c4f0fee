/*
 * Covers library mode, where PlaybackService plays server library tracks on its own player instead
 * of following a room. The playing helper starts a library index and waits until that track id is
 * current and playing. Tests then check local controls, what happens at a track's end in each
 * mode, playlist selection and the return to a room. advanceClock moves the main looper's clock so
 * scheduled track ends and any reconnect timer fire.
 */
package com.prisarex.blastoise

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryJobsTest : ServiceTest() {
    private fun playing(service: PlaybackService, index: Int, trackId: String): PlaybackSnapshot {
        service.playLibraryTrack(index)
        // Indexes follow snapshot.libraryTracks, which here is dawn, tide, ember.
        return await("$trackId playing") { it.currentTrackId == trackId && it.isPlaying }
    }

    @Test
    fun libraryTrackStreamsWithSessionCookieAndLeavesTheRoom() {
        val service = signedIntoRoom()
        service.enterLibraryMode()
        assertEquals("Library search", snapshot.status)
        val local = playing(service, 1, "tide")
        assertEquals(PlaybackSourceMode.LIBRARY, local.sourceMode)
        assertEquals(4.0, local.trackDuration, 0.0)
        await("socket closed on purpose") { it.status == "Library" }
        // Three seconds pass with no reconnect logged, so the socket closed for library mode is
        // not retried.
        advanceClock(3000)
        assertFalse(snapshot.debugEvents.any { "reconnect" in it })
        // Index 3 lies past the three-track library, so the call changes nothing.
        service.playLibraryTrack(3)
        assertEquals("tide", snapshot.currentTrackId)
        service.ensureRadioMode()
        await("radio mode rejoins the room") { it.currentTrackId == "dawn" && it.status == "Tuned" }
    }

    @Test
    fun localControlsActOnThePlayer() {
        val service = signedIntoRoom()
        playing(service, 2, "ember")
        service.togglePlay()
        assertTrue(snapshot.paused)
        assertFalse(snapshot.isPlaying)
        service.seekTo(2.0)
        assertEquals(2000L, snapshot.playerPositionMs)
        // Seeks clamp at both ends: 2 s minus 10 gives 0, and 0 plus 10 stops at ember's 5 s end.
        service.seekBy(-10)
        assertEquals(0L, snapshot.playerPositionMs)
        service.seekBy(10)
        assertEquals(5000L, snapshot.playerPositionMs)
        service.next()
        await("next wraps to the first") { it.currentTrackId == "dawn" && it.isPlaying }
        service.previous()
        await("previous wraps to the last") { it.currentTrackId == "ember" && it.isPlaying }
        service.cyclePlaybackMode()
        // The local mode cycle goes repeat-all, loop one, shuffle, once, and the status updates
        // without await.
        assertEquals("Mode LOOP ONE", snapshot.status)
        service.queueCurrentTrack(playNext = false)
        // The room's queue grows from 3 to 4, so queueing from library mode targets the main room.
        await("queued to the room") { it.channels.first { c -> c.id == "main" }.trackCount == 4 }
    }

    @Test
    fun nothingChosenPlaysFirstTrackAndQueuesNothing() {
        val service = signedIntoRoom()
        playing(service, 1, "tide")
        service.stopPlaybackAndExit()
        service.queueCurrentTrack(playNext = true)
        assertEquals("No track", snapshot.status)
        service.togglePlay()
        await("first track") { it.currentTrackId == "dawn" && it.isPlaying }
    }

    @Test
    fun trackEndFollowsLocalMode() {
        val service = signedIntoRoom()
        playing(service, 0, "dawn")
        advanceClock(3000)
        // Dawn's 3 s end moves on to tide under the starting repeat-all mode.
        await("repeat-all plays the next") { it.currentTrackId == "tide" && it.isPlaying }
        service.cyclePlaybackMode()
        advanceClock(4000)
        assertEquals("tide", snapshot.currentTrackId)
        // Loop one restarts tide at its 4 s end, so the position is back near zero.
        assertTrue(snapshot.isPlaying && snapshot.playerPositionMs < 1000)
        service.cyclePlaybackMode()
        advanceClock(4000)
        await("shuffle picks another") { it.currentTrackId != "tide" && it.isPlaying }
        service.cyclePlaybackMode()
        assertEquals("once", snapshot.playbackMode)
        advanceClock(5000)
        assertTrue(snapshot.paused)
        assertEquals("ended", snapshot.playbackState)
    }

    @Test
    fun playlistSelectionIsKeptElseFirst() {
        val service = signedIntoRoom("listener")
        service.loadPlaylist("admin-picks")
        await("detail") { it.selectedPlaylist?.id == "admin-picks" }
        service.loadPlaylists()
        settle()
        assertEquals("admin-picks", snapshot.selectedPlaylist?.id)
        service.loadPlaylist("gone")
        await("missing") { it.status == "Could not load playlist: HTTP 404" }
        service.loadPlaylists()
        // After the failed load of an unknown id, reloading no longer keeps admin-picks and
        // selects the first playlist.
        await("first selected") { it.selectedPlaylist?.id == "listener-mix" }
        service.addPlaylistToQueue(snapshot.selectedPlaylist!!.copy(trackIds = emptyList()), playNext = false)
        assertEquals("Empty playlist", snapshot.status)
    }

    @Test
    fun joinChannelFromLibraryReturnsToRoom() {
        val service = signedIntoRoom()
        playing(service, 1, "tide")
        service.joinChannel("main")
        val room = await("back in the room") { it.currentTrackId == "dawn" && it.playbackState == "ready" && it.status == "Tuned" }
        assertEquals(PlaybackSourceMode.RADIO, room.sourceMode)
        // Rejoining loads the room's paused track and leaves the player not playing.
        assertFalse(room.isPlaying)
    }
}
