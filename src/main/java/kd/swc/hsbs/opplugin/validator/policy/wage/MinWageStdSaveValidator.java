/*
 * Checks minimum wage standard records on save. A division and year may have only one record, and
 * at least one of the monthly and hourly minimum wages must be filled in.
 */
package kd.swc.hsbs.opplugin.validator.policy.wage;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 最低工资标准保存校验
 *
 */
public final class MinWageStdSaveValidator extends AbstractWageSaveValidator {

	@Override
	public void validate() {
		super.validate();
		String operateKey = getOperateKey();
		if ("save".equals(operateKey)) {
			validateRepeat(getDataEntities());
			// Runs after the duplicate check, so one entity can collect both errors.
			validateMustInput(getDataEntities());
		}
	}

	@Override
	protected String getErrorMsgWithObj(DynamicObject obj) {
		String msg = ResManager.loadKDString("行政区划所属的政策地区%1$s下，已存在%2$s年的政策数据，不可重复新增。", "MinWageStdSaveValidator_0", "swc-hsbs-opplugin");
		// The message names the policy region, while the duplicate key itself is built from the
		// division id and year.
		return String.format(Locale.ROOT, msg, obj.getString("policyregion.name"), SWCDateTimeUtils.getYear(obj.getDate("policyyear")));
	}

	@Override
	protected String getEntityNumber() {
		return "hsbs_minwagestd";
	}

	/**
	 * 最低月工资、最低小时工资必填一个
	 */
	private void validateMustInput(ExtendedDataEntity[] dataEntities) {
		String msg = ResManager.loadKDString("请填写“最低月工资”或“最低小时工资”。", "MinWageStdSaveValidator_1", "swc-hsbs-opplugin");
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject obj = dataEntity.getDataEntity();
			Object minMonthWage = obj.get("minmonthwage");
			Object minHourWage = obj.get("minhourwage");
			// Either field holding a value is enough; only when both read as null is the error
			// added.
			if (minMonthWage != null || minHourWage != null) {
				continue;
			}
			addFatalErrorMessage(dataEntity, msg);
		}
	}

}
