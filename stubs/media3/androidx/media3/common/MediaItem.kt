// Stand-in for androidx.media3 (no registry here serves it): what the player is to load.
package androidx.media3.common

class MediaItem private constructor(
    val mediaId: String,
    val uri: String?,
    val mediaMetadata: MediaMetadata,
) {
    class Builder {
        private var mediaId = ""
        private var uri: String? = null
        private var mediaMetadata = MediaMetadata.Builder().build()

        fun setMediaId(mediaId: String) = apply { this.mediaId = mediaId }

        fun setUri(uri: String?) = apply { this.uri = uri }

        fun setMediaMetadata(mediaMetadata: MediaMetadata) = apply { this.mediaMetadata = mediaMetadata }

        fun build() = MediaItem(mediaId, uri, mediaMetadata)
    }
}
