/*
 * Runs a token gate: the player spends a token to buy a block of play time, and a once-per-second
 * timer counts that time down and hands out free tokens. Configuration arrives through
 * GCExperiments, and applyConfig starts the timer only when the Tokens value is not the control
 * group. Each tick on the UI thread closes popups that no longer apply. While the icon window is
 * expanded it offers first-launch or periodic recharge rewards; otherwise it spends a banked
 * second or opens the gate. Claimed rewards are recorded in a comma-separated key=value string
 * held by GCState, read by getState and written back by saveState.
 */
package dranozo.sdk;

import dranozo.sdk.ui.popups.PopupActivity;
import dranozo.sdk.ui.popups.scenes.TokenAwardController;
import dranozo.sdk.ui.popups.scenes.TokenEmptyController;
import dranozo.sdk.ui.popups.scenes.TokenRequiredController;
import dranozo.sdk.utilities.JulianDate;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The constructor only registers for the experiment result, so every field below keeps its default
 * until applyConfig runs.
 */
public class GCTokens {
    /**
     * Callback that edits the parsed token-state map after a reward is credited; grantReward saves
     * whatever it puts there.
     */
    private interface StateUpdater {
        void apply(HashMap<String, String> state);
    }

    /**
     * Stays false until the experiment value arrives; "[control]" keeps it false, and any other
     * value sets it true.
     */
    public boolean enabled = false;
    private boolean iconbased = false;
    private Timer _timer;
    /**
     * Length of the recharge period in hours; it must be positive, since getLastRecharge divides
     * the hour by it.
     */
    private int rechargeEveryHours;
    /**
     * Word plus trailing space spliced into notification and popup text: "daily " for 24, "hourly
     * " for 1, empty for any other period.
     */
    private String rechargeEveryText;
    /**
     * Seconds of play bought with one token; the config gives minutes, so the default "2,5" yields
     * 300.
     */
    private int tokenTime;
    /**
     * Tokens granted per reward, taken from the first field of RechargeTokens.
     */
    private int tokensAwarded;

    GCTokens() {
        setup();
    }

    private void applyConfig(String config) {
        // experiment for controlling availability
        enabled = !"[control]".equals(config);
        iconbased = "IconBased".equals(config);

        // config is # tokens,minutes per token
        final String rechargeConfig = GCExperiments.get("RechargeTokens", "2,5");
        final String[] parts = rechargeConfig.split(",");
        // Example: "3,10" gives 3 tokens and 600 seconds per token; a missing or non-numeric part
        // falls back to 2 tokens or 5 minutes.
        tokensAwarded = tryParseInt(parts[0], 2);
        tokenTime = tryParseInt(parts.length > 1 ? parts[1] : "5", 5) * 60;

        rechargeEveryHours = tryParseInt(GCExperiments.get("RechargeEveryHours", "24"), 24);
        rechargeEveryText = rechargeEveryHours == 24 ? "daily " : rechargeEveryHours == 1 ? "hourly " : "";

        if (enabled) {
            _timer = new Timer();
            // Fires immediately and then every 1000 ms on the Timer's own thread; run hops to the
            // UI thread, so timerOneSecond and the popup fields it touches are used only there.
            _timer.scheduleAtFixedRate(new TimerTask() {
                void tick() {
                    timerOneSecond();
                }

                @Override
                public void run() {
                    DranoZo.getActivity().runOnUiThread(this::tick);
                }
            }, 0, 1000);
        }
    }

    /**
     * Any parse failure, including null or text with spaces, returns the default instead of
     * throwing.
     */
    private int tryParseInt(String s, int defaultValue) {
        int i;
        try {
            i = Integer.parseInt(s);
        } catch (Exception e) {
            i = defaultValue;
        }
        return i;
    }

