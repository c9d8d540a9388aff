/*
 * Runs platform operations through OperationRunner against records seeded into the in-memory
 * EntityStore, then checks stored field values and the validation messages. setUp lays down one
 * fixture for every test, and tests that need more seed on top of it before they run. The first
 * tests cover how enabling or disabling a tax group carries over to its categories, and how saving
 * a third-party tax field keeps some fields and trims others. The rest cover the rule that each
 * third-party logo may have only one enabled field map, across save, audit, enable and
 * confirmchange. They also show how turning on auditing for hsbs_trdtaxfieldmap narrows that rule.
 */
package kd.swc.hsbs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** Tax groups, third-party tax fields and their mappings. */
class TaxFieldTest {

    /**
     * Fixture: group 401 is disabled with categories 411 and 412 disabled, and group 402 is
     * enabled with 421. Under logo 502, map 561 is enabled and 562 disabled, both with status C.
     * Maps 563 and 564 are both enabled with status B under logo 503. Maps 565 and 566 carry boid
     * 561 and 562 and datastatus "0".
     */
    @BeforeEach
    void setUp() {
        OperationRunner.reset();
        OperationRunner.seed("""
                {"lang": "zh_CN", "store": {
                 "hsbs_taxgroup": [{"id": 401, "enable": "0"}, {"id": 402, "enable": "1"}],
                 "hsbs_taxcategory": [{"id": 411, "taxgroup": 401, "enable": "0"}, {"id": 412, "taxgroup": 401, "enable": "0"},
                                      {"id": 421, "taxgroup": 402, "enable": "1"}],
                 "hsbs_trdlogo": [{"id": 501, "number": "taxcloud"}, {"id": 502, "number": "other"}, {"id": 503, "number": "tp3"}],
                 "hsbs_trdtaxfieldmap": [
                  {"id": 561, "number": "M01", "trdlogo": 502, "status": "C", "enable": "1", "boid": 561},
                  {"id": 562, "number": "M02", "trdlogo": 502, "status": "C", "enable": "0", "boid": 562},
                  {"id": 563, "number": "M03", "trdlogo": 503, "status": "B", "enable": "1", "boid": 563},
                  {"id": 564, "number": "M04", "trdlogo": 503, "status": "B", "enable": "1", "boid": 564},
                  {"id": 565, "number": "M05", "trdlogo": 502, "status": "B", "enable": "1", "boid": 561, "datastatus": "0"},
                  {"id": 566, "number": "M06", "trdlogo": 502, "status": "B", "enable": "1", "boid": 562, "datastatus": "0"}]}}
                """);
    }

    /**
     * Turns each validate info into its string form, such as "[FatalError] N4: ...", so whole
     * message lists can be compared in order.
     */
    private static List<String> infos(OperationResult result) {
        return result.getValidateInfos().stream().map(Object::toString).collect(Collectors.toList());
    }

    /**
     * Reads the stored enable value of a record as the string "0" or "1" used in the fixture.
     */
    private static String enable(String entity, long id) {
        return EntityStore.find(entity, id).getString("enable");
    }

    /**
     * Tests call this after setUp, and their counts depend on seed adding to the store rather than
     * replacing it: 6 seeded maps plus 2 saved gives 8.
     */
    private static void auditOn() {
        OperationRunner.seed("""
                {"store": {"hbp_basedataconfig": [{"id": 9001, "entitynumber": "hsbs_trdtaxfieldmap", "isaudit": true}]}}
                """);
    }

    @Test
    void taxGroupEnableEnablesItsCategories() {
        assertTrue(OperationRunner.run("""
                {"entity": "hsbs_taxgroup", "operation": "enable", "ids": [401]}
                """).isSuccess());
        // Enabling group 401 turns the group and both of its disabled categories, 411 and 412, to
        // "1".
        assertEquals(List.of("1", "1", "1"), List.of(enable("hsbs_taxgroup", 401), enable("hsbs_taxcategory", 411), enable("hsbs_taxcategory", 412)));
    }

    @Test
    void taxGroupDisableDisablesOnlyItsCategories() {
        // Category 411 belongs to group 401 and is made enabled here. Disabling 402 can then be
        // shown to reach only 421, leaving 411 at "1".
        OperationRunner.seed("""
                {"store": {"hsbs_taxcategory": [{"id": 411, "enable": "1"}]}}
                """);
        assertTrue(OperationRunner.run("""
                {"entity": "hsbs_taxgroup", "operation": "disable", "ids": [402]}
                """).isSuccess());
        assertEquals(List.of("0", "0", "1"), List.of(enable("hsbs_taxgroup", 402), enable("hsbs_taxcategory", 421), enable("hsbs_taxcategory", 411)));
    }

