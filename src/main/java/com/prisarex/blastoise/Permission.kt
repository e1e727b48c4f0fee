/*
 * Pairs a permission name with a resource type and an optional resource id.
 */
package com.prisarex.blastoise

data class Permission(
    val resourceType: String,
    val resourceId: String?,
    val permission: String,
)
