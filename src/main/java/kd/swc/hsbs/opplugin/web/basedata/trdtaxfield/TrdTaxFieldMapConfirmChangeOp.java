/*
 * Confirm change plugin for third party tax field mappings. It adds the third party logo and the
 * status, enable and data status fields to those loaded by the base class. It registers
 * TrdTaxFieldMapConfirmValidator after the base class validators, which is the only difference
 * from the audit and enable plugins.
 */
package kd.swc.hsbs.opplugin.web.basedata.trdtaxfield;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.trdtaxfield.TrdTaxFieldMapConfirmValidator;

/**
 * 确认变更插件
 */
public final class TrdTaxFieldMapConfirmChangeOp extends SWCDataBaseOp {

    /**
     * 第三方公司
     */
    private static final String TRDLOGO = "trdlogo";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // The base class keys are kept, and the four keys below are added for the confirm
        // validator to read.
        super.onPreparePropertys(args);

        args.getFieldKeys().add(TRDLOGO);//第三方供应商标识
        args.getFieldKeys().add("status");//定义状态
        args.getFieldKeys().add("enable");//启用状态
        args.getFieldKeys().add("datastatus");//数据状态
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The base validators are registered first, then the confirm validator is added.
        super.onAddValidators(args);
        //自定义校验器
        args.addValidator(new TrdTaxFieldMapConfirmValidator());
    }
}
