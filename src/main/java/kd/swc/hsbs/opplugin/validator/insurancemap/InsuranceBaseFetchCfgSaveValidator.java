/*
 * Checks social insurance base fetch configurations in batches before they are saved. Data for the
 * whole batch is gathered first: the fetchsrc combo metadata, the map of entities that changed
 * fields they may not change, and the accumulator ids accepted for the creating organisations. The
 * changesave and confirmchange operations use a longer list of such fields. Each entity is then
 * checked for mandatory fields, a country equal to SInsuranceConstants.COUNTRY_ID_CHINA, and a
 * source object that matches the chosen fetchsrc value. The source loop also clears every source
 * field that was not chosen, so only one source reference stays filled.
 */
package kd.swc.hsbs.opplugin.validator.insurancemap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.util.ModifyNotAllowedHelper;
import kd.swc.hsbp.common.enums.SWCErrorInfoEnum;
import kd.swc.hsbp.common.util.MandatoryHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.business.insurance.constants.SInsuranceConstants;
import kd.swc.hsbs.common.enums.HSBSErrorInfoEnum;

/**
 * 社保基数提数配置-保存校验器
 *
 */
public class InsuranceBaseFetchCfgSaveValidator extends SWCDataBaseValidator {
    
    private static final Log LOGGER =
            LogFactory.getLog(InsuranceBaseFetchCfgSaveValidator.class);
    
    /**
     * 必录字段
     */
    private static final List<String> MANDATORY_FIELDS = Arrays.asList("createorg", "country", "number", "name", "basefetchitem", "fetchsrc");
    /**
     * 当前本的字段
     */
    private static final List<String> NOT_ALLOWED_MODIFY_FIELDS_FOR_CURRENT = Arrays.asList("createorg", "basefetchitem", "ctrlstrategy");
    /**
     * 历史版本的字段
     */
    private static final List<String> NOT_ALLOWED_MODIFY_FIELDS_FOR_HISTORY = Arrays.asList("createorg", "number", "basefetchitem", "ctrlstrategy");
    
    public InsuranceBaseFetchCfgSaveValidator() {
    }
    
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // An empty or missing batch has nothing to check, and returning here also skips the
        // metadata lookup and the service calls below.
        if (extendedDataEntities == null || extendedDataEntities.length == 0) {
            return;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.getEntityKey());
        // Each combo item value of fetchsrc is later matched against the entity's property keys,
        // so an item whose value is also a field name names the reference field for that choice.
        ComboProp fetchSrcProp = (ComboProp)mainType.getProperties().get("fetchsrc");
        
        List<DynamicObject> cfgDys = Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // For changesave and confirmchange the locked list also includes number; every other
        // operation key uses the current-version list.
        boolean isHistorySave = "changesave".equals(getOperateKey()) || "confirmchange".equals(getOperateKey());
        List<String> tmpNotAllowedModifyFields = isHistorySave ? NOT_ALLOWED_MODIFY_FIELDS_FOR_HISTORY : NOT_ALLOWED_MODIFY_FIELDS_FOR_CURRENT;
        //校验不允许修改的字段
        Map<DynamicObject, String> notAllowedModifyEntityDyMap = ModifyNotAllowedHelper.checkFieldNotAllowedModify(cfgDys, tmpNotAllowedModifyFields);
        // Computed once for the whole batch and only read for entities whose fetchsrc is
        // accumulator; a set accumulator id outside this set fails the organisation consistency
        // check.
        Set<Long> validAccumulatorIds = SWCPermissionServiceHelper.getValidBaseDataEntityIds(cfgDys, "createorg", "accumulator", null);
        
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            StringJoiner errMandatoryFields = MandatoryHelper.checkMandatoryField(dataEntity, MANDATORY_FIELDS);
            // A missing mandatory field stops further checks for this entity, since the country
            // and source checks below read those fields.
            if (errMandatoryFields.length() != 0) {
                addErrorMessage(extendedDataEntity, SWCErrorInfoEnum.COMMON_ATTR_IS_NULL.getErrInfo(errMandatoryFields.toString()));
                continue;
            }
            long currCountryId = dataEntity.getLong("country.id");
            // This error does not skip the rest of the loop, so one entity can collect the country
            // error and source errors together.
            if (currCountryId != SInsuranceConstants.COUNTRY_ID_CHINA) {
                addFatalErrorMessage(extendedDataEntity, HSBSErrorInfoEnum.COMMON_COUNTRY_MUST_CHINA.getInfo());
            }
            
