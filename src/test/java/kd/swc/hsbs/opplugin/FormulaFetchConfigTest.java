/*
 * Drives save, delete, enable and disable for formula enum configurations, function definitions,
 * fetch configurations and custom fetch configurations through OperationRunner against a seeded
 * store. In these tests the enable field holds "10" before the first enable, "1" when enabled and
 * "0" when disabled. Disabling is allowed only from "1", deleting only from "10", and enabling a
 * single record works from "10" or "0". Custom fetch configurations also check their input and
 * output parameters. They refuse to enable while an enabled fetch item uses one of their output
 * fields.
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

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.service.operation.OperationRunner;

/** Formula enum configurations, function definitions, fetch configurations. */
class FormulaFetchConfigTest {

    @BeforeEach
    void setUp() {
        OperationRunner.reset();
        // CF1 and CF2 are disabled with one output field each. Enabled fetch item 601 uses CF1's
        // field 511, and disabled item 602 uses CF2's field 512.
        OperationRunner.seed("""
                {"lang": "zh_CN", "store": {
                 "hsbs_fetchconfig": [{"id": 401, "number": "FC1", "enable": "10"}, {"id": 402, "number": "FC2", "enable": "1"},
                                      {"id": 403, "number": "FC3", "enable": "0"}],
                 "hsbs_custfetchconfig": [
                  {"id": 501, "number": "CF1", "enable": "0", "fetchfieldentry": [{"id": 511, "outputparam": "hours", "outputparamname": "工时"}]},
                  {"id": 502, "number": "CF2", "enable": "0", "fetchfieldentry": [{"id": 512, "outputparam": "days", "outputparamname": "天数"}]},
                  {"id": 503, "number": "CF3", "enable": "10"}, {"id": 504, "number": "CF4", "enable": "1"}],
                 "hsbs_fetchitem": [{"id": 601, "name": "加班工时", "enable": "1", "fetchconfig": 501, "fetchfieldentryid": 511},
                                    {"id": 602, "name": "出勤天数", "enable": "0", "fetchconfig": 502, "fetchfieldentryid": 512}]}}
                """);
    }

    private static List<String> infos(OperationResult result) {
        return result.getValidateInfos().stream().map(Object::toString).collect(Collectors.toList());
    }

    /**
     * Reads the status from the stored record rather than from the operation result, so it shows
     * what was persisted.
     */
    private static String enable(String entity, long id) {
        return EntityStore.find(entity, id).getString("enable");
    }

