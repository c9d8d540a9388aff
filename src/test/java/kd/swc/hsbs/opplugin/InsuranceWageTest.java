/*
 * Runs operations on insurance base fetch configurations, insurance item mapping schemes, average
 * social wage and minimum wage standards, and policy regions. Each request goes through
 * OperationRunner against the EntityStore rows, and the test then checks the validation messages
 * and the stored rows. Every test starts from the rows that seed() writes after a reset, and some
 * tests add rows with seedConfigs or seedSchemes before they run. The messages are compared as
 * ordered lists of "[Level] number: text" strings, so the order in which the checks report is part
 * of each expectation.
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
import kd.bos.service.operation.OperationRunner;

/** Insurance base fetch configurations, insurance item mapping schemes, wage policies. */
class InsuranceWageTest {

    /**
     * Expected after the record number when another audited, enabled scheme exists for the same
     * organisation and country. For example, row 801 (org 10, China) blocks row 802 (org 10,
     * China) but not row 803 (org 11).
     */
    private static final String SCHEME_EXISTS = "无法操作。已存在相同国家/地区下已审核可用的社保项目映射方案。请检查算发薪管理组织是否相同。";
    /**
     * Expected after the record number when another enabled config already has the same create
     * org, country and base fetch item. Config 601 (org 10, country 1000001, item 301) is the row
     * that most of the tests collide with.
     */
    private static final String CFG_EXISTS = "无法操作。已存在相同创建组织、国家/地区和基数提取项目的可用险种基数提取配置。";

    /**
     * Resetting before seeding means each test sees only these rows. Accumulators 401 and 402
     * belong to different orgs in the same country, and 403 belongs to another country. The org
     * and country mismatch cases below depend on this. Region 1201 lists Beijing and Tianjin,
     * while region 1202 lists no divisions.
     */
    @BeforeEach
    void seed() {
        OperationRunner.reset();
        OperationRunner.seed("""
            {"lang": "zh_CN", "store": {
              "bos_org": [{"id": 10, "name": "集团"}, {"id": 11, "name": "分公司"}],
              "hsbs_country": [{"id": 1000001, "name": "中国"}, {"id": 1000002, "name": "新加坡"}],
              "hsbs_basefetchitem": [{"id": 301, "name": "社保基数"}, {"id": 302, "name": "公积金基数"}],
              "hsbs_accumulator": [{"id": 401, "createorg": 10, "country": 1000001}, {"id": 402, "createorg": 11, "country": 1000001},
                                   {"id": 403, "createorg": 10, "country": 1000002}],
              "hsbs_standarditem": [{"id": 501, "name": "月工资", "country": 1000001}],
              "hsbs_salaryitem": [{"id": 701, "name": "养老保险个人"}, {"id": 702, "name": "医疗保险个人"}],
              "hsbs_admindivision": [{"id": 1101, "name": "北京市"}, {"id": 1102, "name": "天津市"}, {"id": 1103, "name": "河北省"}],
              "hsbs_policyregion": [{"id": 1201, "number": "R01", "name": "京津", "admindivision": [1101, 1102]}, {"id": 1202, "number": "R02"}],
              "hsbs_insurbasefetchcfg": [{"id": 601, "number": "CFG01", "name": "集团社保基数", "createorg": 10, "country": 1000001,
                "basefetchitem": 301, "fetchsrc": "accumulator", "accumulator": 401, "status": "C", "enable": "1", "boid": 601}]}}""");
    }

    /**
     * Keeps the order of the validate infos, so one assertion checks the level, the record number
     * and the text together.
     */
    private static List<String> messages(OperationResult result) {
        return result.getValidateInfos().stream().map(Object::toString).collect(Collectors.toList());
    }

    /**
     * Returns the first stored row with that number, or null. A null result is how the tests show
     * that a refused record was not saved.
     */
    private static DynamicObject byNumber(String entity, String number) {
        return EntityStore.all(entity).stream().filter(r -> number.equals(r.getString("number"))).findFirst().orElse(null);
    }

