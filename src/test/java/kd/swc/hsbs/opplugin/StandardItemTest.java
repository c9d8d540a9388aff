/*
 * Tests save, submit, audit and delete on standard items, special standard items, salary grades,
 * salary ranks and support items. Each test sends a JSON request to OperationRunner over a store
 * that seed resets and fills with one country and lookup rows for data type, rounding and
 * precision. Tests that need existing rows call OperationRunner.seed again, which adds those rows
 * on top of the base data. The checks read rows back with byNumber or EntityStore.find and compare
 * the ordered messages from messages. In these tests a record that fails an Error check is not
 * stored, while a record that only draws a Warning is stored.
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
import kd.bos.service.operation.OperationRunner;

/** Standard items, salary grades, salary ranks and support items. */
class StandardItemTest {

    @BeforeEach
    void seed() {
        OperationRunner.reset();
        OperationRunner.seed("""
            {"lang": "zh_CN", "store": {
              "hsbs_country": [{"id": 1000001, "number": "CN", "name": "中国"}],
              "hsbs_datatype": [{"id": 1010, "name": "数值"}, {"id": 1020, "name": "金额"}, {"id": 1030, "name": "文本"}],
              "hsbs_dataround": [{"id": 11, "name": "四舍五入"}],
              "hsbs_dataprecision": [{"id": 21, "name": "2位"}]}}""");
    }

    /**
     * Turns each validation info into its "[Level] number: message" text so that the whole list
     * can be compared in order.
     */
    private static List<String> messages(OperationResult result) {
        return result.getValidateInfos().stream().map(Object::toString).collect(Collectors.toList());
    }

    /**
     * Scans every row of the entity and returns the first one whose number matches, or null when
     * none does. The tests use that null to assert that a record was refused.
     */
    private static DynamicObject byNumber(String entity, String number) {
        return EntityStore.all(entity).stream().filter(r -> number.equals(r.getString("number"))).findFirst().orElse(null);
    }

    @Test
    void standardItemSaveAndSpecialItemSubmit() {
        // S01 pads its name with spaces and uses data type 1020. S02 uses 1010, which the standard
        // item rejects, so only S01 is stored.
        OperationResult saved = OperationRunner.run("""
            {"entity": "hsbs_standarditem", "operation": "save", "records": [
              {"number": "S01", "name": "  基本工资 ", "biztype": ",1,", "fixeditem": "1", "areatype": "1", "datatype": 1020, "dataround": 11},
              {"number": "S02", "name": "绩效", "biztype": ",1,", "fixeditem": "1", "areatype": "1", "datatype": 1010}]}""");
        DynamicObject s01 = byNumber("hsbs_standarditem", "S01");
        // The unique code is the number with an "SD_" prefix, so number S01 gives SD_S01. Save
        // also trims the name and sets type to STANDARD.
        assertEquals("SD_S01", s01.getString("uniquecode"));
        assertEquals("基本工资", s01.getString("name"));
        assertEquals("STANDARD", s01.getString("type"));
        assertNull(byNumber("hsbs_standarditem", "S02"));
        assertEquals(List.of("[Error] S02: 数据类型只能填写金额类型。"), messages(saved));

        // Submitting through the special-item entity gives the same number-based unique code, but
        // stores type SPECIAL and status "B".
        OperationRunner.run("""
            {"entity": "hsbs_standardspecialitem", "operation": "submit", "records": [
              {"number": "T01", "name": "专项奖", "biztype": ",1,", "areatype": "2", "country": 1000001, "datatype": 1020, "dataround": 11}]}""");
        DynamicObject t01 = byNumber("hsbs_standardspecialitem", "T01");
        assertEquals("SPECIAL", t01.getString("type"));
        assertEquals("SD_T01", t01.getString("uniquecode"));
        assertEquals("B", t01.getString("status"));
    }