    @Test
    void enumConfigSaveChecksNameAndNumber() {
        // SEX has a bracket in its name; EMP TYPE has a space in its number.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_enumconfig", "operation": "save", "records": [
                 {"number": "SEX", "name": "性别[旧]"}, {"number": "EMP TYPE", "name": "用工类型"}]}
                """);
        // The name rule is only a Warning, so SEX is still stored, while the number rule is an
        // Error that keeps EMP TYPE out.
        assertEquals(List.of("[Warning] SEX: 名称不能包含特殊字符“【”、“[”、“]”、“】”。",
                "[Error] EMP TYPE: 编码不能包含空格和特殊字符。"), infos(result));
        assertEquals(1, EntityStore.all("hsbs_enumconfig").size());
        assertEquals("SEX", EntityStore.all("hsbs_enumconfig").iterator().next().getString("number"));
    }

    @Test
    void funcDefineSaveChecksNameAndNumber() {
        // Function definitions follow the same two rules: the full-width bracket in MAXVAL's name
        // only warns, while the hyphen in ABS-VAL's number blocks the save.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_funcdefine", "operation": "save", "records": [
                 {"number": "MAXVAL", "name": "最大值【新】"}, {"number": "ABS-VAL", "name": "绝对值"}]}
                """);
        assertEquals(List.of("[Warning] MAXVAL: 名称不能包含特殊字符“【”、“[”、“]”、“】”。",
                "[Error] ABS-VAL: 编码不能包含空格和特殊字符。"), infos(result));
        assertEquals(1, EntityStore.all("hsbs_funcdefine").size());
    }

    @Test
    void funcDefineDeleteRefusesFunctionAFormulaUses() {
        // The formula calls FN_MAXVAL, the unique code of 201, while 202's code FN_MAX appears
        // only as the start of that longer name.
        OperationRunner.seed("""
                {"store": {"hsbs_funcdefine": [{"id": 201, "number": "MAXVAL", "uniquecode": "FN_MAXVAL"},
                                               {"id": 202, "number": "MAX", "uniquecode": "FN_MAX"}],
                 "hsas_formula": [{"id": 301, "name": "奖金公式", "executeformula": "FN_MAXVAL(SL_A02,0)"}]}}
                """);
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_funcdefine", "operation": "delete", "ids": [201, 202]}
                """);
        // Only 201 is refused, and its message names the formula. Because 202 is deleted, a code
        // that is merely a prefix of a used code does not count as referenced.
        assertEquals(List.of("[Error] MAXVAL: 存在引用不能被删除，计算公式“奖金公式”引用了此资料数据。"), infos(result));
        assertNotNull(EntityStore.find("hsbs_funcdefine", 201));
        assertNull(EntityStore.find("hsbs_funcdefine", 202));
    }

    @Test
    void fetchConfigStatusRules() {
        // A single pending configuration ("10") can be enabled.
        assertTrue(OperationRunner.run("""
                {"entity": "hsbs_fetchconfig", "operation": "enable", "ids": [401]}""").isSuccess());
        assertEquals("1", enable("hsbs_fetchconfig", 401));

        // 402 is enabled and gets disabled; 403 is already disabled and is refused.
        OperationResult disable = OperationRunner.run("""
                {"entity": "hsbs_fetchconfig", "operation": "disable", "ids": [402, 403]}""");
        assertEquals(List.of("[Error] FC3: 只能禁用已启用的数据。"), infos(disable));
        assertEquals("0", enable("hsbs_fetchconfig", 402));

        OperationRunner.seed("""
                {"store": {"hsbs_fetchconfig": [{"id": 404, "number": "FC4", "enable": "10"}]}}""");
        // 403 was enabled once, so it can only be disabled. The newly seeded 404 is still pending
        // and is removed.
        OperationResult delete = OperationRunner.run("""
                {"entity": "hsbs_fetchconfig", "operation": "delete", "ids": [403, 404]}""");
        assertEquals(List.of("[Error] FC3: 只有待启用的数据才可以删除，启用过的数据只能禁用。"), infos(delete));
        assertNotNull(EntityStore.find("hsbs_fetchconfig", 403));
        assertNull(EntityStore.find("hsbs_fetchconfig", 404));
    }

    @Test
    void custFetchConfigSaveChecksParameters() {
        // CF5 is valid. CF6 has a digit in an output parameter, the output name 金额 on three rows,
        // and input parameter empno twice.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_custfetchconfig", "operation": "save", "records": [
                 {"number": "CF5", "fetchfieldentry": [{"outputparam": "bonus", "outputparamname": "奖金"}],
                  "inputfieldentry": [{"inputparam": "empno", "inputparamname": "工号"}]},
                 {"number": "CF6", "fetchfieldentry": [{"outputparam": "amt1", "outputparamname": "金额"},
                   {"outputparam": "amt", "outputparamname": "金额"}, {"outputparam": "tax", "outputparamname": "金额"}],
                  "inputfieldentry": [{"inputparam": "empno", "inputparamname": "工号"}, {"inputparam": "empno", "inputparamname": "员工"}]}]}
                """);
        // A repeated name or parameter gives one message however many rows share it. The checks
        // report in this order: letters-only outputs, output names, input parameters.
        assertEquals(List.of("[Error] CF6: 出参“amt1”只能填写英文字母。", "[Error] CF6: 出参名称“金额”不能重复。",
                "[Error] CF6: 入参“empno”不能重复。"), infos(result));
        // The four seeded configurations plus CF5 make five; CF6 is not stored.
        assertEquals(5, EntityStore.all("hsbs_custfetchconfig").size());
    }

    @Test
    void custFetchConfigEnableRefusedWhileItsItemsAreInUse() {
        // Enabling CF1 is fatal because enabled fetch item 601 uses its output field 511, and CF1
        // stays disabled.
        OperationResult used = OperationRunner.run("""
                {"entity": "hsbs_custfetchconfig", "operation": "enable", "ids": [501]}""");
        assertEquals(List.of("[FatalError] CF1: 存在以下取数项目已经被使用：加班工时，请确认后重试。"), infos(used));
        assertEquals("0", enable("hsbs_custfetchconfig", 501));

        // CF2's only item, 602, is disabled and so does not count as in use, which lets CF2 go
        // from "0" to "1".
        assertTrue(OperationRunner.run("""
                {"entity": "hsbs_custfetchconfig", "operation": "enable", "ids": [502]}""").isSuccess());
        assertEquals("1", enable("hsbs_custfetchconfig", 502));
    }

    @Test
    void custFetchConfigStatusRules() {
        // 503 is pending rather than enabled, so disabling it is refused, while 504 goes from "1"
        // to "0".
        OperationResult disable = OperationRunner.run("""
                {"entity": "hsbs_custfetchconfig", "operation": "disable", "ids": [503, 504]}""");
        assertEquals(List.of("[Error] CF3: 只能禁用已启用的数据。"), infos(disable));
        assertEquals("0", enable("hsbs_custfetchconfig", 504));

        // 503 is still pending and is deleted, while 504, disabled in the step before, is refused.
        OperationResult delete = OperationRunner.run("""
                {"entity": "hsbs_custfetchconfig", "operation": "delete", "ids": [503, 504]}""");
        assertEquals(List.of("[Error] CF4: 只有待启用的数据才可以删除，启用过的数据只能禁用。"), infos(delete));
        assertNull(EntityStore.find("hsbs_custfetchconfig", 503));
    }

    @Test
    void batchEnableIsRefusedAsAWhole() {
        for (String entity : List.of("hsbs_fetchconfig", "hsbs_custfetchconfig")) {
            // Each pair starts with a pending record and is followed by an enabled one: 401 and
            // 402, or 503 and 504.
            long first = entity.equals("hsbs_fetchconfig") ? 401 : 503;
            OperationResult result = OperationRunner.run("{\"entity\": \"" + entity + "\", \"operation\": \"enable\", \"ids\": ["
                    + first + ", " + (first + 1) + "]}");
            // Two ids in one enable request fail the whole operation with a single message, and
            // the pending first record keeps "10".
            assertFalse(result.isSuccess());
            assertEquals("不允许批量启用，请重新选择数据。", result.getMessage());
            assertEquals("10", enable(entity, first));
        }
    }
}
