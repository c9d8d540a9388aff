/*
 * After schedule-configuration records are deleted, removes the sch_schedule records they pointed
 * to and the sch_job record behind each of those schedules. The job ids are read before anything
 * is deleted, because a deleted schedule's job.id link can no longer be queried. Both deletes then
 * run in one new transaction.
 */
package kd.swc.hsbs.opplugin.web.basedata.schedule;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description: 调度计划和调度作业删除插件
 */
public final class SchConfigDeleteOp extends SWCDataBaseOp {

    private static final Log logger = LogFactory.getLog(SchConfigDeleteOp.class);

    private static final String KEY_SCHEDULE = "schedule";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add(KEY_SCHEDULE);
        fieldKeys.add("enable");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs evt) {
        super.afterExecuteOperationTransaction(evt);
        DynamicObject[] dataEntities = evt.getDataEntities();
        // Duplicate schedule ids from several configurations collapse to one entry, so each
        // schedule is deleted once.
        Set<String> scheduleIds = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            scheduleIds.add(dataEntity.getString(KEY_SCHEDULE));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_schedule");
        DynamicObjectCollection schDyColl = helper.queryOriginalCollection("id,job.id", new QFilter[]{new QFilter("id", "in", scheduleIds)});
        Set<String> jobIds = new HashSet<>(16);
        // When no schedules match, jobIds stays empty and the sch_job delete receives an empty
        // array.
        if (schDyColl != null && !schDyColl.isEmpty()) {
            for (DynamicObject schDy : schDyColl) {
                jobIds.add(schDy.getString("job.id"));
            }
        }

        // A failure in either delete rolls the new transaction back, so no schedule is deleted
        // without its job; it is logged and not rethrown, so the configuration delete is not undone.
        TXHandle txHandle = TX.requiresNew();
        try{
            helper.delete(scheduleIds.toArray());
            new SWCDataServiceHelper("sch_job").delete(jobIds.toArray());
        }
        catch(Exception exc){
            txHandle.markRollback();
            logger.error("调度计划和调度作业删除异常。", exc);
            return ;
        }
        finally{
            txHandle.close();
        }
    }
}
