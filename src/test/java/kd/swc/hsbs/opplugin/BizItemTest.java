/*
 * Drives business item and business data template operations (save, submit, audit, enable, delete)
 * through OperationRunner against a store seeded with data types, currencies, employees, an
 * audited period type, three enabled items and template 401. Each test runs a JSON request and
 * checks the ordered validation messages and the stored records. Where an external service must be
 * told about a change, it also checks the calls recorded by HostCalls. Saves sent without the save
 * option run extra import checks. Items used by templates or by business data constrain later
 * saves, audits and deletes of both sides.
 */
package kd.swc.hsbs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.service.HostCalls;
import kd.bos.service.operation.OperationRunner;

/** Business items (save, submit, audit, delete) and business data templates. */
class BizItemTest {

    /**
     * B02 is the only item with cycle "1". Template 401 holds B01 with a submit maximum of 80 plus
     * B03, and several tests depend on that pairing.
     */
    @BeforeEach
    void setUp() {
        OperationRunner.reset();
        OperationRunner.seed("""
                {"lang": "zh_CN", "store": {
                 "hsbs_datatype": [{"id": 1010, "name": "数值"}, {"id": 1020, "name": "金额"}, {"id": 1030, "name": "文本"}, {"id": 1050, "name": "日期"}],
                 "hsbs_currency": [{"id": 1, "number": "CNY"}, {"id": 2, "number": "USD"}],
                 "hsbs_employee": [{"id": 701, "name": "张三"}, {"id": 702, "name": "李四"}],
                 "bos_org": [{"id": 100, "number": "O1"}],
                 "hsbs_calperiodtype": [{"id": 300, "number": "P1", "status": "C", "enable": "1"}],
                 "hsbs_bizitem": [
                  {"id": 601, "number": "B01", "name": "加班时长", "uniquecode": "BS_B01", "datatype": 1010, "inputminval": "0", "inputmaxval": "100",
                   "minvalue": 0, "maxvalue": 100, "isminvalnull": "0", "ismaxvalnull": "0", "scalelimit": "2", "consumemethod": "5",
                   "multipleinput": "0", "maxinputtime": 1, "enable": "1", "status": "C"},
                  {"id": 602, "number": "B02", "name": "月度补贴", "uniquecode": "BS_B02", "datatype": 1020, "currency": [1], "cycle": "1", "enable": "1", "status": "C"},
                  {"id": 603, "number": "B03", "name": "餐补", "uniquecode": "BS_B03", "datatype": 1020, "currency": [1], "enable": "1", "status": "C"}],
                 "hsbs_bizitemgroup": [{"id": 401, "number": "T00", "createorg": 100, "calperiodtype": 300, "cycletype": "0", "modeltype": "1",
                   "entryentity": [{"bizitem": 601, "usestatus": "1", "submitmaxvalue": 80}, {"bizitem": 603, "usestatus": "1"}]}]}}
                """);
    }

    private static List<String> infos(OperationResult result) {
        return result.getValidateInfos().stream().map(Object::toString).collect(Collectors.toList());
    }

    /**
     * Yields null for an absent record, which the deletion and rejected-save checks rely on.
     */
    private static DynamicObject item(long id) {
        return EntityStore.find("hsbs_bizitem", id);
    }

