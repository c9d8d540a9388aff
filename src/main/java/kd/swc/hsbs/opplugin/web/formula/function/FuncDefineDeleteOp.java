/*
 * Delete operation for function definitions. It loads the uniquecode field onto each entity and
 * registers the shared delete validator, which can then read that field.
 */
package kd.swc.hsbs.opplugin.web.formula.function;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.formula.function.CommonDeleteValidator;

public final class FuncDefineDeleteOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Adding the key to the platform's field list puts uniquecode on the entities passed to
        // the delete validator.
        fieldKeys.add("uniquecode");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CommonDeleteValidator());
    }

}