    /**
     * Determines the last time tokens were recharged: on the hour every rechargeEveryHours hours,
     * or every third minute in cheat mode.
     */
    public int[] getLastRecharge() {
        // determine the last recharge time
        final int[] v = JulianDate.decodeJD(JulianDate.now(), null);
        // Indices 3, 4 and 5 of the decoded date are hour, minute and second, the same order the
        // timestamp format in timerOneSecond uses. Cheat mode example: 14:37:20 becomes 14:36:00.
        if (DranoZo.isCheatMode()) {
            v[5] = 0; // always on the minute
            v[4] = (v[4] / 3) * 3; // every third minute
        } else {
            v[5] = 0; // always on the minute
            v[4] = 0; // zero minutes
            // Rounds the hour down to a period boundary; with 6-hour periods, 14:37:20 becomes
            // 12:00:00 of the same day.
            v[3] = (v[3] / rechargeEveryHours) * rechargeEveryHours; // every X hours
        }
        return v;
    }

    public int getSecondsPerToken() {
        // Cheat mode shortens a token's play time to 30 seconds.
        return DranoZo.isCheatMode() ? 30 : tokenTime;
    }

    public int getSecondsToNextRecharge() {
        double jd = 0;
        if (DranoZo.isCheatMode()) {
            // The next recharge is the last one plus one period in days; 3/1440 is three minutes,
            // used in cheat mode.
            jd = JulianDate.encodeJD(getLastRecharge()) + 3.0/1440;
        } else {
            jd = JulianDate.encodeJD(getLastRecharge()) + rechargeEveryHours / 24.0;
        }
        // Converts the remaining fraction of a day to rounded seconds; for example 0.25 days left
        // gives 21600.
        return (int)Math.round((jd - JulianDate.now()) * 24 * 60 * 60);
    }

    /**
     * Schedules a notification for when the next recharge is due.
     */
    public void scheduleDailyRewardNotification() {
        // schedule the next notification based on the upcoming recharge time
        GCBroadcastReceiver.scheduleNotification(DranoZo.getActivity(), GCBroadcastReceiver.NotificationChannelId.DailyTokens,
                "Your "+rechargeEveryText+(tokensAwarded == 1 ? "token is" : "tokens are")+" ready",
                "Claim your "+rechargeEveryText+"reward",
                R.drawable.logomark,
                getSecondsToNextRecharge() * 1000);
    }

    public void setup() {
        // Called from the constructor; "[control]" is passed as the default value, which is the
        // one value that leaves tokens disabled.
        GCExperiments.waitFor("Tokens", "[control]", this::applyConfig);
    }

    /**
     * Determines if we should pop up gate for the tokens state.
     * The gate will be shown if no additional gate is being shown.
     *
     * @param message Not used.
     * @param callback A callback with the result of the gate.
     */
    public void showGate(String message, DranoZo.GateCompletionCallback callback) {
        // Members and legacy upgrades pass straight through.
        if (GCState.isLegacyUpgrade() || GCState.isFullMember()) {
            callback.onCompleted(true);
        }
        else if (GCState.getTokenSecondsLeft() > 0) {
            // Play time already in the bank also passes without a popup.
            callback.onCompleted(true);
            return;
        }
        else if (GCState.getTokenCount() > 0) {
            // Avoid double call
            if (showingUseToken == null) {
                // The popup's answer goes to onTokenUseResult, which spends the token and reports
                // to the caller. The field stays set until then, so repeated calls while it is
                // open, such as timer ticks, launch nothing and their callbacks are not invoked.
                showingUseToken = new TokenRequiredController(used -> onTokenUseResult(callback, used));
                PopupActivity.Launch(DranoZo.getActivity(), showingUseToken);
            }
        }
        else if (showingEmpty == null) {
            // With no tokens and no time the empty popup is shown once; onEmptyDismissed clears
            // the field and reports whether access was gained while it was open.
            showingEmpty = new TokenEmptyController(() -> onEmptyDismissed(callback));
            PopupActivity.Launch(DranoZo.getActivity(), showingEmpty);
        }
    }

    private int tokensAwarded() {
        return tokensAwarded;
    }

    private int secondsPerToken() {
        return getSecondsPerToken();
    }

    /**
     * Non-null while the matching popup is open; timerOneSecond uses these to close popups whose
     * condition has gone.
     */
    private TokenEmptyController showingEmpty;
    private TokenRequiredController showingUseToken;
    /**
     * True from launching an award popup until its reward is credited; it blocks a second award
     * and the timer-driven gate.
     */
    private boolean showingReward;

    /**
     * Gate callback for gates opened by the timer, where the result needs no handling.
     */
    private static void noop(boolean b) {}

