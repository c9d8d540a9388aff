/*
 * Checks each saved mail sender record the way every base-data record is checked: a name
 * holding the bracket characters tested by StringCheckUtils gets a message, and a number holding
 * characters that StringCheckUtils forbids in Java variables gets an error.
 */
package kd.swc.hsbs.opplugin.validator.basedata.mailsender;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.lang.Lang;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * description: 邮件发送者保存校验器
 */
public class MailSenderSaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //名称不能包含特殊字符“[”、“]”
            if (StringCheckUtils.checkNameIsContainSpecialChar(dataEntity.getString("name"))) {
                String msg;
                if (!Lang.zh_CN.equals(RequestContext.get().getLang()) && !Lang.zh_TW.equals(RequestContext.get().getLang())) {
                    msg = ResManager.loadKDString("名称不能包含特殊字符“[”、“]”。", "MailSenderSaveValidator_1", "swc-hsbs-opplugin", new Object[0]);
                } else {
                    msg = ResManager.loadKDString("名称不能包含特殊字符“【”、“[”、“]”、“】”。", "MailSenderSaveValidator_0", "swc-hsbs-opplugin", new Object[0]);
                }
                this.addMessage(extendedDataEntity, msg);
            }
            //编码不能包含空格和特殊字符
            if (StringCheckUtils.checkNumberIsContainJavaVariableForbidChar(dataEntity.getString("number"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("编码不能包含空格和特殊字符。", "MailSenderSaveValidator_2", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }

}
