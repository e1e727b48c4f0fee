/*
 * Checks the JSON-to-model extension functions on org.json objects. The tests cover the defaults
 * used for absent fields, which key spelling wins when both are present, and how blank list
 * entries are dropped. Each test parses a JSON literal and compares the result with an expected
 * data-class value.
 */
package com.prisarex.blastoise

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    @Test
    fun trackFallsBackToFilenameThenUnknown() {
        // With only a filename, that name fills all three string fields and the duration defaults
        // to 0.0.
        assertEquals(Track("a.wav", "a.wav", "a.wav", 0.0), JSONObject("""{"filename":"a.wav"}""").toTrack())
        assertEquals("Unknown", JSONObject("""{"id":"x"}""").toTrack().title)
    }

    @Test
    fun permissionPrefersSnakeCaseThenCamelCase() {
        val snake = JSONObject("""{"resource_type":"channel","resource_id":"main","resourceId":"other","permission":"control"}""")
        assertEquals(Permission("channel", "main", "control"), snake.toPermission())
        assertEquals("other", JSONObject("""{"resourceType":"channel","resourceId":"other"}""").toPermission().resourceId)
        // An explicit JSON null gives Kotlin null, not the text null.
        assertNull(JSONObject("""{"resource_id":null}""").toPermission().resourceId)
    }

    @Test
    fun userSessionReadsNestedOrTopLevelUser() {
        val nested = JSONObject("""{"user":{"id":4,"username":"ann","is_admin":true},"permissions":[{"resource_type":"channel"}]}""").toUserSession()
        assertEquals(UserSession(4, "ann", true, false, listOf(Permission("channel", null, ""))), nested)
        val topLevel = JSONObject("""{"isGuest":true}""").toUserSession()
        // With no nested user object the fields come from the top level, giving id 0 and username
        // guest here.
        assertEquals(UserSession(0, "guest", false, true), topLevel)
    }

    @Test
    fun blankListEntriesAreDropped() {
        assertEquals(listOf("ann", "bo"), JSONArray("""["ann",""," ","bo"]""").toStringList())
        val channel = JSONObject("""{"id":"main","listeners":["ann",""]}""").toChannelInfo()
        assertEquals(ChannelInfo("main", "Channel", "", 0, false, 0, listOf("ann")), channel)
    }

    @Test
    fun channelStateKeepsMissingQueueApartFromEmptyQueue() {
        val missing = JSONObject("""{"track":{"id":"t","title":"T","duration":3}}""").toChannelState()
        // No queue key leaves the queue null, while an empty array gives an empty list; paused
        // defaults to true.
        assertNull(missing.queue)
        assertTrue(missing.paused)
        assertEquals("repeat-all", missing.playbackMode)
        assertEquals(emptyList<Track>(), JSONObject("""{"queue":[]}""").toChannelState().queue)
    }

    @Test
    fun playlistShareTokenIsNullWhenAbsent() {
        val playlist = JSONObject("""{"id":"p","trackIds":["a",""]}""").toPlaylist()
        // An absent shareToken gives null, the name defaults to Playlist and the blank track id is
        // dropped.
        assertEquals(Playlist("p", "Playlist", "", 0, "", false, null, listOf("a")), playlist)
    }
}
