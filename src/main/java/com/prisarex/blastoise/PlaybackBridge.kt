package com.prisarex.blastoise

/**
 * Holds the running PlaybackService, so a caller can reach its public methods, and the latest
 * snapshot it published.
 */
object PlaybackBridge {
    @Volatile private var runningService: PlaybackService? = null

    @Volatile var snapshot: PlaybackSnapshot = PlaybackSnapshot()
        private set

    val service: PlaybackService?
        get() = runningService

    fun setService(service: PlaybackService?) {
        runningService = service
    }

    fun publish(snapshot: PlaybackSnapshot) {
        this.snapshot = snapshot
    }
}
