package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import com.squareup.picasso.Picasso
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import java.net.URL

/**
 * Prefetches images into the Picasso cache so they are available later.
 */
internal object PicassoCacheWarmer {
    /**
     * Fetching waits until this Single delivers the Picasso instance.
     */
    private val picasso = Provider.picasso.single.map { it.picasso }
    private val executer = ExecutorPool.cpuExecutor

    /**
     * URLs that have already been handed to Picasso for prefetching, kept in memory only.
     */
    private var seenURLs = mutableSetOf<URL>()

    /**
     * URLs already in seenURLs are skipped. Images are decoded as RGB_565 at low priority, which
     * halves bitmap memory against ARGB_8888 and lets visible loads go first.
     */
    fun precacheImages(urls: List<URL>) {
        executer.execute {
            val unseenURLs = urls.filterTo(mutableListOf()) { it !in seenURLs }
            picasso.subscribeBy { picasso ->
                for (url in unseenURLs) {
                    picasso.load(url.toString())
                        .config(Bitmap.Config.RGB_565)
                        .priority(Picasso.Priority.LOW)
                        .fetch()
                    seenURLs.add(url)
                }
            }
        }
    }
}