    /**
     * Parses text such as "launched_x=yes,k=v" into a map; pieces without exactly one '=' are
     * dropped, so keys and values cannot contain ',' or '='.
     */
    private HashMap<String,String> getState() {
        final HashMap<String, String> state = new HashMap<>();
        for (String kv : GCState.getTokenState().split(",")) {
            String[] parts = kv.split("=");
            if (parts.length == 2) {
                state.put(parts[0], parts[1]);
            }
        }
        return state;
    }

    /**
     * Writes the map back in the same key=value form getState reads; HashMap order can reorder
     * entries between saves, which getState ignores.
     */
    private void saveState(HashMap<String,String> state) {
        final StringBuffer sb = new StringBuffer();
        for (Map.Entry<String,String> entry : state.entrySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(entry.getKey());
            sb.append('=');
            sb.append(entry.getValue());
        }
        GCState.setTokenState(sb.toString());
    }

    /**
     * Launches the award popup unless one is already pending; nothing is credited until the
     * popup's completion callback runs grantReward.
     */
    private void showRewardView(TokenAwardController.Usage usage, String text, String besides, String counter, int amount, StateUpdater update) {
        if (showingReward) {
            return;
        }
        showingReward = true;
        PopupActivity.Launch(DranoZo.getActivity(),
                new TokenAwardController(usage, text, besides, counter, amount, () -> grantReward(amount, update)));
    }

    /**
     * Credits the tokens, clears the pending flag, then lets the caller record the claim in
     * freshly read state and saves it, so the same reward is not offered again on the next tick.
     */
    private void grantReward(int amount, StateUpdater update) {
        GCState.setTokenCount(GCState.getTokenCount() + amount);
        showingReward = false;
        final HashMap<String, String> state = getState();
        update.apply(state);
        saveState(state);
    }

