/*
 * Saves salary grades. It loads the name, area type and country fields, registers the salary grade
 * validator, and trims the grade name on save or submit before the transaction runs.
 */
package kd.swc.hsbs.opplugin.web.basedata.salarygrade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.salarygrade.SalaryGradeSaveValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 薪酬定级保存插件
 */
public final class SalaryGradeSaveOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // These keys are added so the name trimming and the validator can read them from each
        // entity.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("name");
        fieldKeys.add("areatype");
        fieldKeys.add("country");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        //添加校验器
        args.addValidator(new SalaryGradeSaveValidator());
    }
    
    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs args) {
        String opKey = args.getOperationKey();
        // Only "save" and "submit" change the name. Any other operation key leaves the entities
        // untouched.
        if (SWCStringUtils.equals(opKey, "save") || SWCStringUtils.equals(opKey,"submit")) {
            DynamicObject[] dyObjs = args.getDataEntities();
            String name;
            for (DynamicObject dynamicObject : dyObjs) {
                // A blank name is kept as it is, so null stays null and "   " stays "   ". Any
                // other name is trimmed, so " Grade A " becomes "Grade A".
                name = StringUtils.isBlank(dynamicObject.getString("name")) ?
                        dynamicObject.getString("name") :
                        dynamicObject.getString("name").trim();
                dynamicObject.set("name",name);
            }
        }
    }
}
