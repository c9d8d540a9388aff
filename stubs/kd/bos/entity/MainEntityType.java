/*
 * Stand-in for the platform's main entity type: a record type with, for each operation key, the
 * plug-in classes and the validator classes configured on it.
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

    public MainEntityType(String name) {
        super(name);
    }

    public void addOperation(String operationKey, List<String> pluginClasses, List<String> validatorClasses) {
        plugins.put(operationKey, new ArrayList<>(pluginClasses));
        validators.put(operationKey, new ArrayList<>(validatorClasses));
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
