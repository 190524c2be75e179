// Stand-in for the platform's operation service: runs an entity operation with the plug-ins and validators bound to it.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.DataStore;

public class OperationServiceImpl {
    private static final Log LOG = LogFactory.getLog(OperationServiceImpl.class);
    private static final Map<String, List<Class<?>>> BINDINGS = new HashMap<>();

    /** The platform's metadata: the plug-ins and validators that an entity's operation runs, in place of any bound before. */
    public static synchronized void bind(String entityName, String operationKey, Class<?>... types) {
        BINDINGS.put(entityName + "." + operationKey, Arrays.asList(types));
    }

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] rows, OperateOption option) {
        OperationResult result = new OperationResult();
        if (rows == null || rows.length == 0) {
            return result;
        }
        String entityName = rows[0].getDataEntityType().getName();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (Class<?> type : BINDINGS.getOrDefault(entityName + "." + operationKey, new ArrayList<>())) {
            Object bound = newInstance(type);
            if (bound instanceof AbstractValidator) {
                validators.add((AbstractValidator) bound);
            } else {
                ((AbstractOperationServicePlugIn) bound).initialize(option, result);
                plugIns.add((AbstractOperationServicePlugIn) bound);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugIns.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators);
        plugIns.forEach(p -> p.onAddValidators(addValidators));
        ExtendedDataEntity[] extended = Arrays.stream(rows).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        for (AbstractValidator validator : validators) {
            validator.initialize(extended, result);
            validator.validate();
        }
        if (!result.isSuccess()) {
            return result;
        }
        // The transaction: a failure or an exception in it leaves the store as it was.
        Object snapshot = DataStore.snapshot();
        try {
            plugIns.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(rows)));
            plugIns.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(rows)));
            execute(operationKey, rows, result);
            if (!result.isSuccess()) {
                DataStore.restore(snapshot);
                return result;
            }
            plugIns.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(rows)));
        } catch (RuntimeException e) {
            DataStore.restore(snapshot);
            throw e;
        }
        result.setMessage(operationKey + " succeeded for " + rows.length + " rows");
        plugIns.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(rows)));
        LOG.info("{0} {1} {2}", entityName, operationKey,
                Arrays.toString(Arrays.stream(rows).map(DynamicObject::getPkValue).toArray()));
        return result;
    }

    /**
     * Only save, submit, audit and delete change rows here; any other operation key runs its
     * validators and events but changes nothing, whereas the platform's other operations do their
     * own work.
     */
    private static void execute(String operationKey, DynamicObject[] rows, OperationResult result) {
        if ("save".equals(operationKey)) {
            DataStore.save(rows);
        } else if ("submit".equals(operationKey)) {
            changeStatus(rows, "A", "B", result);
        } else if ("audit".equals(operationKey)) {
            changeStatus(rows, "B", "C", result);
        } else if ("delete".equals(operationKey)) {
            DataStore.delete(rows);
        }
    }

    private static void changeStatus(DynamicObject[] rows, String from, String to, OperationResult result) {
        for (DynamicObject row : rows) {
            if (!from.equals(row.getString("status"))) {
                result.addErrorInfo("Row " + row.getPkValue() + " is in status " + row.getString("status") + ", not " + from + ".");
            }
        }
        if (result.isSuccess()) {
            Arrays.stream(rows).forEach(row -> row.set("status", to));
            DataStore.save(rows);
        }
    }

    private static Object newInstance(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
