/*
 * Un-audit plugin for salary items whose only override defers to SWCDataBaseOp's after-transaction
 * handling.
 */
package kd.swc.hsbs.opplugin.web.basedata;

import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 薪酬项目反审核插件
 */
public final class SalaryItemUnAuditOp extends SWCDataBaseOp {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
    }


}
