/*
 * Validates standard salary items on save and submit, one record at a time, against the rows
 * already stored. Stored values for every id are loaded once up front and passed to each check.
 * The checks use them to forbid edits to the country fields and to compare the stored type on
 * import. Each record gets the name bracket check, the country rules, the fixed item rule (only
 * for hsbs_standarditem), the data type rule and the import type check. The entity key decides
 * which checks apply and which stored type is expected.
 */
package kd.swc.hsbs.opplugin.validator.basedata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.lang.Lang;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.business.basedata.common.HSBSBaseValidatorService;

/**
 * @description: 定调薪项目保存校验器
 */
public class StandardItemSaveValidator extends SWCDataBaseValidator {

    private static final String BIZTYPE_2 = "2";
    private static final String BIZTYPE_3 = "3";

    @Override
    public void validate() {
        super.validate();

        String operateKey = this.getOperateKey();

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        String entityKey = this.getEntityKey();

        switch (operateKey) {
            case "save":
            case "submit":
                HSBSBaseValidatorService hsbsBaseValidatorService = new HSBSBaseValidatorService(this);
                //1 加载数据库中的数据
                Map<Long, DynamicObject> dbAttachItemMap = hsbsBaseValidatorService.loadDataFromDb(dataEntities, "id,areatype,country.id,biztype,fixeditem,type");
                //2.1 校验名称特殊字符
                Map<String, ExtendedDataEntity> nameMap = new HashMap<>();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // Checks do not stop one another, because each early return stays inside its
                    // own method. A record can therefore collect errors from several checks in one
                    // pass.
                    this.validateData(dataEntity, nameMap);
                    DynamicObject dbDataObj = dbAttachItemMap.get(dataEntity.getDataEntity().getLong("id"));
                    //2.2 校验国家/地区信息
                    this.validateCountryInfo(dataEntity, dbDataObj);

                    if("hsbs_standarditem".equals(entityKey)) {
                        //2.3 校验固定项目
                        this.validateFixedItem(dataEntity, dbDataObj);
                    }

                    //2.4 校验数据类型
                    this.validateDataType(dataEntity, dbDataObj);
                    //2.5 校验类型是否与导入的项目类型一致
                    this.validateType(dataEntity, dbDataObj);
                }
                break;
            default:
                break;
        }
    }

    private void validateType(ExtendedDataEntity dataEntity, DynamicObject dbDataObj) {
        // The import flag comes from an operation variable and defaults to false. This check
        // therefore runs only for imports that set the flag, and only when a stored row exists.
        boolean importTag = Boolean.parseBoolean(this.getOption().getVariableValue("importtag_of_datasource", "false"));
        if(importTag && dbDataObj != null) {
            String entityKey = this.getEntityKey();
            String type = dbDataObj.getString("type");
            // A standard item entity requires the stored type STANDARD, and a special item entity
            // requires SPECIAL. Any other entity key adds no error here.
            if ("hsbs_standarditem".equals(entityKey) && !"STANDARD".equals(type)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("与辅助项目数据重复，请输入其他值。", "StandardItemSaveValidator_10", "swc-hsbs-opplugin", new Object[0]));
            } else if ("hsbs_standardspecialitem".equals(entityKey) && !"SPECIAL".equals(type)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("与定调薪项目数据重复，请输入其他值。", "StandardItemSaveValidator_11", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }

    private void validateDataType(ExtendedDataEntity dataEntity, DynamicObject dbDataObj) {
        DynamicObject dataDy = dataEntity.getDataEntity();

        //保存校验：数据类型只能为金额，且精度尾差处理不能为空；
        long dataTypeId = dataDy.getLong("datatype.id");
        // Any data type id other than 1020 is rejected. The early return skips the rounding check,
        // so that check runs only for this type.
        if(dataTypeId != 1020) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("数据类型只能填写金额类型。", "StandardItemSaveValidator_8", "swc-hsbs-opplugin", new Object[0]));
            return;
        }

        long dataRoundId = dataDy.getLong("dataround.id");
        // A zero id means no rounding rule was selected.
        if(dataRoundId == 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("数据类型为金额时，精度尾差处理不能为空。", "StandardItemSaveValidator_9", "swc-hsbs-opplugin", new Object[0]));
        }
    }

    private void validateCountryInfo(ExtendedDataEntity dataEntity, DynamicObject dbDataObj) {
        DynamicObject dataDy = dataEntity.getDataEntity();
        //1、国家/地区类型为“通用”时，不允许填写国家/地区信息；
        //2、国家/地区类型为“指定”时，国家/地区为必录信息，请录入国家/地区；
        //3、编辑时，不能修改“国家/地区类型”、“国家/地区”。
        String areatype = dataDy.getString("areatype");
        DynamicObject country = dataDy.getDynamicObject("country");
        long countryid = dataDy.getLong("country.id");

        //编辑时，不能修改“国家/地区类型”、“国家/地区”
        if(dbDataObj != null) {
            long dbCountryId = dbDataObj.getLong("country.id");
            if(!SWCStringUtils.equals(areatype, dbDataObj.getString("areatype")) || (countryid != dbCountryId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("不能修改“国家/地区类型”、“国家/地区”。", "StandardItemSaveValidator_5", "swc-hsbs-opplugin", new Object[0]));
                // Returning here keeps the area type rules below from adding more errors to a
                // record already rejected for changing these fields.
                return;
            }
        }

        //国家/地区类型为通用时
        if(SWCStringUtils.equals(areatype, "1")) {
            //不允许填写国家/地区信息
            if(!SWCObjectUtils.isEmpty(country)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("国家/地区类型为“通用”时不允许填写国家/地区信息。", "StandardItemSaveValidator_7", "swc-hsbs-opplugin", new Object[0]));
                return;
            }
        }
        //国家/地区类型为指定时
        else {
            //国家/地区为必录信息
            if(SWCObjectUtils.isEmpty(country)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("国家/地区类型为“指定”时，国家/地区为必录信息，请录入国家/地区。", "StandardItemSaveValidator_2", "swc-hsbs-opplugin", new Object[0]));
                return;
            }
        }
    }

    /**
     * 名称校验
     * @param dataEntity 定调薪项目数据
     * @param nameMap 名称数据
     */
    private void validateData(ExtendedDataEntity dataEntity, Map<String, ExtendedDataEntity> nameMap) {
        DynamicObject dataDy = dataEntity.getDataEntity();
        String name = dataDy.getString("name");

        //名称不能包含特殊字符“[”、“]”
        if(StringCheckUtils.checkNameIsContainSpecialChar(name)){
            String msg ;
            if (!Lang.zh_CN.equals(RequestContext.get().getLang()) && !Lang.zh_TW.equals(RequestContext.get().getLang())) {
                msg = ResManager.loadKDString("名称不能包含特殊字符“[”、“]”。", "SalaryItemSaveValidator_28", "swc-hsbs-opplugin", new Object[0]);
            } else {
                msg = ResManager.loadKDString("名称不能包含特殊字符“【”、“[”、“]”、“】”。", "SalaryItemSaveValidator_12", "swc-hsbs-opplugin", new Object[0]);
            }
            this.addMessage(dataEntity,msg);
        }
    }

    private void validateFixedItem(ExtendedDataEntity dataEntity, DynamicObject dynamicObject) {
        DynamicObject dataDy = dataEntity.getDataEntity();

        //适用业务类型仅有一个且为2或3时，固定项目置空；否则固定项目为必录信息。
        String biztype = dataDy.getString("biztype");
        // Splitting on commas and dropping empty parts yields the distinct business types. For
        // "2," the set is {2}, for "2,3" it is {2,3}, and "2,2" collapses to {2}.
        Set<String> bizTypes = Arrays.stream(biztype.split(",")).filter(type -> SWCStringUtils.isNotEmpty(type)).collect(Collectors.toSet());

        String fixeditem = dataDy.getString("fixeditem");

        // When the set holds exactly one type and it is 2 or 3, fixeditem is cleared on the entity
        // itself, so any value the user entered is dropped. Every other set, including an empty
        // one, requires fixeditem.
        if((bizTypes.size() == 1 && bizTypes.contains(BIZTYPE_2)) || (bizTypes.size() == 1 && bizTypes.contains(BIZTYPE_3))) {
            dataDy.set("fixeditem", null);
        } else if (SWCStringUtils.isEmpty(fixeditem)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("适用业务类型为“薪酬管理”时，固定项目为必录信息，请录入固定项目。", "StandardItemSaveValidator_3", "swc-hsbs-opplugin", new Object[0]));
        }
    }

}
