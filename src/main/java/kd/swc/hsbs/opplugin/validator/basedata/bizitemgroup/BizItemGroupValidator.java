/*
 * Validates business data template records for the save, submit, audit and enable operations. It
 * runs a different set of checks for each operation key and adds a message to each failing entity
 * instead of throwing. Save and submit share the entry-count, duplicate and cycle checks, the
 * per-entry value and date range checks, and the currency checks. Save also checks the
 * organization, period type and business items against what the user may use, while submit
 * requires the view style to be set. Audit and enable rerun only the numeric and date range
 * checks, and several checks are skipped when the option variable "save" is "true".
 */
package kd.swc.hsbs.opplugin.validator.basedata.bizitemgroup;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.service.BizItemGroupService;

/**
 * 业务数据模板保存、提交、审核及启用校验
 *
 */
public class BizItemGroupValidator extends SWCDataBaseValidator {

	/**
	 * Runs the base validator's checks first, then dispatches on the operation key; any other key
	 * gets only the base checks. Save and submit call their steps in the same order, except that
	 * save passes false to the range check and runs checkImportData, while submit passes true and
	 * runs importAndViewStyleCheck instead.
	 */
	@Override
	public void validate() {
		super.validate();
		switch (this.getOperateKey()) {
			case "save":
				saveOrSubmitCheck();
				// Passing false here means a save without the "save" variable is treated as
				// isImport in submitValueAndDateCheck, which changes message wording and adds the
				// decimal-place and other-type checks.
				submitValueAndDateCheck(false);
				checkImportData();
				currencyValidator();
			    break;
			case "submit":
				saveOrSubmitCheck();
				submitValueAndDateCheck(true);
				importAndViewStyleCheck();
				currencyValidator();
				break;
			case "audit":
			case "enable":
				auditAndEnableCheck();
				break;
			default:
				break;
		}
	}

