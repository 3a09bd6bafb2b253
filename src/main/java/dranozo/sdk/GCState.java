/*
 * Holds app-wide settings and session data as static accessors over two preference stores, both
 * created once in setup. Each accessor reads or writes a string under a key, usually keyPrefix
 * plus a fixed name, and converts booleans, numbers and dates to and from strings. Some accessors
 * use sharedPreferences directly, while others go through get and set, which use
 * privatePreferences. setup must run before any accessor, because both stores stay null until
 * then. saveTokens fills the session keys from a pipe-delimited string, and hasSession checks
 * those keys and clears the access token when the two session IDs disagree.
 */
package dranozo.sdk;

import android.content.Context;

import dranozo.sdk.preferences.GCPrivatePreferences;
import dranozo.sdk.preferences.GCSharedPreferences;
import dranozo.sdk.utilities.DeviceID;

import java.util.Date;

public class GCState {
    /**
     * Also acts as the "already set up" flag in setup. Any accessor that reaches this store before
     * setup throws a NullPointerException.
     */
    private static GCSharedPreferences sharedPreferences;
    /**
     * Backs get and set, so every accessor written with those helpers depends on it. It is
     * assigned in the same step as sharedPreferences.
     */
    private static GCPrivatePreferences privatePreferences;
    /**
     * Cached by setup and returned by getDeviceIdentifier. It is null until setup has run.
     */
    private static String _deviceIdentifier;
    /**
     * Read on every call, so changing it switches which set of keys later calls use. The deviceid,
     * dranozo.environment and legacyCheckDone keys ignore it.
     */
    public static String keyPrefix = "";

