package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid

/**
 * The intended use case for this is to decorate a player analytics listener.
 */
internal class PlayerProgressAnalyticsEventReceiver(
    private val guid: Guid,
    private val logProgress: () -> Unit
) : PlayerAnalyticsEventListener {
    private var counter = 0

    /**
     * Invokes [logProgress] on every tenth progress event of the book.
     */
    override fun onPlaybackDidProgress(guid: Guid, position: Int) {
        if (guid == this.guid) {
            // Only events for this book count. Events for other guids neither advance nor reset
            // the counter. With the reset to 0, it fires on the 10th, 20th, 30th matching event,
            // and so on.
            if (++counter >= 10) {
                logProgress()
                counter = 0
            }
        }
    }

    // Only the progress events of the book are counted.
    override fun onDidStartPlayback(guid: Guid, position: Int) {}
    override fun onDidEndPlayback(guid: Guid, position: Int) {}
    override fun onDidStartTrackPlayback(trackGuid: Guid, position: Int) {}
    override fun onTrackPlaybackDidProgress(trackGuid: Guid, position: Int) {}
    override fun onDidEndTrackPlayback(trackGuid: Guid, position: Int) {}
}
