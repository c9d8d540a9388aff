/*
 * Checks schedule configurations on save, submit and audit: the linked schedule (schedule, loaded
 * by the registering plug-ins) must be filled, since the audit and delete plug-ins act on the
 * sch_schedule record it names.
 */
package kd.swc.hsbs.opplugin.validator.basedata.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description: 调度计划配置校验器
 */
public class SchConfigValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            //调度计划不能为空
            if (SWCStringUtils.isEmpty(extendedDataEntity.getDataEntity().getString("schedule"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“调度计划”。", "SchConfigValidator_0", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }

}
