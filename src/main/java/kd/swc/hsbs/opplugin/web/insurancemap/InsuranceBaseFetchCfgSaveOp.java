/*
 * Save operation for insurance base fetch configurations. Compared with audit and enable, it also
 * loads the country ids of the accumulator and of the standard item, plus the entity's own id. It
 * then registers two validators: the save validator first and the enable validator second. Saved
 * data therefore passes the enable checks as well.
 */
package kd.swc.hsbs.opplugin.web.insurancemap;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.insurancemap.InsuranceBaseFetchCfgEnableValidator;
import kd.swc.hsbs.opplugin.validator.insurancemap.InsuranceBaseFetchCfgSaveValidator;

/**
 * 险种基数提取配置——保存
 */
public final class InsuranceBaseFetchCfgSaveOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("createorg");
        fieldKeys.add("country");
        fieldKeys.add("name");
        fieldKeys.add("enable");
        fieldKeys.add("status");
        fieldKeys.add("basefetchitem");
        fieldKeys.add("fetchsrc");
        // 累计对象
        fieldKeys.add("accumulator");
        fieldKeys.add("accumulator.createorg.id");
        fieldKeys.add("accumulator.country.id");
        fieldKeys.add("standarditem");
        // 基础字段
        fieldKeys.add("standarditem.country.id");
        // 判断是否是当前版本
        fieldKeys.add("iscurrentversion");
        fieldKeys.add("boid");
        fieldKeys.add("id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new InsuranceBaseFetchCfgSaveValidator());
        // This is the same validator class the enable operation registers, so saving applies the
        // enable checks too.
        args.addValidator(new InsuranceBaseFetchCfgEnableValidator());
    }
}
