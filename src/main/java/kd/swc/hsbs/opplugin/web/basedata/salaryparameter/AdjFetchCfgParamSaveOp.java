/*
 * On save, merges the selected level from the form into the salary parameter map stored for the
 * node named by the id option. The existing map is loaded first, only the selectlevel key is
 * overwritten, and the whole map is written back, so other keys already stored for that node are
 * kept.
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
 * 调薪取数配置参数保存操作
 *
 */
public final class AdjFetchCfgParamSaveOp extends SWCDataBaseOp {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		super.beginOperationTransaction(args);
		String operationKey = args.getOperationKey();

		if ("save".equals(operationKey)) {
			OperateOption option = this.getOption();
			RefObject<String> id = new RefObject<String>();
			// Without an id option nothing is written and stored parameters stay as they were.
			if (option.tryGetVariableValue("id", id)) {
				// parseLong throws on a non-numeric id, which fails the operation.
				Long nodeId = Long.parseLong(id.getValue());
				Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
				if (paramMap == null) {
					paramMap = new HashMap<>(16);
				}
				DynamicObject dynamicObject = args.getDataEntities()[0];
				String selectLevel = dynamicObject.getString("selectlevel");
				paramMap.put("selectlevel", selectLevel);

				SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);

			}
		}
	}
}