    /**
     * Adds five configs beside 601. Rows 602 and 604 are submitted (B) under org 10 with
     * accumulator 401, and 604 repeats 601's item 301. Row 603 is org 11 but uses org 10's
     * accumulator 401. Row 605 is audited with no enable value. Row 606 is audited but disabled,
     * with the same org, country and item as 601.
     */
    private static void seedConfigs() {
        OperationRunner.seed("""
            {"store": {"hsbs_insurbasefetchcfg": [
              {"id": 602, "number": "CFG02", "name": "a", "createorg": 10, "country": 1000001, "basefetchitem": 302, "fetchsrc": "accumulator", "accumulator": 401, "status": "B", "enable": "1", "boid": 602},
              {"id": 603, "number": "CFG03", "name": "b", "createorg": 11, "country": 1000001, "basefetchitem": 302, "fetchsrc": "accumulator", "accumulator": 401, "status": "B", "enable": "1", "boid": 603},
              {"id": 604, "number": "CFG04", "name": "c", "createorg": 10, "country": 1000001, "basefetchitem": 301, "fetchsrc": "accumulator", "accumulator": 401, "status": "B", "enable": "1", "boid": 604},
              {"id": 605, "number": "CFG05", "name": "d", "createorg": 11, "country": 1000001, "basefetchitem": 301, "fetchsrc": "standarditem", "standarditem": 501, "status": "C", "boid": 605},
              {"id": 606, "number": "CFG06", "name": "e", "createorg": 10, "country": 1000001, "basefetchitem": 301, "fetchsrc": "accumulator", "accumulator": 401, "status": "C", "enable": "0", "boid": 606}]}}""");
    }

    /**
     * Only CFG02 is valid. CFG04 is set in Singapore with standard item 501 from China, so it
     * fails twice. CFG06 picks accumulator 403 from another country. CFG10 chooses the
     * standard-item source but gives no standard item.
     */
    @Test
    void baseFetchCfgSave() {
        OperationResult result = OperationRunner.run("""
            {"entity": "hsbs_insurbasefetchcfg", "operation": "save", "records": [
              {"number": "CFG02", "name": "集团公积金基数", "createorg": 10, "country": 1000001, "basefetchitem": 302,
               "fetchsrc": "accumulator", "accumulator": 401, "standarditem": 501},
              {"number": "CFG04", "name": "新加坡", "createorg": 11, "country": 1000002, "basefetchitem": 302, "fetchsrc": "standarditem", "standarditem": 501},
              {"number": "CFG06", "name": "错国家累计器", "createorg": 11, "country": 1000001, "basefetchitem": 302, "fetchsrc": "accumulator", "accumulator": 403},
              {"number": "CFG10", "name": "无来源", "createorg": 11, "country": 1000001, "basefetchitem": 301, "fetchsrc": "standarditem"}]}""");
        // For CFG04 the country message comes before the standard-item mismatch, and every failure
        // here is a FatalError.
        assertEquals(List.of("[FatalError] CFG04: 国家/地区只能为“中国”。", "[FatalError] CFG04: “标准计算项”的国家/地区与当前国家/地区不一致。",
                "[FatalError] CFG06: “累计器”的国家/地区与当前国家/地区不一致。", "[FatalError] CFG10: 请填写“标准计算项”。"), messages(result));
        DynamicObject saved = byNumber("hsbs_insurbasefetchcfg", "CFG02");
        // With the accumulator source, the standard item sent alongside is dropped. A new record
        // starts in status A.
        assertEquals(401L, saved.getLong("accumulator.id"));
        assertNull(saved.get("standarditem"));
        assertEquals("A", saved.getString("status"));
        // CFG06 carried a FatalError, and it is absent from the store afterwards.
        assertNull(byNumber("hsbs_insurbasefetchcfg", "CFG06"));
    }

