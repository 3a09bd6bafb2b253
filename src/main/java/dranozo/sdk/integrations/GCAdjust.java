/*
 * Maps the SDK's event names to Adjust event tokens and forwards events and purchases to Adjust.
 * The constructor parses a comma-separated name:token list from config into the events map and
 * then starts the Adjust SDK. create also turns each attribution change into an "Install
 * Attributed" event in the SDK's event log. logEvent and logRevenue both resolve tokens through
 * getEventToken, which reports each unmapped name once as an internal "Adjust Mapping Missing"
 * event and sends nothing to Adjust for it.
 */
package dranozo.sdk.integrations;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;

import dranozo.sdk.GCConfig;
import dranozo.sdk.DranoZo;
import dranozo.sdk.utilities.Log;

import java.util.HashMap;
import java.util.HashSet;

public class GCAdjust {
    private static Log log = new Log("GCAdjust");
    /**
     * Names already reported as unmapped, so each missing mapping is reported at most once per
     * instance.
     */
    private final HashSet<String> eventsMissing = new HashSet<>();

    /**
     * Event name to Adjust event token; filled in the constructor and only read afterwards.
     */
    private final HashMap<String, String> events;
    private String lastScreen;

    public GCAdjust(Context context, GCConfig.AdjustConfig adjust, boolean inSandbox, OnAttributionChangedListener attributionChangedListener) {
        log.info("Creating instance");
        events = new HashMap<>();
        // An empty string leaves the map empty, so every lookup misses. Example: "Level Up:ab1,
        // payment.purchased:cd2" gives two trimmed entries. Each item must contain a colon, or
        // data[1] throws; text after a second colon is dropped, and a repeated name keeps its last
        // token.
        if (!adjust.events.equals("")) {
            for (String item : adjust.events.split(",")) {
                String[] data = item.split(":");
                events.put(data[0].trim(), data[1].trim());
            }
        }
        // Sandbox builds use Adjust's sandbox environment with verbose logging; otherwise
        // production with warnings only.
        String environment = inSandbox ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(context, adjust.appToken, environment);
        config.setLogLevel(inSandbox ? LogLevel.VERBOSE : LogLevel.WARN);
        // The listener is set on the config before onCreate, so it is part of the configuration
        // Adjust starts with.
        config.setOnAttributionChangedListener(attributionChangedListener);
        Adjust.onCreate(config);
        log.info("Created instance");
    }

    /**
     * Null attribution fields become empty strings so every key is present; GCAmplitude reads all
     * eight with getString when it handles "Install Attributed".
     */
    private static String notnull(String value) {
        return value == null ? "" : value;
    }

    private static void trackInstallAttribution(AdjustAttribution attribution) {
        HashMap<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("Install Tracker Token", notnull(attribution.trackerToken));
        eventProperties.put("Install Tracker Name", notnull(attribution.trackerName));
        eventProperties.put("Install Network", notnull(attribution.network));
        eventProperties.put("Install Campaign", notnull(attribution.campaign));
        eventProperties.put("Install Ad Group", notnull(attribution.adgroup));
        eventProperties.put("Install Creative", notnull(attribution.creative));
        eventProperties.put("Install Click Label", notnull(attribution.clickLabel));
        eventProperties.put("Install Ad ID", notnull(attribution.adid));
        DranoZo.events().track("Install Attributed", eventProperties);
    }

    /**
     * Builds an instance from the global config's Adjust section and routes attribution changes to
     * the SDK event log.
     */
    public static GCAdjust create(Context context, boolean inSandbox) {
        return new GCAdjust(context, GCConfig.C.adjust, inSandbox, attribution -> {
            trackInstallAttribution(attribution);
        });
    }

    /**
     * The two internal event names and any name starting with "android." return null without a
     * lookup. They never reach Adjust and never raise a missing-mapping report, so the report
     * event itself is not looked up.
     */
    private String getEventToken(String name) {
        if (!name.equals("Adjust Mapping Missing")
                && !name.equals("Install Attributed")
                && !name.startsWith("android.")) {
            String eventToken = events.get(name);
            if (eventToken == null && !eventsMissing.contains(name)) {
                eventsMissing.add(name);
                DranoZo.events().trackInternalOnly("Adjust Mapping Missing", "Name", name);
            }
            return eventToken;
        }
        return null;
    }

    /**
     * Lowercases the text, then replaces each run of characters outside a-z, 0-9 and hyphen with
     * one hyphen. Example: "Level Up!" becomes "level-up-". toLowerCase uses the default locale.
     */
    public static String slugify(String string) {
        return string.toLowerCase().replaceAll("(?:[^a-z0-9-]+)", "-");
    }

    public void logEvent(String eventName) {
        String eventToken = getEventToken(eventName);
        if (eventToken != null) Adjust.trackEvent(new AdjustEvent(eventToken));
    }

    /**
     * Revenue is sent only when payment.purchased has a token. The transaction ID becomes Adjust's
     * order ID.
     */
    public void logRevenue(double amount, String currency, String transactionId) {
        String eventToken = getEventToken("payment.purchased");
        if (eventToken != null) {
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            adjustEvent.setRevenue(amount, currency);
            adjustEvent.setOrderId(transactionId);
            Adjust.trackEvent(adjustEvent);
        }
    }
}
