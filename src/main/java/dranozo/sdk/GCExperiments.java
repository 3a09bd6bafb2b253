/*
 * Resolves experiment variation values from three sources in order: a JSON override in GCState,
 * the experiments the server delivered, and the caller's default. setExperiments keeps the
 * server's experiments in memory and as JSON in GCState. load reads that JSON back lazily, so a
 * new session has values before the server answers. Callers that need an answer only once
 * experiments are known queue through waitFor, and setExperiments releases them. get, waitFor and
 * setExperiments are synchronized on the class, so the cache, the known flag and the waiter list
 * change under one lock.
 */
package dranozo.sdk;

import dranozo.sdk.utilities.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class GCExperiments {
    private static final Log log = new Log("Experiments");

    /**
     * Immutable triple of experiment ID, chosen variation ID and the value callers receive.
     */
    public static class Experiment {
        private final String experimentID;
        private final String variationID;
        private final String variationValue;

        public Experiment(String experimentID, String variationID, String variationValue) {
            this.experimentID = experimentID;
            this.variationID = variationID;
            this.variationValue = variationValue;
        }

        public String getExperimentID() {
            return experimentID;
        }

        public String getVariationID() {
            return variationID;
        }

        public String getVariationValue() {
            return variationValue;
        }
    }

    public static Map<String, Experiment> experimentsCache = new HashMap<>();
    /**
     * True once experiments came from the server or from storage; until then waitFor queues its
     * callers.
     */
    private static boolean known = false;
    private static final List<Runnable> waiters = new ArrayList<>();

    /**
     * The variation value of an experiment: an override (JSON {"experimentID": "value"}) first,
     * then the experiments the server sent, else the default.
     */
    public static synchronized String get(String key, String defaultValue) {
        String override = GCState.getExperimentsOverride();
        // A non-empty override wins key by key: with {"QuizEnabled": "Enabled"},
        // get("QuizEnabled", "Disabled") returns Enabled. Keys it lacks fall through to the cache,
        // and a malformed override is logged and ignored.
        if (!override.equals("")) {
            try {
                JSONObject json = new JSONObject(override);
                if (json.has(key)) {
                    return json.getString(key);
                }
            } catch (JSONException e) {
                log.error("Invalid experiments override", e);
            }
        }

        load();
        Experiment experiment = experimentsCache.get(key);
        return experiment != null ? experiment.getVariationValue() : defaultValue;
    }

    /**
     * Calls back with the value at once when the experiments are known, else when they arrive.
     */
    public static synchronized void waitFor(String key, String defaultValue, Consumer<String> callback) {
        load();
        if (known) {
            callback.accept(get(key, defaultValue));
        } else {
            // The queued lambda calls get again when it runs, so an override set in the meantime
            // still takes precedence.
            waiters.add(() -> callback.accept(get(key, defaultValue)));
        }
    }

    public static synchronized void setExperiments(Map<String, Experiment> experiments) {
        experimentsCache = experiments;
        known = true;

        try {
            JSONObject json = new JSONObject();
            for (Experiment experiment : experiments.values()) {
                json.put(experiment.getExperimentID(), new JSONObject()
                        .put("variationID", experiment.getVariationID())
                        .put("variationValue", experiment.getVariationValue()));
            }
            GCState.setExperiments(json.toString());
        } catch (JSONException e) {
            log.error("Unable to store experiments", e);
        }

        // Waiters run while the class lock is held, and their get calls re-enter it.
        for (Runnable waiter : waiters) {
            waiter.run();
        }
        waiters.clear();
    }

    // Reads the experiments stored by an earlier session, once
    private static void load() {
        // Skips when experiments are already known or nothing is stored; on a parse error known
        // stays false, so the next call tries again.
        if (known || GCState.getExperiments().equals("")) {
            return;
        }

        try {
            JSONObject json = new JSONObject(GCState.getExperiments());
            Map<String, Experiment> experiments = new HashMap<>();
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject variation = json.getJSONObject(id);
                experiments.put(id, new Experiment(id, variation.getString("variationID"), variation.getString("variationValue")));
            }
            experimentsCache = experiments;
            known = true;
        } catch (JSONException e) {
            log.error("Invalid stored experiments", e);
        }
    }
}
