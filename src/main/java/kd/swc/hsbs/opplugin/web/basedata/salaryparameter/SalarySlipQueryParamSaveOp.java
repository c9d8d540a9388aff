/*
 * On save, copies every property of the form's data entity into the node's salary parameter map,
 * keyed by property name. The names come from the entity type's metadata, so any field added to
 * the form is stored with no code change. The stored map is loaded first and merged, and nothing
 * is written when the type lists no properties.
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
 * 薪资单查询参数保存操作
 *
 */
public final class SalarySlipQueryParamSaveOp extends SWCDataBaseOp {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String operationKey = e.getOperationKey();
        if ("save".equals(operationKey)) {
            OperateOption option = this.getOption();
            RefObject<String> id = new RefObject<>();
            if (option.tryGetVariableValue("id", id)) {
                Long nodeId = Long.parseLong(id.getValue());
                Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
                if (paramMap == null) {
                    paramMap = new HashMap<>(16);
                }
                DynamicObject dynamicObject = e.getDataEntities()[0];
                Set<String> properties = getPropertyCodeSet(dynamicObject);
                // An empty set returns before setSalaryParam, so stored values stay as they were.
                if (CollectionUtils.isEmpty(properties)) {
                    return;
                }
                for (String property : properties) {
                    // A name already in the map is overwritten; stored keys that are not entity
                    // properties keep their values.
                    paramMap.put(property, dynamicObject.get(property));
                }
                SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
            }
        }
	}

	/**
	 * Collects property names from the entity's type; being protected, it can be overridden by a
	 * subclass to change which names are copied.
	 */
	protected Set<String> getPropertyCodeSet(DynamicObject dynamicObject){
        Set<String> propertyCodeSet = new HashSet<>(0);
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        // A null or empty property collection yields an empty set, which the caller treats as
        // nothing to save.
        if(properties == null || properties.size() == 0){
            return propertyCodeSet;
        }
        // Duplicate names collapse into one entry of the set.
        return properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
    }
}
