/*
 * Save operation for business data rules. It adds the header match date type and the entry fill
 * mode and rule configuration fields to those loaded for the records, and registers
 * BizDataObjRuleValidator on the operation.
 */
package kd.swc.hsbs.opplugin.web.basedata.bizdatarule;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.bizdatarule.BizDataObjRuleValidator;

/**
 *
 * 业务数据规则保存FieldNames
 *
 */
public final class BizDataRuleSaveOP extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        final String matchDateType = "matchdatetype";
        final String fillMode = "entryentity.fillmode";
        final String bizObjRuleConf = "entryentity.bizobjruleconf";
        // The entryentity prefix names fields on the entry rows, so each row's fill mode and rule
        // configuration are loaded along with the header field.
        fieldKeys.add(matchDateType);
        fieldKeys.add(bizObjRuleConf);
        fieldKeys.add(fillMode);
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new BizDataObjRuleValidator());
    }

}
