// Stand-in for androidx.media3 (no registry here serves it): an HTTP GET through OkHttp with the
// factory's user agent and default request properties.
package androidx.media3.datasource

import java.io.IOException
import java.io.InputStream
import okhttp3.OkHttpClient
import okhttp3.Request

class DefaultHttpDataSource private constructor(
    private val client: OkHttpClient,
    private val userAgent: String?,
    private val requestProperties: Map<String, String>,
) : DataSource {
    override fun open(uri: String): InputStream {
        val request = Request.Builder().url(uri).apply {
            userAgent?.let { header("User-Agent", it) }
            requestProperties.forEach { (name, value) -> header(name, value) }
        }.build()
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            // Any unsuccessful status throws a plain IOException here, while media3's
            // DefaultHttpDataSource throws HttpDataSource.InvalidResponseCodeException, an
            // IOException subtype carrying the response code.
            throw IOException("HTTP ${response.code} for $uri")
        }
        return response.body!!.byteStream()
    }

    class Factory : DataSource.Factory {
        private var userAgent: String? = null
        private var allowCrossProtocolRedirects = false
        private var requestProperties: Map<String, String> = emptyMap()

        fun setUserAgent(userAgent: String?) = apply { this.userAgent = userAgent }

        fun setAllowCrossProtocolRedirects(allow: Boolean) = apply { allowCrossProtocolRedirects = allow }

        fun setDefaultRequestProperties(properties: Map<String, String>) = apply { requestProperties = properties.toMap() }

        override fun createDataSource(): DataSource = DefaultHttpDataSource(
            sharedClient.newBuilder().followSslRedirects(allowCrossProtocolRedirects).build(),
            userAgent,
            requestProperties
        )
    }

    private companion object {
        // newBuilder() clients share this one's connection pool and threads.
        val sharedClient = OkHttpClient()
    }
}