    /**
     * Runs its body only on the first call. Later calls, even with another Context, keep the
     * stores and device identifier from that first call.
     */
    public static void setup(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = new GCSharedPreferences(context);
            privatePreferences = new GCPrivatePreferences(context);

            // The unprefixed "deviceid" key gives one identifier whatever keyPrefix is. A missing
            // value reads as "", and if DeviceID.isValid rejects the stored value, a new one is
            // made and written back so later launches reuse it.
            _deviceIdentifier = sharedPreferences.getValueForKey("deviceid", "");
            if (!DeviceID.isValid(_deviceIdentifier)) {
                _deviceIdentifier = DeviceID.make();
                sharedPreferences.setValueForKey("deviceid", _deviceIdentifier);
            }
        }
    }

    public static String getDeviceIdentifier() {
        return _deviceIdentifier;
    }

    public static void onAppInBackground() {
        sharedPreferences.clearContentProviders();
    }

    /**
     * Not a pure query, because it may blank the access token as a side effect.
     */
    public static boolean hasSession() {
        // True only when all four values are non-empty and both session IDs match. For example,
        // access session "S1" and shared session "S1" with both tokens set gives true.
        var has = !getAccessToken().equals("") && !getAccessTokenSessionID().equals("") &&
                !getSharedSessionToken().equals("") && !getSharedSessionID().equals("") &&
                getAccessTokenSessionID().equals(getSharedSessionID());

        // Whenever the two IDs differ, including when one is empty (say "S1" versus ""), the
        // access token and its session ID are cleared. When both IDs are "", nothing is cleared.
        if (!getAccessTokenSessionID().equals(getSharedSessionID())) {
            setAccessToken("");
            setAccessTokenSessionID("");
        }

        return has;
    }

    /**
     * Returns whether the shared session ID changed, so callers can tell a new or ended session
     * from a repeat save.
     */
    public static boolean saveTokens(String tokens) {
        var previousSharedSessionID = getSharedSessionID();
        // An empty string logs out: it clears the session fields, sets member type to "0", and
        // resets the app-initialized flag only when DranoZo.isMainApp() is true.
        if (tokens.equals("")) {
            setAccessTokenSessionID("");
            setSharedSessionID("");
            setSharedSessionToken("");
            setAccessToken("");
            setGamePausedURL("");
            setMemberType("0");
            setUserID("");
            setHasEmail(false);
            if (DranoZo.isMainApp())
                setAppInitialized(false);
        } else {
            // The pipe is escaped because split takes a regex. parts[0] is never read, and fewer
            // than five parts throws ArrayIndexOutOfBoundsException. Example: "x|S1|T1|A1|1|U7|1"
            // stores session IDs S1, shared token T1, access token A1, member type "1", user U7
            // and hasEmail true. Trailing empty fields are dropped by split, so "x|S1|T1|A1|1||"
            // gives five parts, user "" and hasEmail false.
            var parts = tokens.split("\\|");
            // The same ID goes into both session keys, so hasSession's equality check holds right
            // after a save.
            setAccessTokenSessionID(parts[1]);
            setSharedSessionID(parts[1]);
            setSharedSessionToken(parts[2]);
            setAccessToken(parts[3]);
            setGamePausedURL("");
            setMemberType(parts[4]);
            setUserID(parts.length > 5 ? parts[5] : "");
            setHasEmail(parts.length > 6 && parts[6].equals("1"));
        }

        // For example, a previous "" and a new "S1" gives true, saving "S1" again gives false, and
        // clearing after "S1" gives true.
        return !getSharedSessionID().equals(previousSharedSessionID);
    }

    /* Cheat mode */
    public static boolean isCheatModeEnabled() {
        // Flags of this kind store "1" or "", and any other stored value reads as false.
        return sharedPreferences.getValueForKey(keyPrefix + "cheatmode", "").equals("1");
    }

    public static void setCheatMode(Boolean cheatmode) {
        sharedPreferences.setValueForKey(keyPrefix + "cheatmode", cheatmode ? "1" : "");
    }

    /* Screenshot mode */
    public static boolean isScreenshotMode() {
        return sharedPreferences.getValueForKey(keyPrefix + "screenshotmode", "").equals("1");
    }

    public static void setScreenshotMode(Boolean screenshotMode) {
        sharedPreferences.setValueForKey(keyPrefix + "screenshotmode", screenshotMode ? "1" : "");
    }

    /* MusicVolume */
    public static float getGameMusicVolume(){
        // Defaults to full volume (1.0) when unset. A stored value that is not a number makes
        // parseFloat throw NumberFormatException.
        var volume = get(keyPrefix + "gamemusicvolume", "1.0");
        return Float.parseFloat(volume);
    }

    public static void setGameMusicVolume(float volume){
        // Float.toString output parses back to the same float in the getter.
        var volumeString = Float.toString(volume);
        set(keyPrefix + "gamemusicvolume", volumeString);
    }

    /* Soundfx volume */
    public static float getGameSoundFxVolume(){
        var volume = get(keyPrefix + "gamesoundfxvolume", "1.0");
        return Float.parseFloat(volume);
    }

    public static void setGameSoundFxVolume(float volume){
        var volumeString = Float.toString(volume);
        set(keyPrefix + "gamesoundfxvolume", volumeString);
    }


    /* Force developer mode */
    public static boolean isForceDevMode() {
        return sharedPreferences.getValueForKey(keyPrefix + "forcedevmode", "").equals("1");
    }

    public static void setForceDevMode(Boolean forceDevMode) {
        sharedPreferences.setValueForKey(keyPrefix + "forcedevmode", forceDevMode ? "1" : "");
    }

    /* Last Opened Game*/
    public static String getLastOpenedGame(){
        return sharedPreferences.getValueForKey(keyPrefix + "lastopenedgame", "");
    }

    public static void setLastOpenedGame(String lastOpenedGame){
        sharedPreferences.setValueForKey(keyPrefix + "lastopenedgame", lastOpenedGame);
    }

    /* Force onboarding flow */
    public static boolean getForceOnboarding() {
        return sharedPreferences.getValueForKey(keyPrefix + "forceonboardingflow", "").equals("1");
    }

    public static void setForceOnboarding(Boolean onboardingMode) {
        sharedPreferences.setValueForKey(keyPrefix + "forceonboardingflow", onboardingMode ? "1" : "");
    }

    /* Is legacy upgrade  */
    public static Boolean isLegacyUpgrade() {
        // This flag uses "true" as its marker rather than "1", so the reader and writer must keep
        // the same marker.
        return get(keyPrefix + "legacyupgrade", "").equals("true");
    }

    public static void setIsLegacyUpgrade(boolean legacyUpgrade) {
        set(keyPrefix + "legacyupgrade", legacyUpgrade ? "true" : "");
    }

    /* Is first launch */
    public static boolean getIsFirstLaunchedTracked(){
        return sharedPreferences.getValueForKey(keyPrefix + "firstlaunch","").equals("1");
    }

    public static void setIsFirstLaunchedTracked(boolean isFirstLaunchedTracked){
        sharedPreferences.setValueForKey(keyPrefix + "firstlaunch", isFirstLaunchedTracked ? "1" : "");
    }

    /**
     * Gate config
     */

    public static String getGatesConfigJSON() {
        return get(keyPrefix + "gatesconfigjson", "");
    }

    public static void setGatesConfigJSON(String json) {
        set(keyPrefix + "gatesconfigjson", json);
    }

    /* Has seen welcome message */
    public static boolean getHasSeenWelcomeMessage() {
        return sharedPreferences.getValueForKey(keyPrefix + "seenwelcomemessage", "").equals("1");
    }

    public static void setHasSeenWelcomeMessage(boolean hasSeenWelcomeMessage) {
        // Writes "0" rather than "" for false. The getter compares only with "1", so both read as
        // false.
        sharedPreferences.setValueForKey(keyPrefix + "seenwelcomemessage", hasSeenWelcomeMessage ? "1" : "0");
    }

    /* Has had trial */
    public static boolean getHadTrial() {
        return sharedPreferences.getValueForKey(keyPrefix + "hadtrial", "").equals("true");
    }

    public static void setHadTrial(boolean hasHadTrial) {
        sharedPreferences.setValueForKey(keyPrefix + "hadtrial", hasHadTrial ? "true" : "");
    }

    /* Had paid subscription */
    public static boolean getHadPaidSubscription(){
        return sharedPreferences.getValueForKey(keyPrefix + "hadpaidsubscription", "").equals("true");
    }

    public static void setHadPaidSubscription(boolean hadPaidSubscription){
        sharedPreferences.setValueForKey(keyPrefix + "hadpaidsubscription", hadPaidSubscription ? "true" : "");
    }

    /* Session data */
    public static String getAccessTokenSessionID() {
        // The access-token session ID and access token live in privatePreferences, while the
        // shared session ID and token live in sharedPreferences. hasSession compares values across
        // the two stores.
        return get(keyPrefix + "accesstokensessionid", "");
    }

    public static void setAccessTokenSessionID(String sessionID) {
        set(keyPrefix + "accesstokensessionid", sessionID);
    }

    public static String getSharedSessionID() {
        return sharedPreferences.getValueForKey(keyPrefix + "sharedsessionid", "");
    }

    public static void setSharedSessionID(String sessionID) {
        sharedPreferences.setValueForKey(keyPrefix + "sharedsessionid", sessionID);
    }

    public static String getSharedSessionToken() {
        return sharedPreferences.getValueForKey(keyPrefix + "sharedsessiontoken", "");
    }

    public static void setSharedSessionToken(String sharedSessionToken) {
        sharedPreferences.setValueForKey(keyPrefix + "sharedsessiontoken", sharedSessionToken);
    }

    public static String getAccessToken() {
        return get(keyPrefix + "accesstoken",  "");
    }

    public static void setAccessToken(String accessToken) {
        set(keyPrefix + "accesstoken", accessToken);
    }

    public static String getUserID() {
        return sharedPreferences.getValueForKey(keyPrefix + "userid", "");
    }

    public static void setUserID(String userID) {
        sharedPreferences.setValueForKey(keyPrefix + "userid", userID);
    }

    public static boolean getHasEmail() {
        return sharedPreferences.getValueForKey(keyPrefix + "hasemail", "").equals("true");
    }

    public static void setHasEmail(boolean hasEmail) {
        sharedPreferences.setValueForKey(keyPrefix + "hasemail", hasEmail ? "true" : "");
    }

    public static String getTokenState() {
        return sharedPreferences.getValueForKey(keyPrefix + "tokenstate", "");
    }

    public static void setTokenState(String tokenState) {
        sharedPreferences.setValueForKey(keyPrefix + "tokenstate", tokenState);
    }

    public static int getTokenCount() {
        // A missing key parses as 0, but any stored non-integer makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(sharedPreferences.getValueForKey(keyPrefix + "tokencount", "0"));
    }

    public static void setTokenCount(int tokenCount) {
        sharedPreferences.setValueForKey(keyPrefix + "tokencount", Integer.toString(tokenCount));
    }

    public static int getTokenSecondsLeft() {
        return Integer.parseInt(sharedPreferences.getValueForKey(keyPrefix + "tokensecondsleft", "0"));
    }

    public static void setTokenSecondsLeft(int tokenSecondsLeft) {
        sharedPreferences.setValueForKey(keyPrefix + "tokensecondsleft", Integer.toString(tokenSecondsLeft));
    }

    /* Paused URL */
    public static String getGamePausedURL() {
        return sharedPreferences.getValueForKey(keyPrefix + "gamepausedurl", "");
    }

    public static void setGamePausedURL(String gamePausedURL) {
        sharedPreferences.setValueForKey(keyPrefix + "gamepausedurl", gamePausedURL);
    }

    /* Membership */
    public static boolean isFullMember() {
        // True only for the exact string "1". The logout branch of saveTokens sets "0", and an
        // unset type reads as "".
        return getMemberType().equals("1");
    }

    public static String getMemberType() {
        return sharedPreferences.getValueForKey(keyPrefix + "membertype", "");
    }

    public static void setMemberType(String memberType) {
        sharedPreferences.setValueForKey(keyPrefix + "membertype", memberType);
    }

    /* Experiments */
    public static String getExperimentsOverride() {
        return sharedPreferences.getValueForKey(keyPrefix + "experimentsoverride", "");
    }

    public static void setExperimentsOverride(String experimentsOverride) {
        sharedPreferences.setValueForKey(keyPrefix + "experimentsoverride", experimentsOverride);
    }

    public static String getExperiments() {
        return sharedPreferences.getValueForKey(keyPrefix + "experiments", "");
    }

    public static void setExperiments(String experiments) {
        sharedPreferences.setValueForKey(keyPrefix + "experiments", experiments);
    }

    //  Plans  //

    public static String getPlans() {
        return sharedPreferences.getValueForKey(keyPrefix + "plans", "");
    }

    public static void setPlans(String plans) {
        sharedPreferences.setValueForKey(keyPrefix + "plans", plans);
    }

    /* App initialized */
    public static Boolean getAppInitialized() {
        return get(keyPrefix + "appinitialized", "").equals("true");
    }

    public static void setAppInitialized(boolean appInitialized) {
        set(keyPrefix + "appinitialized", appInitialized ? "true" : "");

    }

    /* Minutes spent total */
    public static int getMinutesSpentTotal() {
        // The null default separates a missing key from a stored value, so a missing key yields 0
        // without parsing.
        String value = sharedPreferences.getValueForKey(keyPrefix + "minutesspenttotal", null);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public static void setMinutesSpentTotal(int minutesSpentTotal) {
        sharedPreferences.setValueForKey(keyPrefix + "minutesspenttotal", Integer.toString(minutesSpentTotal));
    }

    /* Minutes spent last milestone */
    public static int getMinutesSpentLastMilestone() {
        String value = sharedPreferences.getValueForKey(keyPrefix + "minutesspentlastmilestone", null);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public static void setMinutesSpentLastMilestone(int minutesSpentLastMilestone) {
        sharedPreferences.setValueForKey(keyPrefix + "minutesspentlastmilestone", Integer.toString(minutesSpentLastMilestone));
    }

    /* Last Popup */
    public static Date getLastPopup() {
        var millis = sharedPreferences.getValueForKey(keyPrefix + "lastpopup", null);
        // Dates are kept as epoch milliseconds in a string; for example, new Date(1000) is stored
        // as "1000". A null from the store gives a null Date.
        return (millis != null) ? new Date(Long.parseLong(millis)) : null;
    }

    public static void setLastPopup(Date lastPopup) {
        // A null Date is passed to the store as a null value rather than as a number.
        sharedPreferences.setValueForKey(keyPrefix + "lastpopup", lastPopup == null ? null : Long.toString(lastPopup.getTime()));
    }

    /* Last Limited Mode */
    public static Date getLastLimitedMode() {
        var millis = sharedPreferences.getValueForKey(keyPrefix + "lastlimitedmode", null);
        return (millis != null) ? new Date(Long.parseLong(millis)) : null;
    }

    public static void setLastLimitedMode(Date lastLimitedMode) {
        sharedPreferences.setValueForKey(keyPrefix + "lastlimitedmode", lastLimitedMode == null ? null : Long.toString(lastLimitedMode.getTime()));
    }

    /* Saved metadata */
    public static String getSavedAdMetaData() {
        // The null default means callers can get null when nothing was saved.
        return get(keyPrefix + "lastad", null);
    }

    public static void setSavedAdMetaData(String metaData) {
        set(keyPrefix + "lastad", metaData);
    }

    /* Environment */
    public static String getEnvironment() {
        // The key is unprefixed, so one environment is shared by all keyPrefix values.
        return sharedPreferences.getValueForKey("dranozo.environment", "");
    }

    public static void setEnvironment(String environment) {
        sharedPreferences.setValueForKey("dranozo.environment", environment);
    }

    public static boolean isLegacyCheckDone(){
        // Unprefixed and kept in privatePreferences. This class offers no way to set the flag back
        // to "no".
        return get("legacyCheckDone","no").equals("yes");
    }

    public static void setLegacyCheckIsDone(){
        set("legacyCheckDone", "yes");
    }

    /* Timed trial duration */
    public static int getTimedTrialDuration() {
        var value = get(keyPrefix + "timedTrialDuration", "0");
        // The guard covers a null from the store. A missing key uses the "0" default and parses to
        // 0.
        if (value == null) return 0;

        return Integer.parseInt(value);
    }

    public static void setTimedTrialDuration(int timedTrialDuration){
        set(keyPrefix + "timedTrialDuration", Integer.toString(timedTrialDuration));
    }

    public static boolean isTimedTrialExpired() {
        var isTimedTrialExpired = get(keyPrefix + "timedTrialExpired", "false");
        // Cheat mode overrides the stored flag, so this returns false while cheat mode is on.
        // parseBoolean accepts "true" in any letter case.
        return !isCheatModeEnabled() && isTimedTrialExpired != null && Boolean.parseBoolean(isTimedTrialExpired);
    }

    public static void setTimedTrialExpired(boolean isTimedTrialExpired){
        set(keyPrefix + "timedTrialExpired", isTimedTrialExpired ? "true": "false");
    }

    public static boolean isTimedGatesUserInfoNotificationClosed() {
        // Reads as false when the key is missing or holds anything other than "true" in any letter
        // case.
        var value = get(keyPrefix + "timedgateuserinfonotificationclosed", "false");
        if (value == null) return false;

        return Boolean.parseBoolean(value);
    }

    public static void setTimedGatesUserInfoNotificationClosed(boolean isNotificationClosed) {
        set(keyPrefix + "timedgateuserinfonotificationclosed", isNotificationClosed ? "true": "false");
    }

    /**
     * Public helpers over privatePreferences that add no prefix. Callers pass the full key, as
     * isLegacyCheckDone does with a bare name.
     */
    public static String get(String key, String defaultValue) {
        return privatePreferences.getValueForKey(key, defaultValue);
    }

    public static void set(String key, String value){
        privatePreferences.setValueForKey(key, value);
    }
}
