/*
 * Save plugin for third party tax field mappings. It loads the logo, the status fields, the logo's
 * number and the submittaxmapentry field. It adds TrdTaxFieldMapSaveValidator only when the
 * hsbs_trdtaxfieldmap entity is not set to need audit.
 */
package kd.swc.hsbs.opplugin.web.basedata.trdtaxfield;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.trdtaxfield.TrdTaxFieldMapSaveValidator;

/**
 * 保存插件
 */
public final class TrdTaxFieldMapSaveOp extends SWCDataBaseOp {

    /**
     * 第三方公司
     */
    private static final String TRDLOGO = "trdlogo";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);

        args.getFieldKeys().add(TRDLOGO);//第三方供应商标识
        args.getFieldKeys().add("status");//定义状态
        args.getFieldKeys().add("enable");//启用状态
        args.getFieldKeys().add("datastatus");//数据状态
        // The dotted key loads the number property of the referenced third party logo, not just
        // the reference.
        args.getFieldKeys().add(TRDLOGO+".number");//第三方公司编码
        // Loads the submittaxmapentry property along with the other fields, presumably for the
        // save validator.
        args.getFieldKeys().add("submittaxmapentry");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        //是否开启了审核
        boolean needAudit = HRBaseDataConfigUtil.getAudit("hsbs_trdtaxfieldmap");
        // When audit is enabled, the method returns before the custom validator is added, so save
        // then runs only the base class validators.
        if (needAudit) {
            //开启了不需要走自定义校验
            return;
        }
        //自定义校验器
        args.addValidator(new TrdTaxFieldMapSaveValidator());
    }
}
