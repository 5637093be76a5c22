package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.util.PluralFormatString

/**
 * Where the paywall meter keeps its data.
 */
interface MeterDataStore {
    fun get(key: String): Map<String, Any>?

    fun set(key: String, value: Map<String, Any?>?)
}

/**
 * Runs a task later.
 */
interface ScheduledRunner {
    fun schedule(delayMs: Long, block: () -> Unit)
}

/**
 * Runs the task on the main thread after the delay.
 */
class HandlerRunner : ScheduledRunner {
    private val handler = Handler(Looper.getMainLooper())

    override fun schedule(delayMs: Long, block: () -> Unit) {
        handler.postDelayed({ block() }, delayMs.coerceAtLeast(0))
    }
}

/**
 * The texts of the meter strip: the remaining free articles ("one"/"other" forms with %d) and the
 * get-access button.
 */
data class MeterDisplayConfig(
    @SerializedName("free_articles_text")
    val freeArticlesText: PluralFormatString,
    @SerializedName("get_access_text")
    val getAccessText: String,
)
