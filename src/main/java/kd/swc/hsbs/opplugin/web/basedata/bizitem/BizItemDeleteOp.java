/*
 * Delete operation for salary items. It makes sure the unique code, status and cycle flag are
 * loaded on the records, and attaches three validators to the delete, including a migration
 * template reference check.
 */
package kd.swc.hsbs.opplugin.web.basedata.bizitem;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.bizitem.BizItemValidator;
import kd.swc.hsbs.opplugin.validator.formula.function.CommonDeleteValidator;
import kd.swc.hsbs.opplugin.validator.migrationtpl.MigrationQuoteCheckValidator;

/**
 * 薪酬项目 - 删除
 */
public final class BizItemDeleteOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // Fields listed here are loaded on the records the validators receive, in addition to
        // those loaded by default.
        List<String> fieldKeyList = event.getFieldKeys();
        fieldKeyList.add("uniquecode");
        // 状态
        fieldKeyList.add("status");
        // 引用模型/公式
        fieldKeyList.add("cycle");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CommonDeleteValidator());
        args.addValidator(new BizItemValidator());
        args.addValidator(new MigrationQuoteCheckValidator());
    }

}
