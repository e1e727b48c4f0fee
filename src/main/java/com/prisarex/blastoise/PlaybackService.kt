/*
 * Plays tracks through ExoPlayer in one of two modes: kept in step with a server-driven room
 * ("radio"), or picked by the user from a library list held on the device. After nearly every
 * change the whole state is pushed out as a PlaybackSnapshot. Public commands and MusicRoomClient
 * callbacks run through onMain, so fields are read and written on the main thread. Commands mostly
 * forward requests to the client, and the client's replies (onAuth, onChannels, onChannelState and
 * others) update the fields and drive the player. A 500 ms ticker corrects radio drift, and
 * disconnects that were not flagged as intentional schedule reconnects.
 */
package com.prisarex.blastoise

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateFormat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import kotlin.math.abs
import kotlin.random.Random

class PlaybackService : MediaSessionService(), MusicRoomClient.Listener {
  private lateinit var player: ExoPlayer
  private var mediaSession: MediaSession? = null
  private lateinit var client: MusicRoomClient
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Decides where commands go: in RADIO they are sent to the server through the client, in LIBRARY
   * they act on the local player directly.
   */
  private var sourceMode = PlaybackSourceMode.RADIO
  private var authState = AuthState.CHECKING
  private var currentUser: UserSession? = null
  private var lastStatus = "Starting"
  private var lastChannels: List<ChannelInfo> = emptyList()
  private var libraryTracks: List<Track> = emptyList()
  private var myPlaylists: List<Playlist> = emptyList()
  private var sharedPlaylists: List<Playlist> = emptyList()
  private var libraryLoaded = false
  private var playlistsLoaded = false
  private var selectedPlaylistId: String? = null
  private var selectedPlaylist: Playlist? = null
  private var currentChannelId: String? = null
  private var currentTrackId: String? = null
  /**
   * -1 means no library track has been chosen; togglePlay, previous and nextLibraryIndex each
   * treat that as "start from the beginning".
   */
  private var localLibraryIndex = -1
  /**
   * In radio mode this mirrors the server's paused flag, and in library mode the player's playing
   * state; togglePlay reads it to choose between sending "unpause" and "pause".
   */
  private var lastPaused = true
  private var lastQueue: List<Track> = emptyList()
  private var lastQueueLoaded = false
  private var lastCurrentIndex = 0
  /**
   * cyclePlaybackMode looks this up in playbackModes; an unknown value from the server gives
   * indexOf -1, which is coerced to 0, so the next mode is "repeat-all".
   */
  private var playbackMode = "repeat-all"
  private var lastChannelName = "No channel"
  private var lastTrackTitle = "No track"
  private var lastTrackDuration = 0.0
  /**
   * Server position of the current radio track in ms, paired with the elapsedRealtime at which it
   * arrived; expectedPositionMs extrapolates from the two, and a realtime of 0 means no state has
   * arrived yet.
   */
  private var lastServerTimestampMs = 0L
  private var lastStateRealtimeMs = 0L
  private var reconnectAttempts = 0
  /**
   * Set before each client.close() so that the "Disconnected" status and errors caused by that
   * close do not schedule a reconnect.
   */
  private var intentionalDisconnect = false
  /**
   * Holds only the 8 newest time-stamped messages; addDebugEvent drops the oldest ones.
   */
  private val debugEvents = mutableListOf<String>()
  private val playbackModes = listOf("once", "repeat-all", "repeat-one", "shuffle")

  /**
   * Reposts itself every 500 ms from onCreate until onDestroy removes it, so tickPlayback keeps
   * running for the service's whole life.
   */
  private val ticker = object : Runnable {
    override fun run() {
      tickPlayback()
      mainHandler.postDelayed(this, 500)
    }
  }

  /**
   * Rechecks mode, channel and flag when it fires, because any of them can change during the
   * delay; raising reconnectAttempts makes the next scheduled delay longer.
   */
  private val reconnectRunnable = Runnable {
    val channelId = currentChannelId
    if (sourceMode == PlaybackSourceMode.RADIO && channelId != null && !intentionalDisconnect) {
      addDebugEvent("reconnect channel=$channelId attempt=${reconnectAttempts + 1}")
      reconnectAttempts += 1
      client.connectChannel(channelId)
      publishSnapshot()
    }
  }