    @Test
    void baseFetchCfgMandatoryOrgLockedFieldsAndDuplicates() {
        OperationResult saved = OperationRunner.run("""
            {"entity": "hsbs_insurbasefetchcfg", "operation": "save", "records": [
              {"number": "CFG07", "name": "别组织累计器", "createorg": 10, "country": 1000001, "basefetchitem": 302, "fetchsrc": "accumulator", "accumulator": 402},
              {"number": "CFG08", "name": "无国家", "createorg": 10, "basefetchitem": 302, "fetchsrc": "standarditem", "standarditem": 501},
              {"number": "CFG09", "name": "重复", "createorg": 10, "country": 1000001, "basefetchitem": 301, "fetchsrc": "accumulator", "accumulator": 401}]}""");
        // CFG07 uses accumulator 402, which belongs to org 11, under org 10. CFG08 lacks a
        // country, and the message names the raw field key. CFG09 repeats 601's org, country and
        // item 301. The mandatory-field and duplicate failures are Errors, while the org mismatch
        // is a FatalError.
        assertEquals(List.of("[FatalError] CFG07: 所选累计器与创建组织不一致，请重新选择。", "[Error] CFG08: 请填写“country”。",
                "[Error] CFG09: " + CFG_EXISTS), messages(saved));
        // number is locked only on a change of a version; basefetchitem always
        OperationResult changed = OperationRunner.run("""
            {"entity": "hsbs_insurbasefetchcfg", "operation": "changesave", "records": [{"id": 601, "number": "CFG01X"}]}""");
        // The message is reported under the new number CFG01X, not the stored CFG01.
        assertEquals(List.of("[Error] CFG01X: “number”不允许修改。"), messages(changed));
        OperationResult moved = OperationRunner.run("""
            {"entity": "hsbs_insurbasefetchcfg", "operation": "save", "records": [{"id": 601, "number": "CFG01X", "basefetchitem": 302}]}""");
        // This save changes both number and item, yet only basefetchitem is reported.
        assertEquals(List.of("[Error] CFG01X: “basefetchitem”不允许修改。"), messages(moved));
        // confirmchange lets a name edit through and writes it to row 601.
        assertTrue(OperationRunner.run("""
            {"entity": "hsbs_insurbasefetchcfg", "operation": "confirmchange", "records": [{"id": 601, "name": "变更"}]}""").isSuccess());
        assertEquals("变更", EntityStore.find("hsbs_insurbasefetchcfg", 601).getString("name"));
    }

    /**
     * Row 602 (org 10, item 302) clashes with nothing and becomes audited. Row 603 fails the
     * accumulator org check and stays B. Row 604 duplicates 601 and fails, even though it is only
     * being audited.
     */
    @Test
    void baseFetchCfgAudit() {
        seedConfigs();
        OperationResult result = OperationRunner.run("""
            {"entity": "hsbs_insurbasefetchcfg", "operation": "audit", "ids": [602, 603, 604]}""");
        assertEquals(List.of("[Error] CFG03: 累计器的创建组织与当前创建组织不一致。", "[Error] CFG04: " + CFG_EXISTS), messages(result));
        assertEquals("C", EntityStore.find("hsbs_insurbasefetchcfg", 602).getString("status"));
        assertEquals("B", EntityStore.find("hsbs_insurbasefetchcfg", 603).getString("status"));
    }

    /**
     * Row 605 (org 11, item 301) matches no other enabled config and becomes enabled. Row 606 has
     * 601's org, country and item 301, so it stays at "0".
     */
    @Test
    void baseFetchCfgEnable() {
        seedConfigs();
        OperationResult result = OperationRunner.run("""
            {"entity": "hsbs_insurbasefetchcfg", "operation": "enable", "ids": [605, 606]}""");
        assertEquals(List.of("[Error] CFG06: " + CFG_EXISTS), messages(result));
        assertEquals("1", EntityStore.find("hsbs_insurbasefetchcfg", 605).getString("enable"));
        assertEquals("0", EntityStore.find("hsbs_insurbasefetchcfg", 606).getString("enable"));
    }

