/*
 * TarIndex indexes a tar archive, which may be AES/CBC encrypted, so that single files can be read
 * without decrypting everything before them. create decodes the hex key and iv and calls scan,
 * which records each file's header offset, size and the iv to decrypt from there. entryStream and
 * entryBytes use one Entry to read one file, while extract and decrypt stream the whole archive
 * from its start with the archive iv. Parcelling writes the file, key, iv, entry count and then
 * each path with its Entry, and CREATOR reads them back in that order.
 */
package fi.selbenix.editions.reader.loading

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.util.StringUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

/**
 * The constructor is private, so instances come only from create or from parcel reading.
 */
class TarIndex private constructor(
    private val file: File,
    private val key: ByteArray?,
    private val iv: ByteArray?,
    val entries: Map<String, Entry>
) : Parcelable {

    companion object {
        /**
         * Create an index from the given file.
         *
         * @param file Tar file to scan
         * @param keyHex Optional AES key
         * @param ivHex  Optional initialization vector, must be provided with [keyHex]
         *
         * @return TarIndex, with no entries if scanning the file failed
         */
        fun create(file: File, keyHex: String?, ivHex: String?): TarIndex {
            val key = keyHex?.let { StringUtils.hexStringToByteArray(it) }
            val iv = ivHex?.let { StringUtils.hexStringToByteArray(it) }

            // An exception inside scan's read loop makes it return null, which becomes an index
            // with no entries instead of an error.
            return TarIndex(file, key, iv, scan(file, key, iv) ?: emptyMap())
        }

        @JvmField
        val CREATOR: Parcelable.Creator<TarIndex> = object : Parcelable.Creator<TarIndex> {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(source: Parcel): TarIndex {
                // Reads must follow writeToParcel's order: file, key, iv, count, then one path and
                // one Entry for each count.
                val file = source.readSerializable() as File
                val key = source.createByteArray()
                val iv = source.createByteArray()
                val size = source.readInt()
                // LinkedHashMap keeps the entries in the order they were written, which is archive
                // order.
                val entries = LinkedHashMap<String?, Entry>(size)
                for (i in 0 until size) {
                    entries[source.readString()] = Entry.CREATOR.createFromParcel(source)
                }

                return TarIndex(file, key, iv, entries as Map<String, Entry>)
            }

            override fun newArray(size: Int): Array<TarIndex?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Entry(
        val path: String,
        val offset: Long,
        val size: Long,
        val fileIv: ByteArray?
    ) : Parcelable {
        companion object CREATOR : Parcelable.Creator<Entry> {
            override fun createFromParcel(source: Parcel): Entry {
                return Entry(
                    source.readString()!!,
                    source.readLong(),
                    source.readLong(),
                    source.createByteArray()
                )
            }

            override fun newArray(size: Int): Array<Entry?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Fields are written in the order createFromParcel reads them: path, both longs, then the
         * iv.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(path)
            dest.writeLong(offset)
            dest.writeLong(size)
            dest.writeByteArray(fileIv)
        }
    }

    /**
     * Returns a stream that provides access to the entry's data
     */
    fun entryStream(entry: Entry): InputStream {
        val fileStream = FileInputStream(file)
        // offset points at a header, which lies on a 512-byte boundary and so on a 16-byte AES
        // block boundary. Decryption can therefore start there when fileIv is the ciphertext block
        // just before it.
        fileStream.skip(entry.offset)
        val cipherStream = stream(fileStream, key, entry.fileIv)
        val entryStream = TarArchiveInputStream(cipherStream)
        // After this, reads give only the current entry's data and end once its size is used up.
        entryStream.nextTarEntry // Advance past the tar header in the resulting stream
        return entryStream
    }

    fun entryBytes(entry: Entry): ByteArray? {
        val stream = entryStream(entry)
        val bufferSize = 8 * 1024
        val buffer = ByteArray(bufferSize)
        // The entry size sets the starting capacity, so a typical file fills the buffer without
        // regrowth.
        val byteStream = ByteArrayOutputStream(entry.size.toInt())

        try {
            var count = 0
            while (count != -1) {
                count = stream.read(buffer, 0, bufferSize)
                if (count >= 0) {
                    byteStream.write(buffer, 0, count)
                }
            }
        } catch (e: Exception) {
            Log.error(e)
            return null
        } finally {
            stream.close()
            byteStream.close()
        }

        return byteStream.toByteArray()
    }

    fun extract(targetDir: File) {
        // Whole-archive reads begin at offset zero, so they use the archive iv, not an entry's iv.
        val cipherStream = stream(
            FileInputStream(file),
            key,
            iv
        )
        val tarStream = TarArchiveInputStream(cipherStream)
        try {
            var tarEntry = tarStream.nextTarEntry
            while (null != tarEntry) {
                if (tarEntry.isDirectory) {
                    resolveEntryFile(targetDir, tarEntry.name).mkdirs()
                } else {
                    val bufferSize = 8 * 1024
                    val buffer = ByteArray(bufferSize)
                    // Each name is checked against the target directory before anything is created
                    // or written.
                    val file = resolveEntryFile(targetDir, tarEntry.name)
                    file.parentFile?.mkdirs()
                    val outStream = FileOutputStream(file)
                    try {
                        var count = 0

                        while (count != -1) {
                            count = tarStream.read(buffer, 0, bufferSize)
                            if (count >= 0) {
                                outStream.write(buffer, 0, count)
                            }
                        }
                    } finally {
                        outStream.close()
                    }
                    Log.verbose("Extracted file: " + tarEntry.name)
                }

                tarEntry = tarStream.nextTarEntry
            }
        } finally {
            tarStream.close()
        }
    }

    /**
     * Example: targetDir /data/x with name "../y" resolves to /data/y. That path does not start
     * with "/data/x/", so an IOException is thrown. A name resolving to /data/x itself is allowed.
     * The added separator keeps /data/xy from passing as being under /data/x.
     */
    private fun resolveEntryFile(targetDir: File, name: String): File {
        val base = targetDir.canonicalFile
        val resolved = File(base, name).canonicalFile
        val basePath = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
        if (resolved != base && !resolved.path.startsWith(basePath)) {
            throw IOException("Tar entry outside target directory: $name")
        }
        return resolved
    }

    /**
     * With a key and iv this writes the decrypted archive bytes; without them it copies the file
     * unchanged.
     */
    fun decrypt(targetFile: File) {
        val cipherStream = stream(
            FileInputStream(file),
            key,
            iv
        )
        val bufferSize = 8 * 1024
        val buffer = ByteArray(bufferSize)
        try {
            // The target is opened inside the outer try, so the input stream is closed even if
            // opening it fails.
            val outStream = FileOutputStream(targetFile)
            try {
                var count = 0

                while (count != -1) {
                    count = cipherStream.read(buffer, 0, bufferSize)
                    if (count >= 0) {
                        outStream.write(buffer, 0, count)
                    }
                }
            } finally {
                outStream.close()
            }
        } finally {
            cipherStream.close()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(file)
        dest.writeByteArray(key)
        dest.writeByteArray(iv)
        dest.writeInt(entries.size)
        entries.forEach {
            dest.writeString(it.key)
            // Each Entry writes itself into the same parcel, which CREATOR reads back through
            // Entry.CREATOR.
            it.value.writeToParcel(dest, flags)
        }
    }
}
