/*
 * Audit plugin for salary items. It loads enable and outputcurrency, then reads the saitemcurrency
 * salary parameter once per batch. Before the audit transaction, it clears output currencies when
 * business currency control is off and turns enable "10" into "1".
 */
package kd.swc.hsbs.opplugin.web.basedata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 薪酬项目审核插件
 */
public final class SalaryItemAuditOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        //启用状态
        fieldKeys.add("enable");
        //产出货币
        fieldKeys.add("outputcurrency");
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        //审核后修改启用状态为启用
        DynamicObject[] dynamicObjects = args.getDataEntities();
        // The parameter is read once outside the loop, so every record in the batch follows the
        // same setting. A node that holds nothing or a missing iscurrencycontrol key counts as off.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("saitemcurrency");
        //是否开启业务货币管理
        Boolean iscurrencycontrol = paramMap != null && (Boolean) paramMap.getOrDefault("iscurrencycontrol", Boolean.FALSE);
        for (DynamicObject dynamicObject : dynamicObjects) {
            //启用状态
            String enable = dynamicObject.getString("enable");
            //产出货币
            Long itemCurrency = dynamicObject.getLong("outputcurrency.id");
            //1、如果没打开业务货币参数，则不保存产出货币字段
            if (!iscurrencycontrol && itemCurrency != null && itemCurrency > 0L){
                // Only a positive currency id is cleared. With currency control on, the currency
                // stays as entered.
                dynamicObject.set("outputcurrency",0L);
            }
            // Only the exact value "10" is changed; any other enable value is kept.
            if(SWCStringUtils.equals(enable,"10")){
                dynamicObject.set("enable","1");
            }
        }
    }

}