  override fun onCreate() {
    super.onCreate()
    SessionStore.load(this)
    client = MusicRoomClient(this, this)
    // The lambda runs each time the player needs a data source, so the cookie and user agent are
    // read at that moment and a later sign-in is picked up without rebuilding the player.
    val httpFactory = DataSource.Factory {
      val headers = mutableMapOf<String, String>()
      if (SessionStore.cookieHeader.isNotBlank()) headers["Cookie"] = SessionStore.cookieHeader
      DefaultHttpDataSource.Factory()
        .setUserAgent(SessionStore.userAgent)
        .setAllowCrossProtocolRedirects(true)
        .setDefaultRequestProperties(headers)
        .createDataSource()
    }
    val audioAttrs = AudioAttributes.Builder()
      .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
      .setUsage(C.USAGE_MEDIA)
      .build()
    player = ExoPlayer.Builder(this)
      .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(httpFactory))
      .setWakeMode(C.WAKE_MODE_LOCAL)
      .setAudioAttributes(audioAttrs, true)
      .setHandleAudioBecomingNoisy(true)
      .build()
    player.addListener(object : Player.Listener {
      override fun onPlaybackStateChanged(state: Int) {
        // handlePlaybackEnded returns at once in radio mode, where the server decides what plays
        // next.
        if (state == Player.STATE_ENDED) handlePlaybackEnded()
        publishSnapshot()
      }
      override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Only in library mode; in radio mode lastPaused follows the server's state, not the local
        // player.
        if (sourceMode == PlaybackSourceMode.LIBRARY) lastPaused = !isPlaying
        publishSnapshot()
      }
    })
    mediaSession = MediaSession.Builder(this, player).build()
    PlaybackBridge.setService(this)
    addDebugEvent("service created")
    publishSnapshot()
    // Runs after the snapshot has been published, so observers first see the default "Starting"
    // state before the auth check begins.
    validateSession()
    mainHandler.post(ticker)
  }

  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

  /**
   * When the app's task is swiped away, the service stays alive only while audio is playing.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    if (!player.isPlaying) {
      pauseAllPlayersAndStopSelf()
    }
  }

  override fun onDestroy() {
    mainHandler.removeCallbacks(ticker)
    mainHandler.removeCallbacks(reconnectRunnable)
    intentionalDisconnect = true
    client.close()
    // The player is released before the session that wraps it.
    mediaSession?.run {
      player.release()
      release()
    }
    mediaSession = null
    PlaybackBridge.setService(null)
    super.onDestroy()
  }

  /**
   * A blank cookie marks the user signed out with no request sent; otherwise client.loadMe is
   * called, and the user it reports is handled by onAuth.
   */
  fun validateSession() = onMain {
    if (SessionStore.cookieHeader.isBlank()) {
      authState = AuthState.SIGNED_OUT
      currentUser = null
      lastStatus = "Sign in required"
      publishSnapshot()
      return@onMain
    }
    authState = AuthState.CHECKING
    lastStatus = "Checking session"
    publishSnapshot()
    client.loadMe()
  }

  /**
   * The new base URL is stored and saved before the login request is sent; authState stays
   * CHECKING until onAuth reports the user.
   */
  fun signIn(serverUrl: String, username: String, password: String) = onMain {
    SessionStore.setBaseUrl(serverUrl)
    SessionStore.save(this)
    authState = AuthState.CHECKING
    lastStatus = "Signing in"
    publishSnapshot()
    client.login(username.trim(), password)
  }

  fun signUp(serverUrl: String, username: String, password: String) = onMain {
    SessionStore.setBaseUrl(serverUrl)
    SessionStore.save(this)
    authState = AuthState.CHECKING
    lastStatus = "Signing up"
    publishSnapshot()
    client.signup(username.trim(), password)
  }

  /**
   * Local state is cleared before client.logout is sent. The library list and libraryLoaded are
   * kept, while playlists are reset so they reload on the next sign-in.
   */
  fun signOut() = onMain {
    authState = AuthState.SIGNED_OUT
    currentUser = null
    intentionalDisconnect = true
    client.close()
    player.pause()
    player.clearMediaItems()
    currentTrackId = null
    myPlaylists = emptyList()
    sharedPlaylists = emptyList()
    playlistsLoaded = false
    selectedPlaylistId = null
    selectedPlaylist = null
    lastTrackTitle = "Sign in to join a room"
    lastTrackDuration = 0.0
    lastPaused = true
    lastStatus = "Signing out"
    publishSnapshot()
    client.logout()
  }

  /**
   * When no user is signed in, only the URL is saved and the session is checked again. Otherwise
   * all room state is reset and channels are reloaded.
   */
  fun connectToServer(input: String = SessionStore.serverBaseUrl) = onMain {
    SessionStore.setBaseUrl(input)
    SessionStore.save(this)
    if (!hasSignedInUser()) {
      validateSession()
      return@onMain
    }
    intentionalDisconnect = true
    client.close()
    // The flag is cleared right after close. A late "Disconnected" still schedules nothing,
    // because currentChannelId is null and scheduleReconnect returns early.
    intentionalDisconnect = false
    reconnectAttempts = 0
    sourceMode = PlaybackSourceMode.RADIO
    currentChannelId = null
    currentTrackId = null
    localLibraryIndex = -1
    lastQueue = emptyList()
    lastQueueLoaded = false
    myPlaylists = emptyList()
    sharedPlaylists = emptyList()
    playlistsLoaded = false
    selectedPlaylistId = null
    selectedPlaylist = null
    lastCurrentIndex = 0
    playbackMode = "repeat-all"
    lastChannelName = "No channel"
    lastTrackTitle = "No track"
    lastTrackDuration = 0.0
    lastServerTimestampMs = 0L
    lastStateRealtimeMs = 0L
    lastStatus = "Loading"
    addDebugEvent("connect ${SessionStore.serverBaseUrl}")
    publishSnapshot()
    // Because currentChannelId is now null, onChannels will join the default channel, or else the
    // first one, when the list arrives.
    client.loadChannels()
  }

  fun loadLibrary() = onMain {
    if (!requireSignedIn("Sign in to browse the library")) return@onMain
    client.loadLibrary()
  }

  fun loadPlaylists() = onMain {
    if (!requireSignedIn("Sign in to load playlists")) return@onMain
    client.loadPlaylists()
  }

  /**
   * selectedPlaylist is cleared so that the old detail is not shown until onPlaylistDetail
   * delivers the new one.
   */
  fun loadPlaylist(playlistId: String) = onMain {
    if (!requireSignedIn("Sign in to load playlists")) return@onMain
    selectedPlaylistId = playlistId
    selectedPlaylist = null
    publishSnapshot()
    client.loadPlaylist(playlistId)
  }

  fun ensureRadioMode() = onMain {
    if (!requireSignedIn("Sign in to join rooms")) return@onMain
    val fromLibrary = sourceMode == PlaybackSourceMode.LIBRARY
    sourceMode = PlaybackSourceMode.RADIO
    intentionalDisconnect = false
    // The current channel is used, else the default, else the first. It joins when coming back
    // from the library or when no track is loaded; otherwise it just republishes.
    val target = currentChannelId ?: lastChannels.firstOrNull { it.isDefault }?.id ?: lastChannels.firstOrNull()?.id
    if (target != null && (fromLibrary || currentTrackId == null)) {
      joinChannel(target)
    } else {
      publishSnapshot()
    }
  }

  fun enterLibraryMode() = onMain {
    if (!requireSignedIn("Sign in to browse the library")) return@onMain
    lastStatus = if (libraryLoaded) "Library search" else "Loading library"
    publishSnapshot()
    if (!libraryLoaded) client.loadLibrary()
  }

  /**
   * Cancels any pending reconnect but keeps reconnectAttempts; the count is reset only when
   * onChannelState shows that the room is live.
   */
  fun joinChannel(channelId: String) = onMain {
    if (!requireSignedIn("Sign in to join rooms")) return@onMain
    sourceMode = PlaybackSourceMode.RADIO
    intentionalDisconnect = false
    mainHandler.removeCallbacks(reconnectRunnable)
    currentChannelId = channelId
    localLibraryIndex = -1
    lastStatus = "Joining"
    addDebugEvent("join channel=$channelId")
    publishSnapshot()
    client.connectChannel(channelId)
  }

  /**
   * Out-of-range indices are ignored. The room socket is closed on purpose so radio updates stop,
   * and playback starts from 0 ms.
   */
  fun playLibraryTrack(index: Int) = onMain {
    if (index !in libraryTracks.indices) return@onMain
    sourceMode = PlaybackSourceMode.LIBRARY
    intentionalDisconnect = true
    client.close()
    val track = libraryTracks[index]
    localLibraryIndex = index
    currentTrackId = track.id
    lastTrackTitle = track.title
    lastTrackDuration = track.duration
    lastChannelName = "Library"
    lastPaused = false
    lastStatus = "Local"
    lastServerTimestampMs = 0L
    lastStateRealtimeMs = 0L
    player.setMediaItem(buildMediaItem(track), 0L)
    // The mode is applied before prepare. With a single media item, shuffle has no effect in the
    // player; moving through the library happens in handlePlaybackEnded.
    applyLocalPlaybackMode()
    player.prepare()
    player.play()
    addDebugEvent("local play ${track.title.take(40)}")
    publishSnapshot()
  }

  fun togglePlay() = onMain {
    if (sourceMode == PlaybackSourceMode.RADIO) {
      // lastPaused is not changed here; it changes only when the server's next channel state
      // arrives.
      client.sendAction(if (lastPaused) "unpause" else "pause")
    } else {
      if (player.isPlaying) {
        player.pause()
        lastPaused = true
      } else {
        // When no library track has been chosen yet, play starts the first library track instead
        // of resuming an empty player.
        if (localLibraryIndex < 0 && libraryTracks.isNotEmpty()) {
          playLibraryTrack(0)
          return@onMain
        }
        player.play()
        lastPaused = false
      }
      publishSnapshot()
    }
  }

  fun previous() = onMain {
    if (sourceMode == PlaybackSourceMode.RADIO) {
      jumpRadio(-1)
    } else if (libraryTracks.isNotEmpty()) {
      // In shuffle a random other track is picked. Otherwise index 0 or -1 wraps to the last
      // track: with 5 tracks, 0 goes to 4.
      val previousIndex = if (playbackMode == "shuffle" && libraryTracks.size > 1) {
        randomLibraryIndex()
      } else if (localLibraryIndex <= 0) {
        libraryTracks.lastIndex
      } else {
        localLibraryIndex - 1
      }
      playLibraryTrack(previousIndex)
    }
  }

  fun next() = onMain {
    if (sourceMode == PlaybackSourceMode.RADIO) {
      jumpRadio(1)
    } else if (libraryTracks.isNotEmpty()) {
      playLibraryTrack(nextLibraryIndex())
    }
  }

  /**
   * player.duration is negative while unknown, so the track's stated length is used instead, or no
   * upper limit. Example: at 10 000 ms, seconds = -15 gives -5000, which is clamped to 0, so
   * seekTo(0.0).
   */
  fun seekBy(seconds: Int) = onMain {
    val currentDuration = when {
      player.duration > 0 -> player.duration
      lastTrackDuration > 0 -> (lastTrackDuration * 1000).toLong()
      else -> Long.MAX_VALUE
    }
    val target = (player.currentPosition + seconds * 1000L).coerceAtLeast(0L).coerceAtMost(currentDuration)
    // Goes through seekTo so that in radio mode the seek is sent to the server rather than applied
    // locally.
    seekTo(target / 1000.0)
  }

  fun seekTo(seconds: Double) = onMain {
    val target = (seconds * 1000).toLong().coerceAtLeast(0L)
    if (sourceMode == PlaybackSourceMode.RADIO) {
      // In radio mode the raw seconds are sent, without the zero clamp applied to the local
      // target.
      client.sendSeek(seconds)
    } else {
      player.seekTo(target)
    }
    addDebugEvent("seek ${"%.1f".format(seconds)}s")
    publishSnapshot()
  }

  /**
   * Pauses and rewinds the local player in both modes; in radio mode it also asks the room to
   * pause and seek to 0.
   */
  fun stopPlayback() = onMain {
    player.pause()
    player.seekTo(0L)
    lastPaused = true
    if (sourceMode == PlaybackSourceMode.RADIO) {
      client.sendAction("pause")
      client.sendSeek(0.0)
    }
    addDebugEvent("stop")
    publishSnapshot()
  }

  /**
   * Turns off reconnects, empties the player and clears the track state. The final snapshot is
   * published before the service stops itself.
   */
  fun stopPlaybackAndExit() = onMain {
    intentionalDisconnect = true
    mainHandler.removeCallbacks(reconnectRunnable)
    client.close()
    player.pause()
    player.stop()
    player.clearMediaItems()
    currentTrackId = null
    localLibraryIndex = -1
    lastPaused = true
    lastTrackTitle = "Stopped"
    lastTrackDuration = 0.0
    lastServerTimestampMs = 0L
    lastStateRealtimeMs = 0L
    lastStatus = "Stopped"
    addDebugEvent("stop and exit")
    publishSnapshot()
    pauseAllPlayersAndStopSelf()
    stopSelf()
  }

  fun cyclePlaybackMode() = onMain {
    if (!requireSignedIn("Sign in to control rooms")) return@onMain
    // Example: "repeat-one" is at index 2, so the next mode is "shuffle"; from "shuffle" at 3, (3
    // + 1) % 4 wraps to "once".
    val index = playbackModes.indexOf(playbackMode).coerceAtLeast(0)
    val next = playbackModes[(index + 1) % playbackModes.size]
    playbackMode = next
    if (sourceMode == PlaybackSourceMode.RADIO) {
      val channelId = currentChannelId
      if (channelId == null) {
        lastStatus = "No channel"
        publishSnapshot()
        return@onMain
      }
      // playbackMode has already been changed locally; the next onChannelState overwrites it with
      // the server's value.
      client.setPlaybackMode(channelId, next)
    } else {
      applyLocalPlaybackMode()
      lastStatus = "Mode ${modeLabel(next)}"
    }
    publishSnapshot()
  }

  fun queueCurrentTrack(playNext: Boolean) = onMain {
    // getOrNull(-1) returns null, so with no radio track and no library choice the status becomes
    // "No track".
    val trackId = currentTrackId ?: libraryTracks.getOrNull(localLibraryIndex)?.id
    if (trackId == null) {
      lastStatus = "No track"
      publishSnapshot()
      return@onMain
    }
    queueTrackIds(listOf(trackId), playNext)
  }

  fun queueTrack(track: Track, playNext: Boolean) = onMain {
    queueTrackIds(listOf(track.id), playNext)
  }

  fun addPlaylistToQueue(playlist: Playlist, playNext: Boolean) = onMain {
    if (playlist.trackIds.isEmpty()) {
      lastStatus = "Empty playlist"
      publishSnapshot()
      return@onMain
    }
    queueTrackIds(playlist.trackIds, playNext)
  }

  fun queueTrackIds(trackIds: List<String>, playNext: Boolean) = onMain {
    if (!requireSignedIn("Sign in to change the room queue")) return@onMain
    // Same fallback order as ensureRadioMode: current channel, then the default one, then the
    // first. The choice is stored as the current channel.
    val channelId = currentChannelId ?: lastChannels.firstOrNull { it.isDefault }?.id ?: lastChannels.firstOrNull()?.id
    if (channelId == null) {
      lastStatus = "No channel"
      publishSnapshot()
      return@onMain
    }
    currentChannelId = channelId
    // playNext inserts right after the current queue position; for example, current index 3 gives
    // index 4. Otherwise null is passed and no position is given.
    val index = if (playNext) (lastCurrentIndex + 1).coerceAtLeast(0) else null
    client.addTracksToQueue(channelId, trackIds, index)
    publishSnapshot()
  }

  fun jumpToQueueIndex(index: Int) = onMain {
    if (!requireSignedIn("Sign in to control rooms")) return@onMain
    // The bounds check uses the last queue received from the server, which may lag behind the
    // room.
    if (index !in lastQueue.indices) return@onMain
    client.sendJump(index)
    lastStatus = "Jumping"
    publishSnapshot()
  }

  fun removeQueueIndex(index: Int) = onMain {
    if (!requireSignedIn("Sign in to change the room queue")) return@onMain
    val channelId = currentChannelId
    if (channelId == null) {
      lastStatus = "No room"
      publishSnapshot()
      return@onMain
    }
    if (index !in lastQueue.indices) return@onMain
    client.removeTracksFromQueue(channelId, listOf(index))
    publishSnapshot()
  }

  override fun onStatus(message: String) = onMain {
    // In library mode the socket was closed on purpose, so its "Disconnected" message is replaced
    // by a library status.
    if (sourceMode == PlaybackSourceMode.LIBRARY && message == "Disconnected") {
      lastStatus = if (libraryLoaded) "Library" else "Loading library"
      publishSnapshot()
      return@onMain
    }
    lastStatus = message
    if (message == "Disconnected" && sourceMode == PlaybackSourceMode.RADIO && !intentionalDisconnect) {
      scheduleReconnect()
    }
    publishSnapshot()
  }

  override fun onDebug(message: String) = onMain {
    addDebugEvent(message)
    publishSnapshot()
  }

  override fun onError(message: String) = onMain {
    if (sourceMode == PlaybackSourceMode.LIBRARY && intentionalDisconnect) {
      lastStatus = if (libraryLoaded) "Library" else "Loading library"
      addDebugEvent("local mode ignored websocket error: $message")
      publishSnapshot()
      return@onMain
    }
    // Error text that looks like an auth failure (401, 403 or "denied") while no user is signed in
    // is shown as "Sign in required".
    lastStatus = if (!hasSignedInUser() && (message.contains("401") || message.contains("403") || message.contains("denied", ignoreCase = true))) {
      "Sign in required"
    } else {
      message
    }
    addDebugEvent("ERROR $message")
    if (sourceMode == PlaybackSourceMode.RADIO && !intentionalDisconnect) {
      // scheduleReconnect removes any pending run first, so an error followed by a disconnect
      // leaves only one reconnect queued.
      scheduleReconnect()
    }
    publishSnapshot()
  }

  override fun onChannels(channels: List<ChannelInfo>) = onMain {
    if (!hasSignedInUser()) {
      lastStatus = "Sign in required"
      publishSnapshot()
      return@onMain
    }
    lastChannels = channels
    val target = currentChannelId ?: channels.firstOrNull { it.isDefault }?.id ?: channels.firstOrNull()?.id
    // Joins only when no channel is chosen yet, so a refreshed channel list does not rejoin or
    // interrupt the current room.
    if (target != null && currentChannelId == null && sourceMode == PlaybackSourceMode.RADIO) {
      joinChannel(target)
    } else {
      publishSnapshot()
    }
  }

  override fun onLibrary(tracks: List<Track>) = onMain {
    libraryTracks = tracks
    libraryLoaded = true
    if (sourceMode == PlaybackSourceMode.LIBRARY && lastTrackTitle == "No track") {
      lastStatus = "Library ready"
    }
    publishSnapshot()
  }

  override fun onPlaylists(playlists: PlaylistBundle) = onMain {
    myPlaylists = playlists.mine
    sharedPlaylists = playlists.shared
    playlistsLoaded = true
    val allPlaylists = allPlaylists()
    // The selection is kept if that playlist still exists, otherwise the first playlist is chosen;
    // its detail is requested again on every refresh.
    if (selectedPlaylistId == null || allPlaylists.none { it.id == selectedPlaylistId }) {
      selectedPlaylistId = allPlaylists.firstOrNull()?.id
      selectedPlaylist = null
    }
    selectedPlaylistId?.let(client::loadPlaylist)
    publishSnapshot()
  }

  override fun onPlaylistDetail(playlist: Playlist) = onMain {
    selectedPlaylist = playlist
    selectedPlaylistId = playlist.id
    publishSnapshot()
  }

  override fun onSwitched(channelId: String) = onMain {
    currentChannelId = channelId
    lastStatus = "Tuned"
    publishSnapshot()
  }

  override fun onAuth(user: UserSession?) = onMain {
    currentUser = user
    authState = when {
      user == null -> AuthState.SIGNED_OUT
      user.isGuest -> AuthState.GUEST
      else -> AuthState.SIGNED_IN
    }
    // A null user and a guest are both blocked: the socket is closed on purpose and playback
    // pauses.
    if (!hasSignedInUser()) {
      intentionalDisconnect = true
      client.close()
      player.pause()
      lastPaused = true
      lastStatus = if (authState == AuthState.GUEST) "Sign in required" else "Signed out"
      addDebugEvent("auth blocked guest=${user?.isGuest == true}")
      publishSnapshot()
      return@onMain
    }
    val signedInUser = currentUser ?: return@onMain
    intentionalDisconnect = false
    reconnectAttempts = 0
    lastStatus = "Signed in as ${signedInUser.username}"
    addDebugEvent("auth user=${signedInUser.username}")
    publishSnapshot()
    // The library is loaded only once while libraryLoaded stays true; playlistsLoaded is reset by
    // signOut and connectToServer, so playlists reload after those.
    client.loadChannels()
    if (!libraryLoaded) client.loadLibrary()
    if (!playlistsLoaded) client.loadPlaylists()
  }

  override fun onChannelState(state: ChannelState) = onMain {
    // Room updates are ignored in library mode. A received state proves the connection is alive,
    // so the backoff count resets and any pending reconnect is cancelled.
    if (sourceMode != PlaybackSourceMode.RADIO) return@onMain
    reconnectAttempts = 0
    mainHandler.removeCallbacks(reconnectRunnable)
    // Blank channel id, name or mode fields keep the previous value or fall back to a default.
    currentChannelId = state.channelId.ifBlank { currentChannelId }
    lastChannelName = state.channelName.ifBlank { "Channel" }
    lastPaused = state.paused
    playbackMode = state.playbackMode.ifBlank { playbackMode }
    // A state without a queue keeps the previous queue and its loaded flag.
    state.queue?.let {
      lastQueue = it
      lastQueueLoaded = true
    }
    lastCurrentIndex = state.currentIndex
    // Seconds to ms, for example 12.345 becomes 12345; negative values are clamped to 0.
    lastServerTimestampMs = (state.currentTimestamp * 1000.0).toLong().coerceAtLeast(0L)
    lastStateRealtimeMs = SystemClock.elapsedRealtime()
    val track = state.track
    if (track == null) {
      currentTrackId = null
      lastTrackTitle = "No track"
      lastTrackDuration = 0.0
      player.pause()
      publishSnapshot()
      return@onMain
    }
    lastTrackTitle = track.title
    lastTrackDuration = track.duration
    val targetPositionMs = lastServerTimestampMs
    // A new track is loaded at the server's position and then follows the paused flag; no drift
    // check is needed on this path.
    if (currentTrackId != track.id) {
      currentTrackId = track.id
      player.setMediaItem(buildMediaItem(track), targetPositionMs)
      player.prepare()
      if (state.paused) player.pause() else player.play()
      publishSnapshot()
      return@onMain
    }
    // Same track: only resync when the local position is off by two seconds or more.
    if (abs(player.currentPosition - targetPositionMs) >= 2000) {
      // Example: local 10 000 ms against server 11 500 ms differs by 1500 ms, so no seek is made.
      player.seekTo(targetPositionMs)
    }
    if (state.paused && player.isPlaying) {
      player.pause()
    } else if (!state.paused && !player.isPlaying) {
      player.play()
    }
    publishSnapshot()
  }

  /**
   * Runs every 500 ms through ticker, and publishes a snapshot even when nothing changed so that
   * observers see the position move.
   */
  private fun tickPlayback() {
    // Keep the radio stream aligned with the server clock.
    if (sourceMode == PlaybackSourceMode.RADIO && currentTrackId != null && !lastPaused && player.playbackState == Player.STATE_READY) {
      // Example: expected 60 000 ms with the player at 57 500 ms gives a drift of -2500, which is
      // at least 2000 in size, so the player seeks forward.
      val drift = player.currentPosition - expectedPositionMs()
      if (abs(drift) >= 2000) {
        player.seekTo(expectedPositionMs())
        addDebugEvent("service drift correction ${drift}ms")
      }
    }
    if (sourceMode == PlaybackSourceMode.LIBRARY) {
      lastPaused = !player.isPlaying
      // Fills in a missing track length once the player knows the real duration.
      if (player.duration > 0 && lastTrackDuration <= 0.0) {
        lastTrackDuration = player.duration / 1000.0
      }
    }
    publishSnapshot()
  }

  /**
   * Only library mode acts here. "repeat-all" and "shuffle" advance, "repeat-one" restarts the
   * track, and "once" or any other mode stays stopped and marked paused.
   */
  private fun handlePlaybackEnded() {
    if (sourceMode != PlaybackSourceMode.LIBRARY) return
    when (playbackMode) {
      "repeat-all", "shuffle" -> {
        if (libraryTracks.isNotEmpty()) playLibraryTrack(nextLibraryIndex())
      }
      "repeat-one" -> {
        player.seekTo(0L)
        player.play()
      }
      else -> {
        lastPaused = true
        publishSnapshot()
      }
    }
  }

  private fun scheduleReconnect() {
    // Without a channel there is nothing to rejoin, so no reconnect is scheduled.
    if (currentChannelId == null) return
    mainHandler.removeCallbacks(reconnectRunnable)
    // Linear backoff, capped at 30 seconds.
    val delayMs = 3000L * (reconnectAttempts + 1L)
    val capped = delayMs.coerceAtMost(30000L)
    addDebugEvent("schedule reconnect in ${capped}ms")
    mainHandler.postDelayed(reconnectRunnable, capped)
  }

  private fun jumpRadio(delta: Int) {
    if (lastQueue.isEmpty()) return
    // Wraps in both directions: with 5 items at index 0, delta -1 gives (0 - 1 + 5) % 5 = 4.
    val target = (lastCurrentIndex + delta + lastQueue.size) % lastQueue.size
    client.sendJump(target)
  }

  private fun applyLocalPlaybackMode() {
    player.repeatMode = if (playbackMode == "repeat-one") Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    player.shuffleModeEnabled = playbackMode == "shuffle"
  }

  /**
   * Returns -1 for an empty library, so callers check isNotEmpty first. With no track chosen it
   * starts at 0, otherwise it wraps past the end: with 3 tracks, 2 goes to 0.
   */
  private fun nextLibraryIndex(): Int {
    if (libraryTracks.isEmpty()) return -1
    if (playbackMode == "shuffle" && libraryTracks.size > 1) return randomLibraryIndex()
    return if (localLibraryIndex < 0) 0 else (localLibraryIndex + 1) % libraryTracks.size
  }

  /**
   * Draws again until the index differs from the current track; with at least two tracks, some
   * draw must differ.
   */
  private fun randomLibraryIndex(): Int {
    if (libraryTracks.size <= 1) return 0
    var index = Random.nextInt(libraryTracks.size)
    while (index == localLibraryIndex) {
      index = Random.nextInt(libraryTracks.size)
    }
    return index
  }

  private fun modeLabel(mode: String): String = when (mode) {
    "once" -> "LOOP OFF"
    "repeat-all" -> "LOOP ALL"
    "repeat-one" -> "LOOP ONE"
    "shuffle" -> "SHUFFLE"
    else -> mode.uppercase()
  }

  private fun allPlaylists(): List<Playlist> = myPlaylists + sharedPlaylists

  /**
   * Both the state and the user's own flag must agree; a guest or a session still being checked
   * does not count.
   */
  private fun hasSignedInUser(): Boolean = authState == AuthState.SIGNED_IN && currentUser?.isSignedIn == true

  /**
   * Returns false and shows the given message as the status, so callers can return at once.
   */
  private fun requireSignedIn(message: String): Boolean {
    if (hasSignedInUser()) return true
    lastStatus = message
    addDebugEvent("auth required")
    publishSnapshot()
    return false
  }

  /**
   * The artist line depends on sourceMode when the item is built, so callers set the mode and
   * channel name before building it.
   */
  private fun buildMediaItem(track: Track): MediaItem {
    val metadata = MediaMetadata.Builder()
      .setTitle(track.title)
      .setArtist(if (sourceMode == PlaybackSourceMode.RADIO) lastChannelName else "Blastoise Library")
      .build()
    return MediaItem.Builder()
      .setMediaId(track.id)
      .setUri(SessionStore.trackUrl(track.id))
      .setMediaMetadata(metadata)
      .build()
  }

  // In radio mode, extrapolates the last server position by the time elapsed since it arrived.
  private fun expectedPositionMs(): Long {
    // In library mode the player itself is the reference, which makes the drift zero.
    if (sourceMode == PlaybackSourceMode.LIBRARY) return player.currentPosition
    if (lastStateRealtimeMs == 0L) return 0L
    // Example: server position 30 000 ms received 4000 ms ago while playing gives 34 000 ms; while
    // paused it stays at 30 000 ms.
    return if (lastPaused) lastServerTimestampMs else lastServerTimestampMs + (SystemClock.elapsedRealtime() - lastStateRealtimeMs)
  }

  /**
   * Drift is reported only for a radio track; debugEvents is copied with toList so later changes
   * do not reach a published snapshot.
   */
  private fun publishSnapshot() {
    val expectedMs = expectedPositionMs()
    val currentPositionMs = player.currentPosition
    val driftMs = if (sourceMode == PlaybackSourceMode.RADIO && currentTrackId != null) {
      currentPositionMs - expectedMs
    } else {
      0L
    }
    PlaybackBridge.publish(
      PlaybackSnapshot(
        sourceMode = sourceMode,
        authState = authState,
        currentUser = currentUser,
        status = lastStatus,
        channels = lastChannels,
        libraryTracks = libraryTracks,
        libraryLoaded = libraryLoaded,
        myPlaylists = myPlaylists,
        sharedPlaylists = sharedPlaylists,
        playlistsLoaded = playlistsLoaded,
        selectedPlaylistId = selectedPlaylistId,
        selectedPlaylist = selectedPlaylist,
        currentChannelId = currentChannelId,
        currentTrackId = currentTrackId,
        localLibraryIndex = localLibraryIndex,
        currentRoomListeners = lastChannels.firstOrNull { it.id == currentChannelId }?.listeners ?: emptyList(),
        paused = lastPaused,
        queue = lastQueue,
        queueLoaded = lastQueueLoaded,
        currentIndex = lastCurrentIndex,
        playbackMode = playbackMode,
        channelName = lastChannelName,
        trackTitle = lastTrackTitle,
        trackDuration = lastTrackDuration,
        serverTimestampMs = lastServerTimestampMs,
        stateRealtimeMs = lastStateRealtimeMs,
        expectedPositionMs = expectedMs,
        playerPositionMs = currentPositionMs,
        driftMs = driftMs,
        playbackState = playbackStateLabel(),
        isPlaying = player.isPlaying,
        debugEvents = debugEvents.toList()
      )
    )
  }

  /**
   * Maps the player's state constant to a text label for the snapshot; any unknown value becomes
   * "none".
   */
  private fun playbackStateLabel(): String = when (player.playbackState) {
    Player.STATE_BUFFERING -> "buffering"
    Player.STATE_READY -> "ready"
    Player.STATE_ENDED -> "ended"
    Player.STATE_IDLE -> "idle"
    else -> "none"
  }

  private fun addDebugEvent(message: String) {
    // Uses the device's local time in 24-hour form.
    val stamp = DateFormat.format("HH:mm:ss", System.currentTimeMillis()).toString()
    debugEvents += "$stamp $message"
    // Removes the oldest entries first until at most 8 remain.
    while (debugEvents.size > 8) debugEvents.removeAt(0)
  }

  // Runs the block right away on the main thread, otherwise posts it there.
  private fun onMain(block: () -> Unit) {
    // Called on the main thread, the block runs before onMain returns, so nested calls such as
    // joinChannel from onChannels take effect at once.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
  }
}
