// Stand-in for androidx.media3 (no registry here serves it): audio attributes, kept as given.
package androidx.media3.common

class AudioAttributes private constructor(val contentType: Int, val usage: Int) {
    class Builder {
        private var contentType = 0
        private var usage = C.USAGE_MEDIA

        fun setContentType(contentType: Int) = apply { this.contentType = contentType }

        fun setUsage(usage: Int) = apply { this.usage = usage }

        fun build() = AudioAttributes(contentType, usage)
    }
}
