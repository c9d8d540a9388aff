/*
 * Refreshes the element names that formulas (hsas_formula) show for salary items after the
 * duplicate-name parameter (node "saitemduplicatename") is saved. A formula uses an item by its
 * unique code in executeformula ("SL_A01*2") and shows it in originalformula: by name
 * ("[基本工资]*2") while duplicate names are not allowed, and by number, the separator of the
 * parameter (duplicatenameseparator) and name ("[A01-基本工资]*2") while they are. The refresh runs
 * in the caller's thread, so the formulas are refreshed when the operation returns.
 */
package kd.swc.hsbs.business.formula.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;

/**
 * 公式刷新服务
 */
public final class FormulaRefreshService {

    private FormulaRefreshService() {
    }

    /**
     * 薪酬项目重名参数变更后，刷新公式中薪酬项目的显示名称
     *
     * @param allowDuplicateName 是否允许薪酬项目重名
     */
    public static void asyncRefreshFormulas(boolean allowDuplicateName) {
        String separator = "";
        Map<String, Object> param = SWCSalaryParameterServiceHelper.getSalaryParam("saitemduplicatename");
        if (param != null && param.get("duplicatenameseparator") != null) {
            separator = String.valueOf(param.get("duplicatenameseparator"));
        }
        DynamicObjectCollection salaryItems = new SWCDataServiceHelper("hsbs_salaryitem")
                .queryOriginalCollection("uniquecode,number,name", new QFilter[0]);
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        DynamicObject[] formulas = formulaHelper.query("id,originalformula,executeformula", new QFilter[0]);
        List<DynamicObject> changedFormulas = new ArrayList<>(formulas.length);
        for (DynamicObject formula : formulas) {
            String executeFormula = formula.getString("executeformula");
            String originalFormula = formula.getString("originalformula");
            if (executeFormula == null || originalFormula == null) {
                continue;
            }
            String shown = originalFormula;
            for (DynamicObject salaryItem : salaryItems) {
                String uniqueCode = salaryItem.getString("uniquecode");
                if (uniqueCode == null || uniqueCode.isEmpty()
                        || !Pattern.compile("\\b" + Pattern.quote(uniqueCode) + "\\b").matcher(executeFormula).find()) {
                    continue;
                }
                String number = salaryItem.getString("number");
                String name = salaryItem.getString("name");
                String newName = allowDuplicateName ? number + separator + name : name;
                // 匹配“[名称]”及“[编码+任意分隔符+名称]”两种显示方式
                Pattern element = Pattern.compile("\\[(?:" + Pattern.quote(number) + "[^\\[\\]]*?)?" + Pattern.quote(name) + "\\]");
                shown = element.matcher(shown).replaceAll(Matcher.quoteReplacement("[" + newName + "]"));
            }
            if (!shown.equals(originalFormula)) {
                formula.set("originalformula", shown);
                changedFormulas.add(formula);
            }
        }
        if (!changedFormulas.isEmpty()) {
            formulaHelper.update(changedFormulas.toArray(new DynamicObject[0]));
        }
    }
}
