package fi.selbenix.common.files

import android.util.AtomicFile
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File

/** Keeps the bytes in a file that is replaced as a whole, so a crash never leaves half a write. */
class AtomicFileDataStore(private val file: File) : DataStore {
    override fun read(): ByteArray? = try {
        if (file.exists() || File(file.path + ".bak").exists()) AtomicFile(file).readFully() else null
    } catch (e: Exception) {
        Log.warn("Could not read $file: $e")
        null
    }

    override fun write(bytes: ByteArray): Boolean = Helpers.saveBytesToDisk(file, bytes)
}
