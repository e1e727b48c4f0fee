// Stand-in for androidx.media3 (no registry here serves it): a session over one player.
package androidx.media3.session

import android.content.Context
import androidx.media3.common.Player

class MediaSession private constructor(val player: Player) {
    class ControllerInfo internal constructor()

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context, private val player: Player) {
        fun build() = MediaSession(player)
    }

    fun release() {}
}
