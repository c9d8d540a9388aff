/*
 * Replacement for the salary library's formula helper: calculation element names follow renamed
 * items. A formula (hsas_formula) shows its elements by name in originalformula ("[基本工资]*2")
 * and uses them by unique code in executeformula ("SL_A01*2"). An item's unique code is its
 * prefix, "_" and its number; the prefix names the item's entity.
 */
package kd.swc.hsbp.business.cal.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public final class FormulaHelper {
    private static final Map<String, String> PREFIX_ENTITIES = new HashMap<>();
    private static final Pattern ELEMENT = Pattern.compile("\\[([^\\[\\]]*)\\]");

    static {
        PREFIX_ENTITIES.put("SL", "hsbs_salaryitem");
        PREFIX_ENTITIES.put("BS", "hsbs_bizitem");
        PREFIX_ENTITIES.put("SP", "hsbs_supportitem");
    }

    private FormulaHelper() {
    }

    /**
     * The new name of each stored item whose name changes, by unique code; uniqueCodeRelMap gets
     * the old name of each.
     */
    public static Map<String, String> getChangeMap(Map<Long, String> idToName, String prefix, Map<String, String> uniqueCodeRelMap) {
        Map<String, String> change = new HashMap<>();
        for (Map.Entry<Long, String> item : idToName.entrySet()) {
            DynamicObject stored = EntityStore.find(PREFIX_ENTITIES.get(prefix), item.getKey());
            if (stored != null && !stored.getString("name").equals(item.getValue())) {
                change.put(stored.getString("uniquecode"), item.getValue());
                uniqueCodeRelMap.put(stored.getString("uniquecode"), stored.getString("name"));
            }
        }
        return change;
    }

    /** Renames the elements in the formulas that use them. */
    public static void updateCalElementName(Map<String, String> change, Map<String, String> uniqueCodeRelMap, String prefix) {
        for (DynamicObject formula : EntityStore.all("hsas_formula")) {
            Map<String, String> renamed = new HashMap<>();
            for (Map.Entry<String, String> element : change.entrySet()) {
                if (Pattern.compile("\\b" + Pattern.quote(element.getKey()) + "\\b").matcher(formula.getString("executeformula")).find()) {
                    renamed.put(uniqueCodeRelMap.get(element.getKey()), element.getValue());
                }
            }
            // one pass, so that items swapping names are not renamed twice
            String shown = ELEMENT.matcher(formula.getString("originalformula")).replaceAll(m ->
                    Matcher.quoteReplacement("[" + renamed.getOrDefault(m.group(1), m.group(1)) + "]"));
            if (!shown.equals(formula.getString("originalformula"))) {
                DynamicObject copy = EntityStore.copy(formula);
                copy.set("originalformula", shown);
                EntityStore.save("hsas_formula", copy);
            }
        }
    }
}
