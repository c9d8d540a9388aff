/*
 * Blocks the "confirmchange" operation on third-party tax field mappings when another enabled
 * mapping already uses the same third-party identifier. validate runs the base-class checks, then
 * runs checkData only for that key. checkData collects the submitted boids and identifiers and
 * queries "hsbs_trdtaxfieldmap" once for clashing records outside the batch. It then adds a fatal
 * error to every submitted entity whose identifier is found.
 */
package kd.swc.hsbs.opplugin.validator.basedata.trdtaxfield;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 第三方税局字段映射 变更确认
 *
 */
public class TrdTaxFieldMapConfirmValidator extends SWCDataBaseValidator {

    private static final String HSBS_TRDTAXFIELD_MAP = "hsbs_trdtaxfieldmap";

    /**
     * Dotted path used three ways: read from each submitted entity, selected as the only query
     * field, and read back from each result row, so all three uses must name the same path.
     */
    private static final String TRDLOGO_NUMBER = "trdlogo.number";

    @Override
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        switch (operateKey) {
            case "confirmchange":
                this.checkData();
                break;
            // Any other operation key gets only the base-class checks.
            default:
                break;
        }
    }

    /**
     * 如果已存在相同第三方标识且使用状态为“可用”（开启审批时还需为“已审核”）的其他数据，则变更失败
     */
    private void checkData() {

        // An empty or missing batch returns before the approval setting is read or any query runs.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 审批流
        boolean needAudit = HRBaseDataConfigUtil.getAudit(HSBS_TRDTAXFIELD_MAP);

        // 所有提交数据的boid的List
        List<Long> allIdList = Arrays.stream(dataEntities).map(item -> item.getDataEntity().getLong("boid"))
                .collect(Collectors.toList());

        // 第三方标识
        List<String> allNumberSet = Arrays.stream(dataEntities)
            .map(item -> item.getDataEntity().getString(TRDLOGO_NUMBER))
            .collect(Collectors.toList());

        // 查出来的数据不能是当前提交的数据
        SWCDataServiceHelper taxFieldMapHelper = new SWCDataServiceHelper(HSBS_TRDTAXFIELD_MAP);
        // Only enabled records count as clashes; with approval on they must also have status "C"
        // (audited), which matches the two error texts below.
        QFilter filter = new QFilter("enable", "=", "1");
        // 是否开启审批流，数据状态是已审核
        if (needAudit) {
            filter.and(new QFilter("status", "=", "C"));
        }
        filter.and(new QFilter(TRDLOGO_NUMBER, "in", allNumberSet));
        // 不在提交申请的数据集合中
        filter.and(new QFilter("boid", "not in", allIdList));
        // Exclusion is by boid rather than id, so every stored record sharing a submitted boid is
        // ignored, not just the submitted row.
        filter.and(new QFilter("datastatus", "=", "1"));

        DynamicObjectCollection dynamicObjectList = taxFieldMapHelper.queryOriginalCollection(TRDLOGO_NUMBER, new QFilter[]{filter});
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return;
        }

        // 数据中已经有相关记录了，变更失败
        Set<String> existNumberSet = dynamicObjectList.stream()
            .map(dynamicObject -> dynamicObject.getString(TRDLOGO_NUMBER))
            .collect(Collectors.toSet());
        // There is no within-batch duplicate check here: if two submitted entities both carry
        // identifier X and another enabled X exists, both get the error, while two X entities with
        // no outside match both pass.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (existNumberSet.contains(dataEntity.getDataEntity().getString(TRDLOGO_NUMBER))) {
                // 开启了审批流
                if (needAudit) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("变更失败，存在相同第三方标识且数据状态为“已审核”、使用状态为“可用”的数据。",
                            "TrdTaxFieldMapValidator_3", "swc-hsbs-opplugin", new Object[0]));
                } else {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("变更失败，存在相同第三方标识且使用状态为“可用”的数据。",
                            "TrdTaxFieldMapValidator_7", "swc-hsbs-opplugin", new Object[0]));
                }
            }
        }

    }
}