    @Test
    void standardItemRules() {
        // Seeds the stored item S90 with areatype "2" and a country, so the test can check that a
        // save cannot change those two fields.
        OperationRunner.seed("""
            {"store": {"hsbs_standarditem": [{"id": 5001, "number": "S90", "name": "年终奖", "type": "STANDARD", "biztype": ",1,",
              "fixeditem": "1", "areatype": "2", "country": 1000001, "datatype": 1020, "dataround": 11}]}}""");
        // The batch holds four records: an edit of 5001 that clears its country, S02 with brackets
        // in its name, S03 breaking three rules at once, and S04 with area type "2" but no
        // country.
        OperationResult result = OperationRunner.run("""
            {"entity": "hsbs_standarditem", "operation": "save", "records": [
              {"id": 5001, "areatype": "1", "country": null},
              {"number": "S02", "name": "岗位[津贴]", "biztype": ",2,", "fixeditem": "1", "areatype": "2", "country": 1000001, "datatype": 1020, "dataround": 11},
              {"number": "S03", "name": "绩效", "biztype": ",1,3,", "areatype": "1", "country": 1000001, "datatype": 1020},
              {"number": "S04", "name": "考核", "biztype": ",1,", "fixeditem": "1", "areatype": "2", "datatype": 1020, "dataround": 11}]}""");
        // Messages come grouped per record in batch order. Within S03 they run in a fixed order:
        // country under the general area type, missing fixed item for a biztype containing 1, and
        // missing rounding for the amount type.
        assertEquals(List.of(
                "[Error] S90: 不能修改“国家/地区类型”、“国家/地区”。",
                "[Warning] S02: 名称不能包含特殊字符“【”、“[”、“]”、“】”。",
                "[Error] S03: 国家/地区类型为“通用”时不允许填写国家/地区信息。",
                "[Error] S03: 适用业务类型为“薪酬管理”时，固定项目为必录信息，请录入固定项目。",
                "[Error] S03: 数据类型为金额时，精度尾差处理不能为空。",
                "[Error] S04: 国家/地区类型为“指定”时，国家/地区为必录信息，请录入国家/地区。"), messages(result));
        // The refused edit leaves S90's stored areatype at "2".
        assertEquals("2", EntityStore.find("hsbs_standarditem", 5001L).getString("areatype"));
        DynamicObject s02 = byNumber("hsbs_standarditem", "S02");
        assertNotNull(s02);
        // S02 draws only a Warning, so it is stored. It was sent with fixeditem "1" and biztype
        // ",2,", yet its fixeditem is stored null or empty.
        assertTrue(s02.getString("fixeditem") == null || s02.getString("fixeditem").isEmpty());

        // the fixed item rule is the standard item's alone
        OperationRunner.run("""
            {"entity": "hsbs_standardspecialitem", "operation": "save", "records": [
              {"number": "T02", "name": "专项", "biztype": ",1,", "areatype": "1", "datatype": 1020, "dataround": 11}]}""");
        assertNotNull(byNumber("hsbs_standardspecialitem", "T02"));
    }

    @Test
    void importRefusesStoredRowOfTheOtherType() {
        // Seeds a standard item row whose type is SPECIAL and a special rank row whose type is
        // STANDARD. Each stored row therefore belongs to the opposite type of the entity it is
        // saved through.
        OperationRunner.seed("""
            {"store": {
              "hsbs_standarditem": [{"id": 5002, "number": "S91", "name": "辅助", "type": "SPECIAL", "biztype": ",2,", "areatype": "1", "datatype": 1020, "dataround": 11}],
              "hsbs_salaryspecialrank": [{"id": 9101, "number": "P90", "name": "一档", "type": "STANDARD", "areatype": "1"}]}}""");
        // The %s slot takes either an option object that marks the request as an import, or
        // nothing, so the same record can be run both ways.
        String item = """
            {"entity": "hsbs_standarditem", "operation": "save", %s "records": [{"id": 5002, "name": "辅助(导入)"}]}""";
        // With importtag_of_datasource set to "true", the save is refused with a duplicate message
        // naming the stored number. Without the option, the same save succeeds.
        assertEquals(List.of("[Error] S91: 与辅助项目数据重复，请输入其他值。"),
                messages(OperationRunner.run(item.formatted("\"option\": {\"importtag_of_datasource\": \"true\"},"))));
        assertTrue(OperationRunner.run(item.formatted("")).isSuccess());

        // Ranks get the same import check, and the message names the rank.
        OperationResult rank = OperationRunner.run("""
            {"entity": "hsbs_salaryspecialrank", "operation": "save", "option": {"importtag_of_datasource": "true"},
             "records": [{"id": 9101, "name": "一档(导入)"}]}""");
        assertEquals(List.of("[Error] P90: 与薪档数据重复，请输入其他值。"), messages(rank));
    }

