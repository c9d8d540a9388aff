/*
 * On save, records whether result cover is switched on by copying the isenable field into the
 * node's salary parameter map. The map is fetched, or created when none exists, and updated under
 * the same key as the form field before being stored again. One constant therefore keeps the
 * parameter key and the field name in step.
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
 * 启用结果覆盖保存操作
 *
 */
public final class ResultCoverParamSaveOp extends SWCDataBaseOp {
    /**
     * Serves both as the form field read and the parameter key written; changing it renames the
     * stored key too.
     */
    private static final String SWITCH_BUTTON = "isenable";

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		super.beginOperationTransaction(args);
		String operationKey = args.getOperationKey();

        if ("save".equals(operationKey)) {
            OperateOption option = this.getOption();
            RefObject<String> id = new RefObject<String>();
            if (option.tryGetVariableValue("id", id)) {
                long nodeId = Long.parseLong(id.getValue());
                Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
                // A null map means the node has no stored parameters yet, so only isenable is
                // written.
                if (paramMap == null) {
                    paramMap = new HashMap<>(16);
                }
                DynamicObject dynamicObject = args.getDataEntities()[0];
                boolean isEnable = dynamicObject.getBoolean(SWITCH_BUTTON);
                paramMap.put(SWITCH_BUTTON, isEnable);
                SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
            }
        }
    }
}
