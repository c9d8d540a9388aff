/*
 * Checks calculation table transfer schemes before release. A scheme whose release status is
 * already "B" (released) gets an error: its later changes go through confirm change, not release.
 */
package kd.swc.hsbs.opplugin.validator.basedata.caltabletransch;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 计算表转存方案-发布校验
 */
public class CalTableTranSchReleaseValidator extends SWCDataBaseValidator {

	@Override
	public void validate() {
		super.validate();
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			//已发布的方案不能再次发布
			if ("B".equals(extendedDataEntity.getDataEntity().getString("releasestatus"))) {
				this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("该方案已发布，不能重复发布。", "CalTableTranSchReleaseValidator_0", "swc-hsbs-opplugin", new Object[0]));
			}
		}
	}

}
