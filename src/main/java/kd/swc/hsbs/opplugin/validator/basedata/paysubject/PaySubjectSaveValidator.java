/*
 * Checks the general rules of each saved pay subject record: the name and number character checks
 * that every base-data record gets (AdjPropertySaveValidator's), and an effective date (bsed) later
 * than the expiry date (bsled), both loaded by PaySubjectSaveOp, gets an error. A missing date is
 * not compared.
 */
package kd.swc.hsbs.opplugin.validator.basedata.paysubject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbs.opplugin.validator.basedata.AdjPropertySaveValidator;

/**
 * description: 发薪主体保存校验器
 */
public class PaySubjectSaveValidator extends AdjPropertySaveValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //生效日期不能晚于失效日期
            Date bsed = dataEntity.getDate("bsed");
            Date bsled = dataEntity.getDate("bsled");
            if (bsed != null && bsled != null && bsed.after(bsled)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("生效日期不能晚于失效日期。", "PaySubjectSaveValidator_3", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }

}
