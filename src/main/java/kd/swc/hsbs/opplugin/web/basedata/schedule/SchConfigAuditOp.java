/*
 * Keeps sch_schedule records in step with the approval state of schedule-configuration records.
 * Audit first forces enable to "1" inside the main transaction. After the operation, the handler
 * collects the linked schedule ids and, in a separate new transaction, sets each schedule's status
 * to "1" for audit or enable and to "0" for unaudit or disable. The schedule, status and enable
 * fields are loaded up front because both hooks read them.
 */
package kd.swc.hsbs.opplugin.web.basedata.schedule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.schedule.SchConfigValidator;

/**
 * @Description: 调度计划和调度作业审核插件
 */
public final class SchConfigAuditOp extends SWCDataBaseOp {

    private static final String KEY_SCHEDULE = "schedule";
    private static final String SCH_SCHEDULE = "sch_schedule";

    private static final Log logger = LogFactory.getLog(SchConfigAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add(KEY_SCHEDULE);
        fieldKeys.add("status");
        fieldKeys.add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new SchConfigValidator());
    }

    /**
     * Runs inside the operation's own transaction, so the enable flag written here is stored
     * together with the audit. It is already "1" when afterExecuteOperationTransaction checks it.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
        DynamicObject[] dataEntities = evt.getDataEntities();

        if(dataEntities == null){
            return ;
        }

        String operationKey = evt.getOperationKey();

        if("audit".equals(operationKey)){
            for (DynamicObject dataEntity : dataEntities) {
                dataEntity.set("enable", "1");
            }
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs evt) {
        super.afterExecuteOperationTransaction(evt);
        String operationKey = evt.getOperationKey();
        DynamicObject[] dataEntities = evt.getDataEntities();
        if(dataEntities == null){
            return ;
        }
        Set<String> scheduleIds = new HashSet<>(dataEntities.length);
        // Records are filtered only for audit and enable. Every other key collects the schedule of
        // every record, and the set merges duplicates.
        boolean isEnableSch = "audit".equals(operationKey)||"enable".equals(operationKey);
        if (isEnableSch){
            // 只启用已审核且已启用配置对应的调度计划
            for (DynamicObject dataEntity : dataEntities) {
                if("C".equals(dataEntity.getString("status")) && "1".equals(dataEntity.getString("enable"))){
                    scheduleIds.add(dataEntity.getString(KEY_SCHEDULE));
                }
            }
        }
        else {
            scheduleIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getString(KEY_SCHEDULE)).collect(Collectors.toCollection(()->new HashSet<>(16)));
        }
        // The schedule update runs in its own new transaction. An exception is logged and the
        // method returns without rethrowing, so the configuration operation itself still
        // completes.
        TXHandle txHandle = TX.requiresNew();
        try{
            SWCDataServiceHelper helper = new SWCDataServiceHelper(SCH_SCHEDULE);
            DynamicObject[] schDys = helper.query("id, status", new QFilter[]{new QFilter("id", "in", scheduleIds)});
            // For operation keys other than audit, enable, unaudit and disable, the loaded
            // schedules are saved back with their status untouched.
            if (isEnableSch) {
                Arrays.stream(schDys).forEach(schDy -> schDy.set("status", "1"));
            }
            else{
                if ("unaudit".equals(operationKey) || "disable".equals(operationKey)) {
                    Arrays.stream(schDys).forEach(schDy -> schDy.set("status", "0"));
                }
            }
            helper.save(schDys);
        }
        catch(Exception exc){
            logger.error("调度计划和调度作业禁用/启用异常。", exc);
            return ;
        }
        finally{
            txHandle.close();
        }
    }
}
