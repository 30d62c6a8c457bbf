/*
 * Tests the SQLite event store through WorkerTask. Built with a request, apply(db) reads events
 * for one transport, priority and extras value, up to the store's event limit, and attaches their
 * metadata. Built with a list of ids, call() deletes those rows. Built with a map, call() writes
 * payload error rows. The helpers write straight into the events and event_metadata tables through
 * the store's own writable database. Every test therefore sets up rows without going through the
 * store's API and reads the same tables back.
 */
package app.hiddenapps

import android.content.ContentValues
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WorkerTaskEventStoreTest {
    /**
     * The limit of 3 is the cap that the first test fills up to, and eventLimit names it
     * explicitly.
     */
    private val store = SQLiteEventStore(RuntimeEnvironment.getApplication(), SQLiteEventStore.Config(eventLimit = 3))
    private val db = store.writableDatabase()

    /**
     * Priority is stored as its enum ordinal, extras default to an empty string and the payload is
     * a single byte. The returned value is the new row id that SQLiteDatabase.insert hands back.
     */
    private fun event(priority: Priority, transport: String = "cct", extras: String = ""): Long {
        val values = ContentValues()
        values.put("transport_name", transport)
        values.put("priority", priority.ordinal)
        values.put("extras", extras)
        values.put("payload", byteArrayOf(1))
        return db.insert("events", null, values)
    }

    private fun metadata(eventId: Long, name: String, value: String) {
        db.execSQL("INSERT INTO event_metadata (event_id, name, value) VALUES (?, ?, ?)", arrayOf(eventId, name, value))
    }

    /**
     * List(c.count) advances the cursor exactly once per element, so the result holds every
     * remaining id in ascending order.
     */
    private fun ids() = db.rawQuery("SELECT _id FROM events ORDER BY _id", null).use { c -> List(c.count) { c.moveToNext(); c.getLong(0) } }

    @Test
    fun applyLoadsTheRequestedPriorityThenTopsUpToTheLimitWithMetadata() {
        // Three HIGHEST events differ only in extras or transport, so the request below matches
        // just the first of them.
        val highest = event(Priority.HIGHEST)
        val otherExtras = event(Priority.HIGHEST, extras = "x")
        event(Priority.HIGHEST, transport = "other")
        val defaultFirst = event(Priority.DEFAULT)
        val defaultSecond = event(Priority.DEFAULT)
        // The VERY_LOW event matches on transport and extras, but the limit of 3 is already
        // reached before it.
        event(Priority.VERY_LOW)
        metadata(highest, "country", "NL")
        metadata(highest, "app", "1")

        val request = EventRequest.builder().transportName("cct").priority(Priority.HIGHEST).extras("").build()
        @Suppress("UNCHECKED_CAST")
        val events = WorkerTask(0, store, request).apply(db) as List<StoredEvent>

        // One event of the requested priority, then the limit of 3 is filled from the others in order.
        assertEquals(listOf(highest, defaultFirst, defaultSecond), events.map { it.id })
        // Both metadata rows of the first event come back as one name-to-value map.
        assertEquals(mapOf("country" to "NL", "app" to "1"), events[0].data.metadata)
        // An event with no metadata rows gets an empty map rather than a missing one.
        assertEquals(emptyMap<String, String>(), events[1].data.metadata)

        val extrasRequest = EventRequest.builder().transportName("cct").priority(Priority.HIGHEST).extras("x").build()
        @Suppress("UNCHECKED_CAST")
        val withExtras = WorkerTask(0, SQLiteEventStore(RuntimeEnvironment.getApplication(), SQLiteEventStore.Config(1)), extrasRequest).apply(db) as List<StoredEvent>
        assertEquals(listOf(otherExtras), withExtras.map { it.id })
    }

    @Test
    fun callDeletesListedEventsOrRecordsPayloadErrors() {
        val first = event(Priority.DEFAULT)
        val second = event(Priority.DEFAULT)
        val third = event(Priority.DEFAULT)
        val holder = EventStoreHolder(store, store)

        // An empty id list deletes nothing.
        WorkerTask(1, holder, emptyList<Long>()).call()
        assertEquals(listOf(first, second, third), ids())
        WorkerTask(1, holder, listOf(first, third)).call()
        assertEquals(listOf(second), ids())
        // idList renders ids as a parenthesised, comma-separated list; [4, 5] becomes "(4,5)".
        assertEquals("(4,5)", SQLiteEventStore.idList(listOf(4L, 5L)))

        // Each map entry pairs a transport name with an event id and becomes one payload_errors
        // row. The row is written even for id 9, which no event has.
        WorkerTask(0, holder, hashMapOf("cct" to second.toInt(), "fll" to 9)).call()
        val errors = db.rawQuery("SELECT event_id, transport_name, error FROM payload_errors ORDER BY event_id", null).use { c ->
            List(c.count) { c.moveToNext(); "${c.getLong(0)} ${c.getString(1)} ${c.getString(2)}" }
        }
        assertEquals(listOf("$second cct INVALID_PAYLOD", "9 fll INVALID_PAYLOD"), errors)
    }

    @Test
    fun aDeletedEventsMetadataDoesNotComeBackOnTheNextEvent() {
        // The old event is deleted before the fresh one is inserted. Any of its metadata left
        // behind would surface here if SQLite hands the fresh row the same id again.
        val old = event(Priority.DEFAULT)
        metadata(old, "stale", "yes")
        WorkerTask(1, EventStoreHolder(store, store), listOf(old)).call()
        val fresh = event(Priority.DEFAULT)

        val request = EventRequest.builder().transportName("cct").priority(Priority.DEFAULT).extras("").build()
        @Suppress("UNCHECKED_CAST")
        val events = WorkerTask(0, store, request).apply(db) as List<StoredEvent>
        assertEquals(listOf(fresh), events.map { it.id })
        assertEquals(emptyMap<String, String>(), events[0].data.metadata)
    }
}
