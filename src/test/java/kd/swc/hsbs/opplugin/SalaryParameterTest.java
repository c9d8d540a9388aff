/*
 * Saves each salary parameter form through OperationRunner, with an option id naming a parameter
 * node, then reads the node back through SWCSalaryParameterServiceHelper.getSalaryParam. The seed
 * fills every node from 2001 to 2021 with {kept: x}. Whether kept survives shows whether a form
 * merges into the stored map, copies all of its fields, or stores a fresh map. Further tests cover
 * forms that salary item save or audit read, rules shared by the forms, and the salary slip
 * encryption level. That last form also empties slip tables, updates status rows and sets cancel
 * flags in SWCAppCache.
 */
package kd.swc.hsbs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.service.operation.OperationRunner;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDbUtil;

/** The salary parameter forms, each saved into the node named by the option id. */
class SalaryParameterTest {
    /**
     * The marker stored in every seeded node.
     */
    private static final String KEPT = "{\"kept\": \"x\"}";

    @BeforeEach
    void seed() {
        OperationRunner.reset();
        // Builds a params array of 21 nodes, ids 2001 to 2021. Each is numbered "p" plus its id
        // and holds the KEPT map.
        StringBuilder params = new StringBuilder("{\"params\": [");
        for (int id = 2001; id <= 2021; id++) {
            // A comma goes before every entry except id 2001, which keeps the JSON array valid.
            params.append(id == 2001 ? "" : ",").append("{\"id\": ").append(id).append(", \"number\": \"p").append(id).append("\", \"values\": ").append(KEPT).append('}');
        }
        OperationRunner.seed(params.append("]}").toString());
    }

    private static OperationResult run(String entity, String option, String record) {
        // The option is inserted as raw JSON, so "{}" sends a save with no node id.
        return OperationRunner.run("{\"entity\": \"" + entity + "\", \"operation\": \"save\", \"option\": " + option + ", \"records\": [" + record + "]}");
    }

    /** Saves the form into the node and returns the node's map afterwards. */
    private static Map<String, Object> save(String entity, long nodeId, String record) {
        // The node id is passed as a string inside the option. A failed save stops the test and
        // lists its messages.
        OperationResult result = run(entity, "{\"id\": \"" + nodeId + "\"}", record);
        assertTrue(result.isSuccess(), messages(result).toString());
        return SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
    }

    private static List<String> messages(OperationResult result) {
        return result.getValidateInfos().stream().map(Object::toString).collect(Collectors.toList());
    }

    // Forms that merge their keys into the stored map: other keys stay.

    @Test
    void adjFetchCfgParam() {
        // The stored map gains selectlevel and keeps the seeded "kept" entry.
        assertEquals(Map.of("selectlevel", "2", "kept", "x"), save("hsbs_adjfetchcfgparam", 2001, "{\"selectlevel\": \"2\"}"));
    }

    @Test
    void financeParam() {
        assertEquals(Map.of("enablefinance", true, "targetsystem", "gl", "method", "1", "kept", "x"),
                save("hsbs_financeparam", 2003, "{\"enablefinance\": true, \"targetsystem\": \"gl\", \"method\": \"1\"}"));
    }

    @Test
    void paySubjectParam() {
        assertEquals(Map.of("needlaw", true, "kept", "x"), save("hsbs_paysubjectparam", 2005, "{\"needlaw\": true}"));
    }

    @Test
    void perBankCardParam() {
        assertEquals(Map.of("needaudit", true, "needupdateset", true, "kept", "x"),
                save("hsbs_perbankcardparam", 2006, "{\"needaudit\": true, \"needupdateset\": true}"));
    }

    @Test
    void resultCoverParam() {
        assertEquals(Map.of("isenable", true, "kept", "x"), save("hsbs_resultcoverparam", 2007, "{\"isenable\": true}"));
    }

    @Test
    void transParam() {
        assertEquals(Map.of("isenable", true, "kept", "x"), save("hsbs_transparam", 2016, "{\"isenable\": true}"));
    }

