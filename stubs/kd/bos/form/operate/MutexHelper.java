// Stand-in for the platform's mutex helper: the lock group of an entity's operation.
package kd.bos.form.operate;

public class MutexHelper {
    public static String getMutexGroupId(String entityNumber, String operationKey) {
        return operationKey;
    }
}
