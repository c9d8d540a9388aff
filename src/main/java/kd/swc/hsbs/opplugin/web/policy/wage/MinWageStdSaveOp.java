/*
 * Save operation for minimum wage standards. It follows the average social wage save but also
 * loads the monthly and hourly minimum wage fields for its validator.
 */
package kd.swc.hsbs.opplugin.web.policy.wage;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbs.opplugin.validator.policy.wage.MinWageStdSaveValidator;

/**
 * 最低工资标准-保存
 *
 */
public final class MinWageStdSaveOp extends AbstractWageSaveOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("admindivision");
        fieldKeys.add("policyregion");
        fieldKeys.add("policyyear");
        fieldKeys.add("datasource");
        fieldKeys.add("name");
        fieldKeys.add("minmonthwage");
        fieldKeys.add("minhourwage");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The entities are adjusted here, ahead of adding the validator, so datasource,
        // policyregion and name are set before validation runs.
        setSomeLogicData(args.getDataEntities());
        args.addValidator(new MinWageStdSaveValidator());

    }
}
