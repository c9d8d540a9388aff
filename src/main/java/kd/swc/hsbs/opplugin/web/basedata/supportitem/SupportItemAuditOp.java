/*
 * Operation plugin that, when the operation key is audit, marks every entity being processed as
 * enabled before the operation transaction runs. The enable field is requested in
 * onPreparePropertys so that beforeExecuteOperationTransaction can write it on the loaded
 * entities.
 */
package kd.swc.hsbs.opplugin.web.basedata.supportitem;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 审核插件：审核时启用数据
 */
public final class SupportItemAuditOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests the enable property so it is loaded on the entities that
        // beforeExecuteOperationTransaction later sets.
        e.getFieldKeys().add("enable");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String opKey = args.getOperationKey();
        // Any other operation key bound to this plugin returns here and leaves the entities
        // unchanged.
        if (!SWCStringUtils.equals(opKey, "audit")) {
            return;
        }
        DynamicObject[] entities = args.getDataEntities();
        for (DynamicObject dynamicObject : entities) {
            // 启用
            dynamicObject.set("enable","1");
        }
    }

}