    @Test
    void trdTaxFieldSaveRestoresLockedFieldsAndFormatsByDataType() {
        // Existing field 551, which the save below edits.
        OperationRunner.seed("""
                {"store": {"hsbs_trdtaxfield": [{"id": 551, "number": "F01", "trdlogo": 501, "taxcategories": [411], "accitem": 901,
                  "datatype": 1020, "datalength": 8, "dataprecision": 701, "dataround": 801, "currencyid": 601}]}}
                """);
        // Record 551 tries to change trdlogo, taxcategories, accitem and datatype. F02 to F04 are
        // new records with different datatype and datalength values.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_trdtaxfield", "operation": "save", "records": [
                 {"id": 551, "name": "收入额", "trdlogo": 502, "taxcategories": [412], "accitem": null, "datatype": 1010},
                 {"number": "F02", "datatype": 1030, "datalength": 350, "dataprecision": 701, "dataround": 801, "currencyid": 601, "accitem": 901},
                 {"number": "F03", "datatype": 1050, "datalength": 10, "dataprecision": 701, "dataround": 801, "currencyid": 601, "accitem": 901},
                 {"number": "F04", "datatype": 1010, "datalength": 18, "dataprecision": 701, "currencyid": 601}]}
                """);
        assertTrue(result.isSuccess());
        // Of the sent changes, only name reaches 551: trdlogo stays 501, taxcategories [411],
        // accitem 901 and datatype 1020. Its datalength goes from 8 to 0, and dataprecision no
        // longer appears in the print.
        assertEquals("{id=551, number=F01, name=收入额, trdlogo=501, taxcategories=[411], accitem=901, datatype=1020, datalength=0, "
                + "dataround=801, currencyid=601}", OperationRunner.print(EntityStore.find("hsbs_trdtaxfield", 551)).toString());
        // F02's datalength of 350 is cut to 200, and F03's 10 becomes 0. F04's 18 also becomes 0,
        // while F04 alone keeps dataprecision 701 in its print.
        assertEquals("number=F02, datatype=1030, datalength=200}", printed("F02"));
        assertEquals("number=F03, datatype=1050, datalength=0}", printed("F03"));
        assertEquals("number=F04, datatype=1010, datalength=0, dataprecision=701}", printed("F04"));
    }

    /**
     * Finds the saved record by number and drops everything before "number=", so the expected text
     * does not depend on the id that save assigns.
     */
    private static String printed(String number) {
        DynamicObject field = EntityStore.query("hsbs_trdtaxfield", new QFilter("number", "=", number).toArray(), null).get(0);
        String text = OperationRunner.print(field).toString();
        return text.substring(text.indexOf("number="));
    }

    @Test
    void trdTaxFieldMapSaveKeepsOneEnabledMapPerThirdParty() {
        // Only N1 has a submittaxmapentry row. N2 shares logo 502 with the enabled seeded map 561.
        // N3 is disabled, and N4 shares logo 501 with N1 in the same batch.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_trdtaxfieldmap", "operation": "save", "records": [
                 {"number": "N1", "trdlogo": 501, "submittaxmapentry": [{"trdtaxfield": 0}]},
                 {"number": "N2", "trdlogo": 502},
                 {"number": "N3", "trdlogo": 501, "enable": "0"},
                 {"number": "N4", "trdlogo": 501}]}
                """);
        // Duplicate-logo errors come first (N4 against N1, N2 against 561), then empty-entry
        // errors for N3 and N4. N3 escapes the duplicate check because it is disabled.
        assertEquals(List.of("[FatalError] N4: 保存失败，存在相同第三方标识且使用状态为“可用”的数据。",
                "[FatalError] N2: 保存失败，存在相同第三方标识且使用状态为“可用”的数据。",
                "[FatalError] N3: 保存失败，提交税局字段映射分录不能为空。",
                "[FatalError] N4: 保存失败，提交税局字段映射分录不能为空。"), infos(result));
        // Only N1 is stored: 6 seeded maps + 1 = 7.
        assertEquals(7, EntityStore.all("hsbs_trdtaxfieldmap").size());
    }

    @Test
    void trdTaxFieldMapSaveSkipsTheChecksWhenAuditIsOn() {
        auditOn();
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_trdtaxfieldmap", "operation": "save", "records": [{"number": "N1", "trdlogo": 501}, {"number": "N2", "trdlogo": 502}]}
                """);
        // The message shows the collected infos if the save fails.
        assertTrue(result.isSuccess(), infos(result).toString());
        // With auditing on, both N1 and N2 are stored despite N2's logo clash, giving 6 + 2 = 8.
        assertEquals(8, EntityStore.all("hsbs_trdtaxfieldmap").size());
    }

    @Test
    void trdTaxFieldMapAuditRefusesSecondMapOfAThirdParty() {
        // Maps 563 and 564 share logo 503 and are both enabled, so within one audit batch the
        // first passes and the second is refused.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_trdtaxfieldmap", "operation": "audit", "ids": [563, 564]}
                """);
        assertEquals(List.of("[FatalError] M04: 审核失败，存在相同第三方标识且使用状态为“可用”的数据。"), infos(result));
        // The refused map keeps its status: 563 becomes C, while 564 stays B.
        assertEquals(List.of("C", "B"), List.of(EntityStore.find("hsbs_trdtaxfieldmap", 563).getString("status"),
                EntityStore.find("hsbs_trdtaxfieldmap", 564).getString("status")));
    }

    @Test
    void withAuditOnOnlyAuditedEnabledMapsClash() {
        auditOn();
        // 563 now passes because its clashing map 564 has status B, not audited. Map 565 is
        // refused against the audited, enabled map 561, even though 565's boid is 561.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_trdtaxfieldmap", "operation": "audit", "ids": [563, 565]}
                """);
        assertEquals(List.of("[FatalError] M05: 审核失败，存在相同第三方标识且数据状态为“已审核”、使用状态为“可用”的数据。"), infos(result));
        // Map 562 has status C but is disabled, and it clashes with the audited, enabled map 561.
        result = OperationRunner.run("""
                {"entity": "hsbs_trdtaxfieldmap", "operation": "enable", "ids": [562]}
                """);
        assertEquals(List.of("[FatalError] M02: 启用失败，存在相同第三方标识且数据状态为“已审核”、使用状态为“可用”的数据。"), infos(result));
        // Map 566 (boid 562) clashes with 561 in the same way, with the message for the audit-on
        // rule.
        result = OperationRunner.run("""
                {"entity": "hsbs_trdtaxfieldmap", "operation": "confirmchange", "ids": [566]}
                """);
        assertEquals(List.of("[FatalError] M06: 变更失败，存在相同第三方标识且数据状态为“已审核”、使用状态为“可用”的数据。"), infos(result));
    }

    @Test
    void trdTaxFieldMapEnableRefusesWhileAnotherMapIsEnabled() {
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_trdtaxfieldmap", "operation": "enable", "ids": [562]}
                """);
        // Map 561 is enabled under the same logo, so enabling 562 is refused.
        assertEquals(List.of("[FatalError] M02: 启用失败，存在相同第三方标识且使用状态为“可用”的数据。"), infos(result));
        // Disabling 561 removes the only clash, so the second attempt succeeds.
        OperationRunner.seed("""
                {"store": {"hsbs_trdtaxfieldmap": [{"id": 561, "enable": "0"}]}}
                """);
        assertTrue(OperationRunner.run("""
                {"entity": "hsbs_trdtaxfieldmap", "operation": "enable", "ids": [562]}
                """).isSuccess());
        assertEquals("1", enable("hsbs_trdtaxfieldmap", 562));
    }

    @Test
    void trdTaxFieldMapConfirmChangeIgnoresItsOwnVersions() {
        // Map 565 passes even though 561 is enabled under logo 502, because 565's boid is 561.
        assertTrue(OperationRunner.run("""
                {"entity": "hsbs_trdtaxfieldmap", "operation": "confirmchange", "ids": [565]}
                """).isSuccess());
        // Map 566 has boid 562, so the enabled map 561 still counts against it and the change is
        // refused.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_trdtaxfieldmap", "operation": "confirmchange", "ids": [566]}
                """);
        assertEquals(List.of("[FatalError] M06: 变更失败，存在相同第三方标识且使用状态为“可用”的数据。"), infos(result));
    }
}
