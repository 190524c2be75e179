/*
 * Scans an entity's properties in metadata order and returns the first whose referenced entity
 * equals refEntityName. Returns null when none matches or refEntityName is null.
 */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectType;

/**
 * 基础资料元数据查询
 */
public class SWCBaseDataHelper {

    /**
     * @return 实体中引用refEntityName的属性，没有时为null
     */
    public static String getEntityPropKey(String entityName, String refEntityName) {
        DynamicObjectType type = DynamicObjectType.get(entityName);
        for (String prop : type.getPropertyNames()) {
            if (refEntityName != null && refEntityName.equals(type.getRefEntity(prop))) {
                return prop;
            }
        }
        return null;
    }
}
