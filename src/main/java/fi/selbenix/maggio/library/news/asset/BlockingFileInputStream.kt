package fi.selbenix.maggio.library.news.asset

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * An [InputStream] that can be constructed before the underlying file has to be open
 */
internal class BlockingFileInputStream : InputStream() {
    /**
     * Released once, by whichever of bytesAreInMemory or fileIsOnDisk runs first.
     */
    private val latch = CountDownLatch(1)
    private var bufferedInputStream: BufferedInputStream? = null
    private var closed = false

    /**
     * Blocks for up to 60 seconds until the file is available. Returns -1 if it never became available.
     */
    override fun read(): Int {
        if (bufferedInputStream == null) {
            // await returns false on timeout without throwing. The stream is then still null, so
            // -1 is returned and readers see an empty stream.
            latch.await(60, TimeUnit.SECONDS)
        }
        return bufferedInputStream?.read() ?: -1
    }

    /**
     * Blocks for up to 60 seconds until the file is available. Returns -1 if it never became available.
     */
    override fun read(b: ByteArray?): Int {
        if (bufferedInputStream == null) {
            latch.await(60, TimeUnit.SECONDS)
        }
        return bufferedInputStream?.read(b) ?: -1
    }

    /**
     * Blocks for up to 60 seconds until the file is available. Returns -1 if it never became available.
     */
    override fun read(b: ByteArray?, off: Int, len: Int): Int {
        if (bufferedInputStream == null) {
            latch.await(60, TimeUnit.SECONDS)
        }
        return bufferedInputStream?.read(b, off, len) ?: -1
    }

    /**
     * Allows to signal the [InputStream] that it should read from the given bytes instead of a file on disk
     */
    fun bytesAreInMemory(array: ByteArray) {
        // Assign before countDown. The latch makes this write visible to a reader woken by await.
        synchronized(this) {
            if (!closed && bufferedInputStream == null) {
                bufferedInputStream = array.inputStream().buffered()
            }
        }
        if (latch.count > 0) {
            latch.countDown()
        }
    }

    /**
     * Allows for this [InputStream] to read from a local file once it is on disk
     */
    fun fileIsOnDisk(file: File) {
        synchronized(this) {
            if (!closed && bufferedInputStream == null) {
                bufferedInputStream = FileInputStream(file).buffered()
            }
        }
        if (latch.count > 0) {
            latch.countDown()
        }
    }

    override fun close() {
        super.close()
        synchronized(this) {
            closed = true
            bufferedInputStream?.close()
        }
    }
}
