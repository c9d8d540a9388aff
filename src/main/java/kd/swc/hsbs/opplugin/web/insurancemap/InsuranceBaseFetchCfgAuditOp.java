/*
 * Audit operation for insurance base fetch configurations. onPreparePropertys widens the set of
 * fields loaded onto each entity, including the accumulator's creating org id and the version
 * markers. This makes those fields available to the audit validator registered in onAddValidators.
 */
package kd.swc.hsbs.opplugin.web.insurancemap;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.insurancemap.InsuranceBaseFetchCfgAuditValidator;

/**
 * 险种基数提取配置-审核
 */
public final class InsuranceBaseFetchCfgAuditOp extends SWCDataBaseOp {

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
        // The dotted path loads the id of the org nested inside the accumulator reference, one
        // level deeper than the accumulator key alone.
        fieldKeys.add("accumulator.createorg.id");
        // 标准计算项
        fieldKeys.add("standarditem");
        // 判断是否是当前版本
        fieldKeys.add("iscurrentversion");
        fieldKeys.add("boid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new InsuranceBaseFetchCfgAuditValidator());
    }
}
