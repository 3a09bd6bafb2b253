/*
 * Holds one ad at a time in memory and mirrors it to GCState as JSON. The constructor restores the
 * saved JSON, load replaces the ad and saves its JSON, and getCurrentAd returns whatever is held.
 * That is null when nothing was saved or restoring failed. Ad.toJSON and Ad.fromJSON define the
 * stored format, so a field added to one must be added to the other.
 */
package dranozo.sdk.ui.ads;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import dranozo.sdk.GCState;
import dranozo.sdk.utilities.Log;

/**
 * Keeps the ad the stream server last delivered (message 1006), saved in GCState so it survives a restart.
 */
public class GCAds {
    private static final Log log = new Log("GCAds", false, true, true);
    /**
     * Volatile so that a load on one thread is seen by getCurrentAd on another.
     */
    private volatile Ad currentAd;

    public GCAds(Context context) {
        final String saved = GCState.getSavedAdMetaData();
        if (saved != null && !saved.isEmpty()) {
            // Any failure, such as a missing required field or an unknown enum name, is logged and
            // leaves currentAd null.
            try {
                currentAd = Ad.fromJSON(new JSONObject(saved));
            } catch (Exception e) {
                log.error("Could not restore the saved ad", e);
            }
        }
    }

    public Ad getCurrentAd() {
        return currentAd;
    }

    public void load(Ad ad) {
        log.info("Loaded ad " + ad.id + " (" + ad.type + ", " + ad.url + ")");
        // The ad is held before saving, so a save that fails still leaves it current for this
        // session.
        currentAd = ad;
        try {
            GCState.setSavedAdMetaData(ad.toJSON().toString());
        } catch (JSONException e) {
            log.error("Could not save the ad", e);
        }
    }

    public static class Ad {
        public enum AdType {
            image,
            video,
            html
        }

        public enum PresentationType {
            fullscreen,
            popup
        }

        public enum ActionType {
            url,
            appstore
        }

        public final String id;
        public final AdType type;
        public final int duration; // seconds the ad should be seen to count as finished
        public final String url;
        public final PresentationType presentation;
        public final ActionType action;
        public final String actionValue;
        public final String title;
        public final String text;

        public Ad(String id, AdType type, int duration, String url, PresentationType presentation, ActionType action, String actionValue, String title, String text) {
            this.id = id;
            this.type = type;
            this.duration = duration;
            this.url = url;
            this.presentation = presentation;
            this.action = action;
            this.actionValue = actionValue;
            this.title = title;
            this.text = text;
        }

        JSONObject toJSON() throws JSONException {
            // Enums are written by name, which fromJSON parses back with valueOf.
            return new JSONObject()
                    .put("id", id)
                    .put("type", type.name())
                    .put("duration", duration)
                    .put("url", url)
                    .put("presentation", presentation.name())
                    .put("action", action.name())
                    .put("actionValue", actionValue)
                    .put("title", title)
                    .put("text", text);
        }

        static Ad fromJSON(JSONObject json) throws JSONException {
            // id, title and text are optional and come back empty when absent. The other fields
            // use getString or getInt and throw JSONException when missing, and valueOf throws
            // IllegalArgumentException for an unknown name such as "gif".
            return new Ad(json.optString("id"),
                    AdType.valueOf(json.getString("type")),
                    json.getInt("duration"),
                    json.getString("url"),
                    PresentationType.valueOf(json.getString("presentation")),
                    ActionType.valueOf(json.getString("action")),
                    json.getString("actionValue"),
                    json.optString("title"),
                    json.optString("text"));
        }
    }
}
