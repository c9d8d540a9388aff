/*
 * Save plugin for pay methods. It makes the enable status load with every record the operation
 * handles, then registers PayMethodSaveValidator to check the records; it changes no field values
 * itself.
 */
package kd.swc.hsbs.opplugin.web.basedata;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.PayMethodSaveValidator;

/**
 * @Description 发薪方式保存插件
 */
public final class PayMethodSaveOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // 启用状态
        fieldKeys.add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new PayMethodSaveValidator());
    }
}