    @Test
    void saveResetsFieldsByDataTypeAndAuditEnables() {
        // 511 is numeric but carries fields that do not belong to numbers; 512 is text with a
        // minimum; 513 is an amount with cycle "1"; 514 has a bracket in its name; 515 has a
        // non-numeric maximum.
        OperationResult saved = OperationRunner.run("""
                {"entity": "hsbs_bizitem", "operation": "save", "option": {"save": "true"}, "records": [
                 {"id": 511, "number": "N01", "name": "夜班次数", "datatype": 1010, "inputmaxval": "9.5", "scalelimit": "1", "datalength": 20,
                  "earliestdate": "2024-01-01", "currency": [1], "consumemethod": "5", "multipleinput": "0", "maxinputtime": 4,
                  "isextprop": true, "bizitempropentry": [{"propisaudit": "0"}]},
                 {"id": 512, "number": "N02", "name": "说明", "datatype": 1030, "datalength": 50, "minvalue": 5, "consumemethod": "1", "multipleinput": "0"},
                 {"id": 513, "number": "N03", "name": "补贴", "datatype": 1020, "currency": [1], "scalelimit": "2", "cycle": "1", "consumemethod": "1", "multipleinput": "0", "maxinputtime": 1},
                 {"id": 514, "number": "N04", "name": "奖金[月]", "datatype": 1020, "consumemethod": "3", "multipleinput": "0"},
                 {"id": 515, "number": "N05", "name": "时长", "datatype": 1010, "inputmaxval": "abc", "scalelimit": "1", "consumemethod": "5", "multipleinput": "0"}]}
                """);
        // Only the bracketed name and the bad maximum fail, both as fatal errors, and a rejected
        // record such as 514 is not stored.
        assertEquals(List.of("[FatalError] N04: 名称不能包含特殊字符“[”、“【”、“】”、“]”。", "[FatalError] N05: 最大输入值不合法。"), infos(saved));
        DynamicObject num = item(511);
        // The unique code is derived as "BS_" plus the number, so N01 becomes BS_N01.
        assertEquals("BS_N01", num.getString("uniquecode"));
        // Saving a numeric item clears its text length, earliest date and currencies, and parses
        // inputmaxval "9.5" into the stored maxvalue.
        assertEquals(0, num.getInt("datalength"));
        assertNull(num.getDate("earliestdate"));
        assertTrue(num.getDynamicObjectCollection("currency").isEmpty());
        assertEquals("9.5", num.getBigDecimal("maxvalue").toPlainString());
        // With multipleinput "0", the requested maxinputtime of 4 is forced down to 1.
        assertEquals(1, num.getInt("maxinputtime"));
        assertEquals("5", num.getString("ctrlstrategy"));
        // For a text item the given minimum is dropped and isminvalnull is set to "1".
        assertNull(item(512).getBigDecimal("minvalue"));
        assertEquals("1", item(512).getString("isminvalnull"));
        // The amount item with cycle "1" ends with maxinputtime 0 while keeping its one currency.
        assertEquals(0, item(513).getInt("maxinputtime"));
        assertEquals(1, item(513).getDynamicObjectCollection("currency").size());
        assertNull(item(514));

        // Audit enables the saved items and sets status "C". It also marks their property entries
        // audited, even though they were saved with propisaudit "0".
        assertTrue(OperationRunner.run("{\"entity\": \"hsbs_bizitem\", \"operation\": \"audit\", \"ids\": [511, 512, 513]}").isSuccess());
        assertEquals("1", item(511).getString("enable"));
        assertEquals("C", item(511).getString("status"));
        assertEquals("1", item(511).getDynamicObjectCollection("bizitempropentry").get(0).getString("propisaudit"));
    }

    @Test
    void deleteRefusedWhileBusinessDataReferencesItem() {
        // Data with a cycle references B02 for employee 701, while data without one references B01
        // for employee 702.
        OperationRunner.seed("""
                {"store": {"hsas_recurbizdata": [{"id": 801, "bizitem": 602, "employee": 701}],
                 "hsas_nonrecurbizdata": [{"id": 802, "bizitem": 601, "employee": 702}]}}
                """);
        OperationResult result = OperationRunner.run("{\"entity\": \"hsbs_bizitem\", \"operation\": \"delete\", \"ids\": [601, 602, 603]}");
        // Each refusal names the employee whose business data holds the reference. B03 is deleted
        // although template 401 still lists it, so a template entry alone does not block the
        // delete.
        assertEquals(List.of("[FatalError] B01: 存在引用不能被删除，李四的业务数据引用了此资料数据。",
                "[FatalError] B02: 存在引用不能被删除，张三的业务数据引用了此资料数据。"), infos(result));
        assertTrue(item(601) != null && item(602) != null);
        assertNull(item(603));
    }

    @Test
    void groupSaveSendsRemovedItemsThenSubmitAuditEnable() {
        // T02 asks for a submit maximum of 200 on B01, whose item range runs from 0 to 100.
        OperationResult refused = OperationRunner.run("""
                {"entity": "hsbs_bizitemgroup", "operation": "save", "option": {"save": "true"}, "records": [
                 {"id": 402, "number": "T02", "createorg": 100, "calperiodtype": 300, "cycletype": "0",
                  "entryentity": [{"bizitem": 601, "usestatus": "1", "submitminvalue": 10, "submitmaxvalue": 200}]}]}
                """);
        // The template row is counted 1-based and the item range is quoted with two decimals.
        assertEquals(List.of("[FatalError] T02: “业务项目构成”第1行：请确保提报的最大输入值在项目的最大和最小值范围内：0.00~100.00。"), infos(refused));

        // Saving 401 with only B01 drops B03 from the template.
        OperationResult saved = OperationRunner.run("""
                {"entity": "hsbs_bizitemgroup", "operation": "save", "option": {"save": "true"},
                 "records": [{"id": 401, "entryentity": [{"bizitem": 601, "usestatus": "1"}]}]}
                """);
        assertTrue(saved.isSuccess(), infos(saved).toString());
        // The dropped item ids and the template id are sent to the business data service. This is
        // the only recorded host call, so the refused T02 save made none.
        assertEquals(List.of("hpdi.IHPDIBizDataService.syncBizItemGroupDeleteBizItems[{bizItemIdList=[603], bizItemGroupId=401}]"), HostCalls.list());
        // Submit, audit and enable must each succeed in this order to leave the template audited
        // and enabled.
        for (String op : new String[] {"submit", "audit", "enable"}) {
            assertTrue(OperationRunner.run("{\"entity\": \"hsbs_bizitemgroup\", \"operation\": \"" + op + "\", \"ids\": [401]}").isSuccess(), op);
        }
        DynamicObject group = EntityStore.find("hsbs_bizitemgroup", 401);
        assertEquals("C", group.getString("status"));
        assertEquals("1", group.getString("enable"));
    }