	/**
	 * Collects the organizations the user may act in, then loads the enabled period types and
	 * business items visible to them, and finally checks each template's creating organization,
	 * period type and entries against those sets. The two queries run once for the whole batch, so
	 * the id sets are the union over every permitted organization in the batch, not per template.
	 */
	private void checkImportData() {
		Map<String, String> variables = this.getOption().getVariables();
		String isSave = variables.get("save");
		// Only the exact string "true" skips; a missing variable yields null and the checks run.
		if(SWCStringUtils.equals(isSave, Boolean.TRUE.toString())) {
			return;
		}
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		//获取个人管理组织
		HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(getCheckRightAppId("/UHLXNRR9KPZ"),"hsbs_bizitemgroup", "47150e89000000ac");
		// With permission on every organization, each template's creating organization is accepted
		// as is; otherwise only ids in the permitted list enter orgIdSet. Example: permitted {10,
		// 20}, templates created in 10 and 30 give orgIdSet {10}, and the template from 30 fails
		// the organization check below.
		boolean hasAllOrg = hasPermOrgResult.hasAllOrgPerm();//是否有全公司权限
		List<Long> permOrgIdList = hasPermOrgResult.getHasPermOrgs();
		Set<Long> permOrgIdSet = new HashSet<>(permOrgIdList);
		//实际拥有权限的组织id
		Set<Long> orgIdSet = new HashSet<>(dataEntities.length);
		for(ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bizItemGroupObj = dataEntity.getDataEntity();
			DynamicObject orgObj = bizItemGroupObj.getDynamicObject("createorg");
			// createorg must be filled, since getLong is called on it directly.
			Long orgId = orgObj.getLong("id");
			if(hasAllOrg) {
				orgIdSet.add(orgId);
			}else {
				if(permOrgIdSet.contains(orgId)) {
					orgIdSet.add(orgId);
				}
			}
		}

		//获取可用的期间类型
		QFilter qFilter = new QFilter("status", "=", "C");
		// This combined status and enable filter is reused for both the period type query and the
		// business item query below.
		qFilter.and(new QFilter("enable", "=", "1"));
		QFilter periodFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_calperiodtype", new ArrayList<>(orgIdSet), true);
		SWCDataServiceHelper peridHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
		DynamicObjectCollection peridColl = null;
		// When getBaseDataFilter returns null, the query uses only the status and enable
		// conditions.
		if(periodFilter != null) {
			peridColl = peridHelper.queryOriginalCollection("id", new QFilter[] {qFilter, periodFilter});
		}else {
			peridColl = peridHelper.queryOriginalCollection("id", new QFilter[] {qFilter});
		}
		// Holds the ids of usable period types; if the query returns null it stays empty, and
		// every template then fails the period type check.
		Set<Long> periodIdSet = new HashSet<>(16);
		if(peridColl != null) {
			for(DynamicObject peridObj : peridColl) {
				periodIdSet.add(peridObj.getLong("id"));
			}
		}

		//获取可用的业务项目
		QFilter bizItemFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", new ArrayList<>(orgIdSet), true);
		// Same pattern as the period types, producing the ids of usable business items.
		SWCDataServiceHelper bizItemHelper = new SWCDataServiceHelper("hsbs_bizitem");
		DynamicObjectCollection bizItemColl = null;
		if(bizItemFilter != null) {
			bizItemColl = bizItemHelper.queryOriginalCollection("id", new QFilter[] {qFilter, bizItemFilter});//所有可用的业务项目
		}else {
			bizItemColl = bizItemHelper.queryOriginalCollection("id", new QFilter[] {qFilter});
		}
		Set<Long> bizItemIdSet = new HashSet<>(16);
		if(bizItemColl != null) {
			for(DynamicObject bizItemObj : bizItemColl) {
				bizItemIdSet.add(bizItemObj.getLong("id"));
			}
		}

		// A template gets at most one organization or period type message, because either failure
		// skips to the next template; entry problems are reported per entry after that.
		for(ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bizItemGroupObj = dataEntity.getDataEntity();
			//创建组织
			DynamicObject orgObj = bizItemGroupObj.getDynamicObject("createorg");
			Long orgId = orgObj.getLong("id");

			//校验组织范围
			if(!orgIdSet.contains(orgId)) {
				String errorMsg = ResManager.loadKDString("没有该算发薪管理组织权限。", "BizItemGroupValidator_22", "swc-hsbs-opplugin");
				this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
				continue;
			}
			//校验期间类型
			DynamicObject periodObj = bizItemGroupObj.getDynamicObject("calperiodtype");
			Long periodId = periodObj.getLong("id");
			if(!periodIdSet.contains(periodId)) {
				String errorMsg = ResManager.loadKDString("期间类型在该算发薪管理组织下不可用。", "BizItemGroupValidator_23", "swc-hsbs-opplugin");
				this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
				continue;
			}
			//校验业务项目
			DynamicObjectCollection bizItemEntryColl = bizItemGroupObj.getDynamicObjectCollection("entryentity");
			// Templates without entries pass the business item checks.
			if(bizItemEntryColl != null && bizItemEntryColl.size() != 0) {
				String cycleType = bizItemGroupObj.getString("cycletype");
				for(DynamicObject bizItemEntryObj : bizItemEntryColl) {
					DynamicObject bizItemObj = bizItemEntryObj.getDynamicObject("bizitem");
					// An entry without a business item is skipped, as in the other checks.
					if(SWCObjectUtils.isEmpty(bizItemObj)) {
						continue;
					}
					Long bizItemId = bizItemObj.getLong("id");
					// Each failed check continues with the next entry, so one entry produces at
					// most one of the availability, extension-property or cycle messages.
					if(!bizItemIdSet.contains(bizItemId)) {
						String errorMsg = ResManager.loadKDString("业务项目在该算发薪管理组织下不可用。", "BizItemGroupValidator_25", "swc-hsbs-opplugin");
						this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
						continue;
					}
					//带扩展属性的业务项目目前不支持
					boolean isextprop = bizItemObj.getBoolean("isextprop");
					if(isextprop) {
						String errorMsg = ResManager.loadKDString("暂不支持添加带扩展属性的业务项目。", "BizItemGroupValidator_24","swc-hsbs-opplugin" ,new Object[0]);
						this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
						continue;
					}
					//循环属性判断，如果不匹配
					String bizItemCycle = bizItemObj.getString("cycle");
					// The item's cycle value must equal the template's cycletype string, otherwise
					// a fatal error is added for this entry.
					if(!SWCStringUtils.equals(cycleType, bizItemCycle)) {
						String errorMsg = ResManager.loadKDString("业务项目的循环属性，须与业务数据模板的模板类型一致。", "BizItemGroupValidator_48", "swc-hsbs-opplugin");
						this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
					}

				}
			}
		}
	}

