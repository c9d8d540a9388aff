/*
 * Save operation for average social wage records. It loads the division, region, year, source and
 * name fields. Before registering its validator, it fills source, region and name through the
 * shared base logic.
 */
package kd.swc.hsbs.opplugin.web.policy.wage;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbs.opplugin.validator.policy.wage.AvgSocialWageSaveValidator;

/**
 * avg社会平均工资-保存
 *
 */
public final class AvgSocialWageSaveOp extends AbstractWageSaveOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("admindivision");
        fieldKeys.add("policyregion");
        fieldKeys.add("policyyear");
        fieldKeys.add("datasource");
        fieldKeys.add("name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // This runs before the validator is added, so validation sees the filled source, region
        // and name values.
        setSomeLogicData(args.getDataEntities());
        args.addValidator(new AvgSocialWageSaveValidator());

    }
}
