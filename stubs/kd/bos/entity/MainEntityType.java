/*
 * Stand-in for the platform's main entity type: a record type with, for each operation key, the
 * plug-in classes and the validator classes configured on it, and the operation type whose effect
 * each key has: the key itself unless the metadata names another, e.g. "donothing".
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final Map<String, List<String>> plugins = new LinkedHashMap<>();
    private final Map<String, List<String>> validators = new LinkedHashMap<>();
    private final Map<String, String> operationTypes = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public void addOperation(String operationKey, List<String> pluginClasses, List<String> validatorClasses) {
        plugins.put(operationKey, new ArrayList<>(pluginClasses));
        validators.put(operationKey, new ArrayList<>(validatorClasses));
    }

    public void setOperationType(String operationKey, String operationType) {
        operationTypes.put(operationKey, operationType);
    }

    public String getOperationType(String operationKey) {
        return operationTypes.getOrDefault(operationKey, operationKey);
    }

    public boolean hasOperation(String operationKey) {
        return plugins.containsKey(operationKey);
    }

    public List<String> getPlugins(String operationKey) {
        return plugins.getOrDefault(operationKey, new ArrayList<>());
    }

    public List<String> getValidators(String operationKey) {
        return validators.getOrDefault(operationKey, new ArrayList<>());
    }
}