    @Test
    void standardItemAuditEnables() {
        // Both items start at status "B". Audit moves each one to "C" and sets enable to "1".
        OperationRunner.seed("""
            {"store": {"hsbs_standarditem": [{"id": 5001, "number": "S90", "status": "B"}, {"id": 5002, "number": "S91", "status": "B"}]}}""");
        assertTrue(OperationRunner.run("""
            {"entity": "hsbs_standarditem", "operation": "audit", "ids": [5001, 5002]}""").isSuccess());
        for (long id : new long[]{5001L, 5002L}) {
            assertEquals("1", EntityStore.find("hsbs_standarditem", id).getString("enable"));
            assertEquals("C", EntityStore.find("hsbs_standarditem", id).getString("status"));
        }
    }

    @Test
    void standardItemDeleteRefusedWhileAFormulaUsesIt() {
        // Formula 7001's executeformula holds SD_S90. S9's code SD_S9 also appears inside that
        // text, yet S9 is still deleted, so a code that is only the start of a longer code does
        // not count as a reference.
        OperationRunner.seed("""
            {"store": {
              "hsbs_standarditem": [{"id": 5001, "number": "S90", "uniquecode": "SD_S90"}, {"id": 5002, "number": "S9", "uniquecode": "SD_S9"}],
              "hsas_formula": [{"id": 7001, "name": "应发合计", "originalformula": "[年终奖]*2", "executeformula": "SD_S90*2"}]}}""");
        OperationResult result = OperationRunner.run("""
            {"entity": "hsbs_standarditem", "operation": "delete", "ids": [5001, 5002]}""");
        // The refusal names the formula by its name. Delete is decided per record, so S9 is
        // removed in the same run while S90 stays.
        assertEquals(List.of("[Error] S90: 存在引用不能被删除，计算公式“应发合计”引用了此资料数据。"), messages(result));
        assertNotNull(EntityStore.find("hsbs_standarditem", 5001L));
        assertNull(EntityStore.find("hsbs_standarditem", 5002L));
    }

    @Test
    void salaryGradeSave() {
        // Stored grade G90 has area type "2" with a country, for the unchangeable-fields check in
        // the last record.
        OperationRunner.seed("""
            {"store": {"hsbs_salarygrade": [{"id": 8001, "number": "G90", "name": "一级", "areatype": "2", "country": 1000001}]}}""");
        OperationResult result = OperationRunner.run("""
            {"entity": "hsbs_salarygrade", "operation": "save", "records": [
              {"number": "G01", "name": "  高级 ", "areatype": "1"},
              {"number": "G02", "name": "中级", "areatype": "2"},
              {"number": "G03", "name": "初级", "areatype": "1", "country": 1000001},
              {"id": 8001, "areatype": "1", "country": null}]}""");
        // Messages follow record order: G02, G03, then the edit of G90. Only G01 is added, which
        // gives two grades in all together with G90.
        assertEquals(List.of(
                "[Error] G02: 国家/地区类型为“指定”时，国家/地区为必录信息，请录入国家/地区。",
                "[Error] G03: 国家/地区类型为“通用”时不允许填写国家/地区信息。",
                "[Error] G90: 不能修改“国家/地区类型”、“国家/地区”。"), messages(result));
        assertEquals("高级", byNumber("hsbs_salarygrade", "G01").getString("name"));
        assertEquals(2, EntityStore.all("hsbs_salarygrade").size());
        assertEquals("2", EntityStore.find("hsbs_salarygrade", 8001L).getString("areatype"));
    }

    @Test
    void salaryRankSave() {
        // R01's name is trimmed and its type set to STANDARD. R02 is refused because it gives a
        // country under area type "1".
        OperationResult result = OperationRunner.run("""
            {"entity": "hsbs_salaryrank", "operation": "save", "records": [
              {"number": "R01", "name": " 二档 ", "areatype": "1"},
              {"number": "R02", "name": "三档", "areatype": "1", "country": 1000001}]}""");
        assertEquals(List.of("[Error] R02: 国家/地区类型为“通用”时不允许填写国家/地区信息。"), messages(result));
        assertEquals("二档", byNumber("hsbs_salaryrank", "R01").getString("name"));
        assertEquals("STANDARD", byNumber("hsbs_salaryrank", "R01").getString("type"));
        // Submitting through the special-rank entity stores type SPECIAL.
        OperationRunner.run("""
            {"entity": "hsbs_salaryspecialrank", "operation": "submit", "records": [
              {"number": "P01", "name": "辅助档", "areatype": "2", "country": 1000001}]}""");
        assertEquals("SPECIAL", byNumber("hsbs_salaryspecialrank", "P01").getString("type"));
    }

