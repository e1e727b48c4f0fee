/*
 * Snapshot of a channel's playback and listeners; queue is nullable, so an absent queue stays
 * distinct from an empty list.
 */
package com.prisarex.blastoise

data class ChannelState(
    val track: Track?,
    val currentTimestamp: Double,
    val channelName: String,
    val channelId: String,
    val paused: Boolean,
    val queue: List<Track>?,
    val currentIndex: Int,
    val playbackMode: String,
    val listenerCount: Int,
    val listeners: List<String>
)