    @Test
    void wtcInteCfgParam() {
        // The form key isenablewtcinte is stored as enableWtcInte, and the scheme string "2" comes
        // back as the integer 2.
        assertEquals(Map.of("enableWtcInte", true, "scheme", 2, "kept", "x"),
                save("hsbs_wtcintecfgparam", 2017, "{\"isenablewtcinte\": true, \"scheme\": \"2\"}"));
    }

    @Test
    void sinsurCalPayerParam() {
        assertEquals(Map.of("welfarepayerdependon", "2", "kept", "x"), save("hsbs_sinsurcalpayerparam", 2020, "{\"welfarepayerdependon\": \"2\"}"));
    }

    // Forms that copy every field of the form (the record's id included).

    @Test
    void salarySlipQueryParam() {
        // An "id" of 0L is expected because the new record's id is copied along with the other
        // fields.
        assertEquals(Map.of("needpassword", true, "querymonths", 6, "id", 0L, "kept", "x"),
                save("hsbs_salaryslipqueryparam", 2012, "{\"needpassword\": true, \"querymonths\": 6}"));
    }

    @Test
    void singleParamBase() {
        assertEquals(Map.of("isenable", true, "remark", "r", "id", 0L, "kept", "x"),
                save("hsbs_singleparam", 2015, "{\"isenable\": true, \"remark\": \"r\"}"));
    }

    @Test
    void hsbsParam() {
        assertEquals(Map.of("isenable", true, "remark", "h", "id", 0L, "kept", "x"),
                save("hsbs_hsbsparam", 2018, "{\"isenable\": true, \"remark\": \"h\"}"));
    }

    @Test
    void sinSurRePayDetParam() {
        assertEquals(Map.of("enablerepaydet", true, "id", 0L, "kept", "x"), save("hsbs_sinsurrepaydetparam", 2019, "{\"enablerepaydet\": true}"));
    }

    @Test
    void taxUnitParam() {
        assertEquals(Map.of("taxunitcontrol", true, "id", 0L, "kept", "x"), save("hsbs_taxunitparam", 2021, "{\"taxunitcontrol\": true}"));
    }

    // Forms that store a new map of their own keys only.

    @Test
    void enableCostParam() {
        OperationRunner.seed("{\"store\": {\"hsbs_costcalset\": [{\"id\": 501, \"number\": \"C1\"}, {\"id\": 502, \"number\": \"C2\"}]}}");
        // isenablecostradio is stored as enableCost. The entry rows become a map from cost set id
        // to its isorgcontrol flag, and "kept" is gone.
        assertEquals(Map.of("enableCost", true, "costorgcontrol", false, "costorgcontrolinfo", Map.of(501L, true, 502L, false)),
                save("hsbs_enablecostparam", 2002, "{\"isenablecostradio\": true, \"entryentity\": ["
                        + "{\"costcalset\": 501, \"isorgcontrol\": true}, {\"costcalset\": 502, \"isorgcontrol\": false}]}"));
    }

    @Test
    void itemGroupControlParam() {
        assertEquals(Map.of("enablecontrol", true), save("hsbs_itemgroupcontrolparam", 2004, "{\"enablecontrol\": true}"));
    }

    @Test
    void salaryCalBatchParam() {
        // The keys come back in camel case, and the counts stay strings.
        assertEquals(Map.of("threadDealCount", "4", "batchCount", "500"),
                save("hsbs_salarycalbatchparam", 2008, "{\"threaddealcount\": \"4\", \"batchcount\": \"500\"}"));
    }

    @Test
    void salaryTaxDirectParam() {
        assertEquals(Map.of("istaxdirect", true), save("hsbs_salarytaxdirectparam", 2013, "{\"istaxdirect\": true}"));
    }

