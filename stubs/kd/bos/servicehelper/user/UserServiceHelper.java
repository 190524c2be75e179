// Stand-in for the platform's user service: reads users from the bos_user rows of the store.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class UserServiceHelper {
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = DataStore.loadById("bos_user", userId);
        return user == null ? null : new HashMap<>(user.getValues());
    }
}
