/*
 * Registers CalTableTranSchNumberValidator for this operation; unlike the release operation, it
 * does not call the base onAddValidators first.
 */
package kd.swc.hsbs.opplugin.web.basedata.caltabletransch;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.caltabletransch.CalTableTranSchNumberValidator;

/**
 * 计算表转存方案-编码校验
 */
public final class CalTableTranSchNumberOp extends SWCDataBaseOp {

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		e.addValidator(new CalTableTranSchNumberValidator());
	}

}
