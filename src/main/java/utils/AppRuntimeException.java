/*
 * Unchecked exception type that declares no members of its own.
 */
package utils;

public class AppRuntimeException extends RuntimeException {
}
