/*
 * Save operation for function definitions. It loads no extra fields and attaches only the
 * function-definition save validator before the data is saved.
 */
package kd.swc.hsbs.opplugin.web.formula.function;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.formula.function.FuncDefineSaveValidator;

/**
 * 函数管理——保存
 */
public final class FuncDefineSaveOp extends SWCDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new FuncDefineSaveValidator());
    }
}
