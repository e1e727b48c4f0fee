/*
 * Bundles auth, library, playlist, queue, channel and timing state into one immutable value; every
 * field has a default, so a bare constructor call gives radio mode, auth still checking, paused,
 * empty lists and -1 for localLibraryIndex.
 */
package com.prisarex.blastoise

/**
 * As a data class, equality compares every field, so two snapshots differing only in debugEvents
 * are unequal; copy yields a changed snapshot that keeps the other fields. Nothing here keeps
 * paused and isPlaying consistent with each other.
 */
data class PlaybackSnapshot(
    val sourceMode: PlaybackSourceMode = PlaybackSourceMode.RADIO,
    val authState: AuthState = AuthState.CHECKING,
    val currentUser: UserSession? = null,
    val status: String = "Starting",
    val channels: List<ChannelInfo> = emptyList(),
    val libraryTracks: List<Track> = emptyList(),
    val libraryLoaded: Boolean = false,
    val myPlaylists: List<Playlist> = emptyList(),
    val sharedPlaylists: List<Playlist> = emptyList(),
    val playlistsLoaded: Boolean = false,
    val selectedPlaylistId: String? = null,
    val selectedPlaylist: Playlist? = null,
    val currentChannelId: String? = null,
    val currentTrackId: String? = null,
    val localLibraryIndex: Int = -1,
    val currentRoomListeners: List<String> = emptyList(),
    val paused: Boolean = true,
    val queue: List<Track> = emptyList(),
    val queueLoaded: Boolean = false,
    val currentIndex: Int = 0,
    val playbackMode: String = "repeat-all",
    val channelName: String = "No channel",
    val trackTitle: String = "No track",
    val trackDuration: Double = 0.0,
    val serverTimestampMs: Long = 0,
    val stateRealtimeMs: Long = 0,
    val expectedPositionMs: Long = 0,
    val playerPositionMs: Long = 0,
    val driftMs: Long = 0,
    val playbackState: String = "none",
    val isPlaying: Boolean = false,
    val debugEvents: List<String> = emptyList()
)
