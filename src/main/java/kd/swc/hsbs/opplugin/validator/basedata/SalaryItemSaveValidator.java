/*
 * Checks salary item records on save or submit and, on some paths, rewrites fields on the records
 * before they are stored. Whether the operation option carries an "importtype" variable decides
 * the path. Plain saves and ordinary imports run per-row field checks, then a batch-wide name
 * uniqueness check. Override imports also compare each row with its stored copy: they block edits
 * to items referenced by calculation rules or formulas, and block tax field edits in certain
 * status and enable states. Every import then runs the output currency check, which reads a salary
 * parameter and each stored item's enable state.
 */
package kd.swc.hsbs.opplugin.validator.basedata;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.business.salaryitem.SalaryItemHelper;
import kd.swc.hsbs.business.statistictag.StatisticsTagHelper;

/**
 * Errors go onto each ExtendedDataEntity through addErrorMessage. The name special-character check
 * is the only one that uses addMessage.
 */
public class SalaryItemSaveValidator extends SWCDataBaseValidator {

    /**
     * 数据长度为0
     */
    private static final String DATALENGTH_ZERO = "0";

    /**
     * 薪酬项目-区域类型-一般地区
     */
    private static final String FIELD_AREATYPE_GENERAL = "1";

    /**
     * 薪酬项目-区域类型-指定地区
     */
    private static final String FIELD_AREATYPE_ASSIGN = "2";

    /**
     * These two "importtype" values send an import to checkImportData, which compares rows against
     * stored items. Any other import type uses checkDataEntity with import defaults.
     */
    public static final String IMPORT_TYPE_OVERRIDE = "override";

    public static final String IMPORT_TYPE_OVERRIDENEW = "overridenew";

