// Stand-in for the HR base layer's data-dependency check: refuses a row that a stored row references.
package kd.hr.hbp.opplugin.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.DataStore;

public class HRDataBaseConfigValidator extends AbstractValidator {
    @Override
    public void validate() {
        List<DynamicObject> storedRows = DataStore.allRows();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject row = dataEntity.getDataEntity();
            String entityName = row.getDataEntityType().getName();
            for (DynamicObject stored : storedRows) {
                for (String property : stored.getDataEntityType().getPropertyNames()) {
                    if (entityName.equals(stored.getDataEntityType().getRefEntity(property)) && row.getPkValue() != null
                            && String.valueOf(row.getPkValue()).equals(stored.getString(property))) {
                        addErrorMessage(dataEntity, "Data " + row.getPkValue() + " is in use by " + stored.getDataEntityType().getName() + ".");
                    }
                }
            }
        }
    }
}
