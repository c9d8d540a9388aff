/*
 * Writes the thread deal count and batch count from the form as the node's salary parameter map,
 * for any operation that supplies an id option. No superclass call or operation key check is made
 * here.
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
 * 薪酬计算分批次参数保存操作
 *
 */
public final class SalaryCalBatchParamSaveOp extends SWCDataBaseOp {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		OperateOption option = this.getOption();
		RefObject<String> id = new RefObject<String>();
		if (!option.tryGetVariableValue("id", id)) {
			return;
		}
		Long cfgId = Long.parseLong(id.getValue());
		DynamicObject data = args.getDataEntities()[0];
		Map<String, Object> paramMap = new HashMap<>(16);
		// Both counts are stored as strings, not parsed or range-checked, so consumers must
		// convert them; the keys use camel case, unlike the field names.
		String threadDealCount = data.getString("threaddealcount");
		String batchCount = data.getString("batchcount");
		paramMap.put("threadDealCount", threadDealCount);
		paramMap.put("batchCount", batchCount);
		SWCSalaryParameterServiceHelper.setSalaryParam(cfgId, paramMap);
	}
}
