/*
 * Treats only null as empty; empty strings or collections are not.
 */
package kd.swc.hsbp.common.util;

public class SWCObjectUtils {
    public static boolean isEmpty(Object obj) {
        return obj == null;
    }
}
