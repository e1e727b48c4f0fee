/*
 * Holds a track's id, file name, title and duration as one value.
 */
package com.prisarex.blastoise

data class Track(
    val id: String,
    val filename: String,
    val title: String,
    val duration: Double,
)
