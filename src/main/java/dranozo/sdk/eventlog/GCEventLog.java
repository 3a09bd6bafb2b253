/*
 * Records analytics events in a local SQLite table and, for external events, also sends them to
 * the Amplitude, Facebook and Adjust integrations. Each track call builds an argument map, assigns
 * a unique millisecond-based id, inserts the row as JSON under processLock and notifies the
 * processing thread, which replays rows to the Delegate. The delegate acknowledges handled events
 * through removeIds, which queues them for deletion, and setDelegate rewinds delivery to the
 * oldest stored event. logCustomGameEvent and logPushToken map game-specific calls onto track.
 */
package dranozo.sdk.eventlog;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dranozo.sdk.integrations.GCAdjust;
import dranozo.sdk.integrations.GCAmplitude;
import dranozo.sdk.integrations.GCFacebook;
import dranozo.sdk.utilities.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class GCEventLog {
    public interface Delegate {
        public void onEvent(Event event, boolean isMore);
    }

    static final String TABLE = "gameclubevents";
    static final Log log = new Log("Eventlog", false, true, true);
    final SQLiteOpenHelper db;

    /**
     * Highest event id already passed to the delegate; EventProcessingThread reads and advances
     * it.
     */
    long startFromId;

    public final GCAmplitude amplitude;
    private final GCFacebook facebook;
    private final GCAdjust adjust;

    /**
     * Guards removeIds, delegate, startFromId and inserts, and is the monitor the processing
     * thread waits on.
     */
    final Object processLock = new Object();
    /**
     * Ids waiting for deletion; the processing thread swaps this set out under the lock.
     */
    HashSet<Long> removeIds = new HashSet<>();
    Delegate delegate;

    public static class Event {
        public final long id;
        public final String name;
        public final Map<String, Object> args;

        public Event(long id, String name, Map<String, Object> args) {
            this.id = id;
            this.name = name;
            this.args = args;
        }
    }

    public GCEventLog(Application application, GCFacebook fb, GCAmplitude amp, GCAdjust adjust, boolean runProcessingThread) {
        // get a local database
        final Context appContext = application.getApplicationContext();
        this.facebook = fb;
        amplitude = amp;
        this.adjust = adjust;
        db = getDatabase(appContext);

        // With false, this instance stores events but starts no thread to pass them to a delegate.
        if (runProcessingThread) {
            new EventProcessingThread(this).start();
        }
    }

    private SQLiteOpenHelper getDatabase(Context context) {
        // The database file is named after the table and created at version 1; id is the integer
        // primary key, so a duplicate id cannot be inserted.
        return new SQLiteOpenHelper(context, GCEventLog.TABLE, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(String.format("CREATE TABLE %s (`id` INTEGER PRIMARY KEY, `name` TEXT NOT NULL, `args` TEXT NOT NULL);", TABLE));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void logCustomGameEvent(String tag, long stepNumber, long errors, long moves,
                                   String category, String name, String subname) {
        final String eventName = String.format("Game %s", tag);
        // Only the listed tags produce events; any other tag is dropped without logging.
        switch (tag) {
            case "onboarding.complete":
                track("Game Onboarding Completed");
                break;

            case "Level Started":
                // Level is the category when one is given, otherwise the step number; category ""
                // with step 4 logs Level "4".
                track(eventName, "Level", "".equals(category) ? stepNumber : category);
                break;

            case "Level Completed":
                // The errors count is reported as Score.
                track(eventName, "Level",
                        "".equals(category) ? stepNumber : category,
                        "Score", errors);
                break;

            case "Mode Tapped":
            case "Mode Played":
                track(eventName, "Game Mode", category);
                break;

            case "Onboarding Step":
                track(eventName, "Step", stepNumber);
                break;

            case "Powerup":
                track(eventName, "Power", category);
                break;

            default:
                break;
        }
    }

    public void logPushToken(String token) {
        log.info("GCM Push token registered: "+token);
        track("Push Token Registered", "Token", token);
    }

    /**
     * Mark these events as completed, and remove them from the database. The processing thread will be signalled.
     */
    public void removeIds(HashSet<Long> ids) {
        synchronized (processLock) {
            removeIds.addAll(ids);
            // Wakes the processing thread if it is waiting, so the deletions run before its next
            // query.
            processLock.notify();
        }
    }

    public void setDelegate(Delegate del) {
        synchronized (processLock) {
            /** Go reset the state of the processing loop to send the earliest logged event to the new delegate */
            startFromId = 0;
            // With startFromId at 0, every event still stored, not yet removed, is sent again to
            // the new delegate.
            delegate = del;
            processLock.notify();
        }
    }

    /** track an event with arguments */
    public long track(String eventName, Object... keyValuePairs) {
        // Stores the event and also sends it to the integrations.
        return track(true, eventName, keyValuePairs);
    }

    public long trackInternalOnly(String eventName, Object... keyValuePairs) {
        // Stores the event for the delegate only; the integrations do not receive it.
        return track(false, eventName, keyValuePairs);
    }

    public void trackUser(String email) {
        facebook.trackUser(email);
        amplitude.onFocus(false);
        // set the user for logging
        Log.setUser(email);
    }

    /** static variables to ensure every event gets a unique ID */
    private static final Object idLock = new Object();
    /**
     * Last id handed out, shared by all instances in the process.
     */
    private static long lastId;


    /**
     * Store a new event. If external is true, log it also to integrations.
     */
    private long track(boolean external, String eventName, Object... keyValuePairs) {
        Map<String, Object> args = new HashMap<>();
        // A lone HashMap is used as the argument map directly; otherwise arguments must alternate
        // String key and value, and an odd count throws IllegalArgumentException.
        if (keyValuePairs.length == 1 && keyValuePairs[0] instanceof HashMap) {
            //noinspection unchecked
            args = (HashMap<String,Object>)keyValuePairs[0];
        }
        else {
            if (keyValuePairs.length % 2 == 1) {
                throw new IllegalArgumentException();
            }
            for (int i = 0; i < keyValuePairs.length; i += 2) {
                final String key = (String) keyValuePairs[i];

                // if val is a primitive, pass it, otherwise convert to string and pass
                Object val = keyValuePairs[i + 1];
                // String, Integer, Double and Float pass through; anything else is stored via
                // toString, so a Long step number 4 becomes "4", and a null value throws.
                if (!(val instanceof String) && !(val instanceof Integer) && !(val instanceof Double) && !(val instanceof Float)) {
                    val = val.toString();
                }

                // set the final value
                args.put(key, val);
            }
        }

        // generate a time-based ID, but ensure it's unique by optionally incrementing
        long id;
        // Two events in the same millisecond t get ids t and t+1, so ids stay unique and
        // increasing within the process; the processing thread also reads them as timestamps to
        // report event age.
        synchronized (idLock) {
            id = System.currentTimeMillis();
            if (id <= lastId) {
                id = lastId + 1;
            }
            lastId = id;
        }
        final JSONObject eventArgs = new JSONObject(args);
        log.info(String.format("%s %s #%d", eventName, eventArgs.toString(), id));
        final Event event = new Event(id, eventName, args);

        // synchronize the database access with the processing thread
        synchronized (processLock) {
            final ContentValues values = new ContentValues();
            values.put("id", event.id);
            values.put("name", event.name);
            // The processing thread parses this JSON back into a map before passing the event on.
            values.put("args", new JSONObject(event.args).toString());
            db.getWritableDatabase().insert(TABLE, null, values);
            // Wakes the processing thread if it is waiting for new rows.
            processLock.notify();
        }
        if (external) {
            // Names starting with "android." skip Amplitude but still go to Facebook and Adjust;
            // Adjust receives only the name.
            if (this.amplitude != null && !event.name.startsWith("android.")) {
                this.amplitude.track(event.name, event.args);
            }
            if (facebook != null) {
                this.facebook.logEvent(event.name, event.args);
            }
            if (adjust != null) {
                adjust.logEvent(event.name);
            }
        }
        // The returned id is also the row's primary key in the table.
        return event.id;
    }

}
