/*
 * Merges the finance accounting settings from the saved form into the node's stored salary
 * parameter map. The map is loaded first, or started empty when none exists. Then enablefinance,
 * targetsystem and method are overwritten and the whole map is written back, leaving any other
 * stored keys as they were.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryparameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 启用财务核算参数保存操作
 *
 */
public final class FinanceParamSaveOp extends SWCDataBaseOp {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		super.beginOperationTransaction(args);
		String operationKey = args.getOperationKey();

		if ("save".equals(operationKey)) {
			OperateOption option = this.getOption();
			RefObject<String> id = new RefObject<String>();
			if (option.tryGetVariableValue("id", id)) {
				Long nodeId = Long.parseLong(id.getValue());
				Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
				if (paramMap == null) {
					paramMap = new HashMap<>(16);
				}
				// Only the first data entity is read, so any further entities are ignored and an
				// empty array throws.
				DynamicObject dynamicObject = args.getDataEntities()[0];
				boolean enableFinance = dynamicObject.getBoolean("enablefinance");
				String targetsystem = dynamicObject.getString("targetsystem");
				String method = dynamicObject.getString("method");
				paramMap.put("enablefinance", enableFinance);
				paramMap.put("targetsystem", targetsystem);
				paramMap.put("method", method);
				SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
			}
		}
	}
}
