/*
 * Merges every field of the first saved record into the salary parameters of the node named by the
 * "id" option. On a "save" operation it loads the node's current map and overwrites one entry for
 * each field name from getPropertyCodeSet. It then writes the whole map back, so keys that match
 * no field keep their stored values. Other operation keys and a missing id leave the parameters
 * untouched.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryparameter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 单参数保存插件，将界面所有字段的值写入参数
 */
public final class SingleParamBaseSaveOp extends SWCDataBaseOp {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        String operationKey = args.getOperationKey();
        if ("save".equals(operationKey)) {
            OperateOption option = this.getOption();

            RefObject<String> id = new RefObject<>();
            if (option.tryGetVariableValue("id", id)) {
                Long nodeId = Long.parseLong(id.getValue());

                // 获取paramMap
                Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
                // A node without stored parameters yields null, and starting from an empty map
                // lets the first save create them.
                if (paramMap == null) {
                    paramMap = new HashMap<String, Object>(16);
                }

                // 获取当前界面变化的值
                DynamicObject dynamicObject = args.getDataEntities()[0];
                Set<String> properties = getPropertyCodeSet(dynamicObject);
                if (CollectionUtils.isEmpty(properties)) {
                    return;
                }
                // Existing keys are replaced and the others are kept. For example, stored {a=1,
                // b=2} with fields b=5 and c=7 becomes {a=1, b=5, c=7}.
                for (String property : properties) {
                    paramMap.put(property, dynamicObject.get(property));
                }

                // 保存参数
                SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
            }
        }
    }

    /**
     * Collects the names of all properties of the record's entity type, and an entity type with no
     * properties gives an empty set. The record must not be null, since it is dereferenced at
     * once.
     */
    protected Set<String> getPropertyCodeSet(DynamicObject dynamicObject) {
        Set<String> propertyCodeSet = new HashSet<>(0);
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        if (properties == null || properties.size() == 0) {
            return propertyCodeSet;
        }
        return properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
    }
}
