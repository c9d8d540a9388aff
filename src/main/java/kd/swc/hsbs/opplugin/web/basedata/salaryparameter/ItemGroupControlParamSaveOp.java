/*
 * Stores the enablecontrol flag from the saved form as the node's salary parameter map when the
 * operation transaction begins. It does not call the superclass handler or check the operation
 * key, so it acts on any operation that carries an id option.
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
 * 薪酬项目组控制参数保存操作
 *
 */
public final class ItemGroupControlParamSaveOp extends SWCDataBaseOp {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		OperateOption option = this.getOption();
		RefObject<String> id = new RefObject<String>();
		// A missing id option leaves stored parameters untouched.
		if (!option.tryGetVariableValue("id", id)) {
			return;
		}
		Long cfgId = Long.parseLong(id.getValue());
		DynamicObject data = args.getDataEntities()[0];
		// A new map holding only enablecontrol is passed, not a merge with the loaded map.
		Map<String, Object> paramMap = new HashMap<>(16);
		Boolean enableControl = data.getBoolean("enablecontrol");
		paramMap.put("enablecontrol", enableControl);
		SWCSalaryParameterServiceHelper.setSalaryParam(cfgId, paramMap);
	}
}
