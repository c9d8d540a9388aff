/*
 * Validates statistics tag records on save, taking the import path when the operation carries an
 * importtype variable and the plain save path otherwise. Both paths reject bad names and numbers
 * and names already used under the same parent. Both also block level or enableaddjunior changes
 * on stored tags that still have children. An import additionally sorts rows by level, assigns ids
 * to new rows, and checks each non-top row against a parent looked up by number. That parent comes
 * from stored tags or from rows already accepted earlier in the batch, and its org, level and
 * country must fit the row.
 */
package kd.swc.hsbs.opplugin.validator.basedata.statisticstag;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 薪资项目类别参数校验器
 */
public class StatisticsTagSaveValidator extends SWCDataBaseValidator {

    /**
     * Field keys shared by the level, leaf and add-junior checks below.
     */
    private static final String KEY_PARENT_TAG = "parent";
    private static final String KEY_TAG_LEVEL = "taglevel";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_IS_LEAF = "isleaf";
    private static final String KEY_ENABLE_ADD_JUNIOR = "enableaddjunior";

    @Override
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        // Only the save operation is checked; any other operate key gets just the base class
        // checks.
        if ("save".equals(operateKey)) {
            // The presence of importtype, not its value, selects the import path.
            if (this.getOption().containsVariable("importtype")) {
                this.checkImportData();
            } else {
                this.checkSaveData();
            }
        }
    }

    private void checkSaveData() {
        // 收集存量数据
        Set<Long> oldDataIdSet = new HashSet<>(this.dataEntities.length);
        // Collects names seen so far in this batch, grouped by parent number, so two unsaved rows
        // with the same name under the same parent are caught.
        Map<String, Set<String>> excelTagMap = new HashMap<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            if (data.getLong("id") != 0) {
                oldDataIdSet.add(data.getLong("id"));
            }
        }
        Map<String, Map<String, Long>> tagLevelMap = collectTagLevelMap();
        Map<Long, DynamicObject> oldDataMap = collectOldDataMap(oldDataIdSet);
        // 校验数据
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // The modify check is skipped for a row that already failed a name or number check, so
            // each row gets at most one error from this loop.
            if (checkNumberAndName(excelTagMap, dataEntity, tagLevelMap, "save")) {
                checkModify(oldDataMap, dataEntity);
            }
        }
    }

    /**
     * Builds parent number to (name to id) for stored tags with status C and enable 1. Top-level
     * tags have no parent number and are grouped under the empty string, the same key checkTagName
     * uses for rows without a parent. A later tag with the same name under the same parent
     * replaces the earlier id.
     */
    private Map<String, Map<String, Long>> collectTagLevelMap() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_statisticstag");
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObjectCollection stasticsObjs = helper.queryOriginalCollection("id,name,parent.number", new QFilter[]{filter});
        // An empty result gives an empty map, so lookups in checkTagName find nothing and only
        // in-batch duplicates are flagged.
        if (SWCListUtils.isEmpty(stasticsObjs)) {
            return new HashMap<>(0);
        }
        Map<String, Map<String, Long>> tagLevelMap = new HashMap<>(stasticsObjs.size());
        for (DynamicObject stasticsObj : stasticsObjs) {
            String parentNumber = stasticsObj.getString("parent.number");
            if (SWCStringUtils.isEmpty(parentNumber)) {
                parentNumber = "";
            }
            Map<String, Long> nameMap = tagLevelMap.computeIfAbsent(parentNumber, single -> new HashMap<>(16));
            nameMap.put(stasticsObj.getString("name"), stasticsObj.getLong("id"));
        }
        return tagLevelMap;
    }

    private void checkImportData() {
        // 按类别层级排序
        List<ExtendedDataEntity> dataEntityList = Arrays.stream(dataEntities)
                .sorted(Comparator.comparingInt(dataEntity -> dataEntity.getDataEntity().getInt("taglevel.level"))).collect(Collectors.toList());
        Map<String, Set<String>> excelTagMap = new HashMap<>(this.dataEntities.length);
        // 收集已有类别名称，按上级类别分组
        Map<String, Map<String, Long>> tagLevelMap = collectTagLevelMap();
        // 移除校验不通过和数据唯一性校验不通过的数据
        dataEntityList.removeIf(dataEntity -> !checkNumberAndName(excelTagMap, dataEntity, tagLevelMap, "import") || !checkAreaTypeAndCountry(dataEntity));

        if (SWCListUtils.isEmpty(dataEntityList)) {
            return;
        }
        // 设置ID
        long[] ids = DB.genLongIds("hsbs_statisticstag", this.dataEntities.length);
        Set<Long> createOrgIdSet = new HashSet<>(this.dataEntities.length);
        Set<Long> oldDataIdSet = new HashSet<>(this.dataEntities.length);
        int idIndex = 0;
        // The loop walks all of dataEntities, taking ids from the array in order for every row
        // whose id is still 0. Stored rows keep their id and are gathered for collectOldDataMap.
        for (int index = 0; index < this.dataEntities.length; index++) {
            DynamicObject data = this.dataEntities[index].getDataEntity();
            if (data.getLong("id") == 0) {
                data.set("id", ids[idIndex++]);
            } else {
                // 收集存量数据
                oldDataIdSet.add(data.getLong("id"));
            }
            // 收集所有创建组织
            createOrgIdSet.add(data.getLong("createorg.id"));
        }
        // Maps each create org to itself plus its superiors, used below to decide whether a parent
        // tag's org is reachable from the child row.
        Map<Long, Set<Long>> createOrgIdMap = collectCreateOrgIdMap(createOrgIdSet);
        // Seeded with stored parents; rows accepted below are added by number, so a later row in
        // this import can name them as parent.
        Map<String, DynamicObject> dependonTagMap = collectDependonTagMap();
        Map<Long, DynamicObject> oldDataMap = collectOldDataMap(oldDataIdSet);
        for (ExtendedDataEntity dataEntity : dataEntityList) {
            DynamicObject data = dataEntity.getDataEntity();
            int level = data.getDynamicObject(KEY_TAG_LEVEL).getInt(KEY_LEVEL);
            String parentTagNumber = dataEntity.getDataEntity().getString("parenttagnumber");
            // 顶级项目类别跳过上级类别校验，仍检查有无下级项目类别
            if (level == 1) {
                if (!checkModify(oldDataMap, dataEntity)) {
                    continue;
                }
                String number = data.getString("number");
                dependonTagMap.put(number, data);
                continue;
            }
            // Non-top rows must give a parent number; the parent reference field is not consulted
            // on this path.
            if (SWCStringUtils.isEmpty(parentTagNumber)) {
                String errorMsg = ResManager.loadKDString("上级类别未填写，请重新检查后再导入数据。", "StatisticsTagSaveValidator_12",
                        "swc-hsbs-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, errorMsg);
            } else {
                DynamicObject parentTag = dependonTagMap.get(parentTagNumber);
                // The parent must be known by number, and its create org must be the row's own org
                // or one of its superiors. Example: a row created in org 10 whose superiors are 1
                // and 2 may use a parent from org 1 but not from a sibling org 11.
                if (parentTag != null && createOrgIdMap.get(dataEntity.getDataEntity().getDynamicObject("createorg").getLong("id")).contains(parentTag.getDynamicObject("createorg").getLong("id"))) {
                    // 检查有无下级项目类别
                    if (!checkModify(oldDataMap, dataEntity) || !checkTagLevelAndParentTag(dataEntity, parentTag)) {
                        continue;
                    }
                    String number = data.getString("number");
                    dependonTagMap.put(number, data);
                } else {
                    String errorMsg = ResManager.loadKDString("不存在该上级类别，请重新检查后再导入数据。", "StatisticsTagSaveValidator_9",
                            "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }

    /**
     * Returns true for rows with no stored copy and for leaf rows. For a stored non-leaf row,
     * changing the level or enableaddjunior adds an error and returns false.
     */
    private boolean checkModify(Map<Long, DynamicObject> oldDataMap, ExtendedDataEntity dataEntity) {
        DynamicObject newData = dataEntity.getDataEntity();
        DynamicObject oldData = oldDataMap.get(newData.getLong("id"));
        if (oldData == null) {
            return true;
        }
        // 存在下级项目类别，则不允许更改层级和允许增加下级项目类别的值
        if (!dataEntity.getDataEntity().getBoolean(KEY_IS_LEAF)) {
            DynamicObject newTagLevel = newData.getDynamicObject(KEY_TAG_LEVEL);
            Long oldTagLevelId = oldData.getLong("taglevel.id");
            // A non-leaf stored row with no level returns false without adding a message.
            if (newTagLevel == null) {
                return false;
            }
            long newTagLevelId = newTagLevel.getLong("id");
            // The boxed old id is unboxed against the primitive new id, so values are compared,
            // not references.
            if (newTagLevelId != oldTagLevelId) {
                String errorMsg = ResManager.loadKDString("已存在下级类别，无法更改“薪酬项目类别层级”。",
                        "StatisticsTagSaveValidator_4", "swc-hsbs-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, errorMsg);
                return false;
            }
            if (newData.getBoolean(KEY_ENABLE_ADD_JUNIOR) != oldData.getBoolean(KEY_ENABLE_ADD_JUNIOR)) {
                String errorMsg = ResManager.loadKDString("已存在下级类别，无法修改“允许增加下级类别”。",
                        "StatisticsTagSaveValidator_5", "swc-hsbs-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, errorMsg);
                return false;
            }
        }
        return true;
    }

    private Map<Long, DynamicObject> collectOldDataMap(Set<Long> oldDataIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_statisticstag");
        // Loads only the fields checkModify compares, keyed by id; ids not found are absent from
        // the map and treated as new.
        DynamicObjectCollection oldDatas = helper.queryOriginalCollection("id,taglevel.id,enableaddjunior", new QFilter[]{new QFilter("id", "in", oldDataIdSet)});
        return oldDatas.stream().collect(Collectors.toMap(oldData -> oldData.getLong("id"), oldData -> oldData));
    }

    private Map<Long, Set<Long>> collectCreateOrgIdMap(Set<Long> createOrgIdSet) {
        // 查询所有上级组织
        Map<Long, Set<Long>> createOrgIdMap = new HashMap<>(createOrgIdSet.size());
        for (Long createOrgId : createOrgIdSet) {
            // One lookup per distinct create org; the org itself is added so a parent from the
            // same org passes the org check in checkImportData.
            List<Long> superiorOrgIdList = OrgUnitServiceHelper.getAllSuperiorOrgs("29", createOrgId);
            // 包含上级组织和本身
            Set<Long> idSet = new HashSet<>(superiorOrgIdList);
            idSet.add(createOrgId);
            createOrgIdMap.put(createOrgId, idSet);
        }
        return createOrgIdMap;
    }

    // 一并查询出存量上级薪酬项目类别支持本次导入的上级类别也可以是Excel中的类别
    private Map<String, DynamicObject> collectDependonTagMap() {
        // Gathers parent references from every row, both the parent object by id and
        // parenttagnumber by number. It then loads stored tags that are enabled and allow juniors,
        // matching either key.
        Map<String, DynamicObject> dependonTagMap = new HashMap<>(this.dataEntities.length);
        Set<String> parentTagNumberSet = new HashSet<>(this.dataEntities.length);
        Set<Long> parentTagIdSet = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject parentTag = dataEntity.getDataEntity().getDynamicObject(KEY_PARENT_TAG);
            String parentTagNumber = dataEntity.getDataEntity().getString("parenttagnumber");
            if (parentTag != null) {
                parentTagIdSet.add(parentTag.getLong("id"));
            }
            if (SWCStringUtils.isNotEmpty(parentTagNumber)) {
                parentTagNumberSet.add(parentTagNumber);
            }
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_statisticstag");
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter(KEY_ENABLE_ADD_JUNIOR, "=", "1"));
        QFilter keyFilter;
        // When only one kind of key is present the filter uses that kind alone; when both are
        // present the number and id filters are combined with OR.
        if (CollectionUtils.isEmpty(parentTagNumberSet) || CollectionUtils.isEmpty(parentTagIdSet)) {
            if (!CollectionUtils.isEmpty(parentTagNumberSet)) {
                keyFilter = new QFilter("number", "in", parentTagNumberSet);
            } else {
                keyFilter = new QFilter("id", "in", parentTagIdSet);
            }
        } else {
            keyFilter = new QFilter("number", "in", parentTagNumberSet);
            keyFilter.or(new QFilter("id", "in", parentTagIdSet));
        }
        filter.and(keyFilter);
        // These fields are what is later read from a parent: createorg.id for the org check,
        // taglevel.level for the level check, areatype and country.id for the country check.
        DynamicObject[] datas = helper.query("id,number,createorg.id,taglevel.level,areatype,country.id,parent.areatype,parent.country.id" +
                ",longnumber", new QFilter[]{filter});
        for (DynamicObject data : datas) {
            // Keyed by number; import rows with the same number added later in checkImportData
            // replace these entries.
            dependonTagMap.put(data.getString("number"), data);
        }
        return dependonTagMap;
    }

    private boolean checkAreaTypeAndCountry(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        String areaType = data.getString("areatype");
        DynamicObject country = data.getDynamicObject("country");
        // For areatype "1" the country is cleared on the row and the row passes; any other value,
        // including empty, requires a country.
        if ("1".equals(areaType)) {
            data.set("country", null);
        } else {
            if (country == null) {
                String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "StatisticsTagSaveValidator_1", "swc-hsbs-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, errorMsg);
                return false;
            }
        }
        return true;
    }

    private boolean checkTagLevelAndParentTag(ExtendedDataEntity dataEntity, DynamicObject parentTag) {
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObject tagLevel = data.getDynamicObject(KEY_TAG_LEVEL);
        // A level 1 row passes without comparing to the parent.
        if (tagLevel.getInt(KEY_LEVEL) == 1) {
            return true;
        }
        int parentTagLevel = parentTag.getInt(KEY_TAG_LEVEL + "." + KEY_LEVEL);
        // The parent's level must be exactly one less than the row's: a level 3 row needs a level
        // 2 parent.
        if (parentTagLevel + 1 != tagLevel.getInt(KEY_LEVEL)) {
            String errorMsg = ResManager.loadKDString("字段“上级类别”与“薪酬项目类别层级”不匹配。所填写的“上级类别”，其类别层级应当为所选“薪酬项目类别层级”的上一级，请调整后重试。",
                    "StatisticsTagSaveValidator_10", "swc-hsbs-opplugin", new Object[0]);
            this.addErrorMessage(dataEntity, errorMsg);
            return false;
        }
        String areaType = parentTag.getString("areatype");
        // Only a parent with areatype "2" ties the country; the row's country id must then equal
        // the parent's.
        if ("2".equals(areaType) && parentTag.getLong("country.id") != data.getLong("country.id")) {
            String errorMsg = ResManager.loadKDString("上级类别的国家/地区与薪酬项目类别的国家/地区不匹配，请重新检查后再导入数据。", "StatisticsTagSaveValidator_11",
                    "swc-hsbs-opplugin", new Object[0]);
            this.addErrorMessage(dataEntity, errorMsg);
            return false;
        }
        return true;
    }

    /**
     * 校验名称和编码，返回true表示无错误
     */
    private boolean checkNumberAndName(Map<String, Set<String>> excelTagMap, ExtendedDataEntity dataEntity,
                                       Map<String, Map<String, Long>> tagLevelMap, String opType) {
        DynamicObject data = dataEntity.getDataEntity();
        String name = data.getString("name");
        if (StringCheckUtils.checkNameIsContainSpecialChar(name)) {
            String msg;
            // The message lists different bracket characters for zh_CN and zh_TW requests; this
            // check alone reports at FatalError level through addMessage.
            if (!(Lang.zh_CN.equals(RequestContext.get().getLang()) || Lang.zh_TW.equals(RequestContext.get().getLang()))) {
                msg = ResManager.loadKDString("名称不能包含特殊字符“[”、“]”。", "StatisticsTagSaveValidator_13",
                        "swc-hsbs-opplugin", new Object[0]);
            } else {
                msg = ResManager.loadKDString("名称不能包含特殊字符“【”、“[”、“]”、“】”。", "StatisticsTagSaveValidator_6",
                        "swc-hsbs-opplugin", new Object[0]);
            }
            this.addMessage(dataEntity, msg, ErrorLevel.FatalError);
            return false;
        }
        String number = data.getString("number");
        // 不能包含特殊字符
        if (StringCheckUtils.checkNumberIsContainJavaVariableForbidChar(number)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("编码不能包含空格和特殊字符。", "StatisticsTagSaveValidator_7", "swc-hsbs-opplugin", new Object[0]));
            return false;
        }
        // 检查名称重复
        if (checkTagName(excelTagMap, tagLevelMap, opType, data, name)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("同一上级类别，名称不允许重复。", "StatisticsTagSaveValidator_14", "swc-hsbs-opplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Returns true when the name is a duplicate. Save reads the parent through the parent
     * reference, import through parenttagnumber; both fall back to the empty key for top-level
     * tags, matching collectTagLevelMap.
     */
    public boolean checkTagName(Map<String, Set<String>> excelTagMap, Map<String, Map<String, Long>> tagLevelMap, String opType,
                                DynamicObject data, String name) {
        String parentTagNumber;
        if (SWCStringUtils.equals("save", opType)) {
            parentTagNumber = data.getString("parent.number");
        } else {
            parentTagNumber = data.getString("parenttagnumber");
        }
        // 同类别名称重复校验
        if (SWCStringUtils.isEmpty(parentTagNumber)) {
            parentTagNumber = "";
        }
        Map<String, Long> nameMap = tagLevelMap.get(parentTagNumber);
        Long id = data.getLong("id");
        // A new row (id 0) clashes with any stored tag of that name under the parent. A stored row
        // clashes only when the name belongs to a different id. Example: stored name A with id 7;
        // saving id 7 as A passes, saving id 8 as A fails.
        if (id == null || id == 0) {
            if (nameMap != null && nameMap.containsKey(name)) {
                return true;
            }
        } else {
            if (nameMap != null && nameMap.containsKey(name) && nameMap.get(name).compareTo(id) != 0) {
                return true;
            }
        }
        // Excel内名称重复校验
        Set<String> existTagSet = excelTagMap.computeIfAbsent(parentTagNumber, single -> new HashSet<>(16));
        return !existTagSet.add(name);
    }
}