    /**
     * Takes comma-joined scheme objects, as built by scheme(), and writes them into the mapping
     * scheme store.
     */
    private static void seedSchemes(String schemes) {
        OperationRunner.seed("{\"store\": {\"hsbs_insurproscheme\": [" + schemes + "]}}");
    }

    /**
     * The number is "P" followed by the id, so P802 in a message refers to row 802. boid is passed
     * separately, which lets two rows share one boid.
     */
    private static String scheme(long id, long org, long country, String status, String enable, long boid) {
        return String.format("{\"id\": %d, \"number\": \"P%d\", \"org\": %d, \"country\": %d, \"status\": \"%s\", \"enable\": \"%s\", \"boid\": %d}",
                id, id, org, country, status, enable, boid);
    }

    /**
     * Row 801 (audited, enabled, org 10, China) is the row every clash below refers to. Enabling
     * 802 (same org and country) fails, while enabling 803 (org 11) passes. Auditing 804
     * (Singapore) passes, while auditing 805 (org 10, China) fails. In confirmchange, 801 does not
     * clash with itself, but 805 still clashes with 801.
     */
    @Test
    void mappingSchemeEnableAuditConfirmChange() {
        seedSchemes(String.join(",", scheme(801, 10, 1000001, "C", "1", 801), scheme(802, 10, 1000001, "C", "0", 802),
                scheme(803, 11, 1000001, "C", "0", 803), scheme(804, 11, 1000002, "B", "1", 804), scheme(805, 10, 1000001, "B", "1", 805)));
        OperationResult enabled = OperationRunner.run("""
            {"entity": "hsbs_insurproscheme", "operation": "enable", "ids": [802, 803]}""");
        assertEquals(List.of("[Error] P802: " + SCHEME_EXISTS), messages(enabled));
        assertEquals("1", EntityStore.find("hsbs_insurproscheme", 803).getString("enable"));
        OperationResult audited = OperationRunner.run("""
            {"entity": "hsbs_insurproscheme", "operation": "audit", "ids": [804, 805]}""");
        assertEquals(List.of("[Error] P805: " + SCHEME_EXISTS), messages(audited));
        assertEquals("C", EntityStore.find("hsbs_insurproscheme", 804).getString("status"));
        OperationResult changed = OperationRunner.run("""
            {"entity": "hsbs_insurproscheme", "operation": "confirmchange", "records": [{"id": 801, "name": "变更"}, {"id": 805, "name": "变更"}]}""");
        assertEquals(List.of("[Error] P805: " + SCHEME_EXISTS), messages(changed));
        assertEquals("变更", EntityStore.find("hsbs_insurproscheme", 801).getString("name"));
    }

    @Test
    void mappingSchemeSave() {
        seedSchemes(scheme(801, 10, 1000001, "C", "1", 801));
        OperationResult result = OperationRunner.run("""
            {"entity": "hsbs_insurproscheme", "operation": "save", "records": [
              {"number": "P11", "org": 10, "country": 1000002, "entryentity": [{"salaryitem": 701}, {"salaryitem": 702}]},
              {"number": "P12", "org": 10, "country": 1000001, "entryentity": [{"salaryitem": 701}]},
              {"number": "P13", "org": 11, "country": 1000001, "entryentity": [{"salaryitem": 701}, {"salaryitem": 702}, {"salaryitem": 701}]}]}""");
        // P13 maps salary item 701 twice, and that message comes before P12's clash with 801. P11
        // is set in Singapore and saves with both of its entries.
        assertEquals(List.of("[Error] P13: 薪酬项目“养老保险个人”重复，同一薪酬项目只能映射一次。", "[Error] P12: " + SCHEME_EXISTS), messages(result));
        assertEquals(2, byNumber("hsbs_insurproscheme", "P11").getDynamicObjectCollection("entryentity").size());
        assertNull(byNumber("hsbs_insurproscheme", "P12"));
    }

