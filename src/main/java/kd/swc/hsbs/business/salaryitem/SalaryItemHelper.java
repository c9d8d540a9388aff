/*
 * Reads salary items (hsbs_salaryitem) for their save plug-in and validator. An item is in use when
 * a formula (hsas_formula) holds its unique code in executeformula, or when a calculation rule
 * (hsbs_calrule) lists it among its salary items.
 */
package kd.swc.hsbs.business.salaryitem;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬项目帮助类
 */
public class SalaryItemHelper {

    /**
     * 查询薪酬项目数据
     *
     * @param ids 薪酬项目id
     * @return 数据库中的薪酬项目，无数据时为空数组
     */
    public DynamicObject[] getSalaryItemData(Set<Long> ids) {
        // A null or empty id set returns an empty array without a query, so callers get no null
        // and need no extra check.
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        return helper.query("id,uniquecode,status,enable,taxtag,calblock,number,salaryitemtype.id,datatype.id,taxcategory.id,isadditionaldecuction",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 查询被计算规则或公式引用的薪酬项目
     *
     * @param idToUniqueCode 薪酬项目id -> 唯一标识
     * @return 被引用的薪酬项目id
     */
    public Set<Long> checkIsUsedByCalRuleOrFormula(Map<Long, String> idToUniqueCode) {
        Set<Long> usedIds = new HashSet<>(idToUniqueCode.size());
        // An empty map returns the empty set at once, so neither the formula read nor the
        // calculation rule query runs.
        if (idToUniqueCode.isEmpty()) {
            return usedIds;
        }
        // 被公式引用
        DynamicObjectCollection formulas = new SWCDataServiceHelper("hsas_formula")
                .queryOriginalCollection("executeformula", new QFilter[0]);
        // The formulas are read once above and scanned again for each item, so the cost grows with
        // items times formulas.
        for (Map.Entry<Long, String> item : idToUniqueCode.entrySet()) {
            String uniqueCode = item.getValue();
            // An item with no unique code cannot appear in a formula, so it skips this scan but is
            // still checked against calculation rules below.
            if (uniqueCode == null || uniqueCode.isEmpty()) {
                continue;
            }
            // The word boundaries match whole codes only: "SL_A01" is found in "SL_A01*2" but not
            // in "SL_A010*2", since the trailing 0 is a word character.
            Pattern codePattern = Pattern.compile("\\b" + Pattern.quote(uniqueCode) + "\\b");
            for (DynamicObject formula : formulas) {
                String executeFormula = formula.getString("executeformula");
                if (executeFormula != null && codePattern.matcher(executeFormula).find()) {
                    usedIds.add(item.getKey());
                    // One matching formula is enough to mark the item, so the scan of the
                    // remaining formulas stops here.
                    break;
                }
            }
        }
        // 被计算规则引用
        DynamicObject[] calRules = new SWCDataServiceHelper("hsbs_calrule").query("id,salaryitem",
                new QFilter[]{new QFilter("salaryitem", "in", idToUniqueCode.keySet())});
        for (DynamicObject calRule : calRules) {
            for (DynamicObject salaryItem : calRule.getDynamicObjectCollection("salaryitem")) {
                long salaryItemId = salaryItem.getLong("fbasedataid_id");
                // A matched rule lists other salary items as well, so only ids that were asked
                // about are kept.
                if (idToUniqueCode.containsKey(salaryItemId)) {
                    usedIds.add(salaryItemId);
                }
            }
        }
        return usedIds;
    }
}
