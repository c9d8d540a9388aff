/*
 * Enable operation for insurance base fetch configurations, which the class comment describes as
 * enabling them as a version. It loads the same field set as the audit operation and attaches only
 * the enable validator.
 */
package kd.swc.hsbs.opplugin.web.insurancemap;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.insurancemap.InsuranceBaseFetchCfgEnableValidator;

/**
 * 险种基数提取配置启用成版本
 *
 */
public final class InsuranceBaseFetchCfgEnableOp extends SWCDataBaseOp {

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
        // 基础字段
        fieldKeys.add("standarditem");
        // 判断是否是当前版本
        fieldKeys.add("iscurrentversion");
        // boid is loaded alongside iscurrentversion, so each entity carries both version markers
        // when the validator runs.
        fieldKeys.add("boid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new InsuranceBaseFetchCfgEnableValidator());
    }
}
