/*
 * Keeps transport events in one SQLite file, events.db at schema version 1, with metadata rows and
 * payload errors tied to an event through event_id. EventRequest selects the rows loadEvents
 * returns by exact match on transport name, priority ordinal and extras string. Loaded events
 * carry the raw payload and empty metadata, and EventData.builder copies that map before adding
 * entries. recordPayloadError opens the writable database itself, while loadEvents works on
 * whichever database the caller passes.
 */
package app.hiddenapps

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Priorities are stored and matched by ordinal, so reordering these constants changes which stored
 * rows a request matches.
 */
enum class Priority { DEFAULT, VERY_LOW, HIGHEST }

enum class PayloadError { INVALID_PAYLOD }

/** Which events to load: one transport, one priority, the same extras. */
class EventRequest(val transportName: String, val priority: Priority, val extras: String) {
    /**
     * Unset fields default to an empty transport name, DEFAULT priority and empty extras, and
     * these only match rows holding exactly those values.
     */
    class Builder {
        private var transportName = ""
        private var priority = Priority.DEFAULT
        private var extras = ""
        fun transportName(transportName: String) = apply { this.transportName = transportName }
        fun priority(priority: Priority) = apply { this.priority = priority }
        fun extras(extras: String) = apply { this.extras = extras }
        fun build() = EventRequest(transportName, priority, extras)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

data class EventMetadata(val name: String, val value: String)

/** An event's payload with its metadata; builder() copies it to add metadata. */
class EventData(val payload: ByteArray, val metadata: Map<String, String>) {
    class Builder(private val payload: ByteArray, private val metadata: MutableMap<String, String>) {
        fun put(name: String, value: String) = apply { metadata[name] = value }
        fun build() = EventData(payload, metadata)
    }

    /**
     * The metadata is copied into a new mutable map, so put on the builder never changes this
     * instance. The payload array itself is shared with the new EventData.
     */
    fun builder() = Builder(payload, metadata.toMutableMap())
}

class StoredEvent(val id: Long, val transportName: String, val data: EventData)

class EventStoreHolder(val eventStore: SQLiteEventStore, val persistentStore: SQLiteEventStore)

/**
 * Events kept in SQLite: the events table, their event_metadata rows, and the payload errors
 * recorded against them.
 */
class SQLiteEventStore(context: Context, val config: Config) :
    SQLiteOpenHelper(context, "events.db", null, 1) {

    class Config(val eventLimit: Int)

    override fun onCreate(db: SQLiteDatabase) {
        /**
         * onCreate runs only when the database does not exist yet. The extras default of '' lets
         * rows inserted without extras match a request with empty extras.
         */
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, transport_name TEXT NOT NULL, " +
                "priority INTEGER NOT NULL, extras TEXT NOT NULL DEFAULT '', payload BLOB)"
        )
        db.execSQL(
            "CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL, " +
                "name TEXT NOT NULL, value TEXT NOT NULL)"
        )
        db.execSQL(
            "CREATE TABLE payload_errors (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL, " +
                "transport_name TEXT NOT NULL, error TEXT NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun writableDatabase(): SQLiteDatabase = super.getWritableDatabase()

    /** At most [limit] events of the request's transport, priority and extras, oldest first. */
    fun loadEvents(db: SQLiteDatabase, request: EventRequest, limit: Int): MutableList<StoredEvent> {
        val events = ArrayList<StoredEvent>()
        // Results are ordered by _id, which AUTOINCREMENT makes ascending with insertion, so the
        // limit keeps the oldest matches. The limit goes in as SQL LIMIT text.
        db.query(
            "events",
            arrayOf("_id", "transport_name", "payload"),
            "transport_name = ? AND priority = ? AND extras = ?",
            arrayOf(request.transportName, request.priority.ordinal.toString(), request.extras),
            null,
            null,
            "_id",
            limit.toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A NULL payload column becomes an empty array, so a loaded StoredEvent never
                // holds a null payload.
                val payload = cursor.getBlob(2) ?: ByteArray(0)
                events += StoredEvent(cursor.getLong(0), cursor.getString(1), EventData(payload, emptyMap()))
            }
        }
        return events
    }

    fun recordPayloadError(eventId: Long, error: PayloadError, transportName: String) {
        val values = ContentValues()
        values.put("event_id", eventId)
        values.put("transport_name", transportName)
        // The constant's name is stored, not its ordinal, so renaming a constant changes the
        // stored text.
        values.put("error", error.name)
        writableDatabase().insert("payload_errors", null, values)
    }

    /**
     * idList turns [1, 2, 3] into (1,2,3), and an empty iterable into ().
     */
    companion object {
        /** "(1,2,3)" for an SQL IN clause. */
        @JvmStatic
        fun idList(ids: Iterable<Long>): String = ids.joinToString(",", "(", ")")
    }
}
