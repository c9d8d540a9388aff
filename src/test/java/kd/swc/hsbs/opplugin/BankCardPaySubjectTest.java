/*
 * Tests save, confirm change and delete of personal bank cards and pay subjects, and save of mail
 * senders and on-hold message configurations. Each test runs an operation through OperationRunner
 * against a store that setUp resets and seeds, then reads the validation infos, success flags and
 * stored rows. The bank card tests follow which card of employee 2001 holds the tax purpose
 * (1002000) and which the pay purpose (1001000). The pay subject tests use PS1, which has a legal
 * entity (601), and PS2, which has none.
 */
package kd.swc.hsbs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.service.HostCalls;
import kd.bos.service.operation.OperationRunner;

/** Bank cards, pay subjects, mail senders, on-hold message configurations. */
class BankCardPaySubjectTest {

    @BeforeEach
    void setUp() {
        OperationRunner.reset();
        // Seeds Chinese messages and three cards of employee 2001: C1 with both purposes, C2
        // flagged deleted, C3 with the pay purpose only; PS1 is linked to legal entity 601, PS2 to
        // none.
        OperationRunner.seed("""
                {"lang": "zh_CN", "store": {
                 "hsbs_employee": [{"id": 2001, "number": "E1"}, {"id": 2002, "number": "E2"}],
                 "hsbs_cardpurpose": [{"id": 1002000, "number": "TAX"}, {"id": 1001000, "number": "PAY"}],
                 "hsbs_perbankcard": [
                  {"id": 3001, "boid": 3001, "number": "C1", "employee": 2001, "bankcardnum": "111", "cardpurpose": [1002000, 1001000]},
                  {"id": 3002, "boid": 3002, "number": "C2", "employee": 2001, "bankcardnum": "222", "isdelete": "1"},
                  {"id": 3003, "boid": 3003, "number": "C3", "employee": 2001, "bankcardnum": "333", "cardpurpose": [1001000]}],
                 "bos_org": [{"id": 601, "number": "LE1"}, {"id": 611, "number": "AG1"}, {"id": 612, "number": "AG2"}],
                 "hsbs_currency": [{"id": 1, "number": "CNY"}],
                 "hsbs_salaryitem": [{"id": 501, "number": "A01"}],
                 "hsbs_paysubject": [{"id": 4001, "boid": 4001, "number": "PS1", "lawentity": 601},
                                     {"id": 4002, "boid": 4002, "number": "PS2"}]}}
                """);
    }

    private static List<String> infos(OperationResult result) {
        return result.getValidateInfos().stream().map(Object::toString).collect(Collectors.toList());
    }

