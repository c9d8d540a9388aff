/*
 * Saves the tax-calculation switch of the first submitted record as parameters of the node named
 * by the "id" option. A new map holding only "enabletaxcal" and a fixed "countryid" string is
 * passed to the service helper, and the node's stored parameters are not read first.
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
 * Description:个税计算表参数保存插件
 */
public final class SalaryTaxParamSaveOp extends SWCDataBaseOp {

    private static final Long COUNTRY_CN = 1000001L;
  
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        OperateOption option = this.getOption();

        // 获取参数
        RefObject<String> id = new RefObject<String>();
        // With no "id" option there is no node to write to, so nothing is saved.
        if (!option.tryGetVariableValue("id", id)) {
            return;
        }

        // A non-numeric id makes parseLong throw NumberFormatException.
        Long cfgId = Long.parseLong(id.getValue());

        DynamicObject data = args.getDataEntities()[0];
        // 个税计算表控制开关
        Map<String, Object> paramMap = new HashMap<String, Object>(16);
        Boolean enableControl = data.getBoolean("enabletaxcal");
        paramMap.put("enabletaxcal", enableControl);
        paramMap.put("countryid", String.valueOf(COUNTRY_CN));

        // 保存参数
        SWCSalaryParameterServiceHelper.setSalaryParam(cfgId, paramMap);
    }
}
