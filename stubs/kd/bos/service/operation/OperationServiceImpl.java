/*
 * Stand-in for the platform's operation service. It runs one operation on records of an entity the
 * way the platform does: the plug-ins registered in the metadata for the entity and key prepare
 * fields and add validators; every validator (from the metadata and from the plug-ins) runs unless
 * the option says ignoreValidation, and records that got an error are dropped; then the plug-ins'
 * before, begin, end and after hooks run around the operation's own effect, and a cancel set by a
 * plug-in stops it. Effects: save stores (new records get ids); submit, audit, unaudit set status
 * B, C, A and enable, disable set enable 1, 0 where the entity has those fields, and store; delete
 * removes; any other key stores the records as the plug-ins left them. The effect is that of the
 * operation's type in the metadata, the key itself unless another is named; type donothing has no
 * effect of its own.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.EntityStore;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(dataEntities[0].getDataEntityType().getName());
        return invoke(type, operationKey, dataEntities, option);
    }

    public OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject record = EntityStore.find(entityNumber, Long.parseLong(String.valueOf(id)));
            if (record != null) {
                records.add(record);
            }
        }
        return invoke(EntityMetadataCache.getDataEntityType(entityNumber), operationKey, records.toArray(new DynamicObject[0]), option);
    }

    private OperationResult invoke(MainEntityType type, String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption opOption = option == null ? OperateOption.create() : option;
        try {
            if (!type.hasOperation(operationKey)) {
                result.setMessage("Entity " + type.getName() + " has no operation " + operationKey);
                return result;
            }
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            for (String className : type.getPlugins(operationKey)) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) newInstance(className);
                plugin.initialize(type, opOption, result);
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));

            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(dataEntities);
            for (String className : type.getValidators(operationKey)) {
                addValidators.addValidator((AbstractValidator) newInstance(className));
            }
            plugins.forEach(p -> p.onAddValidators(addValidators));

            DynamicObject[] valid = dataEntities;
            if (!"true".equals(opOption.getVariableValue("ignoreValidation"))) {
                valid = validate(type, operationKey, dataEntities, opOption, addValidators.getValidators(), result);
            }
            if (valid.length == 0 && dataEntities.length > 0) {
                return result;
            }

            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    return result;
                }
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, valid);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(begin);
                if (begin.isCancel()) {
                    return result;
                }
            }
            applyEffect(type, operationKey, valid);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, valid);
            plugins.forEach(p -> p.endOperationTransaction(end));

            for (DynamicObject record : valid) {
                result.getSuccessPkIds().add(record.getPkValue());
            }
            result.setSuccess(valid.length == dataEntities.length);
            AfterOperationArgs after = new AfterOperationArgs(operationKey, valid);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    private DynamicObject[] validate(MainEntityType type, String operationKey, DynamicObject[] dataEntities,
                                     OperateOption option, List<AbstractValidator> validators, OperationResult result) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        for (AbstractValidator validator : validators) {
            validator.initialize(extended, type.getName(), operationKey, option, result);
            validator.validate();
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (ExtendedDataEntity entity : extended) {
            boolean stopped = result.getValidateInfos().stream()
                    .anyMatch(info -> info.getDataEntity() == entity && info.getLevel().stopsRecord());
            if (!stopped) {
                valid.add(entity.getDataEntity());
            }
        }
        return valid.toArray(new DynamicObject[0]);
    }

    private void applyEffect(MainEntityType type, String operationKey, DynamicObject[] records) {
        for (DynamicObject record : records) {
            switch (type.getOperationType(operationKey)) {
                case "delete":
                    EntityStore.delete(type.getName(), record.getLong("id"));
                    continue;
                case "donothing":
                    continue;
                case "save":
                    setIfPresent(record, "status", record.containsProperty("status") && "".equals(record.getString("status")) ? "A" : null);
                    break;
                case "submit":
                    setIfPresent(record, "status", "B");
                    break;
                case "audit":
                    setIfPresent(record, "status", "C");
                    break;
                case "unaudit":
                    setIfPresent(record, "status", "A");
                    break;
                case "enable":
                    setIfPresent(record, "enable", "1");
                    break;
                case "disable":
                    setIfPresent(record, "enable", "0");
                    break;
                default:
                    break;
            }
            EntityStore.save(type.getName(), record);
        }
    }

    private static void setIfPresent(DynamicObject record, String field, String value) {
        if (value != null && record.containsProperty(field)) {
            record.set(field, value);
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
