/*
 * Validates saving of third-party tax field mappings. Among enabled records, each third-party
 * identifier may appear only once, both within the saved batch and against other stored records. A
 * record whose identifier is "taxcloud" must also carry at least one submittaxmapentry row.
 * validate runs the duplicate check first and the entry check second, only for the "save" key, and
 * each adds fatal errors on its own, so one entity can receive both messages.
 */
package kd.swc.hsbs.opplugin.validator.basedata.trdtaxfield;

import java.util.Arrays;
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
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 第三方税局字段映射 保存
 *
 */
public class TrdTaxFieldMapSaveValidator extends SWCDataBaseValidator {

    private static final String HSBS_TRDTAXFIELD_MAP = "hsbs_trdtaxfieldmap";

    private static final String TRDLOGO_NUMBER = "trdlogo.number";

    @Override
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        if (operateKey.equals("save")) {
            this.checkData();
            this.checkSubmitEntry();
        }


    }

    /**
     * 当第三方标识编码为taxcloud时，提交税局字段映射分录不可为空
     */
    private void checkSubmitEntry(){
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Runs for every submitted entity, whether it is enabled or not.
        for (ExtendedDataEntity dataObj : dataEntities) {
            String trdLogoNumber = dataObj.getDataEntity().getString(TRDLOGO_NUMBER);
            if (SWCStringUtils.equals(trdLogoNumber, "taxcloud")) {
                DynamicObjectCollection submitEntryColl = dataObj.getDataEntity()
                        .getDynamicObjectCollection("submittaxmapentry");
                // 分录为空，报错
                if (submitEntryColl == null || submitEntryColl.size() == 0) {
                    // A null collection and an empty one are treated alike.
                    this.addFatalErrorMessage(dataObj, ResManager.loadKDString("保存失败，提交税局字段映射分录不能为空。",
                            "TrdTaxFieldMapSaveValidator_0", "swc-hsbs-opplugin", new Object[0]));
                }
            }
        }

    }

    /**
     * 相同第三方标识只能有一条使用状态为“可用”的数据，否则保存失败
     */
    private void checkData() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 所有提交数据的id的List
        List<Long> allIdList = Arrays.stream(dataEntities).map(item -> item.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // 第三方标识
        Set<String> allNumberSet = new HashSet<>(16);

        // 本批中同一第三方标识有多条可用的记录，除第一条外均报错
        Map<String, List<ExtendedDataEntity>> groupedByNumber = Arrays.stream(dataEntities)
            .filter(item -> {
                // Disabled records are left out entirely, so they never clash and their
                // identifiers are never queried.
                DynamicObject dynamicObject = item.getDataEntity();
                return "1".equals(dynamicObject.getString("enable"));
            })
            .collect(Collectors.groupingBy(item -> item.getDataEntity().getString(TRDLOGO_NUMBER)));

        // Worked case: three enabled entities with identifier A form one group. The second and
        // third get the error here, and the first is judged against the database below.
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : groupedByNumber.entrySet()) {
            // allNumberSet ends up holding only identifiers of enabled batch records, which
            // narrows the query.
            allNumberSet.add(entry.getKey());
            if (entry.getValue().size() > 1) {
                for (int i = 1; i < entry.getValue().size(); i++) {
                    ExtendedDataEntity dataEntity = entry.getValue().get(i);
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("保存失败，存在相同第三方标识且使用状态为“可用”的数据。",
                            "TrdTaxFieldMapValidator_6", "swc-hsbs-opplugin", new Object[0]));
                }
            }
        }

        // 查出来的数据不能是当前提交的数据
        SWCDataServiceHelper taxFieldMapHelper = new SWCDataServiceHelper(HSBS_TRDTAXFIELD_MAP);
        // Unlike the change-confirm and audit checks, no status condition is added: any enabled
        // stored record clashes, whether audited or not.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter(TRDLOGO_NUMBER, "in", allNumberSet));
        // 不在提交申请的数据集合中
        filter.and(new QFilter("id", "not in", allIdList));
        // Submitted rows are excluded by id, so a record being re-saved does not clash with its
        // own stored copy; only records with datastatus "1" are searched.
        filter.and(new QFilter("datastatus", "=", "1"));

        DynamicObjectCollection dynamicObjectList = taxFieldMapHelper.queryOriginalCollection(TRDLOGO_NUMBER, new QFilter[]{filter});
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return;
        }

        // 数据中已经有相关记录了，保存失败
        Set<String> existNumberSet = dynamicObjectList.stream()
            .map(dynamicObject -> dynamicObject.getString(TRDLOGO_NUMBER))
            .collect(Collectors.toSet());

        // Only the first entity of each group can be flagged here, because the later members were
        // already flagged in the loop above.
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : groupedByNumber.entrySet()) {
            if (existNumberSet.contains(entry.getKey())) {
                this.addFatalErrorMessage(entry.getValue().get(0), ResManager.loadKDString("保存失败，存在相同第三方标识且使用状态为“可用”的数据。",
                        "TrdTaxFieldMapValidator_6", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }

}
