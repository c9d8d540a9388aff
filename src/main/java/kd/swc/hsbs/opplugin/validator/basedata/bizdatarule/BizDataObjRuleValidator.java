/*
 * Checks each saved business data rule on the fields BizDataRuleSaveOP loads: the header match
 * date type must be filled, and every entry row needs its fill mode and its business object rule
 * configuration. Each missing part gets one error; a row's error names its seq.
 */
package kd.swc.hsbs.opplugin.validator.basedata.bizdatarule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 业务数据规则保存校验器
 */
public class BizDataObjRuleValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //匹配日期类型不能为空
            if (SWCStringUtils.isEmpty(dataEntity.getString("matchdatetype"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“匹配日期类型”。", "BizDataObjRuleValidator_0", "swc-hsbs-opplugin", new Object[0]));
            }
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            if (entryEntity == null) {
                continue;
            }
            //分录的填写方式、业务对象规则配置不能为空
            for (DynamicObject row : entryEntity) {
                if (SWCStringUtils.isEmpty(row.getString("fillmode")) || SWCObjectUtils.isEmpty(row.get("bizobjruleconf"))) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("分录第{0}行：请填写“填写方式”和“业务对象规则配置”。", "BizDataObjRuleValidator_1", "swc-hsbs-opplugin", new Object[]{row.getInt("seq")}));
                }
            }
        }
    }

}
