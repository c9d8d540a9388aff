/*
 * On save, loads the node's stored salary parameter map, sets needlaw from the form and writes the
 * map back. If the id option is absent, the write is skipped; an id that is not a number makes
 * parseLong throw and so fails the operation.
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
 * 发薪主体参数保存操作
 *
 */
public final class PaySubjectParamSaveOp extends SWCDataBaseOp {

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
				// Null means nothing is stored yet; a new map then holds just needlaw.
				if (paramMap == null) {
					paramMap = new HashMap<>(16);
				}
				DynamicObject dynamicObject = args.getDataEntities()[0];
				boolean needLaw = dynamicObject.getBoolean("needlaw");
				paramMap.put("needlaw", needLaw);
				SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
			}
		}
	}
}