    private void timerOneSecond() { // ui thread
        // Nothing runs, including the countdown, while DranoZo reports inactive.
        if (!DranoZo.isActive()) {
            return;
        }

        if (DranoZo.iconWindow.isShowingTokenCount()) {
            DranoZo.iconWindow.showTokenCount(GCState.getTokenCount());
        }
        // Closes the empty popup once the player has time, tokens or membership again; its
        // dismissal callback then answers the gate's caller.
        if (showingEmpty != null && (GCState.getTokenSecondsLeft() > 0
                || GCState.getTokenCount() > 0
                || GCState.isLegacyUpgrade()
                || GCState.isFullMember())) {
            showingEmpty.close();
        }
        // Closes the use-token popup with false when it no longer applies: time already banked, no
        // tokens left, or membership gained.
        if (showingUseToken != null && (GCState.getTokenSecondsLeft() > 0
                || GCState.getTokenCount() == 0
                || GCState.isLegacyUpgrade()
                || GCState.isFullMember())) {
            showingUseToken.close(false);
        }
        // Popup clean-up above runs even while other UI is visible; rewards, countdown and gating
        // below wait until it is not.
        if (DranoZo.hasUiVisible()) {
            return;
        }

        if (GCState.isLegacyUpgrade() || GCState.isFullMember()) {
            return;
        }
        if (!GCState.getAppInitialized()) {
            return;
        }
        if (showingReward) {
            return;
        }

        // While the icon window is expanded, reward checks run instead of the countdown, so no
        // banked time is spent.
        if (DranoZo.iconWindow.isExpanded()) {
            final HashMap<String, String> state = getState();
            // This flag marks that the current package has claimed its first-launch reward.
            final String key = "launched_" + DranoZo.getActivity().getApplicationContext().getPackageName();

            final int[] lrc = getLastRecharge();
            // Fixed-width timestamp of the last recharge boundary; a periodic reward is due
            // whenever it differs from the stored last_daily_reward, giving one claim per period.
            final String lr = String.format("%04d-%02d-%02d %02d:%02d:%02d", lrc[0], lrc[1], lrc[2], lrc[3], lrc[4], lrc[5]);

            // No launch flag for this package means its first-launch reward is still unclaimed.
            if (state.get(key) == null) {
                // have they launched any of the other apps?
                boolean hasLaunchedOther = false;
                for (String t : state.keySet()) {
                    if (t.startsWith("launched_")) {
                        hasLaunchedOther = true;
                        break;
                    }
                }

                // first time they've launched this app: do they get a single new tokens bonus,
                // or are they entitled to new user daily tokens?
                if (!hasLaunchedOther) {
                    // bonus for first-time new user
                    showRewardView(TokenAwardController.Usage.Daily,
                            "your " + rechargeEveryText + "reward",
                            "Get started with " + tokensAwarded() + " free " + (tokensAwarded() == 1 ? "token" : "tokens"),
                            "",
                            tokensAwarded(), freshState -> {
                                DranoZo.events().track("Tokens Claimed",
                                        "Reason", "Daily Reward",
                                        "Amount", tokensAwarded());
                                // Setting the launch flag and the period together means the
                                // periodic reward is not also offered for this same period.
                                freshState.put(key, "yes");
                                freshState.put("last_daily_reward", lr);
                            });
                } else {
                    // bonus for already existing and playing an app.
                    showRewardView(TokenAwardController.Usage.NewGame,
                            "you got " + (tokensAwarded() == 1 ? "a token" : "tokens"),
                            "" + tokensAwarded() + (tokensAwarded() == 1 ? " token" : " tokens") + " for trying another Playhouse game",
                            "",
                            tokensAwarded(), freshState -> {
                                DranoZo.events().track("Tokens Claimed",
                                        "Reason", "New Game",
                                        "Amount", tokensAwarded());
                                // Only the launch flag is set here, so if last_daily_reward
                                // differs from the current boundary, the periodic reward follows
                                // on a later tick.
                                freshState.put(key, "yes");
                            });
                }
            } else if (!lr.equals(state.get("last_daily_reward"))) {
                // The reward is being offered now, so the pending recharge notification is
                // removed.
                GCBroadcastReceiver.clearNotification(DranoZo.getActivity(), GCBroadcastReceiver.NotificationChannelId.DailyTokens);

                showRewardView(TokenAwardController.Usage.Daily,
                        "welcome back",
                        "Your " + rechargeEveryText + "free " + (tokensAwarded() == 1 ? "token" : "tokens"),
                        "",
                        tokensAwarded(), freshState -> {
                            DranoZo.events().track("Tokens Claimed",
                                    "Reason", "Daily Reward",
                                    "Amount", tokensAwarded());
                            // Recording the boundary stops this reward from repeating until the
                            // next recharge.
                            freshState.put("last_daily_reward", lr);
                        });
            }
        } else {
            // Spends one banked second per tick; at zero, showGate opens the use-token or empty
            // popup, and its own guards stop duplicates.
            final int timerBank = GCState.getTokenSecondsLeft();
            if (timerBank > 0) {
                GCState.setTokenSecondsLeft(timerBank-1);
            } else if (!showingReward) {
                showGate("", GCTokens::noop);
            }
        }

        // Refreshes the countdown display on every tick that gets this far, including ticks that
        // offered a reward.
        DranoZo.iconWindow.setTimerCountdown(GCState.getTokenSecondsLeft(), GCConfig.GatesConfig.Position.top_right);
    }

    /**
     * Reports success only if time or membership was gained meanwhile; tokens alone give false,
     * and the next gate call then offers the use-token popup.
     */
    private void onEmptyDismissed(DranoZo.GateCompletionCallback callback) {
        showingEmpty = null;
        callback.onCompleted(GCState.getTokenSecondsLeft() > 0 || GCState.isFullMember() || GCState.isLegacyUpgrade());
    }
    private void onTokenUseResult(DranoZo.GateCompletionCallback callback, boolean used) {
        showingUseToken = null;
        // Rechecks the count, since it may have reached zero while the popup was open; one token
        // adds secondsPerToken to whatever time remains, for example 300 with the default config.
        if (used && GCState.getTokenCount() > 0) {
            DranoZo.events().track("Token Used");
            GCState.setTokenCount(GCState.getTokenCount() - 1);
            GCState.setTokenSecondsLeft(GCState.getTokenSecondsLeft() + secondsPerToken());
            callback.onCompleted(true);
        } else {
            callback.onCompleted(false);
        }
    }
}
