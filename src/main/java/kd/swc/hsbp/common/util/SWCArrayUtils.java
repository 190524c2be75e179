/*
 * Treats a null or zero-length array as empty.
 */
package kd.swc.hsbp.common.util;

public class SWCArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
