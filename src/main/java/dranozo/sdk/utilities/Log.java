/*
 * Wraps android.util.Log with a per-instance tag and per-level switches, and puts the milliseconds
 * since class load in front of each tag. The static init sets up Bugsnag once and attaches cached
 * experiment variations to every report. After that, debug and info also leave Bugsnag
 * breadcrumbs. error always tries a Bugsnag notify with the tag, the elapsed time and WARNING
 * severity added. When it is given no exception, it captures the caller's stack instead.
 */
package dranozo.sdk.utilities;

import android.content.Context;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.bugsnag.android.Report;
import com.bugsnag.android.Severity;

import dranozo.sdk.GCExperiments;
import dranozo.sdk.DranoZo;

public class Log {

    private static boolean _loggingInitialized = false;
    private static long   launchTime = System.currentTimeMillis();
    private              String tag;
	public               boolean    debugEnabled = true;
	public               boolean    infoEnabled  = true;
	public               boolean    errorEnabled = true;
	
	public Log(String tag) {
		this.tag = tag;
	}
	
	public Log(String tag, boolean debugEnabled, boolean infoEnabled, boolean errorEnabled) {
		this.tag = tag;
		this.debugEnabled = debugEnabled;
		this.infoEnabled  = infoEnabled;
		this.errorEnabled = errorEnabled;
	}

    
    /**
     * Never thrown; it only captures the current stack for error(String).
     */
    private static class StackTraceHolder extends Throwable {
    	
    }
	
    private static boolean addExperimentsToReport(Report report) {
        // Add the experiment details, based on the experiment and variation IDs
		for (GCExperiments.Experiment exp : GCExperiments.experimentsCache.values()) {
			// Adds one entry per cached experiment, keyed by experiment ID, with the variation ID
			// and its value in parentheses.
			report.getError().addToTab("experiments",exp.getExperimentID(),exp.getVariationID()+" ("+exp.getVariationValue()+")");
		}
		// Returning true lets the report be sent.
		return true;
	}

    public static void init(Context ctx) {
        if (_loggingInitialized) return;
        // Set before setup so repeat calls return at once; it goes back to false if setup throws,
        // which allows a later retry.
        _loggingInitialized = true;


        try {

            Configuration bugsnagConfig = new Configuration("YOUR_BUGSNAG_API_KEY");
            bugsnagConfig.setReleaseStage("release");
            bugsnagConfig.setAppVersion(DranoZo.getSdkVersion());

            bugsnagConfig.getMetaData().addToTab("environment", "platform", "android");

            bugsnagConfig.beforeSend(
                    report -> Log.addExperimentsToReport(report)
            );

            Bugsnag.init(ctx, bugsnagConfig);
        } catch (Exception e) {
            _loggingInitialized = false;
            android.util.Log.e("DranoZo@0: Log", "Failed to initialise BugSnag", e);

        }
    }

    public static void setUser(String userId) {
        // Empty IDs are ignored; a null ID throws before reaching Bugsnag.
        if (!userId.equals("")) Bugsnag.setUser(userId, "unknown@unknown.com", "unknown");
    }

	//
	// Logs:
	//   Send a debug message to the log
	// Parameter:
	//   The message to log
	public void debug(String msg) {
		if (!debugEnabled) return;
        // e.g. "DranoZo@1500: Net" for a call 1.5 seconds after class load.
        String tag = "DranoZo@" + (System.currentTimeMillis() - launchTime) + ": " + this.tag;

        android.util.Log.d(tag, msg);
        if (_loggingInitialized) {
            Bugsnag.leaveBreadcrumb(tag + " - " + msg);
        }
	}
	
	//
	// Logs:
	//   Send an error to the logging system
	// Parameter:
	//   String msg
	//     The message to log
	public void error(String msg) {
		if (!errorEnabled) return;
		// The holder's stack points at this call, which gives Bugsnag a trace when there is no
		// real exception.
		error(msg,new StackTraceHolder().fillInStackTrace());
	}
	
	//
	// Logs:
	//   Send an info message to the logging system
	// Parameter:
	//   String msg
	//     The message to log
	public void info(String msg) {
		if (!infoEnabled) return;
        String tag = "DranoZo@" + (System.currentTimeMillis() - launchTime) + ": " + this.tag;

        android.util.Log.i(tag, msg);
        if (_loggingInitialized) {
            Bugsnag.leaveBreadcrumb(tag + " - " + msg);
        }
	}

	private void addContextToReport(String logPreMessage, long timeSinceLaunch, Report report) {

        com.bugsnag.android.Error error = report.getError();

        // Puts the caller's message in front of the exception's own message.
        error.setExceptionMessage(logPreMessage + error.getExceptionMessage());
        error.addToTab("Extra", "Tag", tag);
        error.addToTab("Extra", "Time", timeSinceLaunch);
        error.setSeverity(Severity.WARNING);


    }

    //
	// Logs:
	//   Send an error to the logger, with an Exception
	// Parameter:
	//   String msg
	//     The message to send
	//   Throwable exc
	//     The exception
	public void error(String msg, Throwable exc) {
        if (!errorEnabled) return;


        // Computed once, so the local log line and the Bugsnag report carry the same elapsed time.
        long timeSinceLaunch = System.currentTimeMillis() - launchTime;
        String tag = "DranoZo@" + timeSinceLaunch + ": " + this.tag;

        android.util.Log.e(tag, msg, exc);



        try {
            // Runs even if init did not succeed; any exception from Bugsnag is caught and logged
            // locally.
            Bugsnag.notify(exc, report -> addContextToReport(msg, timeSinceLaunch, report));

        } catch (Exception e) {
            android.util.Log.e("DranoZo@" + timeSinceLaunch + ":" + this.tag , "Unable to send error to BugSnag", e);
        }

    }


}
