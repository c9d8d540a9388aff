/*
 * Checks standard and special standard items before deletion. An item's unique code (SD_ plus its
 * number, set on save) is read from the store by id, and an item whose code a stored formula
 * (hsas_formula) still uses in its executeformula, as a whole element, cannot be deleted; the
 * error names the first such formula.
 */
package kd.swc.hsbs.opplugin.validator.basedata;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 标准项目/专项标准项目 删除校验器
 */
public class StandardItemDelValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Object[] ids = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).toArray();
        // 唯一标识 = SD_ + 编码
        Map<Long, String> uniqueCodeMap = new SWCDataServiceHelper(this.getEntityKey())
                .queryOriginalCollection("id,uniquecode", new QFilter[]{new QFilter("id", "in", ids)}).stream()
                .filter(item -> SWCStringUtils.isNotEmpty(item.getString("uniquecode")))
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("uniquecode")));
        DynamicObjectCollection formulas = new SWCDataServiceHelper("hsas_formula").queryOriginalCollection("name,executeformula", new QFilter[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String uniqueCode = uniqueCodeMap.get(dataEntity.getDataEntity().getLong("id"));
            if (uniqueCode == null) {
                continue;
            }
            // 被计算公式引用的项目不能删除
            Pattern element = Pattern.compile("(?<!\\w)" + Pattern.quote(uniqueCode) + "(?!\\w)");
            for (DynamicObject formula : formulas) {
                String executeFormula = formula.getString("executeformula");
                if (executeFormula != null && element.matcher(executeFormula).find()) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("存在引用不能被删除，计算公式“{0}”引用了此资料数据。",
                            "StandardItemDelValidator_0", "swc-hsbs-opplugin", new Object[]{formula.getString("name")}));
                    break;
                }
            }
        }
    }

}
