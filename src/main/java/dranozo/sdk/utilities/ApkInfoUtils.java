/*
 * Reads the running app's own package data from PackageManager: the version name, the version code
 * as text, and the installed APK's size in whole megabytes.
 */
package dranozo.sdk.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class ApkInfoUtils {

    public static String getAppVersion(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package is not found, both version getters give an empty string
            // instead of throwing.
            return "";
        }
    }

    public static String getAppVersionCode(Context context) {
        try {
            return Integer.toString(getPackageInfo(context).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Unlike the version getters, this lets NameNotFoundException reach the caller.
     */
    public static long getAppSizeInMB(Context context) throws PackageManager.NameNotFoundException {
        String apk = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
        // Integer division truncates, so a 5,767,168-byte APK (5.5 MiB) gives 5, and anything
        // under 1 MiB gives 0.
        return new File(apk).length() / (1024 * 1024);
    }

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}
