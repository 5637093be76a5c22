package fi.selbenix.maggio.library.news.asset

import android.webkit.WebResourceResponse
import fi.selbenix.maggio.library.util.LocalFileObserver
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Makes it possible to return a [WebResourceResponse] from the main thread even if the file is not yet on disk.
 */
class NewsLocalFileResponse {
    companion object Factory {
        /**
         * This creates a [WebResourceResponse] that accepts a reference to the target file.
         *
         * If the file is not yet available, the response stream waits for it to appear.
         * The returned [WebResourceResponse] is meant to be used from [WebView.shouldInterceptRequest]
         */
        fun create(filePath: String, mimeType: String, executor: ScheduledExecutorService, callbackExecutor: Executor): WebResourceResponse {
            return WebResourceResponse(
                mimeType,
                null,
                createFileWaitingInputStream(filePath, executor, callbackExecutor),
            )
        }

        /**
         * This method offloads the waiting for files (if necessary) to the given executor and returns an InputStream where disk reads are happening under the hood
         */
        fun createFileWaitingInputStream(filePath: String, executor: ScheduledExecutorService, callbackExecutor: Executor): InputStream {
            val incomingStream = BlockingFileInputStream()
            // The disk check runs on executor after 1 ms, so create never touches the disk on the
            // calling (main) thread.
            executor.schedule(
                {
                    loadFromDisk(filePath, incomingStream, executor, callbackExecutor)
                },
                1,
                TimeUnit.MILLISECONDS,
            )
            // Returned before any file is attached. Reads block until loadFromDisk hands one over,
            // or for up to 60 seconds.
            return incomingStream
        }

        private fun loadFromDisk(
            filePath: String,
            incomingStream: BlockingFileInputStream,
            executor: ScheduledExecutorService,
            callbackExecutor: Executor,
        ) {
            val targetFile = File(filePath)
            // An existing file is attached at once. Otherwise the stream waits on
            // LocalFileObserver, and if onFileFound never runs, reads end with -1 after the
            // timeout.
            if (targetFile.exists()) {
                incomingStream.fileIsOnDisk(targetFile)
            } else {
                // onFileFound attaches the same targetFile that failed the exists check above.
                LocalFileObserver(
                    filePath = filePath,
                    scheduler = executor,
                    callbackExecutor = callbackExecutor,
                    onFileFound = {
                        incomingStream.fileIsOnDisk(targetFile)
                    },
                )
            }
        }
    }
}
