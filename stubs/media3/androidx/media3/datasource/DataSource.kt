// Stand-in for androidx.media3 (no registry here serves it): a source of media bytes.
package androidx.media3.datasource

import java.io.IOException
import java.io.InputStream

interface DataSource {
    fun interface Factory {
        fun createDataSource(): DataSource
    }

    /** Opens the bytes at [uri]; the caller closes the stream. */
    @Throws(IOException::class)
    fun open(uri: String): InputStream
}