    @Test
    void salaryTaxParamIsReadBySalaryItemSave() {
        // After the tax switch is saved, T01 uses tax tag "2" as a payout item and is refused,
        // which shows that item save reads node 2014.
        assertEquals(Map.of("enabletaxcal", true, "countryid", "1000001"), save("hsbs_salarytaxparam", 2014, "{\"enabletaxcal\": true}"));
        OperationRunner.seed("""
            {"store": {"hsbs_country": [{"id": 1000001, "number": "CN"}], "hsbs_datatype": [{"id": 1020, "name": "金额"}],
              "hsbs_dataround": [{"id": 1010}], "hsbs_salaryitemtype": [{"id": 601, "calblock": "1"}]}}""");
        OperationResult item = OperationRunner.run("""
            {"entity": "hsbs_salaryitem", "operation": "save", "records": [{"number": "T01", "name": "个税结果", "datatype": 1020,
              "dataround": 1010, "salaryitemtype": 601, "areatype": "2", "country": 1000001, "taxtag": "2", "ispayoutitem": "1"}]}""");
        assertEquals(List.of("[Error] T01: 当个税标签为个税结果项目时，实发项目只能为否。"), messages(item));
    }

    // Forms whose own plug-in writes nothing: the generic save beside it stores the form.

    @Test
    void salaryItemCurrencyParamIsReadBySalaryItemAudit() {
        // Currency control starts off. Item 302 is submitted and holds currency 1.
        OperationRunner.seed("""
            {"params": [{"id": 1001, "number": "saitemcurrency", "values": {"iscurrencycontrol": false}}],
             "store": {"hsbs_currency": [{"id": 1}], "hsbs_salaryitem": [{"id": 302, "number": "A02", "status": "B", "outputcurrency": 1}]}}""");
        // Node 1001 is written by the generic save, so iscurrencycontrol is true afterwards.
        assertEquals(true, save("hsbs_saitemcurrencyparam", 1001, "{\"iscurrencycontrol\": true}").get("iscurrencycontrol"));
        assertTrue(OperationRunner.run("{\"entity\": \"hsbs_salaryitem\", \"operation\": \"audit\", \"ids\": [302]}").isSuccess());
        // With control now on, audit keeps the currency, whereas in the salary item test an audit
        // with control off cleared it.
        assertEquals(1L, EntityStore.find("hsbs_salaryitem", 302).getLong("outputcurrency.id"));
    }

    @Test
    void currencyControlNotTurnedOffWhileItemsHoldACurrency() {
        OperationRunner.seed("""
            {"params": [{"id": 1001, "number": "saitemcurrency", "values": {"iscurrencycontrol": true}}],
             "store": {"hsbs_currency": [{"id": 1}], "hsbs_salaryitem": [{"id": 303, "name": "绩效工资", "outputcurrency": 1}, {"id": 304, "name": "岗位工资"}]}}""");
        // Item 303 holds a currency and item 304 does not, so only 303's name appears in the
        // refusal.
        OperationResult off = run("hsbs_saitemcurrencyparam", "{\"id\": \"1001\"}", "{\"iscurrencycontrol\": false}");
        // The form record has no number, so the message is reported under 0.
        assertEquals(List.of("[Error] 0: 存在已维护输出结果币种的薪酬项目：绩效工资，不能关闭薪酬项目输出币种控制。"), messages(off));
        // The refused save leaves the stored switch on.
        assertEquals(true, SWCSalaryParameterServiceHelper.getSalaryParam(1001L).get("iscurrencycontrol"));
    }

    /**
     * Duplicate names start disallowed, with one item A01 and one formula that shows it by name.
     * The only "false" in this text is the switch value, which the replace in
     * duplicateNameParamRules depends on.
     */
    private static final String DUPLICATE_NAME_SEED = """
        {"params": [{"id": 1002, "number": "saitemduplicatename", "values": {"allowduplicatename": false}}],
         "store": {"hsbs_salaryitem": [{"id": 301, "number": "A01", "name": "基本工资", "uniquecode": "SL_A01"}],
                   "hsas_formula": [{"id": 401, "originalformula": "[基本工资]*2", "executeformula": "SL_A01*2"}]}}""";

    @Test
    void salaryItemDuplicateNameParamRefreshesFormulas() {
        OperationRunner.seed(DUPLICATE_NAME_SEED);
        // With separator "-", the shown formula becomes number, separator and name, so [基本工资]
        // turns into [A01-基本工资].
        save("hsbs_saitemduplicatenameparam", 1002, "{\"allowduplicatename\": true, \"duplicatenameseparator\": \"-\"}");
        assertTrue(SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName());
        assertEquals("[A01-基本工资]*2", EntityStore.find("hsas_formula", 401).getString("originalformula"));
    }

