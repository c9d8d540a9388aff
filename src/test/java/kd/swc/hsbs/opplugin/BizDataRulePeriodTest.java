/*
 * Drives save operations for business data rules, the bill parameter, attendance items and
 * calculation period types through OperationRunner against a store that is reset and seeded before
 * each test. Each test sends a JSON request and turns the returned validation infos into "[Level]
 * number: message" strings. It compares those strings in order, then reads persisted records back
 * through EntityStore or the salary parameter helper. A record that fails validation is expected
 * to stay unsaved while the rest of its batch is stored.
 */
package kd.swc.hsbs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.service.operation.OperationRunner;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;

/** Business data rules and bill parameters, attendance items, calculation period types. */
class BizDataRulePeriodTest {

    /**
     * Reset must come before seed so records and parameters from an earlier test cannot leak in.
     * Attendance item 651 with number A09 is what the number-change check relies on, and parameter
     * 1101 already holds allowimport.
     */
    @BeforeEach
    void setUp() {
        OperationRunner.reset();
        OperationRunner.seed("""
                {"lang": "zh_CN", "store": {
                 "hsbs_datatype": [{"id": 1010, "name": "数值"}, {"id": 1030, "name": "文本"}],
                 "bos_org": [{"id": 100, "number": "O1"}],
                 "hsbs_attbizitem": [{"id": 651, "number": "A09", "name": "迟到次数", "classification": "1", "enable": "1", "createorg": 100,
                   "datatype": 1010, "scalelimit": "0", "consumemethod": "5", "attitemtype": "1"}]},
                 "params": [{"id": 1101, "number": "bizdatabillparam", "values": {"allowimport": true}}]}
                """);
    }

    /**
     * The assertions compare the whole list, so an extra or reordered message fails a test even
     * when the expected texts are all present.
     */
    private static List<String> infos(OperationResult result) {
        return result.getValidateInfos().stream().map(Object::toString).collect(Collectors.toList());
    }

