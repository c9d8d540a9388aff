/*
 * Registers SinsurCalPayerParamSaveValidator for the operation and saves the
 * "welfarepayerdependon" value of the first record into the salary parameters of the node named by
 * the "id" option. On "save" the node's current map is loaded, that single key is replaced and the
 * whole map is written back, so other keys keep their stored values.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryparameter.sit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.salaryparameter.sit.SinsurCalPayerParamSaveValidator;

/**
 * 社保福利计算依据保存操作插件
 */
public final class SinsurCalPayerParamSaveOp extends SWCDataBaseOp {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The validator is attached through the event arguments, and its checks are not part of
		// this class.
		e.addValidator(new SinsurCalPayerParamSaveValidator());
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        String operationKey = e.getOperationKey();
        if ("save".equals(operationKey)) {
            OperateOption option = this.getOption();
            RefObject<String> id = new RefObject<>();
            if (option.tryGetVariableValue("id", id)) {
                Long nodeId = Long.parseLong(id.getValue());
                // 获取paramMap
                Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
                // A node with no stored parameters returns null, and an empty map lets this save
                // create them.
                if (paramMap == null) {
                    paramMap = new HashMap<String, Object>(16);
                }

                // 获取当前界面变化的值
                DynamicObject dynamicObject = e.getDataEntities()[0];
                // The value is stored exactly as getString returns it, without conversion.
                String welfarePayerDependon =dynamicObject.getString("welfarepayerdependon");
                paramMap.put("welfarepayerdependon", welfarePayerDependon);

                // 保存参数
                SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
            }
        }
    }
}
