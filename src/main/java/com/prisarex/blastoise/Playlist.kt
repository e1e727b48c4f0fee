/*
 * A playlist's owner, visibility, optional share token and ordered track ids.
 */
package com.prisarex.blastoise

data class Playlist(
    val id: String,
    val name: String,
    val description: String,
    val ownerId: Int,
    val ownerName: String,
    val isPublic: Boolean,
    val shareToken: String?,
    val trackIds: List<String>,
)
