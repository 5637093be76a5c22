package fi.selbenix.common.rx

import fi.selbenix.common.Log
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

object RxJavaUtils {
    /**
     * Errors that reach no subscriber (for example from a source disposed before it failed) are
     * logged instead of crashing the app; other errors go on to the thread's handler.
     */
    @JvmStatic
    fun setUndeliverableExceptionHandler() {
        RxJavaPlugins.setErrorHandler { error ->
            if (error is UndeliverableException) {
                Log.warn("Undeliverable exception: ${error.cause}")
            } else {
                Thread.currentThread().let { it.uncaughtExceptionHandler?.uncaughtException(it, error) }
            }
        }
    }
}
