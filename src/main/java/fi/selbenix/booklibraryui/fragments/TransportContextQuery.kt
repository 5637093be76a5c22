/*
 * Loads the transport contexts that have at least one stored event from an SQLite event store.
 * Each row is rebuilt as a TransportContext with its backend name, priority and decoded extras.
 * The same class also supplies a lazy log message, chosen by classId, either from
 * BookDetailsFragment or from ReadBooksListStore. Query results and the log message do not depend
 * on each other.
 */
package fi.selbenix.booklibraryui.fragments

import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore.Function
import com.google.android.datatransport.runtime.util.PriorityMapping
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Log

// classId selects which log message this instance returns
class TransportContextQuery(private val classId: Int) : Function<Any, List<TransportContext>>, Log.LogMessage {
    override fun apply(input: Any): List<TransportContext> {
        // The join with events and DISTINCT together keep only contexts referenced by some event,
        // and each such context appears once even when it has many events. The empty
        // selection-argument array matches the query, which has no placeholders.
        val cursor =
            (input as SQLiteDatabase)
                .rawQuery(
                    "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                    arrayOfNulls<String>(0),
                )

        try {
            val contexts = ArrayList<TransportContext>()
            // The loop reads rows until moveToNext returns false. An empty result therefore
            // returns an empty list.
            while (cursor.moveToNext()) {
                val builder =
                    TransportContext.builder().setBackendName(
                        cursor.getString(1),
                    ).setPriority(PriorityMapping.valueOf(cursor.getInt(2)))
                val str = cursor.getString(3)
                // A null extras column stays null. A non-null one is decoded from Base64 with flag
                // 0, which is Base64.DEFAULT; malformed text makes decode throw
                // IllegalArgumentException.
                builder.setExtras(
                    if (str == null) {
                        null
                    } else {
                        Base64.decode(
                            str,
                            0,
                        )
                    },
                )
                contexts.add(builder.build())
            }
            return contexts
        } finally {
            // Closing in finally releases the cursor even when a decode or build call throws
            // partway through the rows.
            cursor.close()
        }
    }

    override fun message(): String =
        when (classId) {
            // Only 0 selects the fragment's message, and every other value uses the read-books
            // list message.
            0 -> BookDetailsFragment.transportLogMessage()
            else -> ReadBooksListStore.readBooksLogMessage()
        }
}
