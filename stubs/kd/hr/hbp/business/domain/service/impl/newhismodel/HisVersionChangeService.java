// Stand-in for the HR base layer's version service: turns each row into a version and its current version; saves nothing.
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;

public class HisVersionChangeService {
    private static final HisVersionChangeService INSTANCE = new HisVersionChangeService();

    public static HisVersionChangeService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] saveEffVersion(HisVersionParamBo param) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : param.getDataEntities()) {
            if (param.isTimeVersion() && row.get("bsed") == null) {
                throw new IllegalArgumentException("A time version needs bsed.");
            }
            long boid = row.getLong("boid") != 0L ? row.getLong("boid") : DataStore.newId();
            DynamicObject version = row.copy();
            version.set("id", row.getLong("id") != 0L ? row.getLong("id") : DataStore.newId());
            version.set("boid", boid);
            version.set("iscurrentversion", Boolean.FALSE);
            version.set("status", "C");
            DynamicObject current = row.copy();
            current.set("id", boid);
            current.set("boid", boid);
            current.set("iscurrentversion", Boolean.TRUE);
            current.set("status", "C");
            result.add(version);
            result.add(current);
        }
        return result.toArray(new DynamicObject[0]);
    }
}
