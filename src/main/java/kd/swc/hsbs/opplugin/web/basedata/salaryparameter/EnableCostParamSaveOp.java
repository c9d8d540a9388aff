/*
 * Builds a fresh salary parameter map for a node from the cost accounting form and stores it when
 * the save runs. Two flags are copied from header fields. The entry rows become a map from each
 * row's costcalset id to its isorgcontrol flag. The map starts empty rather than from the stored
 * one, so only these three keys are passed to setSalaryParam.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryparameter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 启用成本会计核算参数保存操作
 *
 */
public final class EnableCostParamSaveOp extends SWCDataBaseOp {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		super.beginOperationTransaction(args);
		String operationKey = args.getOperationKey();

		if ("save".equals(operationKey)) {
			OperateOption option = this.getOption();
			RefObject<String> id = new RefObject<String>();
			if (option.tryGetVariableValue("id", id)) {
				Long nodeId = Long.parseLong(id.getValue());
				Map<String, Object> paramMap = new HashMap<>(16);
				DynamicObject dynamicObject = args.getDataEntities()[0];
				// The header field isenablecostradio is stored under the key enableCost, so
				// readers must use that key, not the field name.
				boolean enableCost = dynamicObject.getBoolean("isenablecostradio");
				paramMap.put("enableCost", enableCost);

				Boolean costOrgControl = dynamicObject.getBoolean("costorgcontrol");
				paramMap.put("costorgcontrol", costOrgControl);

				DynamicObjectCollection controlEntry = dynamicObject.getDynamicObjectCollection("entryentity");
				// LinkedHashMap keeps rows in entry order; a repeated costcalset id keeps its
				// first position but takes the later row's flag.
				Map<Long, Boolean> controlMap = new LinkedHashMap<>(16);
				controlEntry.forEach(e -> controlMap.put(e.getLong("costcalset.id"), e.getBoolean("isorgcontrol")));
				paramMap.put("costorgcontrolinfo" , controlMap);
				SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
			}
		}
	}
}
