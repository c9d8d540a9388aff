/*
 * Enable plugin for third party tax field mappings. It loads the same logo and status fields as
 * the audit plugin and registers the same TrdTaxFieldMapValidator after the base class validators.
 */
package kd.swc.hsbs.opplugin.web.basedata.trdtaxfield;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.trdtaxfield.TrdTaxFieldMapValidator;

/**
 * 启用插件
 */
public final class TrdTaxFieldMapEnableOp extends SWCDataBaseOp {

    /**
     * 第三方公司
     */
    private static final String TRDLOGO = "trdlogo";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // The base class keys are kept, and the four keys below are added for the validator to
        // read.
        super.onPreparePropertys(args);

        args.getFieldKeys().add(TRDLOGO);//第三方供应商标识
        args.getFieldKeys().add("status");//定义状态
        args.getFieldKeys().add("enable");//启用状态
        args.getFieldKeys().add("datastatus");//数据状态
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The base validators are registered first, then the custom validator is added.
        super.onAddValidators(args);
        //自定义校验器
        args.addValidator(new TrdTaxFieldMapValidator());
    }
}
