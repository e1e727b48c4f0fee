/*
 * Holds two playlist lists, mine and shared, passed around as one value.
 */
package com.prisarex.blastoise

data class PlaylistBundle(
    val mine: List<Playlist>,
    val shared: List<Playlist>,
)
