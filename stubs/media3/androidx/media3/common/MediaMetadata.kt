// Stand-in for androidx.media3 (no registry here serves it): a media item's title and artist.
package androidx.media3.common

class MediaMetadata private constructor(val title: CharSequence?, val artist: CharSequence?) {
    class Builder {
        private var title: CharSequence? = null
        private var artist: CharSequence? = null

        fun setTitle(title: CharSequence?) = apply { this.title = title }

        fun setArtist(artist: CharSequence?) = apply { this.artist = artist }

        fun build() = MediaMetadata(title, artist)
    }
}
