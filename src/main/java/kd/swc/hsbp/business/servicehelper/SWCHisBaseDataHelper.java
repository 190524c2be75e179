/*
 * Builds comma-joined select lists from entity metadata and copies property values between two
 * rows by property name.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;

/**
 * 基础资料属性查询与复制
 */
public class SWCHisBaseDataHelper {

    public static String getSelectProperties(String entityName) {
        return String.join(",", DynamicObjectType.get(entityName).getPropertyNames());
    }

    /**
     * 将源数据的属性值复制到目标数据，id除外
     * @param ignoreProps 不复制的属性，为空时不排除
     * @param onlyProps 只复制的属性，为空时复制全部
     */
    public static void transferDynamicObject(DynamicObject source, DynamicObject target, Set<String> ignoreProps, Set<String> onlyProps) {
        Set<String> sourceProps = source.getDataEntityType().getPropertyNames();
        for (String prop : target.getDataEntityType().getPropertyNames()) {
            // A property is copied only if it is not id, exists on the source, is not ignored and
            // is allowed by onlyProps. A null set lifts its limit, while an empty onlyProps set
            // copies nothing.
            if (!"id".equals(prop) && sourceProps.contains(prop) && (ignoreProps == null || !ignoreProps.contains(prop))
                    && (onlyProps == null || onlyProps.contains(prop))) {
                target.set(prop, source.get(prop));
            }
        }
    }
}
