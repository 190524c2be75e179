/*
 * Ties queries and new rows to one entity name and hands the work to DataStore. save writes
 * whatever rows it is given, whatever their entity.
 */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * 实体数据查询、保存
 */
public class SWCDataServiceHelper {
    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return DataStore.load(entityName, selectProperties, filters, orderBy);
    }

    /**
     * Returns null when nothing matches, otherwise the first row in orderBy order.
     */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = query(selectProperties, filters, orderBy);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * Uses a null select list and a single filter of id in ids.
     */
    public DynamicObject[] query(Object[] ids) {
        return query(null, new QFilter("id", "in", ids).toArray());
    }

    public void save(DynamicObject[] rows) {
        DataStore.save(rows);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(DynamicObjectType.get(entityName));
    }
}
