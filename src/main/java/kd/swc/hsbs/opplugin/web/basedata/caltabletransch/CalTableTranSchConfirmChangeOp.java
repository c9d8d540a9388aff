/*
 * Confirms a change to calculation-table transfer schemes and queues cleanup of data already
 * transferred under them. Before the transaction, it regenerates transfer metadata for every
 * record and moves release status fields to "B". After a successful operation, and only when the
 * option variable isChangeFilter is "true", it reloads each scheme by its boid. For each scheme it
 * collects the distinct nonzero caltaskid values from the scheme's own transfer table. It then
 * saves one parent delete task plus one child task per caltaskid into hsas_caltabletranstask,
 * starts execution, and sets the operation result message.
 */
package kd.swc.hsbs.opplugin.web.basedata.caltabletransch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.metadata.TransGenMetadataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.trans.TransCaltableCommonHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 计算表转存方案-确认变更
 */
public final class CalTableTranSchConfirmChangeOp extends SWCDataBaseOp {

    /**
     * Loads the fields that later steps read or write, including boid, which is used after the
     * transaction to look the schemes up again.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("status");
        fieldKeys.add("enable");
        fieldKeys.add("releasestatus");
        fieldKeys.add("itementry");
        fieldKeys.add("boid");
        fieldKeys.add("itementry.itemreleasestatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        //转存元数据处理
        for (DynamicObject dataEntity : dataEntities) {
            // The flag passed here is false, whereas the release operation passes true for the
            // same metadata generation.
            TransGenMetadataHelper.genMetadata(dataEntity, false);
        }

        // 更新每条单据及其分录的发布状态
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection itemEntry = dataEntity.getDynamicObjectCollection("itementry");

            // The header moves only from "A" to "B"; any other value is left as it is.
            if ("A".equals(dataEntity.getString("releasestatus"))) {
                dataEntity.set("releasestatus", "B");
            }

            if (itemEntry != null) {
                for (DynamicObject itemEntryRow : itemEntry) {
                    // Every entry row ends at "B" whatever its previous value, and rows already at "B"
                    // are not written again.
                    if (!"B".equals(itemEntryRow.getString("itemreleasestatus"))) {
                        itemEntryRow.set("itemreleasestatus", "B");
                    }
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The variable defaults to "false" when absent, so cleanup runs only for callers that set
        // it to "true", and never when the operation itself failed.
        String isChangeFilter = getOption().getVariableValue("isChangeFilter", "false");
        if (!SWCStringUtils.equals(isChangeFilter, "true") || !getOperationResult().isSuccess()) {
            return;
        }

        DynamicObject[] dataEntities = e.getDataEntities();

        // Several records can share one boid, but the "in" filter still returns each scheme row
        // once.
        List<Long> schIds = Arrays.stream(dataEntities).map(schRow -> schRow.getLong("boid")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_caltabletransch");
        // Only id, number and sourcevid are loaded; number is then used as the entity name of the
        // scheme's own transfer table.
        DynamicObjectCollection schs = helper.queryOriginalCollection("id,number,sourcevid", new QFilter("id", "in", schIds).toArray());
        for (DynamicObject sch : schs) {
            addRemoveDataTranTask(sch);
        }
    }

    /**
     * Builds and saves a delete-task tree for one scheme: one parent, plus one child per distinct
     * calculation task found in that scheme's table.
     */
    private void addRemoveDataTranTask(final DynamicObject sch) {
        SWCDataServiceHelper tranTableHelper = new SWCDataServiceHelper(sch.getString("number"));
        // Rows with caltaskid 0 are excluded, and the set removes repeats; for example, rows with
        // 5, 5, 7 and 0 give {5, 7}.
        QFilter qFilter = new QFilter("caltaskid", "!=", 0L);
        Set<Long> fitCaltaskIds = new HashSet<>(16);
        //获取计算表中数据
        try (DataSet dataSet = tranTableHelper.queryDataSet("HSBS_TRANSCHANGE", "caltaskid", qFilter.toArray());) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                fitCaltaskIds.add(row.getLong("caltaskid"));
            }
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_caltabletranstask");

        // A scheme whose table has no qualifying rows creates no tasks, starts nothing and leaves
        // the result message unchanged.
        if (fitCaltaskIds.isEmpty()) {
            return;
        }

        //生成主键
        long[] ids = ORM.create().genLongIds(dataEntityType, fitCaltaskIds.size() + 1);

        // The ids array holds one id per calculation task plus one more: index 0 goes to the
        // parent and 1..n go to the children, so {5, 7} yields three ids.
        int idIndex = 0;
        Long schId = sch.getLong("id");

        // The post-increment leaves idIndex at 1, so the child loop starts at the first id not
        // used by the parent.
        Long parentId = ids[idIndex++];
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> tranTaskList = new ArrayList<>(10);

        // The parent carries isparent true, transtatus "1", zero counters and the scheme's
        // sourcevid as its version, but no caltask.
        DynamicObject parentTask = (DynamicObject) dataEntityType.createInstance();
        parentTask.set("caltabletransch", schId);
        parentTask.set("caltabletranschv", sch.getLong("sourcevid"));
        parentTask.set("triggeraction", "init");
        parentTask.set("transtatus", "1");
        parentTask.set("method", "delete");
        parentTask.set("id", parentId);
        parentTask.set("isparent", Boolean.TRUE);
        parentTask.set("creator", currUserId);
        parentTask.set("createtime", now);
        parentTask.set("modifier", currUserId);
        parentTask.set("modifytime", now);

        parentTask.set("starttime", now);
        parentTask.set("transnum", 0);
        parentTask.set("deletenum", 0);
        // Only the parent gets a number from the code rule; child tasks are saved without one.
        String number = CodeRuleHelper.getNumber(parentTask, null);
        parentTask.set("number", number);
        tranTaskList.add(parentTask);

        // Each child points to the parent through parentid, carries its own caltask and transtatus
        // "0", and shares the parent's user and timestamp.
        for (Long caltaskId : fitCaltaskIds) {
            DynamicObject tranTask = (DynamicObject) dataEntityType.createInstance();
            tranTask.set("id", ids[idIndex++]);
            tranTask.set("caltabletransch", schId);
            tranTask.set("caltabletranschv", sch.getLong("sourcevid"));
            tranTask.set("triggeraction", "init");
            tranTask.set("transtatus", "0");
            tranTask.set("method", "delete");
            tranTask.set("parentid", parentId);
            tranTask.set("caltask", caltaskId);
            tranTask.set("creator", currUserId);
            tranTask.set("createtime", now);

            tranTask.set("starttime", now);
            tranTask.set("modifier", currUserId);
            tranTask.set("modifytime", now);

            tranTask.set("transnum", 0);
            tranTask.set("deletenum", 0);
            tranTaskList.add(tranTask);
        }

        // Parent and children are saved in a single call, with the parent first in the list.
        SWCDataServiceHelper transHelper = new SWCDataServiceHelper("hsas_caltabletranstask");
        transHelper.save(tranTaskList.toArray(new DynamicObject[0]));

        // Execution is started only after this scheme's tasks are saved, once for each scheme that
        // produced tasks.
        TransCaltableCommonHelper.startExcute();

        // With several schemes, the same message is set again for each one that queued tasks.
        getOperationResult().setMessage(ResManager.loadKDString("变更成功，转存数据清理进度请前往【存量数据转存-处理进度】查看。",
                "CalTableTranSchConfirmChangeOp_1", "swc-hsbs-opplugin", new Object[0]));

    }
}
