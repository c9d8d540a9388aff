/*
 * Checks the number of each calculation table transfer scheme. The number names the scheme's own
 * transfer table entity (see TransGenMetadataHelper and CalTableTranSchConfirmChangeOp), so a
 * number holding spaces or characters that StringCheckUtils forbids in Java variables gets an
 * error.
 */
package kd.swc.hsbs.opplugin.validator.basedata.caltabletransch;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 计算表转存方案-编码校验
 */
public class CalTableTranSchNumberValidator extends SWCDataBaseValidator {

	@Override
	public void validate() {
		super.validate();
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			//编码不能包含空格和特殊字符
			if (StringCheckUtils.checkNumberIsContainJavaVariableForbidChar(extendedDataEntity.getDataEntity().getString("number"))) {
				this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("编码不能包含空格和特殊字符。", "CalTableTranSchNumberValidator_0", "swc-hsbs-opplugin", new Object[0]));
			}
		}
	}

}
