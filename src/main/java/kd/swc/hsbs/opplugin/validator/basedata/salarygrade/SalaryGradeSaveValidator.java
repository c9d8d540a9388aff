/*
 * Validates salary grade records on save and submit by checking their area type and country.
 * validate runs the base class checks, then loads the stored id, areatype and country of each
 * record through HSBSBaseValidatorService. It passes each record, together with its stored copy,
 * to validateCountryInfo.
 */
package kd.swc.hsbs.opplugin.validator.basedata.salarygrade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.business.basedata.common.HSBSBaseValidatorService;

/**
 * @Description 薪酬等级表单操作的校验器
 */

public class SalaryGradeSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();

        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Any other operation key falls through the switch, so only the base class checks apply.
        switch (operateKey) {
            case "save":
            case "submit":
                HSBSBaseValidatorService service = new HSBSBaseValidatorService(this);
                Map<Long, DynamicObject> dbItemMap = service.loadDataFromDb(dataEntities,
                    "id,areatype,country.id");
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // A record with no stored match, such as a new one, gets null, and only the
                    // area rules apply to it.
                    DynamicObject dbObj =
                        dbItemMap.get(dataEntity.getDataEntity().getLong("id"));
                    validateCountryInfo(dataEntity, dbObj);
                }
                break;
        }
    }

    /**
     * 校验国家信息
     */
    private void validateCountryInfo(ExtendedDataEntity dataEntity, DynamicObject dbObj) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String areatype = dynamicObject.getString("areatype");
        DynamicObject country = dynamicObject.getDynamicObject("country");
        long countryId = dynamicObject.getLong("country.id");

        // For a record already in the database, changing areatype or country is an error, and the
        // method returns at once. This way the rules below are not reported for that record as
        // well.
        if (dbObj != null) {
            long dbCountryId = dbObj.getLong("country.id");

            if (!SWCStringUtils.equals(areatype, dbObj.getString("areatype"))
                || countryId != dbCountryId) {
                addErrorMessage(dataEntity,
                    ResManager.loadKDString(
                        "不能修改“国家/地区类型”、“国家/地区”。",
                        "StandardItemSaveValidator_5",
                        "swc-hsbs-opplugin",
                        new Object[0]));
                return;
            }
        }

        // areatype 1 requires an empty country, and any other value requires a country. So
        // areatype 1 with a country set fails, and so does any other value with no country.
        if (SWCStringUtils.equals(areatype, "1")) {
            if (SWCObjectUtils.isEmpty(country)) {
                return;
            }
            addErrorMessage(dataEntity,
                ResManager
                    .loadKDString("国家/地区类型为“通用”时不允许填写国家/地区信息。",
                        "StandardItemSaveValidator_7",
                        "swc-hsbs-opplugin",
                        new Object[0]));
        } else {
            if (SWCObjectUtils.isEmpty(country)) {
                addErrorMessage(dataEntity,
                    ResManager.loadKDString(
                        "国家/地区类型为“指定”时，国家/地区为必录信息，请录入国家/地区。",
                        "StandardItemSaveValidator_2",
                        "swc-hsbs-opplugin",
                        new Object[0]));
            }
        }
    }

}
