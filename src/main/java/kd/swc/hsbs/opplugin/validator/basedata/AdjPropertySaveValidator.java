/*
 * Checks each saved adjustment-property record: a name containing the bracket characters tested by
 * StringCheckUtils gets a message, and a number containing characters that StringCheckUtils
 * forbids in Java variables gets an error. Records are checked independently, so one record's
 * result never affects another.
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
 * description: 薪酬调整属性保存验证器
 */
public class AdjPropertySaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String name = dataEntity.getString("name");
            //名称不能包含特殊字符“[”、“]”
            if (StringCheckUtils.checkNameIsContainSpecialChar(name)) {
                String msg;
                // The wording depends on the request language. Simplified and Traditional Chinese
                // sessions also list the full-width brackets, while every other language lists
                // only the ASCII ones. Both branches report the same condition.
                if (!Lang.zh_CN.equals(RequestContext.get().getLang()) && !Lang.zh_TW.equals(RequestContext.get().getLang())) {
                    msg = ResManager.loadKDString("名称不能包含特殊字符“[”、“]”。", "AdjPropertySaveValidator_1", "swc-hsbs-opplugin", new Object[0]);
                } else {
                    msg = ResManager.loadKDString("名称不能包含特殊字符“【”、“[”、“]”、“】”。", "AdjPropertySaveValidator_0", "swc-hsbs-opplugin", new Object[0]);
                }
                // The name problem is reported through addMessage, while the number problem below
                // uses addErrorMessage.
                this.addMessage(extendedDataEntity, msg);
            }

            //编码不能包含空格和特殊字符
            String number = dataEntity.getString("number");
            if (StringCheckUtils.checkNumberIsContainJavaVariableForbidChar(number)){
              this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("编码不能包含空格和特殊字符。", "AdjPropertySaveValidator_2", "swc-hsbs-opplugin", new Object[0]));
          }
        }
    }

}
