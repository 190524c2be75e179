/*
 * Treats null or zero-length strings as empty; whitespace is not.
 */
package kd.swc.hsbp.common.util;

public class SWCStringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
