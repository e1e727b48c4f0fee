// Stand-in for androidx.media3 (no registry here serves it): the player members PlaybackService uses.
package androidx.media3.common

/**
 * Declares only a small part of media3's Player interface and of its Listener.
 */
interface Player {
    interface Listener {
        fun onPlaybackStateChanged(state: Int) {}

        fun onIsPlayingChanged(isPlaying: Boolean) {}
    }

    val playbackState: Int
    val isPlaying: Boolean
    val currentPosition: Long
    val duration: Long
    var repeatMode: Int
    var shuffleModeEnabled: Boolean

    fun addListener(listener: Listener)

    fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long)

    fun prepare()

    fun play()

    fun pause()

    fun seekTo(positionMs: Long)

    fun stop()

    fun clearMediaItems()

    fun release()

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val REPEAT_MODE_OFF = 0
        const val REPEAT_MODE_ONE = 1
    }
}
