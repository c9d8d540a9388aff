/*
 * Checks average social wage records on save and rejects a second record for the same
 * administrative division and year through the base class check. The error shows the division name
 * and year.
 */
package kd.swc.hsbs.opplugin.validator.policy.wage;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 社平工资保存校验
 *
 */
public final class AvgSocialWageSaveValidator extends AbstractWageSaveValidator {

	@Override
	public void validate() {
		// The base validation always runs; the duplicate check is added only for the save
		// operation.
		super.validate();
		String operateKey = getOperateKey();
		if ("save".equals(operateKey)) {
			validateRepeat(getDataEntities());
		}
	}

	@Override
	protected String getErrorMsgWithObj(DynamicObject obj) {
		String msg = ResManager.loadKDString("行政区划%1$s已存在%2$s年的社平工资标准，不可重复新增。", "AvgSocialWageSaveValidator_0", "swc-hsbs-opplugin");
		// Locale.ROOT keeps the formatting of the year independent of the user's locale.
		return String.format(Locale.ROOT, msg, obj.getString("admindivision.name"), SWCDateTimeUtils.getYear(obj.getDate("policyyear")));
	}

	@Override
	protected String getEntityNumber() {
		return "hsbs_avgsocialwage";
	}

}
