/*
 * Converts org.json objects and arrays into the app's model classes. Object mappers read most keys
 * with defaults, so missing fields give fallback values instead of errors, except the required id
 * of channels and playlists. Array helpers run every element through the matching object mapper,
 * and those with a nullable receiver return an empty list for a null array.
 */
package com.prisarex.blastoise

import org.json.JSONArray
import org.json.JSONObject

/**
 * id and title fall back to filename, so a track with only a filename still gets both; title is
 * "Unknown" only when filename is also absent.
 */
fun JSONObject.toTrack(): Track = Track(
    id = optString("id", optString("filename")),
    filename = optString("filename"),
    title = optString("title", optString("filename", "Unknown")),
    duration = optDouble("duration", 0.0)
)

/**
 * getString throws JSONException when id is missing, so one channel without an id fails the whole
 * toChannels conversion.
 */
fun JSONObject.toChannelInfo(): ChannelInfo = ChannelInfo(
    id = getString("id"),
    name = optString("name", "Channel"),
    description = optString("description", ""),
    listenerCount = optInt("listenerCount", 0),
    isDefault = optBoolean("isDefault", false),
    trackCount = optInt("trackCount", 0),
    listeners = optJSONArray("listeners").toStringList()
)

/**
 * paused defaults to true, and queue stays null when the key is absent or not an array rather than
 * becoming an empty list.
 */
fun JSONObject.toChannelState(): ChannelState = ChannelState(
    track = optJSONObject("track")?.toTrack(),
    currentTimestamp = optDouble("currentTimestamp", 0.0),
    channelName = optString("channelName", ""),
    channelId = optString("channelId", ""),
    paused = optBoolean("paused", true),
    queue = optJSONArray("queue")?.let { array ->
        (0 until array.length()).map { index -> array.getJSONObject(index).toTrack() }
    },
    currentIndex = optInt("currentIndex", 0),
    playbackMode = optString("playbackMode", "repeat-all"),
    listenerCount = optInt("listenerCount", 0),
    listeners = optJSONArray("listeners").toStringList()
)

fun JSONObject.toPermission(): Permission = Permission(
    resourceType = optString("resource_type", optString("resourceType", "")),
    // Prefer the snake_case key, fall back to the camelCase one
    resourceId = if (!isNull("resource_id")) {
        optString("resource_id")
    } else if (!isNull("resourceId")) {
        optString("resourceId")
    } else {
        // Both keys absent or JSON null gives a null resourceId.
        null
    },
    permission = optString("permission", "")
)

fun JSONObject.toUserSession(): UserSession {
    // User fields come from a nested user object when present, else from the root, while
    // permissions are always read from the root.
    val user = optJSONObject("user") ?: this
    return UserSession(
        id = user.optInt("id", 0),
        username = user.optString("username", "guest"),
        isAdmin = user.optBoolean("isAdmin", user.optBoolean("is_admin", false)),
        isGuest = user.optBoolean("isGuest", user.optBoolean("is_guest", false)),
        permissions = optJSONArray("permissions").toPermissions()
    )
}

/**
 * shareToken is null when absent or JSON null, and id is required as for channels.
 */
fun JSONObject.toPlaylist(): Playlist = Playlist(
    id = getString("id"),
    name = optString("name", "Playlist"),
    description = optString("description", ""),
    ownerId = optInt("ownerId", 0),
    ownerName = optString("ownerName", ""),
    isPublic = optBoolean("isPublic", false),
    shareToken = if (isNull("shareToken")) null else getString("shareToken"),
    trackIds = optJSONArray("trackIds").toStringList()
)

fun JSONArray.toChannels(): List<ChannelInfo> =
    (0 until length()).map { getJSONObject(it).toChannelInfo() }

fun JSONArray.toTracks(): List<Track> =
    (0 until length()).map { getJSONObject(it).toTrack() }

fun JSONArray?.toPlaylists(): List<Playlist> {
    if (this == null) return emptyList()
    return (0 until length()).map { getJSONObject(it).toPlaylist() }
}

fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    // Blank or missing entries are dropped, so ["a", " ", "b"] becomes ["a", "b"].
    return (0 until length()).mapNotNull { index -> optString(index).takeIf { it.isNotBlank() } }
}

fun JSONArray?.toPermissions(): List<Permission> {
    if (this == null) return emptyList()
    return (0 until length()).map { getJSONObject(it).toPermission() }
}
