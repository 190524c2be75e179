// Stand-in for the platform's operation result: success, message and the errors collected.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OperationResult {
    private final List<IOperateInfo> errors = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Fails the operation; its message becomes all the errors, one a line. */
    public void addErrorInfo(String error) {
        errors.add(() -> error);
        message = errors.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
