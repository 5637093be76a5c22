@file:JvmName("LibraryEventLoggerCreator")

package fi.selbenix.maggio.library.event

import android.content.Context
import fi.selbenix.common.analytics.LibraryEventLogger

/**
 * Instantiates the logger class through its no-argument constructor and calls its onCreate.
 */
@Throws(InstantiationException::class, IllegalAccessException::class)
fun initializeEventLogger(context: Context, eventLoggerClass: Class<*>): LibraryEventLogger? =
    (eventLoggerClass
        .getDeclaredConstructor()
        .newInstance() as LibraryEventLogger)
        .also { it.onCreate(context) }
