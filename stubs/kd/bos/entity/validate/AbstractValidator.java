// Stand-in for the platform's validator: checks the operation's rows and adds an error for each refused one.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities;
    private OperationResult result;

    public void initialize(ExtendedDataEntity[] dataEntities, OperationResult result) {
        this.dataEntities = dataEntities;
        this.result = result;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        result.addErrorInfo(message);
    }
}