    @Test
    void duplicateNameParamRules() {
        OperationRunner.seed(DUPLICATE_NAME_SEED);
        String option = "{\"id\": \"1002\"}";
        // Turning the switch on without a separator is refused.
        assertEquals(List.of("[Error] 0: 请填写“编码与名称的拼接分隔符”。"),
                messages(run("hsbs_saitemduplicatenameparam", option, "{\"allowduplicatename\": true}")));
        // A lock on formula 401 in the hsas_formula_modify group blocks the change, and the switch
        // stays off.
        OperationRunner.seed("{\"locks\": [{\"entity\": \"hsas_formula\", \"group\": \"hsas_formula_modify\", \"id\": 401}]}");
        assertEquals(List.of("[Error] 0: 当前有用户正在编辑计算公式，请稍后再修改该参数。"),
                messages(run("hsbs_saitemduplicatenameparam", option, "{\"allowduplicatename\": true, \"duplicatenameseparator\": \"-\"}")));
        assertFalse(SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName());

        // Turning the switch off again: refused while two items share a name, else formulas show names again.
        OperationRunner.reset();
        // The new seed has duplicate names allowed, with the formula already in number-and-name
        // form.
        OperationRunner.seed(DUPLICATE_NAME_SEED.replace("false", "true").replace("[基本工资]", "[A01-基本工资]"));
        // Item 305 has A01's name, so the switch cannot be turned off while both rows exist.
        OperationRunner.seed("{\"store\": {\"hsbs_salaryitem\": [{\"id\": 305, \"number\": \"A05\", \"name\": \"基本工资\"}]}}");
        assertEquals(List.of("[Error] 0: 存在名称相同的薪酬项目：基本工资，请确保不存在相同名称的薪酬项目后再试。"),
                messages(run("hsbs_saitemduplicatenameparam", option, "{\"allowduplicatename\": false}")));
        EntityStore.delete("hsbs_salaryitem", 305);
        save("hsbs_saitemduplicatenameparam", 1002, "{\"allowduplicatename\": false}");
        // Once the duplicate is deleted, switching off succeeds and the formula shows plain names
        // again.
        assertEquals("[基本工资]*2", EntityStore.find("hsas_formula", 401).getString("originalformula"));
    }

    // Rules shared by the forms.

    @Test
    void withoutIdOptionNothingIsStored() {
        // Both saves succeed, but without an id neither node changes, and each still holds only
        // the KEPT map.
        assertTrue(run("hsbs_itemgroupcontrolparam", "{}", "{\"enablecontrol\": true}").isSuccess());
        assertTrue(run("hsbs_adjfetchcfgparam", "{}", "{\"selectlevel\": \"2\"}").isSuccess());
        assertEquals(Map.of("kept", "x"), SWCSalaryParameterServiceHelper.getSalaryParam(2004L));
        assertEquals(Map.of("kept", "x"), SWCSalaryParameterServiceHelper.getSalaryParam(2001L));
    }

    @Test
    void wtcInteSwitchedOffDropsStoredScheme() {
        save("hsbs_wtcintecfgparam", 2017, "{\"isenablewtcinte\": true, \"scheme\": \"1\"}");
        // Switching the feature off drops the stored scheme, even though the form still sends one.
        assertEquals(Map.of("enableWtcInte", false, "kept", "x"), save("hsbs_wtcintecfgparam", 2017, "{\"isenablewtcinte\": false, \"scheme\": \"1\"}"));
    }

    @Test
    void sinsurCalPayerNeedsABasis() {
        // An empty form is refused, and node 2020 keeps only its seeded map.
        assertEquals(List.of("[Error] 0: 请选择“社保福利计算依据”。"), messages(run("hsbs_sinsurcalpayerparam", "{\"id\": \"2020\"}", "{}")));
        assertEquals(Map.of("kept", "x"), SWCSalaryParameterServiceHelper.getSalaryParam(2020L));
    }

    // The salary slip encryption level: slip tables emptied, status rows moved on, running sends cancelled.

