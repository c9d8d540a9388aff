/*
 * Runs SchConfigValidator when a schedule configuration is saved, and loads the schedule field so
 * the validator can read it. The submit and audit handlers use the same pairing, so the same
 * checks run at each of those stages.
 */
package kd.swc.hsbs.opplugin.web.basedata.schedule;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.schedule.SchConfigValidator;

/**
 * @Description: 调度计划和调度作业保存插件
 */
public final class SchConfigSaveOp extends SWCDataBaseOp {

    private static final String KEY_SCHEDULE = "schedule";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add(KEY_SCHEDULE);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new SchConfigValidator());
    }

}
