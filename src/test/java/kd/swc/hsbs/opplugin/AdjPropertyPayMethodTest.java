/*
 * Runs save operations of adjustment properties and pay methods through OperationRunner on a
 * freshly reset store, then checks the validation messages and what was stored. A warning still
 * lets a record be saved; an error keeps it out of the store.
 */
package kd.swc.hsbs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.service.operation.OperationRunner;

/** Adjustment properties and pay methods (save). */
class AdjPropertyPayMethodTest {

    @BeforeEach
    void setUp() {
        // Each test starts from an empty store in English that holds only the disabled pay method
        // PM03 (id 6001, enable "0").
        OperationRunner.reset();
        OperationRunner.seed("""
                {"lang": "en_US", "store": {"hsbs_paymethod": [{"id": 6001, "number": "PM03", "name": "现金", "enable": "0"}]}}
                """);
    }

    private static List<String> infos(OperationResult result) {
        return result.getValidateInfos().stream().map(Object::toString).collect(Collectors.toList());
    }

    /**
     * Gives one "number=field" string per stored record, in store order, so the seeded record
     * comes before new ones.
     */
    private static List<String> stored(String entity, String field) {
        return EntityStore.all(entity).stream().map(r -> r.getString("number") + "=" + r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void adjPropertySaveStampsUniqueCodeWarnsBracketsRefusesBadNumbers() {
        // P02's bracketed name only warns, so P02 is stored, while P#03's number is an error and
        // it is not stored; each stored property gets a unique code of SDP_ plus its number, so
        // P01 becomes SDP_P01.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_adjproperty", "operation": "save", "records": [
                 {"number": "P01", "name": "调薪幅度"}, {"number": "P02", "name": "定调[年度]"}, {"number": "P#03", "name": "调薪原因"}]}
                """);
        assertEquals(List.of("[Warning] P02: 名称不能包含特殊字符“[”、“]”。", "[Error] P#03: 编码不能包含空格和特殊字符。"), infos(result));
        assertEquals(List.of("P01=SDP_P01", "P02=SDP_P02"), stored("hsbs_adjproperty", "uniquecode"));
    }

    @Test
    void payMethodSaveStoresCheckedMethodsAndRefusesDisabledOnes() {
        // The third record targets the seeded PM03 by id; being disabled it is refused, so PM03
        // keeps its old name 现金, while PM 02 fails on the space in its number.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_paymethod", "operation": "save", "records": [
                 {"number": "PM01", "name": "银行代发"}, {"number": "PM 02", "name": "现金发放"}, {"id": 6001, "name": "现金支付"}]}
                """);
        assertEquals(List.of("[Error] PM 02: 编码不能包含空格和特殊字符。", "[Error] PM03: 发薪方式已禁用，不能保存。"), infos(result));
        assertEquals(List.of("PM03=现金", "PM01=银行代发"), stored("hsbs_paymethod", "name"));
    }
}
