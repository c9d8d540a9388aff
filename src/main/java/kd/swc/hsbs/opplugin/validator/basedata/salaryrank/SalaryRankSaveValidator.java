/*
 * Checks salary rank records on save and submit by comparing each incoming record with its stored
 * copy, loaded for the whole batch in one query and keyed by id. Each record then goes through two
 * checks. One forbids changing the area type or country once a record is saved, and enforces
 * whether a country may or must be filled in. The other runs only during imports and flags a
 * record whose stored type does not match the entity being saved. A new record has no stored copy,
 * so only the fill-in rules apply to it.
 */
package kd.swc.hsbs.opplugin.validator.basedata.salaryrank;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.business.basedata.common.HSBSBaseValidatorService;

/**
 * @Description 薪酬级别保存校验器
 */
public class SalaryRankSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // The base class checks run first; the rank-specific checks below only add further
        // messages.
        super.validate();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        switch (operateKey) {
            case "save":
            case "submit":
                HSBSBaseValidatorService service = new HSBSBaseValidatorService(this);
                // One query covers all records and reads only the fields the two checks compare;
                // records not yet saved have no entry, so dbObj below is null for them.
                Map<Long, DynamicObject> dbItemMap = service.loadDataFromDb(dataEntities, "id,areatype,country.id,type");
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dbObj = dbItemMap.get(dataEntity.getDataEntity().getLong("id"));
                    this.validateCountryInfo(dataEntity, dbObj);
                    this.validateType(dataEntity, dbObj);
                }
                break;
            default:
                break;
        }
    }

    private void validateType(ExtendedDataEntity dataEntity, DynamicObject dbObj) {
        // The import flag is an operation option read as a string; when it is absent the default
        // "false" keeps this check off for ordinary saves.
        boolean importTag = Boolean.parseBoolean(getOption().getVariableValue("importtag_of_datasource", String.valueOf(Boolean.FALSE)));
        if (importTag && dbObj != null) {
            String entityKey = this.getEntityKey();
            String type = dbObj.getString("type");
            // An import into hsbs_salaryrank that lands on a stored row whose type is not STANDARD
            // is rejected, and likewise hsbs_salaryspecialrank against SPECIAL, so an imported row
            // cannot take over a stored row of the other type.
            if ("hsbs_salaryrank".equals(entityKey) && !"STANDARD".equals(type)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("与辅助档数据重复，请输入其他值。", "SalaryRankSaveValidator_0", "swc-hsbs-opplugin", new Object[]{}));
            } else if ("hsbs_salaryspecialrank".equals(entityKey) && !"SPECIAL".equals(type)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("与薪档数据重复，请输入其他值。", "SalaryRankSaveValidator_1", "swc-hsbs-opplugin", new Object[]{}));
            }
        }
    }

    private void validateCountryInfo(ExtendedDataEntity dataEntity, DynamicObject dbObj) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String areatype = dynamicObject.getString("areatype");
        DynamicObject country = dynamicObject.getDynamicObject("country");
        long countryId = dynamicObject.getLong("country.id");
        // Only stored records are compared; changing either areatype or the country id is an
        // error, and the early return keeps the fill-in rules below from adding a second message.
        // Example: stored country id 5, incoming 7 gives this error.
        if (dbObj != null) {
            long dbCountryId = dbObj.getLong("country.id");
            if (!SWCStringUtils.equals(areatype, dbObj.getString("areatype"))
                    || countryId != dbCountryId) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("不能修改“国家/地区类型”、“国家/地区”。", "StandardItemSaveValidator_5",
                        "swc-hsbs-opplugin", new Object[0]));
                return;
            }
        }
        // Area type "1" requires the country to be empty; any other value, including null,
        // requires it to be filled in.
        if (SWCStringUtils.equals(areatype, "1")) {
            if (SWCObjectUtils.isEmpty(country)) {
                return;
            }
            this.addErrorMessage(dataEntity, ResManager.loadKDString("国家/地区类型为“通用”时不允许填写国家/地区信息。", "StandardItemSaveValidator_7",
                    "swc-hsbs-opplugin", new Object[0]));
        } else {
            if (SWCObjectUtils.isEmpty(country)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("国家/地区类型为“指定”时，国家/地区为必录信息，请录入国家/地区。", "StandardItemSaveValidator_2",
                        "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }

}