    /**
     * Reads the selected purpose ids of a card in row order, so the asserted lists also fix the
     * order of the purposes.
     */
    private static List<Long> purposes(DynamicObject card) {
        return card.getDynamicObjectCollection("cardpurpose").stream()
                .map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * Keys stored rows by number; Collectors.toMap throws on a repeated key, so this is only used
     * where every stored number is distinct.
     */
    private static Map<String, DynamicObject> stored(String entity) {
        return EntityStore.all(entity).stream().collect(Collectors.toMap(r -> r.getString("number"), r -> r));
    }

    @Test
    void saveBankCardsMovesOnlyTheTaxPurpose() {
        // C4 takes the tax purpose for employee 2001, so the save strips it from the stored C1 and
        // leaves C1 with only the pay purpose, while C4 keeps both and the pay-only cards C3 and
        // C5 are untouched.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_perbankcard", "operation": "save", "records": [
                 {"number": "C4", "employee": 2001, "bankcardnum": "444", "cardpurpose": [1002000, 1001000]},
                 {"number": "C5", "employee": 2001, "bankcardnum": "555", "cardpurpose": [1001000]}]}
                """);
        assertTrue(result.isSuccess(), infos(result).toString());
        Map<String, DynamicObject> cards = stored("hsbs_perbankcard");
        assertEquals(List.of(1001000L), purposes(cards.get("C1")));
        assertEquals(List.of(1002000L, 1001000L), purposes(cards.get("C4")));
        assertEquals(List.of(1001000L), purposes(cards.get("C5")));
        assertEquals(List.of(1001000L), purposes(cards.get("C3")));
    }

    @Test
    void saveBankCardRefusesBadAndRepeatedNumbersAndTwoTaxCards() {
        // Both C6 and C7 fail, not just the second, since they give employee 2002 two tax cards in
        // one batch; C9 and C10 both fail on sharing 999; C11 clashes with the stored 111 of C1.
        // Record 3003 resaves its own number 333 and passes, so it is the only success and the
        // store still holds three cards.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_perbankcard", "operation": "save", "records": [
                 {"number": "C6", "employee": 2002, "bankcardnum": "666", "cardpurpose": [1002000]},
                 {"number": "C7", "employee": 2002, "bankcardnum": "777", "cardpurpose": [1002000]},
                 {"number": "C8", "employee": 2001, "bankcardnum": "88-8"},
                 {"number": "C9", "employee": 2001, "bankcardnum": "999"},
                 {"number": "C10", "employee": 2001, "bankcardnum": "999"},
                 {"number": "C11", "employee": 2001, "bankcardnum": "111"},
                 {"id": 3003, "bankcardnum": "333"}]}
                """);
        assertEquals(List.of("[FatalError] C6: 不允许同时导入同一个员工多张个税用途的银行卡。",
                "[FatalError] C7: 不允许同时导入同一个员工多张个税用途的银行卡。",
                "[FatalError] C8: 银行账号仅允许录入数字，请调整。",
                "[FatalError] C9: 银行账号已存在。",
                "[FatalError] C10: 银行账号已存在。",
                "[FatalError] C11: 银行账号已存在。"), infos(result));
        assertEquals(List.of(3003L), result.getSuccessPkIds());
        assertEquals(3, EntityStore.all("hsbs_perbankcard").size());
    }

    @Test
    void confirmChangeRefusesDeletedCardAndMovesTaxPurpose() {
        // C2 is flagged deleted, so its change is refused and 222 stays; C3 takes the new number
        // and the tax purpose, which moves the purpose off C1 and leaves C1 with only the pay
        // purpose.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_perbankcard", "operation": "confirmchange", "records": [
                 {"id": 3002, "bankcardnum": "2222"},
                 {"id": 3003, "bankcardnum": "3333", "cardpurpose": [1002000]}]}
                """);
        assertEquals(List.of("[FatalError] C2: 银行卡已被删除，无法变更。"), infos(result));
        assertEquals("222", EntityStore.find("hsbs_perbankcard", 3002).getString("bankcardnum"));
        assertEquals("3333", EntityStore.find("hsbs_perbankcard", 3003).getString("bankcardnum"));
        assertEquals(List.of(1001000L), purposes(EntityStore.find("hsbs_perbankcard", 3001)));
    }

    @Test
    void deleteFlagsTheCardAndRetiresItsVersions() {
        // Seeding again without a reset adds old versions: two of C1 (boid 3001) with data status
        // 1 and -3, and one of C3 (boid 3003).
        OperationRunner.seed("""
                {"store": {"hsbs_perbankcard": [
                 {"id": 3011, "boid": 3001, "number": "C1", "iscurrentversion": "0", "datastatus": "1"},
                 {"id": 3012, "boid": 3001, "number": "C1", "iscurrentversion": "0", "datastatus": "-3"},
                 {"id": 3031, "boid": 3003, "number": "C3", "iscurrentversion": "0", "datastatus": "1"}]}}
                """);
        // Deleting C1 flags it deleted, marks its status-1 version -2 and deleted, removes its
        // status -3 version outright, and leaves the C3 version untouched.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_perbankcard", "operation": "delete", "ids": [3001]}
                """);
        assertTrue(result.isSuccess());
        assertEquals("1", EntityStore.find("hsbs_perbankcard", 3001).getString("isdelete"));
        DynamicObject version = EntityStore.find("hsbs_perbankcard", 3011);
        assertEquals("-2", version.getString("datastatus"));
        assertEquals("1", version.getString("isdelete"));
        assertNull(EntityStore.find("hsbs_perbankcard", 3012));
        assertEquals("0", EntityStore.find("hsbs_perbankcard", 3031).getString("isdelete"));
    }

    @Test
    void paySubjectSaveClearsTheDefaultRowScopes() {
        // Only the row marked default loses its application scope and its salary item, currency
        // and bank purpose choices on save; the second row keeps them.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_paysubject", "operation": "save", "records": [
                 {"number": "PS3", "name": "主体三", "bsed": "2024-01-01", "bsled": "2999-12-31", "payorgent": [
                  {"agentpayorg": 611, "isdefault": true, "applicationscope": "1", "salaryitemmul": [501], "currencymul": [1], "bankpurposemul": [1001000]},
                  {"agentpayorg": 612, "applicationscope": "1", "salaryitemmul": [501], "currencymul": [1]}]}]}
                """);
        assertTrue(result.isSuccess(), infos(result).toString());
        List<DynamicObject> rows = stored("hsbs_paysubject").get("PS3").getDynamicObjectCollection("payorgent");
        assertNull(rows.get(0).getString("applicationscope"));
        assertTrue(rows.get(0).getDynamicObjectCollection("salaryitemmul").isEmpty());
        assertTrue(rows.get(0).getDynamicObjectCollection("currencymul").isEmpty());
        assertTrue(rows.get(0).getDynamicObjectCollection("bankpurposemul").isEmpty());
        assertEquals("1", rows.get(1).getString("applicationscope"));
        assertEquals(1, rows.get(1).getDynamicObjectCollection("salaryitemmul").size());
    }

    @Test
    void paySubjectSaveRefusesBadNumberDatesAndTwoDefaultRows() {
        // Three errors arise in this order: the number check of the inherited save validator, then
        // the date check (bsed 2024-06-01 is after bsled 2024-01-01), then the two default rows,
        // counted from 1; the record is not stored.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_paysubject", "operation": "save", "records": [
                 {"number": "PS 4", "name": "主体四", "bsed": "2024-06-01", "bsled": "2024-01-01", "payorgent": [
                  {"agentpayorg": 611, "isdefault": true}, {"agentpayorg": 612}, {"agentpayorg": 612, "isdefault": true}]}]}
                """);
        assertEquals(List.of("[Error] PS 4: 编码不能包含空格和特殊字符。",
                "[Error] PS 4: 生效日期不能晚于失效日期。",
                "[Error] PS 4: 代发组织分录第1、3行均为默认，只能有一行为默认。"), infos(result));
        assertFalse(stored("hsbs_paysubject").containsKey("PS 4"));
    }

    @Test
    void paySubjectConfirmChangeLinksLegalEntitiesOrCancels() {
        // PS1 has legal entity 601, so confirming its change succeeds, records one link call to
        // the host and stores the new name.
        OperationResult linked = OperationRunner.run("""
                {"entity": "hsbs_paysubject", "operation": "confirmchange", "records": [{"id": 4001, "name": "主体一"}]}
                """);
        assertTrue(linked.isSuccess());
        assertEquals(List.of("PaySubjectLawHelper.relLawEntity(4001 -> 601)"), HostCalls.list());
        assertEquals("主体一", EntityStore.find("hsbs_paysubject", 4001).getString("name"));

        // PS2 has no legal entity, so the whole operation fails with the wrapped exception text,
        // and PS1 keeps its earlier name even though it was valid in the same batch.
        OperationResult refused = OperationRunner.run("""
                {"entity": "hsbs_paysubject", "operation": "confirmchange", "records": [
                 {"id": 4001, "name": "主体一改"}, {"id": 4002, "name": "主体二"}]}
                """);
        assertFalse(refused.isSuccess());
        assertEquals("支付主体确认变更操作失败：“EnterpriseRelCorporateOrgOp exception:No legal entity for pay subject PS2”",
                refused.getMessage());
        assertEquals("主体一", EntityStore.find("hsbs_paysubject", 4001).getString("name"));
        assertEquals(1, HostCalls.list().size());
    }

    @Test
    void mailSenderSaveChecksNameAndNumber() {
        // In Chinese the name warning lists four bracket characters although MS1's name holds only
        // the square ones; MS-2's hyphen is an error, so only MS1 is stored.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_mailsender", "operation": "save", "records": [
                 {"number": "MS1", "name": "[HR]发件人"}, {"number": "MS-2", "name": "财务"}]}
                """);
        assertEquals(List.of("[Warning] MS1: 名称不能包含特殊字符“【”、“[”、“]”、“】”。",
                "[Error] MS-2: 编码不能包含空格和特殊字符。"), infos(result));
        assertEquals(List.of("MS1"), List.copyOf(stored("hsbs_mailsender").keySet()));
    }

    @Test
    void onHoldMsgConfigSaveChecksNameAndNumberInEnglish() {
        // Switches messages to English for this test, where the same warning names only the two
        // square brackets.
        OperationRunner.seed("{\"lang\": \"en_US\"}");
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_onholdmsgconfig", "operation": "save", "records": [
                 {"number": "OH1", "name": "缓发[通知]"}, {"number": "OH 2", "name": "恢复通知"}]}
                """);
        assertEquals(List.of("[Warning] OH1: 名称不能包含特殊字符“[”、“]”。",
                "[Error] OH 2: 编码不能包含空格和特殊字符。"), infos(result));
        assertEquals(List.of("OH1"), List.copyOf(stored("hsbs_onholdmsgconfig").keySet()));
    }
}
