// Stand-in for androidx.media3 (no registry here serves it): the constants PlaybackService uses.
package androidx.media3.common

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val AUDIO_CONTENT_TYPE_MUSIC = 2
    const val USAGE_MEDIA = 1
    const val WAKE_MODE_LOCAL = 1
}
