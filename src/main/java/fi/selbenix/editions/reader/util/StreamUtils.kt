/*
 * Reads an InputStream to its end into one byte array. It fills chunks of up to
 * DEFAULT_BUFFER_SIZE bytes, trims any partly filled chunk, and copies all chunks into a single
 * result at the end. The stream is not closed.
 */
package fi.selbenix.editions.reader.util

import java.io.InputStream

/**
 * Largest total size allowed, kept a little under Int.MAX_VALUE.
 */
private const val MAX_BUFFER_SIZE = Int.MAX_VALUE - 8

fun InputStream.richie_readAllBytes(): ByteArray {
     var remaining = Int.MAX_VALUE
     var firstBuf: ByteArray? = null
     var bufs: MutableList<ByteArray>? = null
     var total = 0
     var n: Int
     // Read into chunks until end of stream, collecting them for a final copy
     do {
          val capacity = minOf(remaining, DEFAULT_BUFFER_SIZE)
          var buf = ByteArray(capacity)
          var nread = 0
          while (true) {
               // Once the chunk is full the requested length is 0, so read returns 0 and the loop
               // breaks. A return of -1 means end of stream.
               n = this.read(buf, nread, minOf(capacity - nread, remaining))
               if (n <= 0) {
                    break
               }
               nread += n
               remaining -= n
          }
          if (nread > 0) {
               // Written as a subtraction so that total + nread cannot overflow Int.
               if (MAX_BUFFER_SIZE - total < nread) {
                    throw OutOfMemoryError("Required array size too large")
               }
               if (nread < capacity) {
                    buf = buf.copyOfRange(0, nread)
               }
               total += nread
               if (firstBuf == null) {
                    firstBuf = buf
               } else {
                    if (bufs == null) {
                         bufs = mutableListOf(firstBuf)
                    }
                    bufs.add(buf)
               }
          }
     } while (n >= 0 && remaining > 0)

     // A single chunk is returned without a final copy. For example, a 100-byte stream gives one
     // chunk trimmed to 100 bytes, which is returned as is.
     if (bufs == null) {
          if (firstBuf == null) {
               // An empty stream yields an empty array.
               return ByteArray(0)
          }
          return if (firstBuf.size == total) firstBuf else firstBuf.copyOf(total)
     }

     val result = ByteArray(total)
     var offset = 0
     var left = total
     for (b in bufs) {
          val count = minOf(b.size, left)
          System.arraycopy(b, 0, result, offset, count)
          offset += count
          left -= count
     }
     return result
}
