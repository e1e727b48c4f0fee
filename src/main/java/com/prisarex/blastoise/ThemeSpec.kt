/*
 * Groups one theme's key, label, colour values, font references, frame style and system bar flag
 * into a single immutable value.
 */
package com.prisarex.blastoise

private data class ThemeSpec(
    val key: String,
    val label: String,
    val bg: Int,
    val panel: Int,
    val panel2: Int,
    val stroke: Int,
    val text: Int,
    val muted: Int,
    val accent: Int,
    val green: Int,
    val amber: Int,
    val red: Int,
    val purple: Int,
    val displayFont: Int,
    val bodyFont: Int,
    val bodyStrongFont: Int,
    val monoFont: Int,
    val frameStyle: FrameStyle,
    val lightSystemBars: Boolean,
)
