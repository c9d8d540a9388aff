/*
 * On "save", loads the salary parameters of the node named by the "id" option. It then sets the
 * boolean of the record's "isenable" field under the same key and writes the map back. All other
 * stored keys are carried over unchanged, and without an id nothing is saved.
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
 * Description: 启用开关参数保存插件
 */
public final class TransParamSaveOp extends SWCDataBaseOp {
    private static final String SWITCH_BUTTON = "isenable";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();
        if ("save".equals(operationKey)) {
            OperateOption option = this.getOption();
            RefObject<String> id = new RefObject<>();
            if (!option.tryGetVariableValue("id", id)) {
                return;
            }
            long nodeId = Long.parseLong(id.getValue());
            // Null means the node has no stored parameters yet, so an empty map is started and
            // this save creates them.
            Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
            if (paramMap == null) {
                paramMap = new HashMap<String, Object>(16);
            }

            // 获取当前界面变化的值
            DynamicObject dynamicObject = args.getDataEntities()[0];
            // Only the first data entity is read, and any further entities are ignored.
            boolean isEnable = dynamicObject.getBoolean(SWITCH_BUTTON);
            paramMap.put(SWITCH_BUTTON, isEnable);
            SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
        }
    }
}
