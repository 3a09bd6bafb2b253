/*
 * Unchecked wrapper that keeps a message together with its original cause.
 */
package dranozo.sdk;

public class GCException extends RuntimeException {
    public GCException(String message, Throwable cause) {
        super(message, cause);
    }
}
