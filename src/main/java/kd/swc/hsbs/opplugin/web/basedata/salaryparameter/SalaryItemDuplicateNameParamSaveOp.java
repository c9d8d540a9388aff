/*
 * Checks the duplicate name setting through a registered validator. Once a save has succeeded, it
 * starts an asynchronous formula refresh. The refresh flag is read from the parameter service
 * rather than from the form's field.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryparameter;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.business.formula.service.FormulaRefreshService;
import kd.swc.hsbs.opplugin.validator.basedata.SalaryItemDuplicateNameParamValidator;

/**
 * 薪酬项目名称重复保存操作
 *
 */
public final class SalaryItemDuplicateNameParamSaveOp extends SWCDataBaseOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new SalaryItemDuplicateNameParamValidator());
	}

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Only delegates; the parameter itself is not written here.
        super.beginOperationTransaction(args);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);

        String operationKey = args.getOperationKey();
        if (!"save".equals(operationKey)) {
            return;
        }

        // A failed operation leaves formulas as they were.
        if (!this.getOperationResult().isSuccess()) {
            return;
        }

        boolean allowDuplicate = SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName();
        // Asynchronous, so the save returns without waiting for formulas to refresh.
        FormulaRefreshService.asyncRefreshFormulas(allowDuplicate);
    }
}
