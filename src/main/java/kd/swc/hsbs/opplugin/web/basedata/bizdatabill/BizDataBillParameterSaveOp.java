/*
 * On save, merges the record's control type group into the salary parameters stored under the node
 * id passed in the operation option, then writes the whole map back. Keys already in the stored
 * map are kept, and only the first data entity is read.
 */
package kd.swc.hsbs.opplugin.web.basedata.bizdatabill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 业务单据参数保存
 */
public final class BizDataBillParameterSaveOp extends SWCDataBaseOp {
	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
		super.beginOperationTransaction(args);

		final String operationKey = args.getOperationKey();
		if ("save".equals(operationKey)) {
			OperateOption option = this.getOption();
			// The option variable must hold a numeric id; Long.parseLong throws
			// NumberFormatException when it is missing or not a number.
			Long nodeId = Long.parseLong(option.getVariableValue("id"));

			Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
			if (paramMap == null) {
				// A node with no stored parameters starts from an empty map, so the first save
				// creates the entry.
				paramMap = new HashMap<>(16);
			}

			DynamicObject dynamicObject = args.getDataEntities()[0];
			String controlType = dynamicObject.getString("controltypegroup");
			paramMap.put("controltypegroup", controlType);
			SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
		}

	}
}
