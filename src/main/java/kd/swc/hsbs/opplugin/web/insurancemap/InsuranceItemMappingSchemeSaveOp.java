/*
 * Save operation for insurance item mapping schemes. It loads the same header fields as the
 * general scheme operation plus each entry row's salary item. It then adds the save validator
 * ahead of the general scheme validator.
 */
package kd.swc.hsbs.opplugin.web.insurancemap;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.insurancemap.InsuranceItemMappingSchemeSaveValidator;
import kd.swc.hsbs.opplugin.validator.insurancemap.InsuranceItemMappingSchemeValidator;

/**
 * 险种项目映射方案-保存
 *
 */
public final class InsuranceItemMappingSchemeSaveOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // The entityentity prefix addresses salaryitem inside the entry rows rather than on the
        // header.
        fieldKeys.add("entityentity.salaryitem");
        fieldKeys.add("org");
        fieldKeys.add("country");
        fieldKeys.add("enable");
        fieldKeys.add("status");// 单据状态
        fieldKeys.add("boid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new InsuranceItemMappingSchemeSaveValidator());
        args.addValidator(new InsuranceItemMappingSchemeValidator());
    }
}
