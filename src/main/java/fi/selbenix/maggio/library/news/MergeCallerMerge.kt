package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import io.reactivex.Single

/**
 * Merges the feed input with the given merge data (e.g. with a javascript engine).
 */
data class MergeCallerMerge(
    val merge: (strings: List<String>) -> Single<String>,
) {

    companion object {
        /**
         * This interface is passed to the JavaScript engine as a provider which returns data.
         */
        interface JSStringProvider {
            fun getString(): String
        }

        /**
         * Synchronously calls out to the JavaScript engine to merge data and the assets.
         * @param data JSON formatted string which is parsed with JSON.parse in JS
         * @param strings List of raw strings which are provided to JS as strings
         */
        private fun mergeStrings(
            data: String,
            asset: String,
            strings: List<String>,
        ): Single<String> {
            val mergeFailure = Single.error<String>(MergeCaller.Failure.MergeFailure)

            // The body runs at most once. The first non-empty string starts a merge of all
            // strings, empty ones included. If none is non-empty, including an empty list, the
            // original data comes back unchanged.
            for (string in strings) {
                if (string.isNotEmpty()) {
                    val javaScriptEngine = JavaScriptEngine()

                    // Names follow list order. Three strings bind mergeData0 to mergeData2, and
                    // the script receives [parsed feedInput, mergeData0, mergeData1, mergeData2].
                    val mergeDataVariables = strings.indices.map { "mergeData$it" }
                    mergeDataVariables.zip(strings).forEach { (variable, string) ->
                        javaScriptEngine.set(
                            variable,
                            JSStringProvider::class.java,
                            object : JSStringProvider {
                                override fun getString(): String = string
                            },
                        )
                    }
                    javaScriptEngine.set(
                        "feedInput",
                        JSStringProvider::class.java,
                        object : JSStringProvider {
                            override fun getString(): String = data
                        },
                    )

                    // Only feedInput goes through JSON.parse; the mergeData values reach the
                    // asset's merge function as raw strings.
                    val javascript =
                        """
                    $asset
                    var inputs = ${"[JSON.parse(feedInput.getString()), " + mergeDataVariables.map { "$it.getString()" }.joinToString(", ")}];
                    mergeOutput = JSON.stringify(merge(inputs));
            """
                    // Any throw during evaluation becomes a JSException failure instead of
                    // MergeFailure.
                    val result = try {
                        javaScriptEngine.evaluate(javascript) as? String
                    } catch (t: Throwable) {
                        javaScriptEngine.close()
                        return Single.error(MergeCaller.Failure.JSException(t))
                    }
                    // A null, non-string or empty result gives MergeFailure, not the original
                    // data.
                    var mergeResult = mergeFailure
                    try {
                        if (result != null && result.isNotEmpty()) {
                            mergeResult = Single.just(result)
                        }
                        return mergeResult
                    } finally {
                        javaScriptEngine.close()
                    }
                }
            }

            Log.debug("Merge URLs returned empty strings, returning original data")
            return Single.just(data)
        }

        /**
         * Binds data and asset so the merge only needs the fetched strings. The work runs when
         * merge is called, not when the Single is subscribed.
         */
        fun javascriptEngine(data: String, asset: String): MergeCallerMerge =
            MergeCallerMerge { mergeUrls ->
                mergeStrings(
                    data = data,
                    asset = asset,
                    strings = mergeUrls,
                )
            }

    }
}
