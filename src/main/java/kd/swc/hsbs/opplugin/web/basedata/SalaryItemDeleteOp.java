/*
 * Delete plugin for salary items. It loads uniquecode with each record and registers
 * CommonDeleteValidator and MigrationQuoteCheckValidator to check the records before deletion.
 */
package kd.swc.hsbs.opplugin.web.basedata;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.formula.function.CommonDeleteValidator;
import kd.swc.hsbs.opplugin.validator.migrationtpl.MigrationQuoteCheckValidator;

/**
 * @Description 薪酬项目删除
 */
public final class SalaryItemDeleteOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // 唯一标识
        fieldKeys.add("uniquecode");
    }

    /**
     * @see kd.swc.hsbs.opplugin.validator.formula.function.CommonDeleteValidator
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Both checks are attached to the same delete operation, and this plugin changes no data
        // itself.
        args.addValidator(new CommonDeleteValidator());
        args.addValidator(new MigrationQuoteCheckValidator());
    }

}