	/**
	 * Any entity whose modeltype is empty gets a fatal error; this runs only for submit.
	 */
	private void importAndViewStyleCheck() {
		DynamicObject data = null;
		for(ExtendedDataEntity dataEntity : this.getDataEntities()) {
			data = dataEntity.getDataEntity();
			String modelType = data.getString("modeltype");
			if(SWCStringUtils.isEmpty(modelType)) {
				this.addMessage(dataEntity,ResManager.loadKDString("请先完成业务数据样式设置后再提交和启用。", "BizItemGroupValidator_19", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
			}
		}
	}

	/**
	 * For audit and enable, each entity gets at most one range conflict message, because the loop
	 * breaks at the first failing entry. Entries without a business item or of other data types
	 * are not checked, and unlike the save and submit path the message carries no row number or
	 * bounds.
	 */
	private void auditAndEnableCheck() {
		DynamicObject data = null;
		for(ExtendedDataEntity dataEntity : this.getDataEntities()) {
			data = dataEntity.getDataEntity();
			DynamicObjectCollection entryColl = data.getDynamicObjectCollection("entryentity");
			for(int index = 0; index < entryColl.size(); index++) {
				DynamicObject entryObj = entryColl.get(index);
				DynamicObject bizItemObj = entryObj.getDynamicObject("bizitem");
				if(SWCObjectUtils.isEmpty(bizItemObj)) {
					continue;
				}
				Long dataTypeId = bizItemObj.getLong("datatype.id");
				//数值
				if(dataTypeId == 1010L) {
					boolean submitValCheck = auditSubmitMaxAndMinValueCheck(entryObj, bizItemObj);
					if(!submitValCheck) {
						String errorMsg = ResManager.loadKDString("业务数据模板中的提报最大/最小输入值，提报最早/最晚日期与业务项目的值范围冲突（大于业务项目的值范围），请编辑调整。", "BizItemGroupValidator_37", "swc-hsbs-opplugin");
						this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
						break;
					}
				} else if(dataTypeId == 1050L) {//日期
					boolean submitDateCheck = auditSubmitStartAndEndDateCheck(entryObj, bizItemObj);
					if(!submitDateCheck) {
						String errorMsg = ResManager.loadKDString("业务数据模板中的提报最大/最小输入值，提报最早/最晚日期与业务项目的值范围冲突（大于业务项目的值范围），请编辑调整。", "BizItemGroupValidator_37", "swc-hsbs-opplugin");
						this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
						break;
					}
				}

			}
		}
	}



	/**
	 * Sets isImport, then routes each entry to the numeric, date or other-type check. isImport
	 * stays true only when the "save" variable is not "true" and the operation is not submit.
	 * Example: save with "save"="true" gives false, submit gives false, a plain save gives true.
	 * When true, messages drop the row prefix, decimal places are checked, and other data types
	 * are checked for filled bounds.
	 */
	private void submitValueAndDateCheck(boolean isSubmit) {
		Map<String, String> variables = this.getOption().getVariables();
		String isSave = variables.get("save");
		boolean isImport = true;
		if(StringUtils.equals(isSave, Boolean.TRUE.toString())) {
			//保存操作
			isImport = false;
		}else if(isSubmit) {
			//提交操作
			isImport = false;
		}

		DynamicObject data = null;
		for(ExtendedDataEntity dataEntity : this.getDataEntities()) {
			data = dataEntity.getDataEntity();
			DynamicObjectCollection entryColl = data.getDynamicObjectCollection("entryentity");
			// Index-based loop so the zero-based index can be turned into the one-based row number
			// used in the message prefix.
			for(int index = 0; index < entryColl.size(); index++) {
				DynamicObject entryObj = entryColl.get(index);
				DynamicObject bizItemObj = entryObj.getDynamicObject("bizitem");
				if(SWCObjectUtils.isEmpty(bizItemObj)) {
					continue;
				}
				Long dataTypeId = bizItemObj.getLong("datatype.id");
				//数值
				if(dataTypeId == 1010L) {
					submitMaxAndMinValueCheck(dataEntity, entryObj, bizItemObj, index, isImport);
				} else if(dataTypeId == 1050L) {//日期
					submitStartAndEndDateCheck(dataEntity, entryObj, bizItemObj, index, isImport);
				} else {
					if(isImport) {
						otherDataTypeCheck(dataEntity, entryObj);
					}
				}

			}
		}
	}

	/**
	 * Returns false at the first failing check, in the same order as submitStartAndEndDateCheck:
	 * end after start, then start within the item's earliest and latest dates, then end within
	 * them. How null dates are judged is decided by BizItemGroupService.
	 */
	private boolean auditSubmitStartAndEndDateCheck(DynamicObject entryObj, DynamicObject bizItemObj) {
		BizItemGroupService service = new BizItemGroupService();
		//提报最早时间
		Date submitStartDate = entryObj.getDate("submitstartdate");
		//提报最晚时间
		Date submitEndDate = entryObj.getDate("submitenddate");
		//获取项目里面的提报最早时间
		Date earliestDate = bizItemObj.getDate("earliestdate");
		//获取项目里面的提报最晚时间
		Date lastDate = bizItemObj.getDate("lastdate");

		//校验最晚时间应该晚于提报最早时间
		boolean dateCheck = service.checkSubmitStartAndEndDate(submitStartDate, submitEndDate);
		if(!dateCheck) {
			//提报最晚日期应晚于提报最早日期。
			return false;
		}
		//校验开始时间在最早最晚范围内
		dateCheck = service.checkSubmitDateRange(earliestDate, lastDate, submitStartDate);
		if(!dateCheck) {
			//请确保提报日期在项目日期范围内：{0}~{1}。
			return false;
		}
		//校验结束时间在最早最晚范围内
		dateCheck = service.checkSubmitDateRange(earliestDate, lastDate, submitEndDate);
		if(!dateCheck) {
			//请确保提报日期在项目日期范围内：{0}~{1}。
			return false;
		}
		return true;
	}

	/**
	 * Unlike the audit variant, all three date checks run and each failure adds its own message,
	 * so one entry can produce up to three.
	 */
	private void submitStartAndEndDateCheck(ExtendedDataEntity dataEntity, DynamicObject entryObj, DynamicObject bizItemObj, int index, boolean isImport) {
		// index+1 gives a one-based row, so index 0 becomes row 1; this prefix is prepended only
		// when isImport is false.
		String preErrorMsg = MessageFormat.format(ResManager.loadKDString("“业务项目构成”第{0}行：","BizItemGroupValidator_30", "swc-hsbs-opplugin"), index+1);
		BizItemGroupService service = new BizItemGroupService();
		//提报最早时间
		Date submitStartDate = entryObj.getDate("submitstartdate");
		//提报最晚时间
		Date submitEndDate = entryObj.getDate("submitenddate");

		//校验最晚时间应该晚于提报最早时间
		boolean dateCheck = service.checkSubmitStartAndEndDate(submitStartDate, submitEndDate);
		if(!dateCheck) {
			String errorMsg = ResManager.loadKDString("提报最晚日期应晚于提报最早日期。","BizItemGroupValidator_34", "swc-hsbs-opplugin");
			if(isImport) {
				this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
			}else {
				this.addMessage(dataEntity, preErrorMsg + errorMsg, ErrorLevel.FatalError);
			}

		}

		//获取项目里面的提报最早时间
		Date earliestDate = bizItemObj.getDate("earliestdate");
		//获取项目里面的提报最晚时间
		Date lastDate = bizItemObj.getDate("lastdate");

		//校验开始时间在最早最晚范围内
		dateCheck = service.checkSubmitDateRange(earliestDate, lastDate, submitStartDate);
		if(!dateCheck) {
			String errorMsgStr = ResManager.loadKDString("请确保提报日期在项目日期范围内：{0}~{1}。","BizItemGroupValidator_35", "swc-hsbs-opplugin");
			// A missing item bound is shown as a single space character; present bounds are
			// formatted as yyyy-MM-dd.
			String errorMsg = MessageFormat.format(errorMsgStr, (earliestDate == null ? ' ' : SWCDateTimeUtils.format(earliestDate, "yyyy-MM-dd")), (lastDate == null ? ' ' : SWCDateTimeUtils.format(lastDate, "yyyy-MM-dd")));
			if(isImport) {
				this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
			}else {
				this.addMessage(dataEntity, preErrorMsg + errorMsg, ErrorLevel.FatalError);
			}

		}

		//校验结束时间在最早最晚范围内
		dateCheck = service.checkSubmitDateRange(earliestDate, lastDate, submitEndDate);
		// Same text as the start-date message but loaded under a different resource key, so the
		// two can be translated separately.
		if(!dateCheck) {
			String errorMsgStr = ResManager.loadKDString("请确保提报日期在项目日期范围内：{0}~{1}。","BizItemGroupValidator_36","swc-hsbs-opplugin");
			String errorMsg = MessageFormat.format(errorMsgStr, (earliestDate == null ? ' ' : SWCDateTimeUtils.format(earliestDate, "yyyy-MM-dd")), (lastDate == null ? ' ' : SWCDateTimeUtils.format(lastDate, "yyyy-MM-dd")));
			if(isImport) {
				this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
			}else {
				this.addMessage(dataEntity, preErrorMsg + errorMsg, ErrorLevel.FatalError);
			}
		}
	}

	/**
	 * Boolean variant for audit and enable that returns false at the first failing check. An item
	 * bound whose flag isminvalnull or ismaxvalnull equals "1" is passed to the service as null
	 * instead of its stored value.
	 */
	private boolean auditSubmitMaxAndMinValueCheck(DynamicObject entryObj, DynamicObject bizItemObj) {
		BizItemGroupService service = new BizItemGroupService();
		//最小值
		BigDecimal submitMinVal = entryObj.getBigDecimal("submitminvalue");
		//最大值
		BigDecimal submitMaxVal = entryObj.getBigDecimal("submitmaxvalue");

		String isMinValNull = bizItemObj.getString("isminvalnull");
		String isMaxValNull = bizItemObj.getString("ismaxvalnull");
		BigDecimal itemMinVal = null;
		if(!SWCStringUtils.equals(isMinValNull, "1")) {
			itemMinVal = bizItemObj.getBigDecimal("minvalue");
		}
		BigDecimal itemMaxVal = null;
		if(!SWCStringUtils.equals(isMaxValNull, "1")) {
			itemMaxVal = bizItemObj.getBigDecimal("maxvalue");
		}
		//校验
		boolean maxAndMinCheck = service.checkSubmitMaxAndMinVal(submitMinVal, submitMaxVal);
		if(!maxAndMinCheck) {
			//提报最大输入值应≥提报最小输入值。
			return false;
		}
		//最小值校验
		maxAndMinCheck = service.checkSubmitValueRange(itemMinVal, itemMaxVal, submitMinVal);
		if(!maxAndMinCheck) {
			return false;
		}
		//最大值校验
		maxAndMinCheck = service.checkSubmitValueRange(itemMinVal, itemMaxVal, submitMaxVal);
		if(!maxAndMinCheck) {
			return false;
		}
		return true;
	}

	/**
	 * Reached only when isImport is true, for items of neither data type 1010 nor 1050. Any filled
	 * submit bound adds one message and any filled submit date adds another, so an entry gets at
	 * most two.
	 */
	private void otherDataTypeCheck(ExtendedDataEntity dataEntity, DynamicObject entryObj) {
		BigDecimal submitMinVal = entryObj.getBigDecimal("submitminvalue");
		BigDecimal submitMaxVal = entryObj.getBigDecimal("submitmaxvalue");
		if(submitMinVal != null || submitMaxVal != null) {
			//业务项目为非数值类型，请勿填写提报最大/最小输入值。
			String errorMsg = ResManager.loadKDString("业务项目为非数值类型，请勿填写提报最大/最小输入值。","BizItemGroupValidator_40","swc-hsbs-opplugin");
			this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
		}

		Date submitStartDate = entryObj.getDate("submitstartdate");
		Date submitEndDate = entryObj.getDate("submitenddate");
		if(submitStartDate != null || submitEndDate != null) {
			//请勿填写提报最早/最晚日期，业务项目为非日期类型。
			String errorMsg = ResManager.loadKDString("请勿填写提报最早/最晚日期，业务项目为非日期类型。","BizItemGroupValidator_41", "swc-hsbs-opplugin");
			this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
		}
	}


	/**
	 * Checks one numeric entry: the decimal places of the submit bounds (only when isImport),
	 * their order, and each bound against the item's min and max. Every failing check adds its own
	 * message, so one entry can get several.
	 */
	private void submitMaxAndMinValueCheck(ExtendedDataEntity dataEntity, DynamicObject entryObj, DynamicObject bizItemObj, int index, boolean isImport) {
		String preErrorMsg = MessageFormat.format(ResManager.loadKDString("“业务项目构成”第{0}行：","BizItemGroupValidator_30", "swc-hsbs-opplugin"), index+1);
		BizItemGroupService service = new BizItemGroupService();
		String scaleLimit = bizItemObj.getString("scalelimit");
		// scalelimit must hold an integer string; Integer.parseInt throws NumberFormatException on
		// null or non-numeric text, which ends the whole validation.
		int scale = Integer.parseInt(scaleLimit);
		//最小值
		BigDecimal submitMinVal = entryObj.getBigDecimal("submitminvalue");
		//最大值
		BigDecimal submitMaxVal = entryObj.getBigDecimal("submitmaxvalue");
		if(isImport) {
			if(submitMinVal != null) {
				// Decimals are counted after removing trailing zeros: 1.2500 becomes "1.25", two
				// places, which fails with scale 1 and passes with scale 2. A whole number such as
				// 100 prints as "100" through toPlainString, has no point and always passes.
				String submitMinValStr = submitMinVal.stripTrailingZeros().toPlainString();
				if(submitMinValStr.indexOf('.') != -1) {
					String minValScale = submitMinValStr.substring(submitMinValStr.indexOf('.') + 1, submitMinValStr.length());
					if(minValScale.length() > scale) {
						//“提报最小输入值”不符合小数位数限制。
						String errorMsg = ResManager.loadKDString("“提报最小输入值”不符合小数位数限制。", "BizItemGroupValidator_38","swc-hsbs-opplugin");
						this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
					}
				}
			}
			if(submitMaxVal != null) {
				String submitMaxValStr = submitMaxVal.stripTrailingZeros().toPlainString();
				if(submitMaxValStr.indexOf('.') != -1) {
					String maxValScale = submitMaxValStr.substring(submitMaxValStr.indexOf('.') + 1, submitMaxValStr.length());
					if(maxValScale.length() > scale) {
						//提报的最大输入值不符合小数位数限制。
						String errorMsg = ResManager.loadKDString("提报的最大输入值不符合小数位数限制。", "BizItemGroupValidator_39","swc-hsbs-opplugin");
						this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
					}
				}
			}
		}
		//校验
		boolean maxAndMinCheck = service.checkSubmitMaxAndMinVal(submitMinVal, submitMaxVal);
		if(!maxAndMinCheck) {
			//提报最大输入值应≥提报最小输入值。
			String errorMsg = ResManager.loadKDString("提报最大输入值应≥提报最小输入值。", "BizItemGroupValidator_31", "swc-hsbs-opplugin");
			if(isImport) {
				this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
			}else {
				this.addMessage(dataEntity, preErrorMsg + errorMsg, ErrorLevel.FatalError);
			}

		}

		// As in the audit variant, a bound flagged "1" is treated as absent and passed as null.
		String isMinValNull = bizItemObj.getString("isminvalnull");
		String isMaxValNull = bizItemObj.getString("ismaxvalnull");
		BigDecimal itemMinVal = null;
		if(!SWCStringUtils.equals(isMinValNull, "1")) {
			itemMinVal = bizItemObj.getBigDecimal("minvalue");
		}
		BigDecimal itemMaxVal = null;
		if(!SWCStringUtils.equals(isMaxValNull, "1")) {
			itemMaxVal = bizItemObj.getBigDecimal("maxvalue");
		}
		//最小值校验
		maxAndMinCheck = service.checkSubmitValueRange(itemMinVal, itemMaxVal, submitMinVal);
		if(!maxAndMinCheck) {
			//请确保输入值在项目的最大值{1}和最小值{0}之间。
			String errorMsgStr = ResManager.loadKDString("请确保输入值在项目的最大值{1}和最小值{0}之间。", "BizItemGroupValidator_32","swc-hsbs-opplugin");
			// Item bounds are rounded half-up to the item's scale for display, so 2.345 with scale
			// 2 shows as 2.35, and a missing bound shows as a space. Argument {0} is the minimum
			// and {1} the maximum.
			String errorMsg = MessageFormat.format(errorMsgStr, (itemMinVal == null ? ' ' : itemMinVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString()), (itemMaxVal == null ? ' ' : itemMaxVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString()));
			if(isImport) {
				this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
			}else {
				this.addMessage(dataEntity, preErrorMsg + errorMsg, ErrorLevel.FatalError);
			}
		}
		//最大值校验
		maxAndMinCheck = service.checkSubmitValueRange(itemMinVal, itemMaxVal, submitMaxVal);
		if(!maxAndMinCheck) {
			//请确保提报的最大输入值在项目的最大和最小值范围内：{0}~{1}。
			String errorMsgStr = ResManager.loadKDString("请确保提报的最大输入值在项目的最大和最小值范围内：{0}~{1}。", "BizItemGroupValidator_33","swc-hsbs-opplugin");
			String errorMsg = MessageFormat.format(errorMsgStr, (itemMinVal == null ? ' ' : itemMinVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString()), (itemMaxVal == null ? ' ' : itemMaxVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString()));
			if(isImport) {
				this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
			}else {
				this.addMessage(dataEntity, preErrorMsg + errorMsg, ErrorLevel.FatalError);
			}
		}
	}

	/**
	 * Counts entries whose usestatus is "1" and compares the count to
	 * BizItemGroupService.getBizItemMaxSize(). Over the limit, only the limit message is added and
	 * the other checks are skipped. Within the limit, it reports duplicate business item numbers,
	 * entries carrying two different cycle values, and a cycle "1" item combined with modeltype
	 * "2".
	 */
	private void saveOrSubmitCheck() {
		//重复检验
		//校验当前模板中使用状态为“可用”的业务项目数量
		DynamicObject data = null;
		for(ExtendedDataEntity dataEntity : this.getDataEntities()) {
			data = dataEntity.getDataEntity();
			DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
			//统计使用状态为“可用”的业务项目数
			int count = getBizItemCount(entryEntity);
			int maxSize = BizItemGroupService.getBizItemMaxSize();
			
			// Example: with a limit of 3 and four entries in status "1", count 4 exceeds 3 and the
			// message names 3.
			if(count <= maxSize) {
				Set<String> bizItemNumberSet = new HashSet<>(16);
				// Collects the distinct bizitem.cycle values; a size of 2 means the entries carry
				// two different cycle values.
				Set<String> isCycleSet = new HashSet<>(2);
				if(!SWCListUtils.isEmpty(entryEntity)) {
					for(DynamicObject entry : entryEntity) {
			    		//校验重复的业务项目，并收集业务项目的循环属性
						checkInputValue(dataEntity, entry, bizItemNumberSet);
			    		// bizItemNumberSet is created per entity, so duplicates are found within
			    		// one template, not across the batch.
			    		String bizitemCycle = entry.getString("bizitem.cycle");
			    		// An entry without a business item has no cycle and does not count.
			    		if(!SWCObjectUtils.isEmpty(entry.getDynamicObject("bizitem"))) {
			    			isCycleSet.add(bizitemCycle);
			    		}
			    	}
				}
		    	if(isCycleSet.size() == 2) {
		    		//业务数据模板不支持同时包含循环和非循环的业务项目。
		    		this.addMessage(dataEntity, ResManager.loadKDString("业务数据模板不支持同时包含循环和非循环的业务项目。","BizItemGroupValidator_18", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
		    	}

				//校验含循环项时的导入查看样式
				DynamicObjectCollection entryColl = data.getDynamicObjectCollection("entryentity");
				String modelType = data.getString("modeltype");
				boolean isContainsCycle = false;
				// Stops at the first entry whose item has cycle "1"; entries without an item are
				// ignored.
				for(DynamicObject entryObj : entryColl) {
					DynamicObject bizItemObj = entryObj.getDynamicObject("bizitem");
					if(SWCObjectUtils.isEmpty(bizItemObj)) {
						continue;
					}
					String cycle = bizItemObj.getString("cycle");
					if(SWCStringUtils.equals(cycle, "1")){
						isContainsCycle = true;
						break;
					}
				}

				if(isContainsCycle && SWCStringUtils.equals(modelType, "2")) {
					//含循环项的业务数据模板的“导入查看样式”需设置为“纵表”。
					this.addMessage(dataEntity, ResManager.loadKDString("含循环项的业务数据模板的“导入查看样式”需设置为“纵表”。","BizItemGroupValidator_45", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
				}
			} else {
				// MessageFormat puts the limit into {0}.
				String errorMsg = ResManager.loadKDString("当前模板使用状态为“可用”的业务项目个数应小于等于{0}个。", "BizItemGroupValidator_47", "swc-hsbs-opplugin");
				this.addMessage(dataEntity, MessageFormat.format(errorMsg, maxSize), ErrorLevel.FatalError);
			}
		}
	}


	/**
	 * Counts entries whose usestatus equals "1"; an empty collection yields 0, and entries with
	 * any other or null status are not counted.
	 */
	private int getBizItemCount(DynamicObjectCollection entryEntity) {
		//遍历每个分录时校验使用状态是否为“可用”
		int count = 0;
		for(DynamicObject entry : entryEntity) {
			String useStatus = entry.getString("usestatus");
			if(SWCStringUtils.equals(useStatus, "1")) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Skipped when the option variable "save" is "true". Requires sysfillcurrency to be filled
	 * exactly when currencyfilltype is "2". When it is filled, every data type 1020 item with a
	 * non-empty input currency list must include it. Each entity gets at most one fill-type
	 * message, since those branches continue to the next entity.
	 */
	private void currencyValidator() {
		Map<String, String> variables = this.getOption().getVariables();
		String isSave = variables.get("save");
		if(SWCStringUtils.equals(isSave, Boolean.TRUE.toString())) {
			return;
		}

		for(ExtendedDataEntity dataEntity : this.getDataEntities()) {
			//主体数据
			DynamicObject bizItemGroupObj = dataEntity.getDataEntity();
			//"币种填充方式"为“人工填写”或为空时，不能指定“系统填充币种”
			String currencyfilltype = bizItemGroupObj.getString("currencyfilltype");
			//为空时按默认值处理
			if(SWCStringUtils.isEmpty(currencyfilltype)) {
				// The "1" is written back into the entity, so an empty fill type is stored and
				// treated as "1" from here on.
				currencyfilltype = "1";
				bizItemGroupObj.set("currencyfilltype", currencyfilltype);
			}
			if(!SWCStringUtils.equals(currencyfilltype, "2")) {
				DynamicObject currencyObj = bizItemGroupObj.getDynamicObject("sysfillcurrency");
				if(!SWCObjectUtils.isEmpty(currencyObj)) {
					this.addMessage(dataEntity, ResManager.loadKDString("“币种填充方式”为“人工填写”或为空时，不能指定“系统填充币种”。", 
							"BizItemGroupValidator_42", "swc-hsbs-opplugin"), ErrorLevel.FatalError);	
					continue;
				}
			}
			//当“币种填充方式”选择为 “系统填充（不开放人工填写）”，必须维护“系统填充币种”。
			if(SWCStringUtils.equals(currencyfilltype, "2")) {
				DynamicObject currencyObj = bizItemGroupObj.getDynamicObject("sysfillcurrency");
				if(SWCObjectUtils.isEmpty(currencyObj)) {
					this.addMessage(dataEntity, ResManager.loadKDString("币种填充方式为 “系统填充（不开放人工填写）”时，请填写“系统填充币种”。", 
							"BizItemGroupValidator_43", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
					continue;
				}
			}
				
			// A filled currency reaches this point only when the fill type is "2", because the
			// other combination already continued above.
			DynamicObject currencyObj = bizItemGroupObj.getDynamicObject("sysfillcurrency");
			if(!SWCObjectUtils.isEmpty(currencyObj)) {
				//“系统预填币种”必须在业务项目的可输入币种范围内
				DynamicObjectCollection entryColl = bizItemGroupObj.getDynamicObjectCollection("entryentity");
				if(entryColl != null && entryColl.size() != 0) {	
					//需要收集不满足条件的业务项目名称，在一次性抛出告知使用者
					Set<String> notContainCurrencySet = new HashSet<>(entryColl.size());
					for(DynamicObject entryObj : entryColl) {
						DynamicObject bizItemObj = entryObj.getDynamicObject("bizitem");
						if(SWCObjectUtils.isEmpty(bizItemObj)) {
							continue;
						}
						long dataTypeId = bizItemObj.getLong("datatype.id");
						//币别，不是则不需要判断
						if(dataTypeId != 1020) {
							// Only data type 1020 items carry input currencies to compare.
							continue;
						}
						//获取可输入币种
						DynamicObjectCollection inputCurrencyColl = bizItemObj.getDynamicObjectCollection("currency");
						//“系统预填币种”必须在业务项目的可输入币种范围内
						if(inputCurrencyColl == null || inputCurrencyColl.size() == 0 || containCurrency(inputCurrencyColl, currencyObj)){
							// An item with no input currencies accepts any currency.
							continue;						 
						}
						// Names are kept in a set, so items sharing a name are listed once.
						notContainCurrencySet.add(bizItemObj.getString("name"));
					}
					int size = notContainCurrencySet.size();
					if(size != 0) {
						//如果存在不包含系统预填币种的业务项目，就抛出提示信息
						String msg = ResManager.loadKDString("系统填充币种不在业务项目的可输入币种范围内：", 
								"BizItemGroupValidator_44", "swc-hsbs-opplugin");
						// Joins names with '、' and adds none after the last, so {A, B} gives the
						// prefix followed by "A、B". The order follows HashSet iteration, not entry
						// order.
						StringBuilder sb = new StringBuilder();
						sb.append(msg);
						int index = 0;
						for(String notContainCurrencyName : notContainCurrencySet) {
							sb.append(notContainCurrencyName);
							//最后一个名称后不加分隔符
							if(index != size - 1) {
								sb.append('、');
							}
							index++;
						}
						this.addMessage(dataEntity, sb.toString(), ErrorLevel.FatalError);	
					}
				}				
			}
		}
	}
	
	/**
	 * 判断是否包含指定币种
	 * @param inputCurrencyColl 可输入币种集合
	 * @param currencyObj 系统填充币种
	 * @return 是否包含
	 */
	private boolean containCurrency(DynamicObjectCollection inputCurrencyColl, DynamicObject currencyObj) {
		// Compares by id. Each row of the multi-select collection holds the referenced currency
		// under fbasedataid, and getLong is called on it directly.
		long currencyId = currencyObj.getLong("id");
		for(DynamicObject inputCurrencyObj : inputCurrencyColl) {
			DynamicObject obj = inputCurrencyObj.getDynamicObject("fbasedataid");
			long inputCurrencyId = obj.getLong("id");
			if(currencyId == inputCurrencyId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first occurrence of a bizitem.number is recorded, and each later one gets a message with
	 * its seq. This message uses ErrorLevel.Error, unlike the FatalError used by the other checks.
	 */
	private void checkInputValue(ExtendedDataEntity dataEntity, DynamicObject entry, Set<String> bizItemNumberSet) {
		int seq = entry.getInt("seq");
		String bizItemNumber = entry.getString("bizitem.number");
		if(bizItemNumberSet.contains(bizItemNumber)) {
			// String.format with Locale.ROOT puts the entry's stored seq into %s; this is not the
			// loop index.
			this.addMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("第%s行分录，业务项目已存在业务数据模版中，不可重复导入。", 
					"BizItemGroupValidator_46", "swc-hsbs-opplugin"), seq), ErrorLevel.Error);
		}else {
			bizItemNumberSet.add(bizItemNumber);
		}
	}

}