            String fetchSrc = dataEntity.getString("fetchsrc");
            //校验提数来源相同的值有没有非法值
            if (fetchSrc != null && fetchSrc.trim().length() != 0 && fetchSrcProp.getComboItems() != null) {
                fetchSrc = fetchSrc.trim();
                for(ValueMapItem comboItem : fetchSrcProp.getComboItems()) {
                    // Combo items with no matching field on the entity are ignored, so only items
                    // that name a real reference field are cleared or checked.
                    if (!dataEntity.getDataEntityType().getProperties().containsKey(comboItem.getValue())) {
                        continue;
                    }
                    if (!fetchSrc.equals(comboItem.getValue())) {
                        // Choosing accumulator, for example, leaves only the accumulator field
                        // filled; a value in another item's field is dropped before save.
                        dataEntity.set(comboItem.getValue(), null);
                    }else {
                        // The display name of the chosen item is what the error messages below
                        // show to the user.
                        String itemName = fetchSrcProp.getItemByName(fetchSrc);
                        DynamicObject srcDy = dataEntity.getDynamicObject(fetchSrc);
                        // A null reference is reported as a missing attribute, like an empty one.
                        if (srcDy == null) {
                            LOGGER.info("InsuranceBaseFetchCfgSaveValidator.validate: fetchSrc is {}, srcDy is null.", fetchSrc);
                            addFatalErrorMessage(extendedDataEntity, SWCErrorInfoEnum.COMMON_ATTR_IS_NULL.getErrInfo(itemName));
                            continue;
                        }
                        // A reference that exists but is empty is reported as a missing attribute,
                        // named after the chosen item.
                        if (SWCObjectUtils.isEmpty(srcDy)) {
                            LOGGER.info("InsuranceBaseFetchCfgSaveValidator.validate: fetchSrc is {}, srcDy is empty.", fetchSrc);
                            addFatalErrorMessage(extendedDataEntity, SWCErrorInfoEnum.COMMON_ATTR_IS_NULL.getErrInfo(itemName));
                            continue;
                        }
                        if (srcDy.getDynamicObjectType().getProperties().containsKey("country")) {
                            //所选数据的国家必须与当前国家一致
                            long fetchSrcCountryId = srcDy.getLong("country.id");
                            // A source country id of 0 means the source has no country set and is
                            // accepted; only a different non-zero country fails. Example: current
                            // country 1000001 and source country 1000002 give the inconsistency
                            // error, while source country 0 passes.
                            if (fetchSrcCountryId != 0L && fetchSrcCountryId != currCountryId) {
                                addFatalErrorMessage(extendedDataEntity, HSBSErrorInfoEnum.BASE_FETCH_CFG_FOR_FETCH_SRC_COUNTRY_NOT_CONSISTENT.getInfo(itemName));
                            }
                        }
                    }
                }
                //再次校验累计器是否与创建组织一致
                long accumulatorId = dataEntity.getLong("accumulator.id");
                // Only checked when accumulator is the chosen source and an accumulator is
                // actually set; an accumulator id of 0 skips the check.
                if ("accumulator".equals(fetchSrc) && accumulatorId != 0L && !validAccumulatorIds.contains(accumulatorId)) {
                    addFatalErrorMessage(extendedDataEntity, HSBSErrorInfoEnum.BASE_FETCH_CFG_FOR_CREATE_ORG_NOR_CONSISTENT.getInfo());
                }
                // Looked up by the entity object itself, so the map keys must be the same
                // DynamicObject instances that were collected into cfgDys.
                String notAllowedModifyFieldMsg = notAllowedModifyEntityDyMap.get(dataEntity);
                if (notAllowedModifyFieldMsg != null) {
                    addErrorMessage(extendedDataEntity, notAllowedModifyFieldMsg);
                }
            }
            
        }
    }
}
