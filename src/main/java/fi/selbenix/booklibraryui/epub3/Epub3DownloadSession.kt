/*
 * A handle to a running download that exposes its events and a cancel that stops the job and runs
 * the listener at most once.
 */
package fi.selbenix.booklibraryui.epub3

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow

class Epub3DownloadSession(
  val events: SharedFlow<Epub3DownloadEvent>,
  private val job: Job,
  private var cancelListener: (() -> Unit)? = null
) {
  fun cancel() {
    job.cancel()
    cancelListener?.invoke()
    cancelListener = null
  }
}
