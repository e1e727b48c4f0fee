// Stand-in for androidx.media3 (no registry here serves it): hands the player its DataSource.Factory.
package androidx.media3.exoplayer.source

import android.content.Context
import androidx.media3.datasource.DataSource

class DefaultMediaSourceFactory(@Suppress("UNUSED_PARAMETER") context: Context) {
    var dataSourceFactory: DataSource.Factory? = null
        private set

    fun setDataSourceFactory(factory: DataSource.Factory) = apply { dataSourceFactory = factory }
}
