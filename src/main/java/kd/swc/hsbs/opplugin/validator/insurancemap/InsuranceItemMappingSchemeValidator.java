/*
 * Blocks enable, audit, confirmchange and save for a social insurance item mapping scheme when
 * another audited, enabled scheme exists for the same org and country. Each operation first
 * decides whether the entity takes part: enable needs status C and enable 0, audit needs status B,
 * and confirmchange always does. Save takes part only when hsbs_insurproscheme needs no audit or
 * the option status is C. A participating entity fails if the batch holds more than one matching
 * entity; otherwise the database is queried for a conflicting scheme with a different boid.
 */
package kd.swc.hsbs.opplugin.validator.insurancemap;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 社保项目映射方案启用、审核、保存校验
 *
 */
public class InsuranceItemMappingSchemeValidator extends SWCDataBaseValidator {

	@Override
	public void validate() {
		super.validate();
		ExtendedDataEntity[] dataEntities = getDataEntities();
		// One message serves both the conflict within the batch and the conflict in the database.
		String errorMsg = ResManager.loadKDString("无法操作。已存在相同国家/地区下已审核可用的社保项目映射方案。请检查算发薪管理组织是否相同。",
				"InsuranceItemMappingSchemeValidator_0", "swc-hsbs-opplugin");
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject obj = dataEntity.getDataEntity();
			long orgId = obj.getLong("org.id");
			long countryId = obj.getLong("country.id");
			Long boId = obj.getLong("boid");
			long sameCount = 0L;
			String operateKey = getOperateKey();
			String status = dataEntity.getDataEntity().getString("status");
			// Enable only counts when the entity is audited (C) and currently disabled (0);
			// otherwise control falls to the later branches and ends at the continue for non-save
			// keys.
			if (SWCStringUtils.equals(operateKey, "enable")
					&& SWCStringUtils.equals(status, "C")
					&& SWCStringUtils.equals(dataEntity.getDataEntity().getString("enable"),
							"0")) {
				// The count includes the entity itself, so a value above 1 means another entity in
				// this batch matches its org and country.
				sameCount = Arrays
						.stream(dataEntities).filter(entity -> entity.getDataEntity().getLong("org.id") == orgId
								&& entity.getDataEntity().getLong("country.id") == countryId
								&& SWCStringUtils.equals(entity.getDataEntity().getString("status"), "C")
								&& SWCStringUtils.equals(entity.getDataEntity().getString("enable"), "0"))
						.count();
			} else if (SWCStringUtils.equals(operateKey, "audit")
					&& SWCStringUtils.equals(dataEntity.getDataEntity().getString("status"), "B")) {
				sameCount = Arrays.stream(dataEntities)
						.filter(entity -> entity.getDataEntity().getLong("org.id") == orgId
								&& entity.getDataEntity().getLong("country.id") == countryId
								&& SWCStringUtils.equals(entity.getDataEntity().getString("enable"), "1")
								&& SWCStringUtils.equals(entity.getDataEntity().getString("status"), "B"))
						.count();
			} else if(!SWCStringUtils.equals(operateKey, "confirmchange")) {
			    // Any operation other than save, enable, audit or confirmchange is skipped here,
			    // as are enable and audit entities that failed their status test.
			    if (!SWCStringUtils.equals(operateKey, "save")) {
                    continue;
                }
			    boolean needAudit = HRBaseDataConfigUtil.getAudit("hsbs_insurproscheme");
			    String statusParam = this.getOption().getVariableValue("status", null);
			    // When the scheme type needs auditing, a save is only checked if the option sets
			    // status to C.
			    if (needAudit && !"C".equals(statusParam)) {
			        continue;
                }
			}
			// confirmchange and save arrive here with sameCount still 0, so they are checked against
			// the database only.
			if (sameCount > 1) {
				addErrorMessage(dataEntity, errorMsg);
			} else {
				DynamicObjectCollection insuranceItemMappingInfo = getInsuranceItemMappingInfo(orgId, countryId, boId);
				if (insuranceItemMappingInfo.size() > 0) {
					addErrorMessage(dataEntity, errorMsg);
				}
			}
		}
	}

	/**
	 * Returns ids of enabled (1), audited (C) schemes with the same org and country, excluding the
	 * entity's own boid so its other versions are not counted; addHisCurrFilter further narrows
	 * the query through the history helper.
	 */
	private DynamicObjectCollection getInsuranceItemMappingInfo(Long orgId, Long countryId, Long boId) {
		String selectProperties = "id";
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_insurproscheme");
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("country", "=", countryId);
		filter.and("enable", "=", "1");
		filter.and("status", "=", "C");
		filter.and("country", "=", countryId);
		filter.and("boid", "!=", boId);
		BaseDataHisHelper.addHisCurrFilter(filter);
		return helper.queryOriginalCollection(selectProperties, new QFilter[] {filter});
	}

}
