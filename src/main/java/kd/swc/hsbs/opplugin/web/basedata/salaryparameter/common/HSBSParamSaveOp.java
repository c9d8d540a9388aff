/*
 * Copies every field of the first saved record into the salary parameters of the node named by the
 * "id" option, keeping stored keys that match no field. On "save", beginOperationTransaction loads
 * the node's map, overwrites one entry for each name returned by getPropertyCodeSet and writes the
 * map back. The class is not final, so subclasses with empty bodies reuse it as is. Because
 * getPropertyCodeSet is protected, a subclass can change which fields are written.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryparameter.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class HSBSParamSaveOp extends SWCDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        String operationKey = args.getOperationKey();
        if ("save".equals(operationKey)) {
            OperateOption option = this.getOption();

            // 获取参数
            RefObject<String> id = new RefObject<>();
            if (option.tryGetVariableValue("id", id)) {
                long nodeId = Long.parseLong(id.getValue());

                // 获取paramMap
                Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
                if (paramMap == null) {
                    paramMap = new HashMap<String, Object>(16);
                }

                // 获取当前界面变化的值
                DynamicObject dynamicObject = args.getDataEntities()[0];
                Set<String> properties = getPropertyCodeSet(dynamicObject);
                // An empty set, from a null record or an entity type without properties, ends the
                // operation with nothing written.
                if (CollectionUtils.isEmpty(properties)) {
                    return;
                }

                // Each value is stored under its field name. For example, stored {a=1, b=2} with
                // fields b=5 and c=7 becomes {a=1, b=5, c=7}.
                for (String property : properties) {
                    paramMap.put(property, dynamicObject.get(property));
                }

                // 保存参数
                SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
            }
        }
    }

    protected Set<String> getPropertyCodeSet(DynamicObject dynamicObject) {
        Set<String> propertyCodeSet = new HashSet<>(0);
        // A null record gives an empty set rather than an exception.
        if (dynamicObject != null) {
            // getProperties()获取的是该实体下定义的所有的字段
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            if (properties == null || properties.size() == 0) {
                return propertyCodeSet;
            }

            // 取出所有字段的名称，名称唯一
            propertyCodeSet = properties.stream().map(obj -> obj.getName()).collect(Collectors.toSet());
        }
        return propertyCodeSet;
    }
}
