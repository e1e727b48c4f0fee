/*
 * Holds one user's identity, role flags and permissions, which default to an empty list.
 */
package com.prisarex.blastoise

data class UserSession(
    val id: Int,
    val username: String,
    val isAdmin: Boolean,
    val isGuest: Boolean,
    val permissions: List<Permission> = emptyList(),
) {
    /**
     * Computed on each read from isGuest, so isGuest = true gives false.
     */
    val isSignedIn: Boolean
        get() = !isGuest
}
