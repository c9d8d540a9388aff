/*
 * Guards the "audit" and "enable" operations on third-party tax field mappings so that a
 * third-party identifier ends up on at most one enabled record, which must also be audited when
 * approval is on. checkData sorts the batch into enable candidates (disabled records) and audit
 * candidates (enabled records). It keeps the first entity per identifier in enableMap or auditMap
 * and flags the rest, then runs one query for clashing records outside the batch and flags the
 * kept entities whose identifier is found. Both groupings are always built, but errors are raised
 * only for the group matching the current operation key.
 */
package kd.swc.hsbs.opplugin.validator.basedata.trdtaxfield;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 第三方税局字段映射 审核、启用
 *
 */
public class TrdTaxFieldMapValidator extends SWCDataBaseValidator {

    private static final String HSBS_TRDTAXFIELD_MAP = "hsbs_trdtaxfieldmap";

    private static final String TRDLOGO_NUMBER = "trdlogo.number";

    @Override
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        switch (operateKey) {
            case "audit":
            case "enable":
                this.checkData();
                break;
            // Any other key gets only the base-class checks.
            default:
                break;
        }
    }

    /**
     * 如果已存在相同第三方标识且使用状态为“可用”（开启审批时还需为“已审核”）的数据，则审核或启用失败
     */
    private void checkData() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // Every error branch below depends on which of the two operations is running, because both
        // groupings are built either way.
        String operateKey = this.getOperateKey();

        // 审批流
        boolean needAudit = HRBaseDataConfigUtil.getAudit(HSBS_TRDTAXFIELD_MAP);

        // 所有提交数据的id的List
        List<Long> allIdList = Arrays.stream(dataEntities).map(item -> item.getDataEntity().getLong("id"))
                .collect(Collectors.toList());

        // 第三方标识
        Set<String> allNumberSet = new HashSet<>(16);

        // 待启用数据，每个第三方标识取第一条
        Map<String, ExtendedDataEntity> enableMap = new HashMap<>(16);
        // 待审核数据，每个第三方标识取第一条
        Map<String, ExtendedDataEntity> auditMap = new HashMap<>(16);
        // 停用状态（开启审批时还需为已审核）的数据按第三方标识分组
        Map<String, List<ExtendedDataEntity>> groupedByNumberDisable = Arrays.stream(dataEntities)
                .filter(item -> {
            // Enable candidates have enable "0", plus status "C" when approval is on; a disabled
            // entity that is not yet "C" is skipped and never checked.
            DynamicObject dynamicObject = item.getDataEntity();
            if (needAudit) {
                return "0".equals(dynamicObject.getString("enable")) && "C".equals(dynamicObject.getString("status"));
            }
            return "0".equals(dynamicObject.getString("enable"));
        })
                .collect(Collectors.groupingBy(item -> item.getDataEntity().getString(TRDLOGO_NUMBER)));

        // Worked case for enable with approval off: disabled entities E1, E2 and E3 all carry
        // identifier A. E1 goes into enableMap, and E2 and E3 get the enable error here. E1 is
        // flagged only if the query below finds another enabled A record.
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : groupedByNumberDisable.entrySet()) {
            allNumberSet.add(entry.getKey());
            // Only the first entity of each group is kept, so the query check later can flag a
            // given identifier at most once.
            enableMap.put(entry.getKey(), entry.getValue().get(0));
            if (entry.getValue().size() > 1) {
                for (int i = 1; i < entry.getValue().size(); i++) {
                    ExtendedDataEntity dataEntity = entry.getValue().get(i);
                    // During an audit, duplicates among disabled records are grouped but not
                    // reported.
                    if ("enable".equals(operateKey)) {
                        if (needAudit) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("启用失败，存在相同第三方标识且数据状态为“已审核”、使用状态为“可用”的数据。",
                                    "TrdTaxFieldMapValidator_1", "swc-hsbs-opplugin", new Object[0]));
                        } else {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("启用失败，存在相同第三方标识且使用状态为“可用”的数据。",
                                    "TrdTaxFieldMapValidator_4", "swc-hsbs-opplugin", new Object[0]));
                        }
                    }
                }
            }
        }

        Map<String, List<ExtendedDataEntity>> groupedByNumberAudit = Arrays.stream(dataEntities)
                .filter(item -> {
            // Audit candidates have enable "1", plus status "B" when approval is on; with approval
            // off every enabled entity counts.
            DynamicObject dynamicObject = item.getDataEntity();
            if (needAudit) {
                return "1".equals(dynamicObject.getString("enable")) && "B".equals(dynamicObject.getString("status"));
            }
            return "1".equals(dynamicObject.getString("enable"));
        })
                .collect(Collectors.groupingBy(item -> item.getDataEntity().getString(TRDLOGO_NUMBER)));

        for (Map.Entry<String, List<ExtendedDataEntity>> entry : groupedByNumberAudit.entrySet()) {
            // Identifiers from both groups go into one set, so the query covers both even though
            // only the current operation's group is acted on.
            allNumberSet.add(entry.getKey());
            auditMap.put(entry.getKey(), entry.getValue().get(0));
            if (entry.getValue().size() > 1) {
                for (int i = 1; i < entry.getValue().size(); i++) {
                    ExtendedDataEntity dataEntity = entry.getValue().get(i);
                    if ("audit".equals(operateKey)) {
                        if (needAudit) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("审核失败，存在相同第三方标识且数据状态为“已审核”、使用状态为“可用”的数据。",
                                    "TrdTaxFieldMapValidator_2", "swc-hsbs-opplugin", new Object[0]));
                        } else {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("审核失败，存在相同第三方标识且使用状态为“可用”的数据。",
                                    "TrdTaxFieldMapValidator_5", "swc-hsbs-opplugin", new Object[0]));
                        }
                    }
                }
            }
        }

        // 查出来的数据不能是当前提交的数据
        SWCDataServiceHelper taxFieldMapHelper = new SWCDataServiceHelper(HSBS_TRDTAXFIELD_MAP);
        // A clash needs an enabled record, and an audited one (status "C") when approval is on,
        // which matches the two message variants.
        QFilter filter = new QFilter("enable", "=", "1");
        // 是否开启审批流，数据状态是已审核
        if (needAudit) {
            filter.and(new QFilter("status", "=", "C"));
        }
        filter.and(new QFilter(TRDLOGO_NUMBER, "in", allNumberSet));
        // 不在提交申请的数据集合中
        filter.and(new QFilter("id", "not in", allIdList));
        // Batch rows are excluded by id, so an entity never clashes with its own stored row; only
        // records with datastatus "1" count.
        filter.and(new QFilter("datastatus", "=", "1"));

        DynamicObjectCollection dynamicObjectList = taxFieldMapHelper.queryOriginalCollection(TRDLOGO_NUMBER, new QFilter[]{filter});
        // With no clashes found, only the within-batch errors added above remain.
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return;
        }

        // 数据中已经有相关记录了，操作失败
        Set<String> existNumberSet = dynamicObjectList.stream()
            .map(dynamicObject -> dynamicObject.getString(TRDLOGO_NUMBER))
            .collect(Collectors.toSet());

        // 检查启用逻辑
        for (Map.Entry<String, ExtendedDataEntity> entry : enableMap.entrySet()) {
            // The operation check sits inside the loop, so during an audit this loop adds nothing;
            // the audit loop below mirrors it.
            if (existNumberSet.contains(entry.getKey()) && "enable".equals(operateKey)) {
                // 开启了审批流
                if (needAudit) {
                    this.addFatalErrorMessage(entry.getValue(), ResManager.loadKDString("启用失败，存在相同第三方标识且数据状态为“已审核”、使用状态为“可用”的数据。",
                            "TrdTaxFieldMapValidator_1", "swc-hsbs-opplugin", new Object[0]));
                } else {
                    this.addFatalErrorMessage(entry.getValue(), ResManager.loadKDString("启用失败，存在相同第三方标识且使用状态为“可用”的数据。",
                            "TrdTaxFieldMapValidator_4", "swc-hsbs-opplugin", new Object[0]));
                }
            }
        }

        // 检查审核逻辑
        for (Map.Entry<String, ExtendedDataEntity> entry : auditMap.entrySet()) {
            if (existNumberSet.contains(entry.getKey()) && "audit".equals(operateKey)) {
                // 开启了审批流
                if (needAudit) {
                    this.addFatalErrorMessage(entry.getValue(), ResManager.loadKDString("审核失败，存在相同第三方标识且数据状态为“已审核”、使用状态为“可用”的数据。",
                            "TrdTaxFieldMapValidator_2", "swc-hsbs-opplugin", new Object[0]));
                } else {
                    this.addFatalErrorMessage(entry.getValue(), ResManager.loadKDString("审核失败，存在相同第三方标识且使用状态为“可用”的数据。",
                            "TrdTaxFieldMapValidator_5", "swc-hsbs-opplugin", new Object[0]));
                }
            }
        }

    }
}
