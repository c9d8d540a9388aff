/*
 * Checks the general rules of each saved pay subject record: the name and number character checks
 * that every base-data record gets (a bracket in the name gets a message, a number holding
 * characters forbidden in Java variables gets an error), and an effective date (bsed) later than
 * the expiry date (bsled), both loaded by PaySubjectSaveOp, gets an error. A missing date is not
 * compared.
 */
package kd.swc.hsbs.opplugin.validator.basedata.paysubject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.lang.Lang;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * description: 发薪主体保存校验器
 */
public class PaySubjectSaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //名称不能包含特殊字符“[”、“]”
            if (StringCheckUtils.checkNameIsContainSpecialChar(dataEntity.getString("name"))) {
                String msg;
                if (!Lang.zh_CN.equals(RequestContext.get().getLang()) && !Lang.zh_TW.equals(RequestContext.get().getLang())) {
                    msg = ResManager.loadKDString("名称不能包含特殊字符“[”、“]”。", "PaySubjectSaveValidator_1", "swc-hsbs-opplugin", new Object[0]);
                } else {
                    msg = ResManager.loadKDString("名称不能包含特殊字符“【”、“[”、“]”、“】”。", "PaySubjectSaveValidator_0", "swc-hsbs-opplugin", new Object[0]);
                }
                this.addMessage(extendedDataEntity, msg);
            }
            //编码不能包含空格和特殊字符
            if (StringCheckUtils.checkNumberIsContainJavaVariableForbidChar(dataEntity.getString("number"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("编码不能包含空格和特殊字符。", "PaySubjectSaveValidator_2", "swc-hsbs-opplugin", new Object[0]));
            }
            //生效日期不能晚于失效日期
            Date bsed = dataEntity.getDate("bsed");
            Date bsled = dataEntity.getDate("bsled");
            if (bsed != null && bsled != null && bsed.after(bsled)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("生效日期不能晚于失效日期。", "PaySubjectSaveValidator_3", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }

}
