/*
 * Holds one mutable static integer, code, visible across the package.
 */
package dranozo.sdk;

class SdkConstants {
    public static int code=539;
}
