package com.prisarex.blastoise

/**
 * Private to this file, so no other file can refer to it.
 */
private enum class FrameStyle {
    PIXEL,
    SERAPH
}
