/*
 * Registers the save validation for the on-hold message configuration, on top of the validators
 * the base data operation adds.
 */
package kd.swc.hsbs.opplugin.web.basedata.onholdmsgcfg;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.onholdmsgcfg.OnHoldMsgConfigValidator;

/**
 * HSBS_ONHOLDMSGCONFIG的保存
 */
public final class OnHoldMsgConfigSaveOp extends SWCDataBaseOp {

    /**
     * 添加校验器
     *
     * @param args 事件参数
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        // Runs the base registration first so its validators stay in place, then appends the
        // specific one.
        super.onAddValidators(args);
        // 添加特定校验器
        args.addValidator(new OnHoldMsgConfigValidator());
    }
}
