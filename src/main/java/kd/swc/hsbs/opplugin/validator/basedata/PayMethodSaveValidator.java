/*
 * Checks each saved pay method record: the name and number character checks that every base-data
 * record gets (a bracket in the name gets a message, a number holding characters forbidden in Java
 * variables gets an error), and a pay method whose enable status, loaded by PayMethodSaveOp, is
 * "0" (disabled) cannot be saved.
 */
package kd.swc.hsbs.opplugin.validator.basedata;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.lang.Lang;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * description: 发薪方式保存校验器
 */
public class PayMethodSaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //名称不能包含特殊字符“[”、“]”
            if (StringCheckUtils.checkNameIsContainSpecialChar(dataEntity.getString("name"))) {
                String msg;
                if (!Lang.zh_CN.equals(RequestContext.get().getLang()) && !Lang.zh_TW.equals(RequestContext.get().getLang())) {
                    msg = ResManager.loadKDString("名称不能包含特殊字符“[”、“]”。", "PayMethodSaveValidator_1", "swc-hsbs-opplugin", new Object[0]);
                } else {
                    msg = ResManager.loadKDString("名称不能包含特殊字符“【”、“[”、“]”、“】”。", "PayMethodSaveValidator_0", "swc-hsbs-opplugin", new Object[0]);
                }
                this.addMessage(extendedDataEntity, msg);
            }
            //编码不能包含空格和特殊字符
            if (StringCheckUtils.checkNumberIsContainJavaVariableForbidChar(dataEntity.getString("number"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("编码不能包含空格和特殊字符。", "PayMethodSaveValidator_2", "swc-hsbs-opplugin", new Object[0]));
            }
            //已禁用的发薪方式不能保存
            if ("0".equals(dataEntity.getString("enable"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("发薪方式已禁用，不能保存。", "PayMethodSaveValidator_3", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }

}
