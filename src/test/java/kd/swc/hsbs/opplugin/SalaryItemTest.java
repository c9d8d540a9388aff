/*
 * Runs save, submit, import, audit, unaudit and delete on salary items through OperationRunner.
 * The tests check the messages, the stored rows and the name-based text of formula 4001. Which
 * items are referenced drives the outcomes: the formula refers to A01, A02 and A04 by unique code,
 * and the migration template refers to A03. Three parameter nodes in setUp set output-currency
 * control off, disallow duplicate names, and turn tax calculation on for country 1000001. Some
 * tests override these nodes.
 */
package kd.swc.hsbs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationRunner;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;

/** Salary items (save, submit, import, audit, unaudit, delete). */
class SalaryItemTest {

    /**
     * A01 and A03 are audited (C) and enabled. A02 and A04 are saved (A) with enable "10", and
     * only A02 holds an output currency. The formula's shown text uses item names in brackets, and
     * its execute text uses unique codes.
     */
    @BeforeEach
    void setUp() {
        OperationRunner.reset();
        OperationRunner.seed("""
                {"lang": "zh_CN", "store": {
                 "hsbs_datatype": [{"id": 1010, "name": "数值"}, {"id": 1020, "name": "金额"}, {"id": 1030, "name": "文本"}],
                 "hsbs_dataprecision": [{"id": 1010, "number": "0"}, {"id": 1030, "number": "2"}],
                 "hsbs_dataround": [{"id": 1010, "number": "round"}],
                 "hsbs_country": [{"id": 1000001, "number": "CN"}],
                 "hsbs_currency": [{"id": 1, "number": "CNY"}, {"id": 2, "number": "USD"}],
                 "hsbs_salaryitemtype": [{"id": 2001, "number": "10010_S", "calblock": "1"}, {"id": 2002, "number": "10020_S", "calblock": "2"}],
                 "hsbs_taglevel": [{"id": 5101, "number": "L1", "level": 1}],
                 "hsbs_statisticstag": [{"id": 5001, "number": "T01", "name": "固定薪酬", "taglevel": 5101, "level": 1, "areatype": "2", "country": 1000001}],
                 "hsbs_salaryitem": [
                  {"id": 3001, "number": "A01", "name": "基本工资", "uniquecode": "SL_A01", "status": "C", "enable": "1", "salaryitemtype": 2001,
                   "calblock": "1", "datatype": 1020, "dataround": 1010, "areatype": "2", "country": 1000001},
                  {"id": 3002, "number": "A02", "name": "岗位工资", "uniquecode": "SL_A02", "status": "A", "enable": "10", "salaryitemtype": 2001,
                   "calblock": "1", "datatype": 1020, "dataround": 1010, "areatype": "1", "outputcurrency": 1},
                  {"id": 3003, "number": "A03", "name": "餐补", "uniquecode": "SL_A03", "status": "C", "enable": "1", "salaryitemtype": 2001,
                   "calblock": "1", "datatype": 1020, "dataround": 1010, "areatype": "1"},
                  {"id": 3004, "number": "A04", "name": "交通补贴", "uniquecode": "SL_A04", "status": "A", "enable": "10", "salaryitemtype": 2001,
                   "calblock": "1", "datatype": 1020, "dataround": 1010, "areatype": "1"}],
                 "hsas_formula": [{"id": 4001, "name": "应发工资", "originalformula": "[基本工资]*2+[岗位工资]+[交通补贴]", "executeformula": "SL_A01*2+SL_A02+SL_A04"}],
                 "hsbs_migrationtpl": [{"id": 4501, "name": "薪酬迁移模板", "entryentity": [{"uniquecode": "SL_A03"}]}]},
                 "params": [{"id": 1001, "number": "saitemcurrency", "values": {"iscurrencycontrol": false}},
                  {"id": 1002, "number": "saitemduplicatename", "values": {"allowduplicatename": false}},
                  {"id": 1003, "number": "salarytaxparam", "values": {"enabletaxcal": true, "countryid": "1000001"}}]}
                """);
    }

