/*
 * On save, copies the needaudit and needupdateset flags of the personal bank card form into the
 * salary parameter map kept for the node named by the id option. The stored map is read first so
 * other keys survive. The two flags are then overwritten and the map is saved back in one
 * setSalaryParam call.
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
 * 个人银行卡参数保存操作
 *
 */
public final class PerBankCardParamSaveOp extends SWCDataBaseOp {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		super.beginOperationTransaction(args);
		String operationKey = args.getOperationKey();

		if ("save".equals(operationKey)) {
			OperateOption option = this.getOption();
			RefObject<String> id = new RefObject<String>();
			// The option carries the node id as a string, which is parsed to a Long below.
			if (option.tryGetVariableValue("id", id)) {
				Long nodeId = Long.parseLong(id.getValue());
				Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
				if (paramMap == null) {
					paramMap = new HashMap<>(16);
				}
				DynamicObject dynamicObject = args.getDataEntities()[0];
				boolean needAudit = dynamicObject.getBoolean("needaudit");
				boolean needUpdateSet = dynamicObject.getBoolean("needupdateset") ;
				paramMap.put("needaudit", needAudit);
				paramMap.put("needupdateset" , needUpdateSet);
				SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
			}
		}
	}
}
