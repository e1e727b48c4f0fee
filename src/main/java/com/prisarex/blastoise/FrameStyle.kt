package com.prisarex.blastoise

/**
 * Internal to this module, so ThemeSpec can refer to it.
 */
internal enum class FrameStyle {
    PIXEL,
    SERAPH
}