    /**
     * Marking the scheme entity with isaudit true in hbp_basedataconfig lets P12 save even though
     * it repeats 801's org and country. Passing status C as an option brings the clash back, as
     * P14 shows.
     */
    @Test
    void mappingSchemeSaveCheckedOnlyWithoutAuditOrWithStatusC() {
        seedSchemes(scheme(801, 10, 1000001, "C", "1", 801));
        OperationRunner.seed("""
            {"store": {"hbp_basedataconfig": [{"id": 901, "entitynumber": "hsbs_insurproscheme", "isaudit": true}]}}""");
        assertTrue(OperationRunner.run("""
            {"entity": "hsbs_insurproscheme", "operation": "save", "records": [{"number": "P12", "org": 10, "country": 1000001}]}""").isSuccess());
        OperationResult result = OperationRunner.run("""
            {"entity": "hsbs_insurproscheme", "operation": "save", "option": {"status": "C"}, "records": [{"number": "P14", "org": 10, "country": 1000001}]}""");
        assertEquals(List.of("[Error] P14: " + SCHEME_EXISTS), messages(result));
    }

    @Test
    void mappingSchemeBatchCountsOnlyOtherSchemesTakingPart() {
        // a saved (A) scheme beside a submitted one; another version (same boid) of the scheme being enabled
        seedSchemes(String.join(",", scheme(811, 11, 1000002, "B", "1", 811), scheme(812, 11, 1000002, "A", "1", 812),
                scheme(813, 10, 1000002, "C", "0", 813), scheme(814, 10, 1000002, "C", "1", 813)));
        // Rows 811 (B) and 812 (A) share org 11 and Singapore. No message comes back, and 811 ends
        // audited.
        OperationResult audited = OperationRunner.run("""
            {"entity": "hsbs_insurproscheme", "operation": "audit", "ids": [811, 812]}""");
        assertEquals(List.of(), messages(audited));
        assertEquals("C", EntityStore.find("hsbs_insurproscheme", 811).getString("status"));
        // Rows 813 and 814 share boid 813. Enabling them together gives no message, and 813 ends
        // enabled.
        OperationResult enabled = OperationRunner.run("""
            {"entity": "hsbs_insurproscheme", "operation": "enable", "ids": [813, 814]}""");
        assertEquals(List.of(), messages(enabled));
        assertEquals("1", EntityStore.find("hsbs_insurproscheme", 813).getString("enable"));
    }

    /**
     * Shared by both wage tests. A page save adds X1–X3 for 2023 under region 1201. An import save
     * then resaves row 1301 and adds Y1 and Y2 for 2022. The extra text is appended to every
     * record except 1301 and Y2.
     */
    private static String wageRuns(String entity, String extra) {
        OperationResult page = OperationRunner.run(String.format("""
            {"entity": "%1$s", "operation": "save", "option": {"operationSource": "operationSourcePage"}, "records": [
              {"number": "X1", "admindivision": 1102, "policyregion": 1201, "policyyear": "2023-01-01"%2$s},
              {"number": "X2", "admindivision": 1101, "policyregion": 1201, "policyyear": "2023-01-01"%2$s},
              {"number": "X3", "admindivision": 1102, "policyregion": 1201, "policyyear": "2023-01-01"%2$s}]}""", entity, extra));
        // The page save copies the name from admin division 1102 and sets datasource to "1".
        assertEquals("天津市", byNumber(entity, "X1").getString("name"));
        assertEquals("1", byNumber(entity, "X1").getString("datasource"));
        OperationResult imported = OperationRunner.run(String.format("""
            {"entity": "%1$s", "operation": "save", "option": {"operationSource": "operationSourceImport"}, "records": [
              {"id": 1301, "name": "旧名", "policyregion": 1202},
              {"number": "Y1", "admindivision": 1103, "policyregion": 1202, "policyyear": "2022-01-01"%2$s},
              {"number": "Y2", "admindivision": 1102, "policyyear": "2022-01-01"}]}""", entity, extra));
        DynamicObject resaved = EntityStore.find(entity, 1301);
        // Row 1301 was seeded with Beijing (1101), so its name is taken from that division. Its
        // region becomes 1201, the region that lists 1101, and the 1202 sent in the import is
        // replaced.
        assertEquals("北京市", resaved.getString("name"));
        assertEquals(1201L, resaved.getLong("policyregion.id"));
        // Y1 is in Hebei (1103), which region 1202 does not list, so the region is cleared.
        assertNull(byNumber(entity, "Y1").get("policyregion"));
        // Joins the page messages, a newline and the import messages. An empty import part
        // therefore still leaves a trailing newline after the page messages.
        return String.join("\n", messages(page)) + "\n" + String.join("\n", messages(imported));
    }

