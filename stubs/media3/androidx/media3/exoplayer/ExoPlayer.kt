// Stand-in for androidx.media3 (no registry here serves it): a plain player with no sound output.
// prepare() fetches the item through the DataSource.Factory off the main thread and reads the
// duration where javax.sound.sampled can; the position follows SystemClock.elapsedRealtime().
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.ByteArrayInputStream
import javax.sound.sampled.AudioSystem

class ExoPlayer private constructor(private val dataSourceFactory: DataSource.Factory?) : Player {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var mediaSourceFactory: DefaultMediaSourceFactory? = null

        fun setMediaSourceFactory(factory: DefaultMediaSourceFactory) = apply { mediaSourceFactory = factory }

        /**
         * Wake mode, audio attributes, audio focus and becoming-noisy handling are accepted and
         * ignored in this stub, while ExoPlayer applies each of them.
         */
        fun setWakeMode(@Suppress("UNUSED_PARAMETER") wakeMode: Int) = this

        fun setAudioAttributes(@Suppress("UNUSED_PARAMETER") attributes: AudioAttributes, @Suppress("UNUSED_PARAMETER") handleAudioFocus: Boolean) = this

        fun setHandleAudioBecomingNoisy(@Suppress("UNUSED_PARAMETER") handle: Boolean) = this

        fun build() = ExoPlayer(mediaSourceFactory?.dataSourceFactory)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Player.Listener>()
    private val endRunnable = Runnable { onReachedEnd() }
    private var mediaItem: MediaItem? = null
    private var loadGeneration = 0
    private var playWhenReady = false
    private var basePositionMs = 0L
    private var baseRealtimeMs = 0L
    private var reportedState = Player.STATE_IDLE
    private var reportedPlaying = false

    override var playbackState = Player.STATE_IDLE
        private set
    override var duration = C.TIME_UNSET
        private set
    override var repeatMode = Player.REPEAT_MODE_OFF
    /**
     * shuffleModeEnabled is stored but never read here, whereas ExoPlayer uses it to order
     * playlist items.
     */
    override var shuffleModeEnabled = false

    override val isPlaying: Boolean
        get() = playWhenReady && playbackState == Player.STATE_READY

    override val currentPosition: Long
        get() {
            val position = if (isPlaying) basePositionMs + SystemClock.elapsedRealtime() - baseRealtimeMs else basePositionMs
            return if (duration > 0) position.coerceAtMost(duration) else position
        }

    override fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) {
        this.mediaItem = mediaItem
        duration = C.TIME_UNSET
        moveTo(startPositionMs.coerceAtLeast(0L), Player.STATE_IDLE)
    }

    override fun prepare() {
        val uri = mediaItem?.uri ?: return
        val factory = dataSourceFactory ?: return
        val generation = ++loadGeneration
        moveTo(basePositionMs, Player.STATE_BUFFERING)
        Thread {
            val loadedDuration = runCatching {
                val bytes = factory.createDataSource().open(uri).use { it.readBytes() }
                runCatching {
                    AudioSystem.getAudioInputStream(ByteArrayInputStream(bytes)).use { audio ->
                        (audio.frameLength * 1000.0 / audio.format.frameRate).toLong()
                    }
                }.getOrDefault(C.TIME_UNSET)
            }
            mainHandler.post {
                if (generation != loadGeneration) return@post
                loadedDuration.onSuccess { duration = if (it > 0) it else C.TIME_UNSET }
                // A failed fetch drops back to STATE_IDLE with no error callback; ExoPlayer also
                // goes idle but reports a PlaybackException through onPlayerError.
                moveTo(basePositionMs, if (loadedDuration.isSuccess) Player.STATE_READY else Player.STATE_IDLE)
            }
        }.start()
    }

    override fun play() {
        basePositionMs = currentPosition
        playWhenReady = true
        moveTo(basePositionMs, playbackState)
    }

    override fun pause() {
        basePositionMs = currentPosition
        playWhenReady = false
        moveTo(basePositionMs, playbackState)
    }

    override fun seekTo(positionMs: Long) {
        val clamped = positionMs.coerceAtLeast(0L).let { if (duration > 0) it.coerceAtMost(duration) else it }
        moveTo(clamped, if (playbackState == Player.STATE_ENDED) Player.STATE_READY else playbackState)
    }

    override fun stop() {
        moveTo(currentPosition, Player.STATE_IDLE)
    }

    override fun clearMediaItems() {
        mediaItem = null
        duration = C.TIME_UNSET
        moveTo(0L, Player.STATE_IDLE)
    }

    override fun release() {
        stop()
        listeners.clear()
    }

    private fun onReachedEnd() {
        // Only REPEAT_MODE_ONE loops here, and any other mode ends the track, including
        // REPEAT_MODE_ALL, which in ExoPlayer wraps to the first item.
        if (repeatMode == Player.REPEAT_MODE_ONE) {
            moveTo(0L, Player.STATE_READY)
        } else {
            moveTo(duration, Player.STATE_ENDED)
        }
    }

    /** Sets the position and state, schedules the end of the track and tells listeners what changed. */
    private fun moveTo(positionMs: Long, state: Int) {
        if (state == Player.STATE_IDLE) loadGeneration++
        basePositionMs = positionMs
        baseRealtimeMs = SystemClock.elapsedRealtime()
        playbackState = state
        mainHandler.removeCallbacks(endRunnable)
        if (isPlaying && duration > 0) mainHandler.postDelayed(endRunnable, (duration - positionMs).coerceAtLeast(0L))
        while (reportedState != playbackState || reportedPlaying != isPlaying) {
            if (reportedState != playbackState) {
                reportedState = playbackState
                listeners.toList().forEach { it.onPlaybackStateChanged(reportedState) }
            } else {
                reportedPlaying = isPlaying
                listeners.toList().forEach { it.onIsPlayingChanged(reportedPlaying) }
            }
        }
    }
}
