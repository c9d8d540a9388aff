/*
 * Checks each saved pay method record: the name and number character checks that every base-data
 * record gets (AdjPropertySaveValidator's), and a pay method whose enable status, loaded by
 * PayMethodSaveOp, is "0" (disabled) cannot be saved.
 */
package kd.swc.hsbs.opplugin.validator.basedata;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;

/**
 * description: 发薪方式保存校验器
 */
public class PayMethodSaveValidator extends AdjPropertySaveValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            //已禁用的发薪方式不能保存
            if ("0".equals(extendedDataEntity.getDataEntity().getString("enable"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("发薪方式已禁用，不能保存。", "PayMethodSaveValidator_3", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }

}
