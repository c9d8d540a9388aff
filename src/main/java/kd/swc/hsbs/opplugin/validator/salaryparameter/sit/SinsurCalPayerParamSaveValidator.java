/*
 * Save check of the social insurance welfare calculation basis parameter form: the one value the
 * form saves into the parameter node, welfarepayerdependon, must be chosen.
 */
package kd.swc.hsbs.opplugin.validator.salaryparameter.sit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 社保福利计算依据保存校验器
 */
public class SinsurCalPayerParamSaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if (SWCStringUtils.isEmpty(dataEntity.getDataEntity().getString("welfarepayerdependon"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择“社保福利计算依据”。", "SinsurCalPayerParamSaveValidator_0", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }
}
