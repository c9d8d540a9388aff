package kd.swc.hsbs.opplugin.web.basedata.mailsender;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.mailsender.MailSenderSaveValidator;

/**
 * @Description 邮件发送者保存
 */
public final class MailSenderSaveOp extends SWCDataBaseOp {

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        //添加校验器
        args.addValidator(new MailSenderSaveValidator());
    }
}
