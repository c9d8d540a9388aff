/*
 * Adds no data handling of its own; the save is guarded only by a validator registered for salary
 * item currency parameters.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryparameter;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.SalaryItemCurrencyParamValidator;

/**
 * 薪酬项目币种参数保存操作
 *
 */
public final class SalaryItemCurrencyParamSaveOp extends SWCDataBaseOp {
    /**
     * 添加操作校验器
     *
     * @param args 事件参数类
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Registered for every operation this plugin serves, with no operation key filter.
        args.addValidator(new SalaryItemCurrencyParamValidator());
    }
}
