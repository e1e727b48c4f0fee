/*
 * Whether the player follows a shared room or plays library tracks locally.
 */
package com.prisarex.blastoise

enum class PlaybackSourceMode {
    RADIO,
    LIBRARY
}
