/*
 * Save plugin for salary adjustment properties. It registers AdjPropertySaveValidator to check the
 * records. Just before the save transaction, it derives each record's uniquecode from its number.
 */
package kd.swc.hsbs.opplugin.web.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.AdjPropertySaveValidator;

/**
 * @Description 调薪属性保存插件
 */
public final class AdjPropertySaveOp extends SWCDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AdjPropertySaveValidator());
    }

    /**
     * @see kd.swc.hsbs.opplugin.validator.basedata.AdjPropertySaveValidator
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dynamicObjects = args.getDataEntities();
        // 唯一标识 = SDP_ + 编码
        for (DynamicObject data : dynamicObjects) {
            // The SDP_ prefix keeps these codes apart from the SL_ and SD_ codes used for items,
            // so number A01 becomes SDP_A01.
            data.set("uniquecode", "SDP_" + data.getString("number"));
        }
    }
}
