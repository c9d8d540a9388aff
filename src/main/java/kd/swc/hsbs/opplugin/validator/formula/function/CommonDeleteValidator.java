/*
 * Refuses deleting a calculation element (salary item, business item, function) that a formula
 * still uses. A formula (hsas_formula) uses its elements by unique code in executeformula, for
 * example "SL_A01*2"; the code must stand there as a whole word, so SL_A011 does not use SL_A01.
 */
package kd.swc.hsbs.opplugin.validator.formula.function;

import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 删除校验：被计算公式引用的数据不允许删除
 */
public class CommonDeleteValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            String uniqueCode = dataEntity.getDataEntity().getString("uniquecode");
            if (SWCStringUtils.isEmpty(uniqueCode)) {
                continue;
            }
            Pattern used = Pattern.compile("\\b" + Pattern.quote(uniqueCode) + "\\b");
            QFilter filter = new QFilter("executeformula", "like", "%" + uniqueCode + "%");
            for (DynamicObject formula : helper.queryOriginalCollection("name,executeformula", new QFilter[] {filter})) {
                if (used.matcher(formula.getString("executeformula")).find()) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("存在引用不能被删除，计算公式“{0}”引用了此资料数据。", "CommonDeleteValidator_0", "swc-hsbs-opplugin", new Object[] {formula.getString("name")}));
                    break;
                }
            }
        }
    }
}
