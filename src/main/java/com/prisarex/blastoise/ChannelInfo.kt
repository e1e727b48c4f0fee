/*
 * Holds one channel's summary, and trackCount and listeners default to zero and empty when
 * omitted.
 */
package com.prisarex.blastoise

data class ChannelInfo(
    val id: String,
    val name: String,
    val description: String,
    val listenerCount: Int,
    val isDefault: Boolean,
    val trackCount: Int = 0,
    val listeners: List<String> = emptyList()
)
