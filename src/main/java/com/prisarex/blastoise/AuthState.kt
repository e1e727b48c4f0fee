/*
 * Enumerates the four authentication states a session can be in.
 */
package com.prisarex.blastoise

enum class AuthState {
    CHECKING,
    SIGNED_OUT,
    GUEST,
    SIGNED_IN
}
