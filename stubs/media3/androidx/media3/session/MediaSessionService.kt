// Stand-in for androidx.media3 (no registry here serves it): a service that hands out its session.
package androidx.media3.session

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class MediaSessionService : Service() {
    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

    override fun onBind(intent: Intent?): IBinder? = null

    fun pauseAllPlayersAndStopSelf() {
        onGetSession(MediaSession.ControllerInfo())?.player?.pause()
        stopSelf()
    }
}