    @Test
    void supportItemSavePushesNewNamesToFormulas() {
        // Support item A01 has unique code SP_A01. Formula 7001's executeformula refers to SP_A01
        // and 7002's does not, although both originalformula texts contain A01's bracketed old
        // name.
        OperationRunner.seed("""
            {"store": {
              "hsbs_supportitem": [{"id": 4001, "number": "A01", "name": "出勤天数", "uniquecode": "SP_A01", "datatype": 1030, "datalength": 10, "areatype": "1"}],
              "hsas_formula": [
                {"id": 7001, "name": "出勤工资", "originalformula": "[基本工资]*[出勤天数]", "executeformula": "SL_A01*SP_A01"},
                {"id": 7002, "name": "其他", "originalformula": "[出勤天数]*2", "executeformula": "SL_B01*2"}]}}""");
        // Renaming A01 rewrites the bracketed name only in formulas whose executeformula carries
        // SP_A01, so 7001 changes and 7002 keeps its text. A02, a text type with length 0, is
        // refused in the same batch.
        OperationResult result = OperationRunner.run("""
            {"entity": "hsbs_supportitem", "operation": "save", "records": [
              {"id": 4001, "name": "实际出勤天数"},
              {"number": "A02", "name": "备注", "datatype": 1030, "datalength": 0, "areatype": "1"}]}""");
        assertEquals(List.of("[Error] A02: 数据类型为文本时，数据长度不能为空且不能为0。"), messages(result));
        assertEquals("[基本工资]*[实际出勤天数]", EntityStore.find("hsas_formula", 7001L).getString("originalformula"));
        assertEquals("[出勤天数]*2", EntityStore.find("hsas_formula", 7002L).getString("originalformula"));
        assertEquals("实际出勤天数", EntityStore.find("hsbs_supportitem", 4001L).getString("name"));
        // The rename is stored, but the unique code stays as it was.
        assertEquals("SP_A01", EntityStore.find("hsbs_supportitem", 4001L).getString("uniquecode"));
    }

    @Test
    void supportItemRules() {
        // A03 is valid. A04 is a numeric type without precision or rounding. A05 has area type "2"
        // without a country.
        OperationResult result = OperationRunner.run("""
            {"entity": "hsbs_supportitem", "operation": "submit", "records": [
              {"number": "A03", "name": "补贴", "datatype": 1020, "dataround": 11, "areatype": "2", "country": 1000001},
              {"number": "A04", "name": "工龄", "datatype": 1010, "areatype": "1"},
              {"number": "A05", "name": "金额", "datatype": 1020, "dataround": 11, "areatype": "2"}]}""");
        assertEquals(List.of(
                "[Error] A04: 数据类型为数值时，数据精度不能为空。",
                "[Error] A04: 数据类型为数值时，精度尾差处理不能为空。",
                "[Error] A05: 请正确填写国家/地区内容。"), messages(result));
        DynamicObject a03 = byNumber("hsbs_supportitem", "A03");
        assertEquals("SP_A03", a03.getString("uniquecode"));
        // A03 is stored and submitted with status "B" even though the result as a whole reports
        // failure, so one record's errors do not block the others.
        assertEquals("B", a03.getString("status"));
        assertFalse(result.isSuccess());
    }

    @Test
    void supportItemAuditEnables() {
        // Audit sets enable to "1" for each support item in the ids list.
        OperationRunner.seed("""
            {"store": {"hsbs_supportitem": [{"id": 4001, "number": "A01", "status": "B"}, {"id": 4002, "number": "A02", "status": "B"}]}}""");
        assertTrue(OperationRunner.run("""
            {"entity": "hsbs_supportitem", "operation": "audit", "ids": [4001, 4002]}""").isSuccess());
        assertEquals("1", EntityStore.find("hsbs_supportitem", 4001L).getString("enable"));
        assertEquals("1", EntityStore.find("hsbs_supportitem", 4002L).getString("enable"));
    }
}
