package fi.selbenix.editions

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.EditionsConfig
import java.util.UUID

/**
 * The appconfig the issue downloader was set up with.
 */
internal class IssueDownloaderConfigProvider(val config: EditionsConfig)

/**
 * Hears the issue downloader's progress through each download, for the log.
 */
internal class EventListener {
    fun onEvent(uuid: UUID, event: String) {
        Log.debug { "Edition $uuid: $event" }
    }
}