    /**
     * Row 1301 already holds Beijing for 2023. X1 is the first Tianjin record and saves. X3
     * repeats Tianjin 2023 within the same batch, and X2 repeats the stored Beijing row. X3 is
     * reported before X2.
     */
    @Test
    void avgSocialWageSave() {
        OperationRunner.seed("""
            {"store": {"hsbs_avgsocialwage": [{"id": 1301, "number": "W01", "admindivision": 1101, "policyyear": "2023-01-01"}]}}""");
        // The import run adds no message, so the expected text ends with the newline that follows
        // the page messages.
        assertEquals("""
            [FatalError] X3: 行政区划天津市已存在2023年的社平工资标准，不可重复新增。
            [FatalError] X2: 行政区划北京市已存在2023年的社平工资标准，不可重复新增。
            """, wageRuns("hsbs_avgsocialwage", ""));
        // Y2 came with no region and is given 1201, the region that lists Tianjin.
        assertEquals(1201L, byNumber("hsbs_avgsocialwage", "Y2").getLong("policyregion.id"));
    }

    @Test
    void minWageStdSave() {
        OperationRunner.seed("""
            {"store": {"hsbs_minwagestd": [{"id": 1301, "number": "M01", "admindivision": 1101, "policyyear": "2023-01-01", "minmonthwage": 2420}]}}""");
        // The clash message names the policy region 京津, but the same records fail as in the
        // average wage test: X2 clashes with stored row 1301, and X3 clashes with X1. Every record
        // except 1301 and Y2 gets minhourwage 24. Y2 has neither wage and fails, so the text ends
        // with no newline.
        assertEquals("""
            [FatalError] X3: 行政区划所属的政策地区京津下，已存在2023年的政策数据，不可重复新增。
            [FatalError] X2: 行政区划所属的政策地区京津下，已存在2023年的政策数据，不可重复新增。
            [FatalError] Y2: 请填写“最低月工资”或“最低小时工资”。""", wageRuns("hsbs_minwagestd", ", \"minhourwage\": 24"));
        assertNull(byNumber("hsbs_minwagestd", "Y2"));
    }

    @Test
    void policyRegionUpdateData() {
        // updatedata rewrites the divisions of the existing row 1202 by id and creates R03 by
        // number.
        OperationResult result = OperationRunner.run("""
            {"entity": "hsbs_policyregion", "operation": "updatedata", "records": [
              {"id": 1202, "name": "华北", "admindivision": [1103]}, {"number": "R03", "name": "直辖市", "admindivision": [1101]}]}""");
        assertTrue(result.isSuccess());
        // The multi-select division entries are read back through their fbasedataid_id field.
        assertEquals(1103L, EntityStore.find("hsbs_policyregion", 1202).getDynamicObjectCollection("admindivision").get(0).getLong("fbasedataid_id"));
        assertEquals("直辖市", byNumber("hsbs_policyregion", "R03").getString("name"));
    }
}
