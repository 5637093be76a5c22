package fi.selbenix.common.files

/** A place that holds one blob of bytes. */
interface DataStore {
    /** Null when nothing has been written or the bytes can't be read. */
    fun read(): ByteArray?

    fun write(bytes: ByteArray): Boolean
}
