/*
 * Normalizes salary-rank records before a save or submit commits. It loads name, type, areatype
 * and country, and registers SalaryRankSaveValidator. In beforeExecuteOperationTransaction it then
 * trims each record's name and sets its type from the entity the operation runs on.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryrank;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.salaryrank.SalaryRankSaveValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 薪资职级-标准职级和特殊职级(hsbs_salaryrank&hsbs_salaryspecialrank)保存插件
 */
public final class SalaryRankSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("name");
        fieldKeys.add("type");
        fieldKeys.add("areatype");
        fieldKeys.add("country");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SalaryRankSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String opKey = args.getOperationKey();
        if (SWCStringUtils.equals(opKey, "save") || SWCStringUtils.equals(opKey, "submit")) {
            DynamicObject[] dyObjs = args.getDataEntities();
            // billEntityType is inherited, and its name decides the type: hsbs_salaryrank gets
            // STANDARD, hsbs_salaryspecialrank gets SPECIAL, and any other entity keeps whatever
            // type it already had.
            String entityKey = billEntityType.getName();
            for (DynamicObject dynamicObject : dyObjs) {
                // A blank name (null, empty or only spaces) is written back unchanged, and any
                // other name is trimmed, so "  R1 " becomes "R1". Calling trim only on non-blank
                // values avoids a NullPointerException when the name is null.
                String name = StringUtils.isBlank(dynamicObject.getString("name")) ? dynamicObject.getString("name") : dynamicObject.getString("name").trim();
                dynamicObject.set("name", name);
                if ("hsbs_salaryrank".equals(entityKey)) {
                    dynamicObject.set("type", "STANDARD");
                } else if ("hsbs_salaryspecialrank".equals(entityKey)) {
                    dynamicObject.set("type", "SPECIAL");
                }
            }
        }
    }
}
