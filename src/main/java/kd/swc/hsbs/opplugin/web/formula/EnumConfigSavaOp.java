/*
 * Save operation for the enum configuration, built on the shared SWC base operation, that loads no
 * extra fields and attaches one save validator.
 */
package kd.swc.hsbs.opplugin.web.formula;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.formula.EnumConfigSaveValidator;

public final class EnumConfigSavaOp extends SWCDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new EnumConfigSaveValidator());
    }
}
