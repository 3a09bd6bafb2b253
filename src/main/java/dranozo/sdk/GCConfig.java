/*
 * Parses the JSON asset DranoZo.config into nested typed sections and keeps the result in the
 * static fields C and instance. setup() reads the asset once and builds everything through the
 * private constructor. The constructor parses the sections in a fixed order, picks the current
 * game by the dranozo slug, then lets a gates config saved in GCState replace the asset's one.
 * Required keys are read with getString, getInt and getJSONObject, so a missing key makes setup
 * throw a GCException. Other code reads C directly, so setup must have run first.
 */
package dranozo.sdk;

import android.content.Context;
import android.os.Build;

import dranozo.sdk.utilities.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The game's configuration, read from the asset DranoZo.config (JSON).
 */
public class GCConfig {
    private static final Log log = new Log("Config");

    /**
     * C and instance point to the same object after a successful setup, and both are null before
     * it.
     */
    public static GCConfig C;
    public static GCConfig instance;

    public DranoZoConfig dranozo;
    public GamesConfig games;
    /**
     * The entry of games whose slug or id equals dranozo.slug, or null when none matches.
     */
    public GamesConfig.GameConfig game;
    public GateConfig gates;
    public GatesConfig gatesconfig;
    public GooglePlayConfig googleplay;
    public AdjustConfig adjust;

    public static class DranoZoConfig {
        public String apiKey;
        public String name;
        public String slug;
        public String mode;
        public String genres;
        public String backgroundVideo;

        DranoZoConfig(JSONObject json) throws JSONException {
            apiKey = json.getString("apiKey");
            name = json.getString("name");
            slug = json.getString("slug");
            mode = json.getString("mode");
            genres = json.getString("genres");
            backgroundVideo = json.getString("backgroundVideo");
        }
    }

    /**
     * The games by slug; get() also finds a game by its id.
     */
    public static class GamesConfig {
        /**
         * Keyed by each game's JSON key, which also becomes that game's slug.
         */
        private final Map<String, GameConfig> bySlug = new HashMap<>();

        public static class GameConfig {
            public String id;
            public String slug;
            public String name;
            public String shortDescription;
            public String backgroundVideoStreamUrl;
            public String androidPackageName;
            /**
             * Maps a gate name, or "" for the whole game, to its list of benefits; it stays empty
             * when the JSON has no subBenefits.
             */
            private final Map<String, String[]> subBenefits = new HashMap<>();
            private String[] legacyContent;

            GameConfig(String slug, JSONObject json) throws JSONException {
                this.slug = slug;
                id = json.getString("id");
                name = json.getString("name");
                shortDescription = json.getString("shortDescription");
                backgroundVideoStreamUrl = json.getString("backgroundVideoStreamUrl");
                androidPackageName = json.getString("androidPackageName");

                JSONObject benefits = json.optJSONObject("subBenefits");
                if (benefits != null) {
                    for (Iterator<String> it = benefits.keys(); it.hasNext(); ) {
                        String key = it.next();
                        subBenefits.put(key, strings(benefits.getJSONArray(key)));
                    }
                }
                // optJSONArray gives null when the key is absent, and strings() turns that into an
                // empty array, so legacyContent is never null.
                legacyContent = strings(json.optJSONArray("legacyContent"));
            }

            /**
             * The benefits a subscription adds, listed for a gate name ("gate.<id>", "timedgate"...)
             * or for the game as a whole (""); none when the config lists none.
             */
            public String[] getSubBenefits(String key) {
                String[] benefits = subBenefits.get(key);
                // A listed key returns the stored array itself; an unlisted key returns a new
                // empty array.
                return benefits != null ? benefits : new String[0];
            }

            /**
             * Whether the gated content was part of the game before it joined DranoZo,
             * so a legacy upgrade unlocks it.
             */
            public static boolean isLegacyContent(String tag) {
                // This method is static and reads C.game, so it needs setup done and a game
                // matched by the slug.
                return Arrays.asList(C.game.legacyContent).contains(tag);
            }
        }

        GamesConfig(JSONObject json) throws JSONException {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String slug = it.next();
                bySlug.put(slug, new GameConfig(slug, json.getJSONObject(slug)));
            }
        }