    private static void seedSlipData() {
        // Every listed table is emptied before seeding, so each test sees only the rows added
        // below.
        for (String table : List.of("T_HSPP_SALARYSLIPSTATUS", "T_HSPP_SALARYSLIPDETAIL", "T_HSPP_SALARYCALENDAR",
                "T_HSPP_SALARYCALENDAR_L", "T_HSPP_SALCALENDARMULSUM", "T_HSAS_SALARYSLIP", "T_HSAS_CALPERSON_S")) {
            SWCDbUtil.update(null, "delete from " + table, new Object[0]);
        }
        // Send record 801 has salarystatus "1" and 802 has "2". Slip 1 has FISSEND "1" and slip 2
        // has "2". Calc person 1 has status "4" and person 2 has "3".
        OperationRunner.seed("""
            {"store": {"hsas_secretkey": [{"id": 701, "secretkey": "k"}],
                       "hsas_calsalarysliprecord": [{"id": 801, "salarystatus": "1"}, {"id": 802, "salarystatus": "2"}]},
             "sql": {"T_HSPP_SALARYSLIPSTATUS": [{"FID": 1}], "T_HSPP_SALARYSLIPDETAIL": [{"FID": 1}], "T_HSPP_SALARYCALENDAR": [{"FID": 1}],
                     "T_HSPP_SALARYCALENDAR_L": [{"FPKID": 1}], "T_HSPP_SALCALENDARMULSUM": [{"FID": 1}],
                     "T_HSAS_SALARYSLIP": [{"FID": 1, "FISSEND": "1"}, {"FID": 2, "FISSEND": "2"}],
                     "T_HSAS_CALPERSON_S": [{"FID": 1, "FSALARYSTATUS": "4"}, {"FID": 2, "FSALARYSTATUS": "3"}]}}""");
    }

    @Test
    void salarySlipParameter() {
        seedSlipData();
        // The form key encryptlevelgroup is stored as encryptlevel. Level "0" also deletes secret
        // key 701.
        assertEquals(Map.of("encryptlevel", "0", "kept", "x"), save("hsbs_salaryslipparam", 2011, "{\"encryptlevelgroup\": \"0\"}"));
        assertNull(EntityStore.find("hsas_secretkey", 701));
        assertTrue(OperationRunner.sqlRows("T_HSPP_SALARYSLIPDETAIL").isEmpty());
        assertTrue(OperationRunner.sqlRows("T_HSPP_SALCALENDARMULSUM").isEmpty());
        List<Map<String, Object>> slips = OperationRunner.sqlRows("T_HSAS_SALARYSLIP");
        // Slip 1 moves from FISSEND "1" to "4" and gets a modify time, while slip 2 stays at "2".
        assertEquals(List.of("4", "2"), slips.stream().map(r -> r.get("FISSEND")).collect(Collectors.toList()));
        assertNotNull(slips.get(0).get("FMODIFYTIME"));
        // Calc person 1 moves from status "4" to "5" with FISNEEDPAYDETAIL "0".
        assertEquals(Map.of("FID", 1L, "FSALARYSTATUS", "5", "FISNEEDPAYDETAIL", "0"), OperationRunner.sqlRows("T_HSAS_CALPERSON_S").get(0));
        // Only record 801, whose salarystatus was "1", gets a cancel flag in the cache region
        // keyed by its id.
        assertEquals(Boolean.TRUE, SWCAppCache.get("SWC_CAL_SALARY_801").get("isCancel_801", Boolean.class));
        assertNull(SWCAppCache.get("SWC_CAL_SALARY_802").get("isCancel_802", Boolean.class));
    }

    @Test
    void encryptedSlipLevelKeepsTheSecretKey() {
        seedSlipData();
        // Level "1" keeps secret key 701, but the status table is still emptied.
        save("hsbs_salaryslipparam", 2011, "{\"encryptlevelgroup\": \"1\"}");
        assertNotNull(EntityStore.find("hsas_secretkey", 701));
        assertTrue(OperationRunner.sqlRows("T_HSPP_SALARYSLIPSTATUS").isEmpty());
    }
}
