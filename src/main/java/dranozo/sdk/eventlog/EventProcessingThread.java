/*
 * Background daemon loop that passes stored events to the event log's delegate and deletes events
 * once they are acknowledged. Each pass first drains the pending delete set, then queries rows
 * with an id above startFromId, passes them on, advances startFromId, and waits up to ten seconds.
 * This thread shares removeIds, startFromId and delegate with GCEventLog under processLock, whose
 * notify calls wake the loop early.
 */
package dranozo.sdk.eventlog;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class EventProcessingThread extends  Thread {
    GCEventLog mEventLog;
    public EventProcessingThread(GCEventLog eventlog) {

        mEventLog = eventlog;
        setName("ProcessingThread");
        // Daemon status lets the process exit despite the endless loop.
        setDaemon(true);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void run() {

        while (true) {
            Cursor cur = null;
            try {
                HashSet<Long> removeIds;

                // acquire IDs to remove
                synchronized (mEventLog.processLock) {
                    // Swaps in a fresh set under the lock, so deletes run without holding it while
                    // removeIds keeps adding to the new set.
                    removeIds = mEventLog.removeIds;
                    mEventLog.removeIds = new HashSet<>();
                }
                final SQLiteDatabase database = mEventLog.db.getWritableDatabase();
                for (long id : removeIds) {
                    GCEventLog.log.debug("Deleting event with id " + id);
                    database.delete(GCEventLog.TABLE, "id=?", new String[]{Long.toString(id)});
                }

                // run our synchronized work inside a lock
                synchronized (mEventLog.processLock) {
                    // if we're caught up, then wait for more events
                    GCEventLog.log.debug("Selecting events after id "+ mEventLog.startFromId);
                    cur = database.query(GCEventLog.TABLE,
                            new String[]{"id", "name", "args"},
                            "id>?", new String[]{ Long.toString(mEventLog.startFromId)},
                            null, null, null);
                    // With no newer rows or no delegate, the thread waits for a notify from track,
                    // removeIds or setDelegate; continue still runs finally, which closes this
                    // cursor, and the pass restarts.
                    if (cur.isAfterLast() || mEventLog.delegate == null) {
                        mEventLog.processLock.wait();
                        continue;
                    }
                }

                // process each new event
                while (cur.moveToNext()) {
                    final long id = cur.getLong(0);
                    final String name = cur.getString(1);
                    final String args = cur.getString(2);

                    // unpack the JSON args
                    final JSONObject parsed = new JSONObject(args);
                    final Iterator<String> keys = parsed.keys();
                    final Map<String, Object> argsUnpacked = new HashMap<>();
                    while (keys.hasNext()) {
                        final String key = keys.next();
                        argsUnpacked.put(key, parsed.get(key));
                    }
                    final GCEventLog.Event event = new GCEventLog.Event(id, name, argsUnpacked);

                    // inform the delegate
                    GCEventLog.log.debug(String.format("Passing event id %d (%s) to delegate - Event is %s secs old", event.id, event.name, (System.currentTimeMillis() - event.id)/1000.0));
                    // isMore tells the delegate whether more rows follow in this batch.
                    mEventLog.delegate.onEvent(event, !cur.isLast());
                    // Moving past each delivered id keeps the next query from returning it again;
                    // deletion waits for the delegate to call removeIds.
                    mEventLog.startFromId = event.id;
                }

                // sleep for 10s
                synchronized (mEventLog.processLock) {
                    // Waits up to 10 s, then re-queries; rows not yet removed stay at or below
                    // startFromId and are not resent.
                    mEventLog.processLock.wait(10000);
                }
            }
            catch (Exception e) {
                // Any failure, such as unparsable args JSON or an interrupted wait, is logged, and
                // the loop tries again on its next pass.
                GCEventLog.log.error("Processing thread interrupted!", e);
            }
            finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
    }
}
