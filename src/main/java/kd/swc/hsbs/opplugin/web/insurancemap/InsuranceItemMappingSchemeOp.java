/*
 * Shared operation for insurance item mapping schemes. It loads org, country, enable, status and
 * boid onto each entity and attaches the scheme validator, which the scheme save operation also
 * registers.
 */
package kd.swc.hsbs.opplugin.web.insurancemap;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.insurancemap.InsuranceItemMappingSchemeValidator;

/**
 * 险种项目映射方案
 */
public final class InsuranceItemMappingSchemeOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("country");
        fieldKeys.add("enable");
        fieldKeys.add("status");// 单据状态
        fieldKeys.add("boid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new InsuranceItemMappingSchemeValidator());
    }
}