    @Test
    void ruleSaveChecksHeaderAndEntries() {
        // R01 is complete, R02's second entry has a fill mode but no rule configuration, and R03
        // has neither a match date type nor entries.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_bizdatarule", "operation": "save", "records": [
                 {"number": "R01", "matchdatetype": "1", "entryentity": [{"fillmode": "1", "bizobjruleconf": "{}"}]},
                 {"number": "R02", "matchdatetype": "2", "entryentity": [{"fillmode": "1", "bizobjruleconf": "{}"}, {"fillmode": "2"}]},
                 {"number": "R03"}]}
                """);
        // Entry rows are reported 1-based, so R02's second entry appears as row 2; R03 gets only
        // the header message.
        assertEquals(List.of("[Error] R02: 分录第2行：请填写“填写方式”和“业务对象规则配置”。", "[Error] R03: 请填写“匹配日期类型”。"), infos(result));
        // Only R01 is stored, so each error rejects its own record rather than the whole batch.
        assertEquals(1, EntityStore.all("hsbs_bizdatarule").size());
    }

    @Test
    void billParameterSaveStoresControlTypeInNode() {
        OperationRunner.run("""
                {"entity": "hsbs_bizdatabillparam", "operation": "save", "option": {"id": "1101"}, "records": [{"controltypegroup": "2"}]}
                """);
        // The saved field is merged into the existing parameter values, so the seeded allowimport
        // survives alongside controltypegroup.
        assertEquals(Map.of("allowimport", true, "controltypegroup", "2"), SWCSalaryParameterServiceHelper.getSalaryParam(1101L));
    }

    @Test
    void attendanceItemSaveChecksFieldsAndLockedStoredItem() {
        // A01 (id 652) is valid; A02 has a minimum of 10 above a maximum of 5; A03 is text yet
        // uses calculation method 5; the last record tries to renumber stored item 651 from A09 to
        // A19.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_attbizitem", "operation": "save", "option": {"save": "true"}, "records": [
                 {"id": 652, "number": "A01", "name": "加班时长", "classification": "1", "datatype": 1010, "inputminval": "0", "inputmaxval": "300.5",
                  "scalelimit": "1", "consumemethod": "5"},
                 {"number": "A02", "name": "出差天数", "classification": "1", "datatype": 1010, "inputminval": "10", "inputmaxval": "5",
                  "scalelimit": "1", "consumemethod": "5"},
                 {"number": "A03", "name": "请假类型", "classification": "1", "datatype": 1030, "datalength": 20, "consumemethod": "5"},
                 {"id": 651, "number": "A19"}]}
                """);
        // Messages carry the incoming number, so the refused renumbering is reported as A19 even
        // though the stored item keeps A09.
        assertEquals(List.of("[FatalError] A02: 最大输入值不可小于最小输入值。",
                "[FatalError] A03: 数据类型为文本、日期时，计算取值方式只能选择最新、最早。",
                "[FatalError] A19: 不可更新编码。"), infos(result));
        DynamicObject saved = EntityStore.find("hsbs_attbizitem", 652);
        // maxvalue is derived from the inputmaxval string "300.5", and isminvalnull stays "0"
        // because an input minimum of "0" still counts as filled.
        assertEquals("300.5", saved.getBigDecimal("maxvalue").toPlainString());
        assertEquals("0", saved.getString("isminvalnull"));
        assertEquals("A09", EntityStore.find("hsbs_attbizitem", 651).getString("number"));
    }

    @Test
    void periodTypeSaveSortsNumbersAndRefusesDuplicates() {
        // M01 builds each period number from prefix M, the year and month of its period date, and
        // a serial with serialnumber digits; D01 repeats the period name 一月 on both rows.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_calperiodtype", "operation": "save", "records": [
                 {"id": 311, "number": "M01", "periodnumberprefix": "M", "periodnumbersubject": "perioddate", "serialnumber": 2, "entryentity": [
                  {"perioddate": "2024-01-01", "startdate": "2024-01-01", "enddate": "2024-01-31"},
                  {"perioddate": "2024-02-01", "startdate": "2024-02-01", "enddate": "2024-02-29", "periodname": "二月"}]},
                 {"number": "D01", "periodnumbersubject": "startdate", "entryentity": [
                  {"perioddate": "2024-01-01", "startdate": "2024-01-01", "enddate": "2024-01-31", "periodname": "一月"},
                  {"perioddate": "2024-02-01", "startdate": "2024-02-01", "enddate": "2024-02-29", "periodname": "一月"}]}]}
                """);
        assertEquals(List.of("[Error] D01: D01：期间信息第1,2行， 期间名称重复: 一月。"), infos(result));
        List<String> rows = EntityStore.find("hsbs_calperiodtype", 311).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("periodnumber") + "/" + r.getString("periodname")).collect(Collectors.toList());
        // Worked: February gives M + 202402 + 01 = M20240201, the first two-digit serial of its
        // month. Rows come back latest first, and the January row with no period name takes its
        // period number as its name.
        assertEquals(List.of("M20240201/二月", "M20240101/M20240101"), rows);
    }

    @Test
    void periodNumberContinuesAfterNumberedRowsOfItsGroup() {
        // All three rows fall in January 2024; the first already carries H202401X1 and the third
        // has no start date.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_calperiodtype", "operation": "save", "records": [
                 {"id": 312, "number": "H01", "periodnumberprefix": "H", "periodnumbersubject": "perioddate", "periodnumbersuffix": "X", "serialnumber": 1,
                  "entryentity": [
                   {"perioddate": "2024-01-01", "startdate": "2024-01-01", "enddate": "2024-01-15", "periodnumber": "H202401X1"},
                   {"perioddate": "2024-01-01", "startdate": "2024-01-16", "enddate": "2024-01-31"},
                   {"perioddate": "2024-01-01", "enddate": "2024-01-10"}]}]}
                """);
        assertEquals(List.of(), infos(result));
        List<String> numbers = EntityStore.find("hsbs_calperiodtype", 312).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("periodnumber") + "/" + r.getString("periodname")).collect(Collectors.toList());
        // New serials continue the group after the existing 1, giving X2 and X3, with suffix X
        // between the month and a one-digit serial. Stored order puts the later start date first
        // and the row without a start date last.
        assertEquals(List.of("H202401X2/H202401X2", "H202401X1/H202401X1", "H202401X3/H202401X3"), numbers);
    }
}
