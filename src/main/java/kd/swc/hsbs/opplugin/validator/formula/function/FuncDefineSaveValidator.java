/*
 * Checks each saved function definition the way the other base data is checked: a name
 * holding the brackets that StringCheckUtils tests gets a message, and a number holding a space
 * or a character that StringCheckUtils forbids in Java names gets an error.
 */
package kd.swc.hsbs.opplugin.validator.formula.function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.lang.Lang;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 函数管理——保存校验器
 */
public class FuncDefineSaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            //名称不能包含特殊字符“[”、“]”
            if (StringCheckUtils.checkNameIsContainSpecialChar(data.getString("name"))) {
                String msg;
                if (!Lang.zh_CN.equals(RequestContext.get().getLang()) && !Lang.zh_TW.equals(RequestContext.get().getLang())) {
                    msg = ResManager.loadKDString("名称不能包含特殊字符“[”、“]”。", "FuncDefineSaveValidator_1", "swc-hsbs-opplugin", new Object[0]);
                } else {
                    msg = ResManager.loadKDString("名称不能包含特殊字符“【”、“[”、“]”、“】”。", "FuncDefineSaveValidator_0", "swc-hsbs-opplugin", new Object[0]);
                }
                this.addMessage(dataEntity, msg);
            }
            //编码不能包含空格和特殊字符
            if (StringCheckUtils.checkNumberIsContainJavaVariableForbidChar(data.getString("number"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("编码不能包含空格和特殊字符。", "FuncDefineSaveValidator_2", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }
}
