/*
 * Bundles three unrelated jobs, chosen by which interface method is called. apply loads stored
 * events for one request, tops them up to the configured event limit with other priorities, then
 * merges each event's metadata rows into its data. call either records payload errors for a map of
 * events or deletes events by id, depending on requestCode. onComplete starts the in-app review
 * flow once review info is ready. data and eventIds are cast to the types the called method needs,
 * so an instance built for another job fails with a ClassCastException.
 */
package app.hiddenapps

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.belvirio.quickphone.MainActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import java.util.concurrent.Callable
import java.util.function.Function

// Shared by the event store callbacks and the review flow listener; the fields hold different objects per use.
class WorkerTask : Callable<Any?>, Function<Any?, Any?>, OnCompleteListener<ReviewInfo> {

    private val requestCode: Int
    private val data: Any?
    private val eventIds: Any?

    constructor(requestCode: Int, data: Any?, eventIds: Any?) {
        this.requestCode = requestCode
        this.data = data
        this.eventIds = eventIds
    }

    override fun apply(db: Any?): Any? {
        val sqLiteDatabase = db as SQLiteDatabase

        val eventStore = data as SQLiteEventStore
        val limit = eventStore.config.eventLimit


        val specificReq = eventIds as EventRequest


        // The requested priority is loaded first, using the full limit.
        val priorityEvents = eventStore.loadEvents(sqLiteDatabase, specificReq, limit)

        val allPriorities = Priority.values()
        for (priority in allPriorities) {

            // Skips the requested priority, which is already loaded.
            if (priority == specificReq.priority) continue


            val alreadyFetchedCount = priorityEvents.size
            // For example, with a limit of 100 and 60 events loaded, the next priority loads at
            // most 40; once the list reaches the limit, the loop stops.
            val remainingCapacity = eventStore.config.eventLimit - alreadyFetchedCount
            if (remainingCapacity <= 0) break

            // The fallback request copies the transport name and extras and changes only the
            // priority.
            val genericPriorityReq = EventRequest.builder()
                .transportName(specificReq.transportName)
                .priority(priority)
                .extras(specificReq.extras)
                .build()


            val fallbackEvents =
                eventStore.loadEvents(sqLiteDatabase, genericPriorityReq, remainingCapacity)
            priorityEvents.addAll(fallbackEvents)
        }

        val eventMetadataMap: MutableMap<Long, MutableSet<EventMetadata>> = HashMap()

        // For ids 3, 7 and 9, this builds event_id IN (3,7,9).
        val queryBuilder = StringBuilder("event_id IN (")
        for (index in priorityEvents.indices) {
            queryBuilder.append(priorityEvents[index].id)
            if (index < priorityEvents.size - 1) {
                queryBuilder.append(',')
            }
        }
        queryBuilder.append(')')

        val metaCursor: Cursor = sqLiteDatabase.query(
            "event_metadata",
            arrayOf("event_id", "name", "value"),
            queryBuilder.toString(),
            null,
            null,
            null,
            null
        )

        try {
            while (metaCursor.moveToNext()) {
                val eventId = metaCursor.getLong(0)
                // Groups metadata rows by event id, creating a set at the first row seen for each
                // id.
                val metadata = eventMetadataMap.getOrPut(eventId) { HashSet() }

                metadata += EventMetadata(
                    metaCursor.getString(1),
                    metaCursor.getString(2)
                )
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading a row throws.
            metaCursor.close()
        }

        val listIterator = priorityEvents.listIterator()
        while (listIterator.hasNext()) {
            val event = listIterator.next()
            // Events without metadata rows are kept as loaded.
            if (!eventMetadataMap.containsKey(event.id)) continue

            val builder = event.data.builder()
            val matchedMetadata: Set<EventMetadata> = eventMetadataMap[event.id]!!

            for (meta in matchedMetadata) {
                builder.put(meta.name, meta.value)
            }

            val enrichedEvent = StoredEvent(event.id, event.transportName, builder.build())
            // set replaces the event in place, so the order stays: requested priority first, then
            // the others in Priority.values() order.
            listIterator.set(enrichedEvent)
        }

        return priorityEvents
    }

    override fun call(): Any? {
        // Only 1 deletes; every other code records an error for each map entry.
        if (requestCode != 1) {
            val eventStore = (data as EventStoreHolder).eventStore
            val error = PayloadError.INVALID_PAYLOD

            // Each key is a transport name and each value an event id, widened from Int to Long.
            for (entry in eventIds as HashMap<String, Int>) {
                val eventId = entry.value.toLong()
                val transportName = entry.key
                eventStore.recordPayloadError(
                    eventId,
                    error,
                    transportName
                )
            }

        } else {
            val persistentEventStore = (data as EventStoreHolder).persistentStore
            val eventIdsForDeletion = eventIds as Iterable<Long>


            // An empty id collection skips the delete statement.
            if (eventIdsForDeletion.iterator().hasNext()) {
                val deleteSql =
                    "DELETE FROM events WHERE _id in ${SQLiteEventStore.idList(eventIdsForDeletion)}"

                persistentEventStore.writableDatabase().compileStatement(deleteSql).execute()

            }
        }
        return null
    }

    override fun onComplete(task: Task<ReviewInfo>) {
        val reviewManager = data as ReviewManager
        val activity = eventIds as MainActivity
        if (task.isSuccessful) {
            val flow = reviewManager.launchReviewFlow(activity, task.result)
            // The listener is empty, so the review flow's outcome is ignored.
            flow.addOnCompleteListener { }
        } else {
            val exception = task.exception
            // A ReviewException logs its error code, other exceptions print their stack trace, and
            // a null exception does nothing.
            if (exception is ReviewException) {
                Log.e("InAppReview", "Error code: ${exception.errorCode}")
            } else {
                exception?.printStackTrace()
            }
        }
    }
}
