/*
 * Delete plugin for standard and special standard items. Its only work is registering
 * StandardItemDelValidator to check the records before deletion.
 */
package kd.swc.hsbs.opplugin.web.basedata;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.StandardItemDelValidator;

/**
 * 标准项目/专项标准项目 删除
 *
 */
public final class StandardItemDelOp extends SWCDataBaseOp {

    /**
     * @see kd.swc.hsbs.opplugin.validator.basedata.StandardItemDelValidator
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new StandardItemDelValidator());
    }
}
