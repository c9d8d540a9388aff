/*
 * Save and submit operation for business item groups. Besides loading group, entry and linked item
 * fields for BizItemGroupValidator, it compares the item ids stored for the group with those on
 * the entries being saved, before the save's transaction runs. It then sends the removed ids, with
 * the group id, to the IHPDIBizDataService service of the hpdi app. The records themselves are
 * only read here; nothing on them is changed.
 */
package kd.swc.hsbs.opplugin.web.basedata.bizitemgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.bizitemgroup.BizItemGroupValidator;

/**
 * 业务项目组-保存
 */
public final class BizItemGroupSaveOp extends SWCDataBaseOp {

    /**
     * Records the parameters of each removal call sent to the hpdi service.
     */
    public final Log log = LogFactory.getLog(BizItemGroupSaveOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 薪酬项目
        e.getFieldKeys().add("entryentity.bizitem");
        // Paths such as entryentity.bizitem.datatype reach into the item linked from each entry,
        // so its attributes are loaded with the group.
        e.getFieldKeys().add("entryentity.bizitem.datatype");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("entryentity.bizitem.cycle");
        e.getFieldKeys().add("modeltype");
        e.getFieldKeys().add("cycletype");
        e.getFieldKeys().add("currencyfilltype");
        e.getFieldKeys().add("sysfillcurrency");
        e.getFieldKeys().add("entryentity.bizitem.currency");
        e.getFieldKeys().add("entryentity.bizitem.name");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("entryentity.bizitem.isextprop");
        e.getFieldKeys().add("entryentity.submitmaxvalue");
        e.getFieldKeys().add("entryentity.submitminvalue");
        e.getFieldKeys().add("entryentity.submitstartdate");
        e.getFieldKeys().add("entryentity.submitenddate");
        e.getFieldKeys().add("entryentity.bizitem.datatype");
        e.getFieldKeys().add("entryentity.bizitem.minvalue");
        e.getFieldKeys().add("entryentity.bizitem.maxvalue");
        e.getFieldKeys().add("entryentity.bizitem.isminvalnull");
        e.getFieldKeys().add("entryentity.bizitem.ismaxvalnull");
        e.getFieldKeys().add("entryentity.usestatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new BizItemGroupValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String operationKey = args.getOperationKey();
        // Only save and submit compare entries; every other operation key falls through to default
        // and does nothing.
        switch (operationKey) {
            case "save":
            case "submit":
                // Runs before the transaction, so the query in delBizItem still reads the entries
                // stored before this save.
                DynamicObject[] dataColl = args.getDataEntities();
                //业务项目组移除业务项目时同步通知删除
                delBizItem(dataColl);
                break;
            default:
                break;
        }
    }

    private void delBizItem(DynamicObject[] dataColl) {
        // Acts only when exactly one group is saved; a null array or a batch of several groups
        // skips the removal sync.
        if (dataColl == null || dataColl.length != 1) {
            return;
        }
        DynamicObject bizItemGroupObj = dataColl[0];
        if (SWCObjectUtils.isEmpty(bizItemGroupObj)) {
            return;
        }
        Long bizItemGroupId = bizItemGroupObj.getLong("id");
        // A null or 0 id returns early, so a group without an id never triggers the sync.
        if (bizItemGroupId == null || bizItemGroupId == 0) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemgroup");
        QFilter filter = new QFilter("id", "=", bizItemGroupId);
        // Reloads the group from hsbs_bizitemgroup with only its entry item references, giving the
        // item set as it is stored.
        DynamicObject[] queryDataColl = helper.query("entryentity,entryentity.bizitem,entryentity.bizitem.id", new QFilter[]{filter});
        if (queryDataColl == null || queryDataColl.length == 0) {
            return;
        }
        //获取数据库的薪酬项目ID
        Set<Long> queryBizItemIdSet = new HashSet<>(16);
        DynamicObject queryDataObj = queryDataColl[0];
        DynamicObjectCollection queryEntryColl = queryDataObj.getDynamicObjectCollection("entryentity");
        if (queryEntryColl == null || queryEntryColl.size() == 0) {
            return;
        }
        for (DynamicObject queryEntryObj : queryEntryColl) {
            DynamicObject bizItemObj = queryEntryObj.getDynamicObject("bizitem");
            // Stored entries with no item are skipped, so they can never be reported as removed.
            if (SWCObjectUtils.isEmpty(bizItemObj)) {
                continue;
            }
            Long bizItemId = bizItemObj.getLong("id");
            queryBizItemIdSet.add(bizItemId);
        }
        //获取界面传入的薪酬项目ID
        Set<Long> saveBizItemIdSet = new HashSet<>(16);
        DynamicObjectCollection saveEntryColl = bizItemGroupObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject saveEntryObj : saveEntryColl) {
            // Ids on the incoming entries; items added in this save are only in this set and are
            // never reported.
            Long bizItemId = saveEntryObj.getLong("bizitem.id");
            saveBizItemIdSet.add(bizItemId);
        }
        //计算删除掉的薪酬项目
        List<Long> delBizItemIdList = new ArrayList<>(10);
        // Set difference of stored minus saved. Example: stored {1, 2, 3} and saved {2, 3, 4} give
        // [1]; the added 4 is ignored.
        for (Long bizItemId : queryBizItemIdSet) {
            if (!saveBizItemIdSet.contains(bizItemId)) {
                delBizItemIdList.add(bizItemId);
            }
        }
        // The service is called only when at least one item was removed; the map with keys
        // bizItemGroupId and bizItemIdList is passed as the call's single argument.
        if (delBizItemIdList.size() > 0) {
            Map<String, Object> delMap = new HashMap<>(16);
            delMap.put("bizItemGroupId", bizItemGroupId);
            delMap.put("bizItemIdList", delBizItemIdList);
            log.info("BizItemGroupSaveOp delBizItem params:{}", delMap.toString());
            SWCMServiceUtils.invokeSWCService("hpdi",
                    "IHPDIBizDataService", "syncBizItemGroupDeleteBizItems", new Object[]{delMap});
        }

    }

}
