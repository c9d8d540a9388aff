/*
 * Guards the salary item currency parameter form on save. The stored parameter is the one that
 * SalaryItemSaveValidator reads (node "saitemcurrency", key "iscurrencycontrol"; missing counts as
 * off). Turning currency control from on to off is refused while stored salary items still hold an
 * output currency, since with control off no item may keep one; the error lists those items.
 */
package kd.swc.hsbs.opplugin.validator.basedata;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪酬项目输出币种控制参数保存校验器
 */
public class SalaryItemCurrencyParamValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        if (!"save".equals(this.getOperateKey())) {
            return;
        }
        // 参数配置中原来是否启用薪酬项目输出结果币种控制
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("saitemcurrency");
        Boolean oldCurrencyControl = paramMap == null ? Boolean.FALSE : (Boolean) paramMap.getOrDefault("iscurrencycontrol", Boolean.FALSE);
        if (!oldCurrencyControl) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if (dataEntity.getDataEntity().getBoolean("iscurrencycontrol")) {
                continue;
            }
            // 开启到关闭：存在维护了输出结果币种的薪酬项目时不允许关闭
            DynamicObjectCollection items = new SWCDataServiceHelper("hsbs_salaryitem").queryOriginalCollection("name",
                    new QFilter[]{new QFilter("outputcurrency.id", ">", 0L)});
            if (!items.isEmpty()) {
                String nameList = items.stream().map(item -> item.getString("name")).collect(Collectors.joining("、"));
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在已维护输出结果币种的薪酬项目：{0}，不能关闭薪酬项目输出币种控制。",
                        "SalaryItemCurrencyParamValidator_0", "swc-hsbs-opplugin", new Object[]{nameList}));
            }
        }
    }

}
