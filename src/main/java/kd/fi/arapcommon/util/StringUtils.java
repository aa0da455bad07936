/*
 * Tells whether a string is neither null nor empty; whitespace-only text counts as not empty.
 */
package kd.fi.arapcommon.util;

/** Text checks. */
public class StringUtils {

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