    private static List<String> infos(OperationResult result) {
        return result.getValidateInfos().stream().map(Object::toString).collect(Collectors.toList());
    }

    /**
     * Queries by number and takes the first hit, or null when no row matches. This is how a
     * refused new item is shown to be absent.
     */
    private static DynamicObject item(String number) {
        List<DynamicObject> found = EntityStore.query("hsbs_salaryitem", new QFilter("number", "=", number).toArray(), null);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The bracketed-name text that a rename of a referenced item is expected to rewrite.
     */
    private static String shownFormula() {
        return EntityStore.find("hsas_formula", 4001L).getString("originalformula");
    }

    @Test
    void saveStoresCheckedItemsRestoresUsedFieldsAndRenamesFormulas() {
        // B01 is a valid new amount item. B02 is a text item with length 0. Row 3001 (A01) is
        // referenced by the formula and gets a new name, type, area and country. Row 3003 (A03) is
        // not in the formula and gets a new text type and length.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_salaryitem", "operation": "save", "records": [
                 {"number": "B01", "name": "绩效工资", "salaryitemtype": 2002, "datatype": 1020, "dataround": 1010, "dataprecision": 1030,
                  "datalength": 8, "areatype": "2", "country": 1000001, "statisticstag": 5001},
                 {"number": "B02", "name": "备注", "salaryitemtype": 2002, "datatype": 1030, "datalength": 0, "areatype": "1"},
                 {"id": 3001, "name": "基础工资", "salaryitemtype": 2002, "areatype": "1", "country": 0},
                 {"id": 3003, "datatype": 1030, "datalength": 20, "areatype": "2", "country": 1000001}]}
                """);
        assertEquals(List.of("[Error] B02: 数据类型为文本时，数据长度不能为空且不能为0。"), infos(result));
        DynamicObject b01 = item("B01");
        // The unique code is "SL_" plus the number, and calblock "2" comes from item type 2002.
        assertEquals("SL_B01", b01.getString("uniquecode"));
        assertEquals("2", b01.getString("calblock"));
        // For the amount type, the length 8 and precision 1030 sent in are not kept.
        assertEquals(0, b01.getInt("datalength"));
        assertNull(b01.getDynamicObject("dataprecision"));
        assertNull(item("B02"));
        // used by a formula: item type, area and country come back from the stored row
        DynamicObject a01 = EntityStore.find("hsbs_salaryitem", 3001L);
        assertEquals("基础工资", a01.getString("name"));
        assertEquals(2001L, a01.getLong("salaryitemtype.id"));
        assertEquals("2", a01.getString("areatype"));
        assertEquals(1000001L, a01.getLong("country.id"));
        // Only the first element is renamed: [基本工资] becomes [基础工资], and the other two stay as they
        // were.
        assertEquals("[基础工资]*2+[岗位工资]+[交通补贴]", shownFormula());
        // unused: the new data type stays, area and country come back
        DynamicObject a03 = EntityStore.find("hsbs_salaryitem", 3003L);
        assertEquals(1030L, a03.getLong("datatype.id"));
        assertEquals(20, a03.getInt("datalength"));
        assertEquals("1", a03.getString("areatype"));
    }

    @Test
    void submitOfItemsSwappingNamesRenamesEachFormulaElementOnce() {
        // A02 and A04 swap names in one submit.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_salaryitem", "operation": "submit", "records": [{"id": 3002, "name": "交通补贴"}, {"id": 3004, "name": "岗位工资"}]}
                """);
        assertTrue(result.isSuccess(), infos(result).toString());
        assertEquals("B", EntityStore.find("hsbs_salaryitem", 3002L).getString("status"));
        // [岗位工资]+[交通补贴] becomes [交通补贴]+[岗位工资], so each bracketed element is renamed once and not
        // renamed back by the second swap.
        assertEquals("[基本工资]*2+[交通补贴]+[岗位工资]", shownFormula());
    }

    @Test
    void nameAreaAndTypeRulesOfAPlainSave() {
        // C01 reuses A03's name while duplicate names are off. C02 has no area. C03 is numeric
        // with no precision or rounding, and it is marked as a payout item. C 04 has a space in
        // its number and brackets in its name, and it combines area "1" with a country.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_salaryitem", "operation": "save", "records": [
                 {"number": "C01", "name": "餐补", "salaryitemtype": 2001, "datatype": 1020, "dataround": 1010, "areatype": "1"},
                 {"number": "C02", "name": "无区域", "salaryitemtype": 2001, "datatype": 1020, "dataround": 1010},
                 {"number": "C03", "name": "计件", "salaryitemtype": 2001, "datatype": 1010, "areatype": "1", "ispayoutitem": "1"},
                 {"number": "C 04", "name": "通用[中国]", "salaryitemtype": 2001, "datatype": 1020, "dataround": 1010, "areatype": "1", "country": 1000001}]}
                """);
        // The per-record checks come in record order, and the duplicate-name error for C01 comes
        // last. The bracket rule on names is reported as a Warning, not an Error.
        assertEquals(List.of("[Error] C02: 请正确填写国家/地区内容。",
                "[Error] C03: 数据类型为数值时，数据精度不能为空。",
                "[Error] C03: 数据类型为数值时，精度尾差处理不能为空。",
                "[Error] C03: 薪酬项目若为实发项目，数据类型应为金额型。",
                "[Warning] C 04: 名称不能包含特殊字符“【”、“[”、“]”、“】”。",
                "[Error] C 04: 编码不能包含空格和特殊字符。",
                "[Error] C 04: 请正确填写国家/地区内容。",
                "[Error] C01: 薪酬项目名称不能重复。"), infos(result));
        assertFalse(result.isSuccess());
    }

    @Test
    void importFillsDefaultsAndRefusesOutputCurrencyWithoutControl() {
        // importtype "new" fills D01's missing numeric precision with 1030 and its rounding with
        // 1010, where the plain save of C03 refused the same gaps.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_salaryitem", "operation": "save", "option": {"importtype": "new"}, "records": [
                 {"number": "D01", "name": "加班时长", "salaryitemtype": 2002, "datatype": 1010, "areatype": "1"},
                 {"number": "D02", "name": "外币津贴", "salaryitemtype": 2001, "datatype": 1020, "areatype": "1", "outputcurrency": 1}]}
                """);
        // Currency control is off in setUp, so an import that sets an output currency is refused.
        assertEquals(List.of("[Error] D02: 薪酬基础服务-参数配置-薪资核算-薪酬项目输出币种控制为不可单独定义薪酬项目按照指定币种输出结果，导入失败。"), infos(result));
        DynamicObject d01 = item("D01");
        assertEquals(1030L, d01.getLong("dataprecision.id"));
        assertEquals(1010L, d01.getLong("dataround.id"));
    }

    @Test
    void overrideImportGuardsUsedAndEnabledItems() {
        // Overwrites node 1001 so that currency control is on for this test.
        OperationRunner.seed("""
                {"params": [{"id": 1001, "number": "saitemcurrency", "values": {"iscurrencycontrol": true}}]}
                """);
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_salaryitem", "operation": "save", "option": {"importtype": "override"}, "records": [
                 {"id": 3001, "number": "A01X"},
                 {"id": 3002, "outputcurrency": 2, "name": "岗位津贴"},
                 {"id": 3003, "name": "伙食补贴"},
                 {"id": 3004, "outputcurrency": 2, "taxtag": "1"}]}
                """);
        // A01 is referenced by the formula, so the number change is refused, and the message
        // carries the new number A01X. A04's taxtag change is refused even though node 1003 has
        // tax calculation on for country 1000001, and A04 has no country.
        assertEquals(List.of("[Error] A01X: 该薪酬项目已经被计算规则或者计算公式引用，不允许修改“编码”。",
                "[Error] A04: 未启用个税云计算服务，无法修改个税相关字段。"), infos(result));
        // A02 is still pending (enable "10"), so its currency change to USD goes through.
        assertEquals("USD", EntityStore.find("hsbs_salaryitem", 3002L).getString("outputcurrency.number"));
        // an enabled item that keeps its (empty) output currency goes through
        assertEquals("伙食补贴", EntityStore.find("hsbs_salaryitem", 3003L).getString("name"));

        result = OperationRunner.run("""
                {"entity": "hsbs_salaryitem", "operation": "save", "option": {"importtype": "override"}, "records": [{"id": 3003, "outputcurrency": 1}]}
                """);
        // A03 is enabled, so giving it an output currency on import is refused.
        assertEquals(List.of("[Error] A03: 非待启用状态的薪酬项目不允许修改输出结果币种，导入失败。"), infos(result));
    }

    @Test
    void auditEnablesAndClearsOutputCurrencyWhenControlIsOff() {
        // Auditing A02 and A04 enables them, and with control off A02's output currency 1 is
        // removed.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_salaryitem", "operation": "audit", "ids": [3002, 3004]}
                """);
        assertTrue(result.isSuccess(), infos(result).toString());
        DynamicObject a02 = EntityStore.find("hsbs_salaryitem", 3002L);
        assertEquals("1", a02.getString("enable"));
        assertEquals("C", a02.getString("status"));
        assertNull(a02.getDynamicObject("outputcurrency"));

        // a currency parameter that was never saved counts as control off
        SWCSalaryParameterServiceHelper.clear();
        // Puts A02 back to submitted, with currency 1, so the second audit has something to clear.
        OperationRunner.seed("""
                {"store": {"hsbs_salaryitem": [{"id": 3002, "number": "A02", "name": "岗位工资", "uniquecode": "SL_A02", "status": "B", "enable": "10",
                  "salaryitemtype": 2001, "calblock": "1", "datatype": 1020, "dataround": 1010, "areatype": "1", "outputcurrency": 1}]}}
                """);
        result = OperationRunner.run("""
                {"entity": "hsbs_salaryitem", "operation": "audit", "ids": [3002, 3004]}
                """);
        assertTrue(result.isSuccess(), infos(result).toString());
        a02 = EntityStore.find("hsbs_salaryitem", 3002L);
        assertEquals("1", a02.getString("enable"));
        assertEquals("C", a02.getString("status"));
        assertNull(a02.getDynamicObject("outputcurrency"));
    }

    @Test
    void unauditBringsAuditedItemBackToSaved() {
        // Unauditing A01 moves it from C back to A.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_salaryitem", "operation": "unaudit", "ids": [3001]}
                """);
        assertTrue(result.isSuccess(), infos(result).toString());
        assertEquals("A", EntityStore.find("hsbs_salaryitem", 3001L).getString("status"));
    }

    @Test
    void deleteRemovesUnusedItemAndRefusesReferencedOnes() {
        // The unique code SL_A0 of row 3005 is a prefix of SL_A01 in the formula's execute text.
        OperationRunner.seed("""
                {"store": {"hsbs_salaryitem": [{"id": 3005, "number": "A0", "name": "临时补贴", "uniquecode": "SL_A0"}]}}
                """);
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_salaryitem", "operation": "delete", "ids": [3001, 3003, 3005]}
                """);
        // Each refusal names the kind and name of the object that holds the reference.
        assertEquals(List.of("[Error] A01: 存在引用不能被删除，计算公式“应发工资”引用了此资料数据。",
                "[Error] A03: 存在引用不能被删除，迁移模板“薪酬迁移模板”引用了此资料数据。"), infos(result));
        // Row 3005 is removed even though its code is a prefix of a referenced code, while both
        // referenced rows stay.
        assertNull(EntityStore.find("hsbs_salaryitem", 3005L));
        assertNotNull(EntityStore.find("hsbs_salaryitem", 3001L));
        assertNotNull(EntityStore.find("hsbs_salaryitem", 3003L));
    }
}