        /**
         * Example with games {"example": {id "42"}}: get("example") hits the map, while get("42")
         * misses and the scan over all games finds it by id. Any other key returns null.
         */
        public GameConfig get(String key) {
            GameConfig game = bySlug.get(key);
            if (game == null) {
                for (GameConfig g : bySlug.values()) {
                    if (g.id.equals(key)) {
                        return g;
                    }
                }
            }
            return game;
        }
    }

    public static class GateConfig {
        public Map<String, GateType> gateTypes = new HashMap<>();

        public static class GateType {
            public String type;
        }

        GateConfig(JSONObject json) throws JSONException {
            JSONObject types = json.getJSONObject("gateTypes");
            for (Iterator<String> it = types.keys(); it.hasNext(); ) {
                String id = it.next();
                GateType gateType = new GateType();
                // Only the "type" string of each gate type is kept; other keys of the entry are
                // ignored.
                gateType.type = types.getJSONObject(id).getString("type");
                gateTypes.put(id, gateType);
            }
        }
    }

    public static class GatesConfig {
        public enum Type {
            timed,
            hardstartgate
        }

        public enum Position {
            top_left,
            top_right,
            bottom_right
        }

        public Type type;
        public int timedGateSeconds;
        public Position timerPosition;

        public GatesConfig(JSONObject json) throws JSONException {
            // valueOf needs the exact constant name, such as "timed" or "hardstartgate"; any other
            // name throws IllegalArgumentException.
            type = Type.valueOf(json.getString("type"));
            timedGateSeconds = json.getInt("timedGateSeconds");
            timerPosition = Position.valueOf(json.getString("timerPosition"));
        }

        /**
         * Example: type timed, 30 seconds, top_left gives "timed 30s top_left".
         */
        public String getDescription() {
            return type + " " + timedGateSeconds + "s " + timerPosition;
        }
    }

    public static class GooglePlayConfig {
        public Product[] products;
        public ServicesConfig services;

        public static class Product {
            public String ProductID;
        }

        public static class ServicesConfig {
            public String apiKey;
            public String projectId;
            public String applicationId;
            public String projectNumber;
        }

        GooglePlayConfig(JSONObject json) throws JSONException {
            JSONArray items = json.getJSONArray("products");
            // One Product per JSON entry, in the same order; each entry must have a ProductID.
            products = new Product[items.length()];
            for (int i = 0; i < products.length; i++) {
                products[i] = new Product();
                products[i].ProductID = items.getJSONObject(i).getString("ProductID");
            }

            JSONObject s = json.getJSONObject("services");
            services = new ServicesConfig();
            services.apiKey = s.getString("apiKey");
            services.projectId = s.getString("projectId");
            services.applicationId = s.getString("applicationId");
            services.projectNumber = s.getString("projectNumber");
        }
    }

    public static class AdjustConfig {
        public String appToken;
        public String events;

        AdjustConfig(JSONObject json) throws JSONException {
            appToken = json.getString("appToken");
            events = json.getString("events");
        }
    }

    private GCConfig(JSONObject json) throws JSONException {
        dranozo = new DranoZoConfig(json.getJSONObject("dranozo"));
        games = new GamesConfig(json.getJSONObject("games"));
        // games must be built before this line, because the current game is looked up in it by the
        // slug.
        game = games.get(dranozo.slug);
        gates = new GateConfig(json.getJSONObject("gates"));
        gatesconfig = new GatesConfig(json.getJSONObject("gatesconfig"));
        googleplay = new GooglePlayConfig(json.getJSONObject("googleplay"));
        adjust = new AdjustConfig(json.getJSONObject("adjust"));

        // The server sends the gates config (message 1017) only when it changes
        String gatesConfigJSON = GCState.getGatesConfigJSON();
        // An empty string means nothing is saved. Otherwise the saved JSON replaces the asset's
        // gatesconfig entirely, so it must hold all three keys.
        if (!gatesConfigJSON.equals("")) {
            gatesconfig = new GatesConfig(new JSONObject(gatesConfigJSON));
        }
    }

    /**
     * Reads DranoZo.config once; GCState must be set up first.
     */
    public static void setup(Context context) {
        // Once a setup has succeeded, further calls return at once. A failed setup leaves C null,
        // so a later call reads the asset again.
        if (C != null) {
            return;
        }

        try (InputStream is = context.getAssets().open("DranoZo.config")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // The lines are joined back with "\n" and the whole text is parsed as one JSON
                // object.
                sb.append(line).append("\n");
            }
            // C and instance are assigned only after the whole config, including the saved gates
            // config, has been built.
            C = new GCConfig(new JSONObject(sb.toString()));
            instance = C;
            log.info("Loaded config of " + C.dranozo.name);
        } catch (IOException | JSONException e) {
            // IO and JSON errors are rethrown as an unchecked GCException that keeps the cause.
            throw new GCException("Unable to read DranoZo.config", e);
        }
    }

    public GamesConfig.GameConfig getGame() {
        return game;
    }

    public static boolean isEmulator() {
        // Returns true as soon as any one of these Build fields matches its pattern.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.contains("sdk")
                || Build.MODEL.contains("Emulator");
    }

    private static String[] strings(JSONArray array) throws JSONException {
        // A null array gives a length of 0, so the result is an empty array.
        String[] rv = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < rv.length; i++) {
            rv[i] = array.getString(i);
        }
        return rv;
    }
}