    @Test
    void enabledItemKeepsTypeAndCoversValuesTemplatesAllow() {
        // B01 tries to lower its maximum to 50, below template 401's submit maximum of 80; B03,
        // already enabled, tries to become a text item.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_bizitem", "operation": "save", "option": {"save": "true"}, "records": [
                 {"id": 601, "inputmaxval": "50"}, {"id": 603, "datatype": 1030, "datalength": 10}]}
                """);
        assertEquals(List.of("[FatalError] B01: 业务数据模板限定的提报最大/最小输入值为“80.00”，请确保“最大输入值”不小于此数。",
                "[FatalError] B03: 业务项目已启用，不可更新“数据类型”。"), infos(result));
        // A numeric item may not clear scalelimit, while renaming the enabled B03 and changing its
        // consumemethod is accepted.
        result = OperationRunner.run("""
                {"entity": "hsbs_bizitem", "operation": "save", "option": {"save": "true"}, "records": [{"id": 601, "scalelimit": ""}, {"id": 603, "name": "午餐补贴", "consumemethod": "1"}]}
                """);
        assertEquals(List.of("[FatalError] B01: 数据类型为数值时，“小数位数限制”必填。"), infos(result));
        assertEquals("午餐补贴", item(603).getString("name"));
    }

    @Test
    void saveWithoutSaveVariableRunsImportChecks() {
        // No save option is passed, so the import rules apply. I01 has a cycle yet uses
        // consumemethod 5, and I02 sets areatype "2" without an area and puts a scalelimit on a
        // text item.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_bizitem", "operation": "save", "records": [
                 {"number": "I01", "name": "循环项", "datatype": 1010, "scalelimit": "2", "cycle": "1", "consumemethod": "5", "multipleinput": "0"},
                 {"number": "I02", "name": "文本项", "datatype": 1030, "datalength": 10, "scalelimit": "2", "consumemethod": "1", "multipleinput": "0", "areatype": "2"}]}
                """);
        // One record can yield several messages, as I02 shows, and they are listed in the order
        // the checks run.
        assertEquals(List.of("[FatalError] I01: 循环的业务项目，请指定“多次输入”为“否”、 “计算取值方式”为“最新”、“最大输入次数”勿填写（更新导入请填写NULL）、“用于名单生成”为“否”。",
                "[FatalError] I02: 国家/地区类型为指定时，国家/地区不可为空。",
                "[FatalError] I02: 非数值类型不支持设置最小/最大值和小数位数限制（更新导入请填写NULL）。"), infos(result));
    }

    @Test
    void templateSubmitAndAuditChecks() {
        // This save without the save option is expected to succeed even though its second entry
        // row has no business item.
        OperationResult imported = OperationRunner.run("""
                {"entity": "hsbs_bizitemgroup", "operation": "save", "records": [{"number": "T04", "createorg": 100, "calperiodtype": 300,
                  "cycletype": "0", "modeltype": "1", "entryentity": [{"bizitem": 601, "usestatus": "1"}, {"usestatus": "1"}]}]}
                """);
        assertTrue(imported.isSuccess(), infos(imported).toString());

        // T03 mixes B02, which has a cycle, with B01, which has none. It also sets no model type
        // and fills currency 2, which B02 does not allow.
        OperationResult submit = OperationRunner.run("""
                {"entity": "hsbs_bizitemgroup", "operation": "submit", "records": [
                 {"number": "T03", "createorg": 100, "calperiodtype": 300, "currencyfilltype": "2", "sysfillcurrency": 2,
                  "entryentity": [{"bizitem": 601, "usestatus": "1"}, {"bizitem": 602, "usestatus": "1"}]}]}
                """);
        // All three rules report in one submit rather than stopping at the first failure.
        assertEquals(List.of("[FatalError] T03: 业务数据模板不支持同时包含循环和非循环的业务项目。",
                "[FatalError] T03: 请先完成业务数据样式设置后再提交和启用。",
                "[FatalError] T03: 系统填充币种不在业务项目的可输入币种范围内：月度补贴"), infos(submit));

        // Lowering B01's stored maxvalue to 60 puts template 401's submit maximum of 80 outside
        // the item range, so auditing 401 must fail.
        OperationRunner.seed("{\"store\": {\"hsbs_bizitem\": [{\"id\": 601, \"maxvalue\": 60}]}}");
        OperationResult audit = OperationRunner.run("{\"entity\": \"hsbs_bizitemgroup\", \"operation\": \"audit\", \"ids\": [401]}");
        assertFalse(audit.isSuccess());
        assertEquals(List.of("[FatalError] T00: 业务数据模板中的提报最大/最小输入值，提报最早/最晚日期与业务项目的值范围冲突（大于业务项目的值范围），请编辑调整。"), infos(audit));
    }
}
