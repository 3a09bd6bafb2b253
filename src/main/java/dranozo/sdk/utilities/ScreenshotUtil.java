/*
 * Holds one mutable static path, which is null until some code assigns it.
 */
package dranozo.sdk.utilities;

public class ScreenshotUtil {
    public static String storageDir;
}
