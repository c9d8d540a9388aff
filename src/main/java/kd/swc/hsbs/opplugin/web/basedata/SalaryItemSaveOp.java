/*
 * Save and submit plugin for salary items. Before the transaction, it zeroes datalength for other
 * data types. For existing records stored with enable 1 or 0, it copies protected fields back from
 * the stored row, using SalaryItemHelper to find items that formulas or pay rules use. When the
 * transaction begins, save and submit stamp uniquecode as SL_ plus number, copy calblock from the
 * item type and pass id-to-name pairs to FormulaHelper to update calculation element names.
 */
package kd.swc.hsbs.opplugin.web.basedata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.FormulaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.business.salaryitem.SalaryItemHelper;
import kd.swc.hsbs.opplugin.validator.basedata.SalaryItemSaveValidator;

/**
 * @Description 薪酬项目保存插件
 */
public final class SalaryItemSaveOp extends SWCDataBaseOp {

    private static final String FIELD_SYSINSNAME = "sysinsname";

    /**
     * These are the fields restored from the stored row. Country and areatype come back for every
     * existing item, while salaryitemtype, datatype and datalength come back only for items in
     * use.
     */
    private static final String[] mainFields = {"datatype","datalength","salaryitemtype","country","areatype"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        //系统项名称
        fieldKeys.add(FIELD_SYSINSNAME);
        // 唯一标识
        fieldKeys.add("uniquecode");
        // 数据类型
        fieldKeys.add("datatype");
        // 精度
        fieldKeys.add("dataprecision");
        // 舍入
        fieldKeys.add("dataround");
        // 数据长度
        fieldKeys.add("datalength");
        // 国家
        fieldKeys.add("country.id");
        // 个税标识
        fieldKeys.add("taxtag");
        // 是否发放项
        fieldKeys.add("ispayoutitem");
        // 所属项目组
        fieldKeys.add("calblock");
        // 是否成本分摊
        fieldKeys.add("iscostallot");
        // 区域分类
        fieldKeys.add("statisticstag.areatype");
        // 国家
        fieldKeys.add("statisticstag.country.id");
        // 产出货币
        fieldKeys.add("outputcurrency");
        //薪酬项目类型
        fieldKeys.add("salaryitemtype.id");
        // 所得项目
        fieldKeys.add("taxcategory.id");
        //累计扣除项
        fieldKeys.add("isadditionaldecuction");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SalaryItemSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // The base class runs its own pre-transaction work before the records are adjusted here.
        super.beforeExecuteOperationTransaction(args);

        DynamicObject[] dynamicObjects = args.getDataEntities();
        Set<Long> ids = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // New records have id 0, so they stay out of ids and are never compared with stored
            // data.
            long id = dynamicObject.getLong("id");
            if(id!=0){
                ids.add(id);
            }
            // 数据类型不为1030时数据长度清零
            long datatypeId = dynamicObject.getLong("datatype.id");
            // Any data type id other than 1030 gets datalength 0. This happens before the restore
            // below, so a used item's stored datalength still wins.
            if(datatypeId!=1030){
                dynamicObject.set("datalength",0);
            }
        }

        if(!ids.isEmpty()){
            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_salaryitem");
            QFilter qFilter = new QFilter("id", "in",ids);
            Set<String> enable = new HashSet<>();
            enable.add("1");
            enable.add("0");
            // Only stored rows with enable 1 or 0 are fetched. A record stored with any other
            // enable value finds no stored row and keeps what was entered.
            qFilter.and("enable", "in",enable);
            DynamicObject[] dataStorages = swcDataServiceHelper.query("id,datatype,datalength,dataprecision,dataround,enable,country,areatype,salaryitemtype,uniquecode", new QFilter[]{qFilter});
            Map<Long,DynamicObject> dataStorageMap = new HashMap<>(dataStorages.length);
            // itemMap gives the helper each item's stored uniquecode keyed by id. The ids it
            // returns mark the items in use.
            Map<Long,String> itemMap = new HashMap<>(dataStorages.length);
            for (DynamicObject dataStorage : dataStorages) {
                long id = dataStorage.getLong("id");
                dataStorageMap.put(id,dataStorage);
                itemMap.put(id,dataStorage.getString("uniquecode"));
            }

            // 1、查询要更新的薪酬项目的id被使用的薪酬项目（被公式或发薪规则引用）
            SalaryItemHelper salaryItemHelper = new SalaryItemHelper();
            Set<Long> itemIdSet = salaryItemHelper.checkIsUsedByCalRuleOrFormula(itemMap);
            boolean isUsed = false;
            for (DynamicObject dynamicObject : dynamicObjects) {
                long id = dynamicObject.getLong("id");
                // This skips new records and records whose stored row was not fetched.
                if(id !=0 && dataStorageMap.get(id)!=null){
                    // isUsed is set again for every record, so a used item never makes the next
                    // record count as used.
                    isUsed = itemIdSet.contains(id);
                    DynamicObject dataStorage = dataStorageMap.get(id);
                    for(String field:mainFields){
                        // 被使用过的记录，以下薪酬项目类型、数据类型、数据长度的值不允许修改，保持为修改前的值。
                        if(isUsed || (!"salaryitemtype".equals(field) && !"datatype".equals(field) && !"datalength".equals(field))){
                            // For example, an unused item whose datatype changed keeps the new
                            // datatype but gets country and areatype back from storage, while a
                            // used item gets all five fields back.
                            dynamicObject.set(field,dataStorage.get(field));
                        }
                    }
                    // 除保存外，其他操作，金额类型的数据项的精度直接从存储值中取数
                    if(!"save".equals(args.getOperationKey()) && DataTypeEnum.AMOUNT.getDbId() == dataStorage.getLong("datatype.id")){
                        // For submit or any other key, an amount item's dataprecision comes from
                        // storage. A plain save keeps the entered precision.
                        dynamicObject.set("dataprecision",dataStorage.get("dataprecision"));
                    }
                }
            }
        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        //生成唯一标识
        String operationKey = args.getOperationKey();
        // Other operation keys get neither the uniquecode stamp nor the element-name update.
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            DynamicObject[] dynamicObjects = args.getDataEntities();
            for (DynamicObject dynamicObject : dynamicObjects) {
                String number = dynamicObject.getString("number");
                // For example, number 1001 gives uniquecode SL_1001.
                String uniqueCode = "SL_" + number;
                dynamicObject.set("uniquecode", uniqueCode);
                // 取所属项目组字段
                DynamicObject salaryItemTypeObj = dynamicObject.getDynamicObject("salaryitemtype");
                // The project group is copied from the chosen salary item type rather than taken
                // from the form, so salaryitemtype must be set here.
                dynamicObject.set("calblock", salaryItemTypeObj.get("calblock"));

            }
            // 检测是否变化 变化以后更新被引用的字段属性
            DynamicObject[] datas = args.getDataEntities();
            // Only existing records (id not 0) are mapped, from id to their current name.
            Map<Long, String> datamap = Arrays.stream(datas)
                    .filter(data -> data.getLong("id") != 0)
                    .collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("name")));
            Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
            // uniqueCodeRelMap starts empty and is passed on together with the result. No update
            // is made when the returned change map is empty.
            Map<String, String> change = FormulaHelper.getChangeMap(datamap, "SL", uniqueCodeRelMap);
            if (!change.isEmpty()) {
                FormulaHelper.updateCalElementName(change, uniqueCodeRelMap, "SL");
            }
        }
    }
}
