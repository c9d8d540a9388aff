/*
 * Runs SchConfigValidator when a schedule configuration is submitted, loading the schedule field
 * first so the validator can read it. It changes no data; schedule status updates happen in the
 * audit handler.
 */
package kd.swc.hsbs.opplugin.web.basedata.schedule;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.schedule.SchConfigValidator;

/**
 * @Description: 调度计划和调度作业提交插件
 */
public final class SchConfigSubmitOp extends SWCDataBaseOp {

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
