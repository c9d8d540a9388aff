/*
 * On "save", loads the salary parameters of the node named by the "id" option. It sets or clears
 * the integration switch and its scheme from the first record, then writes the map back with all
 * other keys kept.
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
 * Description:考勤集成[参数]保存插件
 */
public final class WtcInteCfgParamSaveOp extends SWCDataBaseOp {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        String operationKey = args.getOperationKey();
        if ("save".equals(operationKey)) {
            OperateOption option = this.getOption();

            RefObject<String> id = new RefObject<>();
            if (option.tryGetVariableValue("id", id)) {
                Long nodeId = Long.parseLong(id.getValue());

                // 获取paramMap
                Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
                // A null result means no parameters are stored yet, so the save starts from an
                // empty map.
                if (paramMap == null) {
                    paramMap = new HashMap<String, Object>(16);
                }

                // 获取当前界面变化的值
                DynamicObject dynamicObject = args.getDataEntities()[0];
                boolean enableWtcInte = dynamicObject.getBoolean("isenablewtcinte");
                // The entity field "isenablewtcinte" is stored under the differently spelled key
                // "enableWtcInte".
                paramMap.put("enableWtcInte", enableWtcInte);
                // With the switch on, the scheme text is parsed to an Integer, so "2" becomes 2,
                // and a null or non-numeric scheme throws NumberFormatException. With it off, the
                // key is removed so an earlier scheme does not stay stored.
                if (enableWtcInte) {
                    paramMap.put("scheme",
                            Integer.valueOf(dynamicObject.getString("scheme")));
                } else {
                    paramMap.remove("scheme");
                }

                // 保存参数
                SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
            }
        }
    }
}