    @Override
    public void validate() {
        // The base validator's checks run before any of the salary item rules below.
        super.validate();
        String operateKey = getOperateKey();
        // Only save and submit are checked here. Any other operation key gets the base checks
        // alone.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();

            importValidate(dataEntities);
        }
    }

    /**
     * 校验薪酬项目的输出结果币种是否可控
     *
     * @param dataEntities
     */
    private void validate(ExtendedDataEntity[] dataEntities) {
        // 参数配置中是否启用薪酬项目输出结果币种控制
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("saitemcurrency");
        // Currency control stays off when the parameter map is null or lacks the key. With control
        // off, any row that carries an output currency is rejected.
        Boolean enableCurrencyControl = Boolean.FALSE;

        if (paramMap != null) {
            enableCurrencyControl = (Boolean) paramMap.getOrDefault("iscurrencycontrol", Boolean.FALSE);
        }
        // A set is used so numbers repeated in the batch are queried once.
        Set<String> itemNumbers = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            itemNumbers.add(dynamicObject.getString("number"));
        }
        // 非金额类型的薪酬项目不允许维护输出结果币种
        String notAmountErrorMsg =
                ResManager.loadKDString("非金额类型的薪酬项目不允许修改输出结果币种，导入失败。", "SalaryItemSaveValidator_35",
                        "swc-hsbs-opplugin", new Object[0]);

        // 非待启用状态下的薪酬项目不允许维护输出结果币种
        String notEnableErrorMsg =
                ResManager.loadKDString("非待启用状态的薪酬项目不允许修改输出结果币种，导入失败。", "SalaryItemSaveValidator_34",
                        "swc-hsbs-opplugin", new Object[0]);

        String errorMsg =
                ResManager
                        .loadKDString(
                                "薪酬基础服务-参数配置-薪资核算-薪酬项目输出币种控制为不可单独定义薪酬项目按照指定币种输出结果，导入失败。",
                                "SalaryItemSaveValidator_33", "swc-hsbs-opplugin", new Object[0]);
        // 查询引入的薪酬项目启用状态和默认结果输出币种
        Map<String, Pair<String, String>> itemMap = getSalaryItemEnableMap(itemNumbers);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // 输出结果币种
            DynamicObject currency = dynamicObject.getDynamicObject("outputcurrency");
            String currencyNumber = "";
            if (currency != null) {
                currencyNumber = currency.getString("number");
            }
            // 未启用输出结果币种控制时，不允许引入任何币种
            if (!enableCurrencyControl && !SWCStringUtils.isEmpty(currencyNumber)) {
                addErrorMessage(dataEntity, errorMsg);
            } else {
                // 启用控制或未维护币种时
                String number = dynamicObject.getString("number");
                // Rows whose number has no stored item, such as new items, skip the stored-state
                // comparison and get only the data type check.
                Pair<String, String> itemEnableCurrency = itemMap.get(number);
                if (itemEnableCurrency != null) {
                    // 非“待启用”状态的薪酬项目不能修改“输出结果币种”，导入失败。
                    if (!SWCStringUtils.equals("10", itemEnableCurrency.getKey())) {
                        if (!SWCStringUtils.equals(currencyNumber, itemEnableCurrency.getValue())) {
                            addErrorMessage(dataEntity, notEnableErrorMsg);
                        } else {
                            DynamicObject datatype = dynamicObject.getDynamicObject("datatype");
                            // Here the data type is matched by its name against
                            // DataTypeEnum.AMOUNT, whereas checkAndDealData matches data types by
                            // id.
                            String dataTypeName = datatype.getString("name");
                            // 非金额类型的薪酬项目不允许维护输出结果币种，导入失败。
                            if (!SWCStringUtils.equals(DataTypeEnum.AMOUNT.getName(), dataTypeName)) {
                                if (!SWCStringUtils.isEmpty(currencyNumber)) {
                                    addErrorMessage(dataEntity, notAmountErrorMsg);
                                }
                            }
                        }
                    } else {
                        DynamicObject datatype = dynamicObject.getDynamicObject("datatype");
                        String dataTypeName = datatype.getString("name");
                        // 非金额类型的薪酬项目不允许维护输出结果币种，导入失败。
                        if (!SWCStringUtils.equals(DataTypeEnum.AMOUNT.getName(), dataTypeName)) {
                            if (!SWCStringUtils.isEmpty(currencyNumber)) {
                                addErrorMessage(dataEntity, notAmountErrorMsg);
                            }
                        }
                    }
                } else {
                    DynamicObject datatype = dynamicObject.getDynamicObject("datatype");
                    String dataTypeName = datatype.getString("name");
                    // 非金额类型的薪酬项目不允许维护输出结果币种，导入失败。
                    if (!SWCStringUtils.equals(DataTypeEnum.AMOUNT.getName(), dataTypeName)) {
                        if (!SWCStringUtils.isEmpty(currencyNumber)) {
                            addErrorMessage(dataEntity, notAmountErrorMsg);
                        }
                    }

                }

            }
        }

    }

    /**
     * 获取需要引入的薪酬项目的启用状态和默认结果输出币种
     *
     * @param itemNumbers
     * @return
     */
    private Map<String, Pair<String, String>> getSalaryItemEnableMap(Collection<String> itemNumbers) {
        // Keyed by item number. Each value is the pair (enable, output currency number), which
        // validate reads as getKey and getValue.
        Map<String, Pair<String, String>> itemMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter filter = new QFilter("number", "in", itemNumbers);
        DynamicObjectCollection itemObjs =
                helper.queryOriginalCollection("number,enable,outputcurrency.number", new QFilter[] {filter});
        for (DynamicObject itemObj : itemObjs) {
            itemMap.put(itemObj.getString("number"),
                    new Pair<>(itemObj.getString("enable"), itemObj.getString("outputcurrency.number")));
        }
        return itemMap;
    }

    /**
     * 区域类型/国家校验
     *
     * @param dataEntity
     */
    private void checkAreaTypeAndCountry(ExtendedDataEntity dataEntity) {

        DynamicObject obj = dataEntity.getDataEntity();

        // Area type "1" is general and "2" is assigned, per the constants. The checks below treat
        // a country id of 0 as no country.
        String areatype = obj.getString("areatype");

        // 国家/地区
        if (SWCStringUtils.isEmpty(areatype)) {
            String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "SalaryItemSaveValidator_15",
                    "swc-hsbs-opplugin", new Object[0]);
            addErrorMessage(dataEntity, String.format(Locale.ROOT, errorMsg, obj.getString("name")));
        }
        long countryId = obj.getLong("country.id");

        // An assigned area needs a country, and a general area must have none. Each failure adds
        // the same message as the missing area type case.
        if (SWCStringUtils.endsWithIgnoreCase(areatype, FIELD_AREATYPE_ASSIGN)) {
            if (0 == countryId) {
                String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "SalaryItemSaveValidator_15",
                        "swc-hsbs-opplugin", new Object[0]);
                addErrorMessage(dataEntity, String.format(Locale.ROOT, errorMsg, obj.getString("name")));
            }
        }

        if (SWCStringUtils.endsWithIgnoreCase(areatype, FIELD_AREATYPE_GENERAL)) {
            if (0 != countryId) {
                String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "SalaryItemSaveValidator_15",
                        "swc-hsbs-opplugin", new Object[0]);
                addErrorMessage(dataEntity, String.format(Locale.ROOT, errorMsg, obj.getString("name")));
            }

        }
    }

    /**
     * 检查逻辑
     *
     * @param dataEntity
     * @param nameMap
     */
    private void checkAndDealData(ExtendedDataEntity dataEntity, Map<String, ExtendedDataEntity> nameMap,
            Boolean taxCalEnableStatus, boolean isImport) {
        // Applies the per-row rules. Some branches change the row itself: they clear fields that
        // do not apply to its data type or, on import, fill defaults. Callers therefore see the
        // altered row afterwards.
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        // 名称重复判断

        nameMap.put(dynamicObject.getString("name"), dataEntity);

        DynamicObject dataTypeData = dynamicObject.getDynamicObject("datatype");
        long dataTypeId = dataTypeData.getLong("id");
        // 数据精度处理
        DynamicObject dataPrecisionData = dynamicObject.getDynamicObject("dataprecision");
        // 精度尾差处理
        DynamicObject dataRoundData = dynamicObject.getDynamicObject("dataround");
        String dataLength = dynamicObject.getString("datalength");
        // Per the message, id 1030 is text. Text needs a non-null length other than "0", and its
        // precision and rounding are always cleared.
        if (1030L == dataTypeId) {
            if (dataLength == null || DATALENGTH_ZERO.equals(dataLength)) {
                String msg = ResManager.loadKDString("数据类型为文本时，数据长度不能为空且不能为0。", "SalaryItemSaveValidator_0",
                        "swc-hsbs-opplugin", new Object[0]);
                addErrorMessage(dataEntity, msg);
            }
            // 数据精度、精度尾差清除
            dynamicObject.set("dataprecision", null);
            dynamicObject.set("dataround", null);

        } else if (1010L == dataTypeId || DataTypeEnum.AMOUNT.getDbId() == dataTypeId) {
            // Per the messages, 1010 is numeric and 1020 is amount. The localized word fills the
            // {0} placeholder in the errors below.
            String dataTypeName = 1010L == dataTypeId
                    ? ResManager.loadKDString("数值", "SalaryItemSaveValidator_1", "swc-hsbs-opplugin",
                            new Object[0])
                    : ResManager.loadKDString("金额", "SalaryItemSaveValidator_2", "swc-hsbs-opplugin",
                            new Object[0]);
            if (1010L == dataTypeId) {
                // For numeric rows, a missing precision is filled with 1030L on import. On a plain
                // save it is an error.
                if (isImport && dataPrecisionData == null) {
                    dynamicObject.set("dataprecision", 1030L);
                } else if (!isImport && dataPrecisionData == null) {
                    String msg = ResManager.loadKDString("数据类型为{0}时，数据精度不能为空。", "SalaryItemSaveValidator_5",
                            "swc-hsbs-opplugin", new Object[] {dataTypeName});
                    addErrorMessage(dataEntity, msg);
                }
            }
            if (DataTypeEnum.AMOUNT.getDbId() == dataTypeId) {
                // Amount rows always lose their precision, so only numeric rows keep one.
                dynamicObject.set("dataprecision", null);

            }

            // dataRoundData was read before this set. The save-path check below therefore still
            // sees the original null, but it also requires !isImport, so an import never gets both
            // the default and the error.
            if (isImport && dataRoundData == null) {
                dynamicObject.set("dataround", 1010L);
            }

            // 精度尾差处理不能为空
            if (dataRoundData == null && !isImport) {
                String msg = ResManager.loadKDString("数据类型为{0}时，精度尾差处理不能为空。", "SalaryItemSaveValidator_6",
                        "swc-hsbs-opplugin", new Object[] {dataTypeName});
                addErrorMessage(dataEntity, msg);
            }

        } else if (1040L == dataTypeId || 1050L == dataTypeId || 1060L == dataTypeId) {
            // 数据精度、数据长度、精度尾差清除
            if (1040L != dataTypeId) {
                // Types 1040, 1050 and 1060 lose precision and rounding. Only 1040 keeps its data
                // length.
                dynamicObject.set("datalength", null);
            }
            dynamicObject.set("dataprecision", null);
            dynamicObject.set("dataround", null);
        } else {
            // 数据类型为长整型时报错
        	if (DataTypeEnum.LONG.getDbId() == dataTypeId) {
                // Any other data type id passes unchanged, except the long type, which is
                // rejected.
                addErrorMessage(dataEntity, ResManager.loadKDString("数据类型不支持维护长整型。",
                        "SalaryItemSaveValidator_32", "swc-hsbs-opplugin", new Object[0]));
            }
        }
        // 校验薪酬项目标签和实发项目相关信息
        checkTagAndPayoutInfo(dataEntity, dynamicObject, dataTypeId);
        // 特殊字符检验

        String name = dynamicObject.getString("name");
        // The message depends on the request language. Chinese locales also list the full-width
        // brackets.
        if (StringCheckUtils.checkNameIsContainSpecialChar(name)) {
            String msg;
            if (Lang.zh_CN.equals(RequestContext.get().getLang())
                    || Lang.zh_TW.equals(RequestContext.get().getLang())) {
                msg = ResManager.loadKDString("名称不能包含特殊字符“【”、“[”、“]”、“】”。",
                        "SalaryItemSaveValidator_12", "swc-hsbs-opplugin", new Object[0]);
            } else {
                msg = ResManager.loadKDString("名称不能包含特殊字符“[”、“]”。", "SalaryItemSaveValidator_28",
                        "swc-hsbs-opplugin", new Object[0]);
            }

            addMessage(dataEntity, msg);
        }

        // 编码特殊字符检验
        String number = dynamicObject.getString("number");
        // An invalid number is a hard error, unlike the name check above, which uses addMessage.
        if (StringCheckUtils.checkNumberIsContainJavaVariableForbidChar(number)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("编码不能包含空格和特殊字符。",
                    "SalaryItemSaveValidator_14", "swc-hsbs-opplugin", new Object[0]));
        }

        // 个税标签与是否为实发项目检验
        if (taxCalEnableStatus) {
            // This rule applies only when the tax service is enabled for the row's country. Tax
            // tag "2", the tax result item per the message, requires ispayoutitem "0".
            String isPayOutItem = dynamicObject.getString("ispayoutitem");
            String taxTag = dynamicObject.getString("taxtag");
            // 当个税标签为个税结果项目时，实发项目只能为否
            if (SWCStringUtils.equals("2", taxTag)
                    && !SWCStringUtils.equals("0", isPayOutItem)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("当个税标签为个税结果项目时，实发项目只能为否。",
                        "SalaryItemSaveValidator_20", "swc-hsbs-opplugin", new Object[0]));
            }

        }
        // The tax category is required in one case only: the tax service is off, the country id is
        // 1000001, and the item type is one of the two ids. In every other case it must be empty.
        // Example: with country 1000001, type 1393357394762992640 and the service off, a category
        // id of 0 is an error. The same row with the service on fails if any category is set.
        long countryId = dynamicObject.getLong("country.id");
        long salaryitemtypeId = dynamicObject.getLong("salaryitemtype.id");
        // 个税种类检验（1407854699993906181L：10045_S 个税相关项目，1393357394762992640L：10070_S 法定税扣减）
        if (taxCalEnableStatus || countryId != 1000001L
                || !(1407854699993906181L == salaryitemtypeId
                || 1393357394762992640L == salaryitemtypeId)) {
            if (dynamicObject.getLong("taxcategory.id") != 0) {
                // 薪酬项目的“国家/地区”字段值为“中国”、“薪酬项目系统分类”字段值为“10045_S 个税相关项目”或者“10070_S 法定税扣减”时，“个税种类”字段才允许维护。
                addErrorMessage(dataEntity, ResManager.loadKDString(
                        "薪酬项目的“国家/地区”字段值为“中国”、“薪酬项目系统分类”字段值为“10045_S 个税相关项目”或者“10070_S 法定税扣减”时，“个税种类”字段才允许维护。",
                        "SalaryItemSaveValidator_38", "swc-hsbs-opplugin", new Object[0]));
            }
        } else {
            if (dynamicObject.getLong("taxcategory.id") == 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString(
                        "薪酬项目的“国家/地区”字段值为“中国”、“薪酬项目系统分类”字段值为“10045_S 个税相关项目”或者“10070_S 法定税扣减”时，“个税种类”为必填项字段。",
                        "SalaryItemSaveValidator_41", "swc-hsbs-opplugin", new Object[0]));
            }
        }
        // 专项附加扣除及其他
        if (taxCalEnableStatus || countryId != 1000001L
                || 1393357394762992640L != salaryitemtypeId) {
            // 专项附加扣除及其他
            if (dynamicObject.getBoolean("isadditionaldecuction")) {
                // The deduction flag is allowed only for country 1000001 with the second type id
                // while the tax service is off. The amount-only check below is separate, so one
                // row can receive both errors.
                addErrorMessage(dataEntity, ResManager.loadKDString(
                        "薪酬项目的“国家/地区”字段值为“中国”、“薪酬项目系统分类”字段值为“10070_S 法定税扣减”时，“专项附加扣除及其他”字段才允许维护。",
                        "SalaryItemSaveValidator_39", "swc-hsbs-opplugin", new Object[0]));
            }
        }

        // 数据类型为金额，薪酬项目才存在“专项附加扣除及其他”
        if (dynamicObject.getBoolean("isadditionaldecuction")) {
            if (DataTypeEnum.AMOUNT.getDbId() != dataTypeId) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("只有数据类型为“金额”型的薪酬项目，才能维护成“专项附加扣除及其他”。",
                                "SalaryItemSaveValidator_40", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验薪酬项目类型和是否为实发项目
     *
     * @param dataEntity
     * @param dynamicObject
     * @param dataTypeId
     */
    private void checkTagAndPayoutInfo(ExtendedDataEntity dataEntity, DynamicObject dynamicObject, long dataTypeId) {
        // 实发项目校验
        String ispayoutitem = dynamicObject.getString("ispayoutitem");
        // 数据类型应为金额型，薪酬项目才能为“实发项目”
        if (SWCStringUtils.equals("1", ispayoutitem)) {
            // A row marked as a pay-out item ("1") must have data type id 1020, the amount type.
            if (DataTypeEnum.AMOUNT.getDbId() != dataTypeId) {
                addErrorMessage(dataEntity, ResManager.loadKDString("薪酬项目若为实发项目，数据类型应为金额型。",
                        "SalaryItemSaveValidator_10", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验薪酬项目名称不重复（批内和库中）
     *
     * @param dataEntities
     */
    private void checkNameUniqueness(ExtendedDataEntity[] dataEntities) {
        // When the parameter allows duplicate names, the batch and stored checks are both skipped.
        boolean allowDuplicateName = SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName();
        if (allowDuplicateName) {
            return;
        }
        String errorMsg = ResManager.loadKDString("薪酬项目名称不能重复。", "SalaryItemSaveValidator_42",
                "swc-hsbs-opplugin", new Object[0]);
        Map<String, Integer> nameCountMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String name = dataEntity.getDataEntity().getString("name");
            // Empty names are never counted, so they never count as batch duplicates, but they are
            // still sent in the stored-item query.
            if (SWCStringUtils.isEmpty(name)) {
                continue;
            }
            // Counts each name's occurrences in the batch. When a count is above 1, every row
            // sharing that name is flagged. Example: two rows named "A" both get the error.
            nameCountMap.merge(name, 1, Integer::sum);
        }

        Set<String> newNames = new HashSet<>(16);
        Set<Long> existIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            long id = obj.getLong("id");
            String name = obj.getString("name");
            // Id 0 marks a row that has not been stored yet. Non-zero ids are rows being updated.
            if (id == 0) {
                newNames.add(name);
            } else {
                existIds.add(id);
            }
        }
        Set<String> duplicateNamesInDb = new HashSet<>(16);
        if (!newNames.isEmpty() || !existIds.isEmpty()) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
            Set<String> allNamesToCheck = new HashSet<>(16);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                allNamesToCheck.add(dataEntity.getDataEntity().getString("name"));
            }
            // Looks up every batch name among stored items, excluding the batch's own stored ids,
            // so an updated row keeping its name does not clash with itself. Example: row id 5
            // named "A" ignores stored id 5 but is flagged if stored id 9 is also named "A". Two
            // batch rows swapping names pass, because both ids are excluded.
            QFilter nameFilter = new QFilter("name", "in", allNamesToCheck);
            if (!existIds.isEmpty()) {
                QFilter excludeIds = new QFilter("id", "not in", existIds);
                nameFilter.and(excludeIds);
            }

            DynamicObjectCollection dbItems = helper.queryOriginalCollection("id,name", new QFilter[] {nameFilter});

            for (DynamicObject dbItem : dbItems) {
                duplicateNamesInDb.add(dbItem.getString("name"));
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            String name = obj.getString("name");

            boolean isDuplicateInBatch = nameCountMap.getOrDefault(name, 0) > 1;
            boolean isDuplicateInDb = duplicateNamesInDb.contains(name);

            if (isDuplicateInBatch || isDuplicateInDb) {
                addErrorMessage(dataEntity, errorMsg);
            }
        }

    }

    /**
     * 引入校验
     *
     * @param dataEntities
     */
    private void importValidate(ExtendedDataEntity[] dataEntities) {
        // checkAndDealData fills this map keyed by name. A later row with the same name replaces
        // the earlier entry.
        Map<String, ExtendedDataEntity> nameMap = new HashMap<>();
        // The presence of the "importtype" variable marks an import. Without it the rows go
        // through the save path with isImport false, so missing precision and rounding are errors
        // rather than defaults.
        if (getOption().containsVariable("importtype")) {
            String importType = getOption().getVariableValue("importtype");
            if (SWCStringUtils.equals(IMPORT_TYPE_OVERRIDE, importType)
                    || SWCStringUtils.equals(IMPORT_TYPE_OVERRIDENEW, importType)) {

                this.checkImportData(dataEntities, nameMap);
            } else {

                // On this path, missing precision and rounding are defaulted instead of reported.
                this.checkDataEntity(dataEntities, nameMap, true);
            }
            // 输出结果币种校验
            validate(dataEntities);
        } else {

            this.checkDataEntity(dataEntities, nameMap, false);
        }
    }

    /**
     * 校验实体
     *
     * @param dataEntities
     * @param nameMap
     * @param isImport
     */
    private void checkDataEntity(ExtendedDataEntity[] dataEntities, Map<String, ExtendedDataEntity> nameMap,
            boolean isImport) {

        // The effective tag-level ids for the permission app are fetched once per batch and shared
        // by every row's statistics tag check.
        Set<Long> effectiveTagLevelIdSet = StatisticsTagHelper.getEffectiveTagLevelIdSet(getCheckRightAppId("/UHLXNRR9KPZ"));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The tax service state is resolved per row, because it depends on each row's area
            // type and country.
            Boolean taxCalEnableStatus = this.getTaxCalEnableStatus(dataEntity);
            this.checkAndDealData(dataEntity, nameMap, taxCalEnableStatus, isImport);
            this.checkAreaTypeAndCountry(dataEntity);
            this.checkStatisticsTag(dataEntity, effectiveTagLevelIdSet);

        }
        // Runs after every row has had its per-row checks, over the whole batch at once.
        checkNameUniqueness(dataEntities);
    }

    /**
     * 获取个税云计算服务启用状态（区域类型为“指定地区”且维护了国家/地区时按国家/地区查询，其他都为false）
     *
     * @param dataEntity
     * @return
     */
    private Boolean getTaxCalEnableStatus(ExtendedDataEntity dataEntity) {
        Boolean taxCalEnableStatus;
        DynamicObject dataObj = dataEntity.getDataEntity();
        String areaType = dataObj.getString("areatype");
        // Only an assigned area with a country consults TaxCalServiceHelper. An empty area, a
        // general area, a missing country or any other area code gives false.
        if (SWCStringUtils.isEmpty(areaType) || SWCStringUtils.equals(areaType, FIELD_AREATYPE_GENERAL)) {
            taxCalEnableStatus = Boolean.FALSE;
        } else if (SWCStringUtils.equals(areaType, FIELD_AREATYPE_ASSIGN)) {
            DynamicObject countryObj = dataObj.getDynamicObject("country");
            if (SWCObjectUtils.isEmpty(countryObj)) {
                taxCalEnableStatus = Boolean.FALSE;
            } else {
                long countryId = countryObj.getLong("id");
                taxCalEnableStatus = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId);
            }
        } else {
            taxCalEnableStatus = Boolean.FALSE;
        }
        return taxCalEnableStatus;
    }

    /**
     * 数据引入检验逻辑
     *
     * @param dataEntities
     * @param nameMap
     */
    private void checkImportData(ExtendedDataEntity[] dataEntities, Map<String, ExtendedDataEntity> nameMap) {
        // Rows with id 0 are new and have no stored copy, so only non-zero ids are collected for
        // loading.
        Set<Long> existIdSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject itemObj = dataEntity.getDataEntity();
            if (itemObj.getLong("id") != 0) {
                existIdSet.add(itemObj.getLong("id"));
            }
        }
        SalaryItemHelper salaryItemHelper = new SalaryItemHelper();
        DynamicObject[] salaryItemData = salaryItemHelper.getSalaryItemData(existIdSet);
        Map<Long, DynamicObject> salaryItemMap = new HashMap<>(16);
        Map<Long, String> itemMap = new HashMap<>(16);
        for (DynamicObject obj : salaryItemData) {
            salaryItemMap.put(obj.getLong("id"), obj);
            // The id-to-uniquecode map goes to checkIsUsedByCalRuleOrFormula, which returns the
            // ids of items referenced by calculation rules or formulas.
            itemMap.put(obj.getLong("id"), obj.getString("uniquecode"));
        }

        Set<Long> itemIdSet = salaryItemHelper.checkIsUsedByCalRuleOrFormula(itemMap);
        Set<Long> effectiveTagLevelIdSet = StatisticsTagHelper.getEffectiveTagLevelIdSet(getCheckRightAppId("/UHLXNRR9KPZ"));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataEntityObj = dataEntity.getDataEntity();
            // Rows without a data entity get no checks at all.
            if (dataEntityObj == null) {
                continue;
            }
            Boolean taxCalEnableStatus = this.getTaxCalEnableStatus(dataEntity);
            // isImport is always true here, so missing precision and rounding are defaulted.
            this.checkAndDealData(dataEntity, nameMap, taxCalEnableStatus, true);
            this.checkAreaTypeAndCountry(dataEntity);

            DynamicObject dbSalaryItemObj = salaryItemMap.get(dataEntityObj.getLong("id"));
            // New rows and rows with no stored match stop after the base field checks. They get no
            // tax state or statistics tag checks on this path.
            if (dbSalaryItemObj == null) {
                continue;
            }
            String status = dbSalaryItemObj.getString("status");
            String enable = dbSalaryItemObj.getString("enable");

            String taxTagOld = dbSalaryItemObj.getString("taxtag");
            String calBlockOld = dbSalaryItemObj.getString("calblock");

            String taxTag = dataEntityObj.getString("taxtag");
            String calBlock = dataEntityObj.getString("calblock");

            // A referenced item with a blocked change receives one error and skips everything
            // below, including the statistics tag check.
            if (this.checkIsUsedModify(itemIdSet, dbSalaryItemObj, dataEntity)) {
                // 已经被计算规则或者计算公式引用的，相关修改不允许，保存报错,不再继续校验下面的信息
                continue;
            }

            // Status "A" with enable "10" and the tax service off: any change to taxtag or
            // calblock is rejected. With the service on, the same change falls through to the last
            // branch and is allowed.
            if (SWCStringUtils.equals("A", status)
                    && SWCStringUtils.equals("10", enable) && !taxCalEnableStatus
                    && (!SWCStringUtils.equals(taxTagOld, taxTag) || !SWCStringUtils.equals(calBlockOld, calBlock))) {
                // 已保存并且待启用的状态下，未启用个税云计算服务时不允许修改个税相关字段
                // 未启用个税云计算服务，无法修改个税相关字段。
                String errorMsg = ResManager.loadKDString("未启用个税云计算服务，无法修改个税相关字段。",
                        "SalaryItemSaveValidator_18", "swc-hsbs-opplugin", new Object[0]);
                addErrorMessage(dataEntity, errorMsg);

            } else if (SWCStringUtils.equals("A", status)
                    && SWCStringUtils.equals("1", enable)
                    && (!SWCStringUtils.equals(taxTagOld, taxTag) || !SWCStringUtils.equals(calBlockOld, calBlock))) {
                //个税相关字段在保存并且已启用的情况下不允许修改
                String errorMsg = null;
                // An enabled item ("1") with status "A" may never change these fields. Only the
                // wording of the message depends on the tax service state.
                if (taxCalEnableStatus) {
                    // 不允许修改个税相关字段。
                    errorMsg = ResManager.loadKDString("不允许修改个税相关字段。", "SalaryItemSaveValidator_19",
                            "swc-hsbs-opplugin", new Object[0]);
                } else {
                    // 未启用个税云计算服务，无法修改个税相关字段。
                    errorMsg = ResManager.loadKDString("未启用个税云计算服务，无法修改个税相关字段。",
                            "SalaryItemSaveValidator_18", "swc-hsbs-opplugin", new Object[0]);
                }
                addErrorMessage(dataEntity, errorMsg);
            } else {
                // Rows reaching this branch kept their tax fields, or may change them. With the
                // service on, the pay-out rule is applied. With it off, the tax tag must be "0".
                if (taxCalEnableStatus) {
                    // 个税标签与是否为实发项目检验
                    String isPayOutItem = dataEntityObj.getString("ispayoutitem");
                    // 当个税标签为个税结果项目时，实发项目只能为否
                    if (SWCStringUtils.equals("2", taxTag)
                            && !SWCStringUtils.equals("0", isPayOutItem)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("当个税标签为个税结果项目时，实发项目只能为否。",
                                "SalaryItemSaveValidator_20", "swc-hsbs-opplugin", new Object[0]));
                    }

                } else {
                    // 未启用中国个税云计算服务时，“个税标签”字段值只能为“0”。
                    if (!SWCStringUtils.equals("0", taxTag)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString(
                                "未启用中国个税云计算服务，“个税标签”字段不能维护成“个税源项目”或“个税结果项目”。",
                                "SalaryItemSaveValidator_23", "swc-hsbs-opplugin", new Object[0]));
                    }

                }

                //校验维护统计标签的权限,对应国家/地区给错提示
                checkStatisticsTag(dataEntity, effectiveTagLevelIdSet);
            }

        }

    }

    /**
     * 校验是否被引用
     *
     * @param itemIdSet 计算规则和计算公式引用的薪酬项目ID
     * @param dbSalaryItemObj 数据库中的薪酬项目对象
     * @param dataEntity 当前维护的薪酬项目对象
     * @return
     */
    private boolean checkIsUsedModify(Set<Long> itemIdSet, DynamicObject dbSalaryItemObj,
            ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        // An item that nothing references passes without further comparison.
        if (!itemIdSet.contains(item.getLong("id"))) {
            return false;
        }
        // 已经被计算规则或者计算公式引用,“编码”不允许修改
        if (!SWCStringUtils.equals(item.getString("number"), dbSalaryItemObj.getString("number"))) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("该薪酬项目已经被计算规则或者计算公式引用，不允许修改“编码”。",
                            "SalaryItemSaveValidator_31", "swc-hsbs-opplugin", new Object[0]));
            return true;
        }

        // 已经被计算规则或者计算公式引用,“薪酬项目系统分类”不允许修改
        if (dbSalaryItemObj.getLong("salaryitemtype.id") != item.getLong("salaryitemtype.id")) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("该薪酬项目已经被计算规则或者计算公式引用，不允许修改“薪酬项目系统分类”。",
                            "SalaryItemSaveValidator_29", "swc-hsbs-opplugin", new Object[0]));
            return true;
        }

        // 已经被计算规则或者计算公式引用,“数据类型”不允许修改

        if (dbSalaryItemObj.getLong("datatype.id") != item.getLong("datatype.id")) {
            // 该薪酬项目已经被计算规则或者计算公式引用，不允许修改“数据类型”。
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("该薪酬项目已经被计算规则或者计算公式引用，不允许修改“数据类型”。",
                            "SalaryItemSaveValidator_30", "swc-hsbs-opplugin", new Object[0]));
            return true;
        }
        if (dbSalaryItemObj.getLong("taxcategory.id") != item.getLong("taxcategory.id")) {
            // 该薪酬项目已经被计算规则或者计算公式引用，不允许修改“个税种类”。
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("该薪酬项目已经被计算规则或者计算公式引用，不允许修改“个税种类”。",
                            "SalaryItemSaveValidator_36", "swc-hsbs-opplugin", new Object[0]));
            return true;
        }
        if (dbSalaryItemObj.getBoolean("isadditionaldecuction") != item.getBoolean("isadditionaldecuction")) {
            // 该薪酬项目已经被计算规则或者计算公式引用，不允许修改“专项附加扣除及其他”。
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("该薪酬项目已经被计算规则或者计算公式引用，不允许修改“专项附加扣除及其他”。",
                            "SalaryItemSaveValidator_37", "swc-hsbs-opplugin", new Object[0]));
            return true;
        }
        // Returns true only when an error was added, which tells checkImportData to skip its
        // remaining checks.
        return false;

    }

    /**
     * Checks a row's statistics tag. A tag with an assigned area requires the item's country to
     * have the same id. Separately, the tag's level must be in the permitted set, unless that set
     * is null, in which case the permission check is skipped.
     */
    private void checkStatisticsTag(ExtendedDataEntity dataEntity, Set<Long> effectiveTagLevelIdSet) {
        DynamicObject statisticsTag = dataEntity.getDataEntity().getDynamicObject("statisticstag");
        // A row without a statistics tag passes both checks.
        if (statisticsTag == null) {
            return;
        }

        String areaType = statisticsTag.getString("areatype");
        DynamicObject country = statisticsTag.getDynamicObject("country");
        DynamicObject salaryItemCountry = dataEntity.getDataEntity().getDynamicObject("country");
        if (FIELD_AREATYPE_ASSIGN.equals(areaType)) {
            // An item without a country cannot match a tag tied to a specific country, so this
            // gives the same mismatch error.
            if (salaryItemCountry == null) {
                //薪酬项目类别的国家/地区与薪酬项目的国家/地区不匹配，请重新检查后再导入数据。
                addErrorMessage(dataEntity, ResManager.loadKDString("薪酬项目类别的国家/地区与薪酬项目的国家/地区不匹配，请重新检查后再导入数据。",
                        "SalaryItemSaveValidator_26", "swc-hsbs-opplugin", new Object[0]));
            } else if (country.getLong("id") != salaryItemCountry.getLong("id")) {
                //薪酬项目类别的国家/地区与薪酬项目的国家/地区不匹配，请重新检查后再导入数据。
                addErrorMessage(dataEntity, ResManager.loadKDString("薪酬项目类别的国家/地区与薪酬项目的国家/地区不匹配，请重新检查后再导入数据。",
                        "SalaryItemSaveValidator_26", "swc-hsbs-opplugin", new Object[0]));
            }
        }
        // 是否有统计标签权限
        if (effectiveTagLevelIdSet != null && !effectiveTagLevelIdSet.contains(statisticsTag.getLong("taglevel.id"))) {
            // 该薪酬项目类别不在用户权限内，请检查权限后再导入数据。
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("该薪酬项目类别不在用户权限内，请检查权限后再导入数据。",
                            "SalaryItemSaveValidator_27", "swc-hsbs-opplugin", new Object[0]));
        }
    }

}
