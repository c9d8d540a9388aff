/*
 * Audit plugin for standard items that sets every record's enable to "1" just before the audit
 * transaction runs.
 */
package kd.swc.hsbs.opplugin.web.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 标准项目审核
 *
 */
public final class StandardItemAuditOp extends SWCDataBaseOp {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // 审核后修改启用状态为启用
        DynamicObject[] dynamicObjects = args.getDataEntities();
        String opKey = args.getOperationKey();
        for (DynamicObject dynamicObject : dynamicObjects) {

            // The key is checked for each record, so under any key other than audit no record's
            // enable changes.
            if (SWCStringUtils.equals(opKey, "audit")) {
                dynamicObject.set("enable", "1");
            }
        }

    }
}
