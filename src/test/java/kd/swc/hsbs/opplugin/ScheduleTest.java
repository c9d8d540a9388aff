/*
 * Exercises the operations on schedule configurations and schedule use objects. Each test sends a
 * JSON request to OperationRunner and runs it against an in-memory store, which setUp resets and
 * reseeds before every test so that no test sees another's writes. The test then reads the store
 * through EntityStore to check which rows were written, changed or removed, and which validation
 * messages came back. Configurations 8001 and 8002 point at schedules 6001 and 6002, which point
 * at jobs 7001 and 7002. Configuration 8009 has no schedule.
 */
package kd.swc.hsbs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.service.operation.OperationRunner;

/** Schedule configurations and schedule use objects. */
class ScheduleTest {

    @BeforeEach
    void setUp() {
        // reset runs before seed so that the seeded rows replace the previous test's data instead
        // of joining it.
        OperationRunner.reset();
        OperationRunner.seed("""
                {"lang": "zh_CN", "store": {
                 "sch_job": [{"id": 7001, "number": "JOB_A"}, {"id": 7002, "number": "JOB_B"}],
                 "sch_schedule": [{"id": 6001, "number": "SCH_A", "status": "0", "job": 7001},
                                  {"id": 6002, "number": "SCH_B", "status": "0", "job": 7002}],
                 "hsbs_schconfig": [{"id": 8001, "number": "CFG_A", "status": "B", "schedule": 6001},
                                    {"id": 8002, "number": "CFG_B", "status": "B", "schedule": 6002},
                                    {"id": 8009, "number": "CFG_OLD", "status": "A"}],
                 "hsbs_schuseobj": [{"id": 9001, "number": "SYS", "issyspreset": true}, {"id": 9002, "number": "USR"}]}}
                """);
    }

    /**
     * Renders each validation info with toString, so whole ordered lists of "[Level] number:
     * message" strings can be compared at once.
     */
    private static List<String> infos(OperationResult result) {
        return result.getValidateInfos().stream().map(Object::toString).collect(Collectors.toList());
    }

    private static String scheduleStatus(long id) {
        return EntityStore.find("sch_schedule", id).getString("status");
    }

    /**
     * Builds an ids-only request against hsbs_schconfig. The ids text is pasted in raw, so callers
     * pass a comma-separated list such as "8001, 8009".
     */
    private static OperationResult run(String operation, String ids) {
        return OperationRunner.run("{\"entity\": \"hsbs_schconfig\", \"operation\": \"" + operation + "\", \"ids\": [" + ids + "]}");
    }

    @Test
    void saveRequiresTheSchedule() {
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_schconfig", "operation": "save", "records": [
                 {"id": 8101, "number": "CFG_N1", "schedule": 6001}, {"id": 8102, "number": "CFG_N2"}]}""");
        // Only the record without a schedule is reported and 8101 still goes through, so the
        // schedule check is applied per record, not to the batch as a whole.
        assertEquals(List.of("[Error] CFG_N2: 请填写“调度计划”。"), infos(result));
        // The newly saved configuration is stored with status "A". The failing 8102 is not stored
        // at all.
        assertEquals("A", EntityStore.find("hsbs_schconfig", 8101).getString("status"));
        assertNull(EntityStore.find("hsbs_schconfig", 8102));
    }

    @Test
    void submitRequiresTheSchedule() {
        // 8009 is seeded with status "A" and no schedule, so submit refuses it and leaves it at
        // "A". 8001 ends at "B".
        OperationResult result = run("submit", "8001, 8009");
        assertEquals(List.of("[Error] CFG_OLD: 请填写“调度计划”。"), infos(result));
        assertEquals("B", EntityStore.find("hsbs_schconfig", 8001).getString("status"));
        assertEquals("A", EntityStore.find("hsbs_schconfig", 8009).getString("status"));
    }

    @Test
    void auditUnauditEnableDisableMoveTheSchedule() {
        // Audit sets the configuration's enable flag to "1" and moves each linked schedule's
        // status from "0" to "1".
        run("audit", "8001, 8002");
        assertEquals("1", EntityStore.find("hsbs_schconfig", 8001).getString("enable"));
        assertEquals("1", scheduleStatus(6001));
        assertEquals("1", scheduleStatus(6002));
        // On an audited configuration, disable and enable switch the linked schedule's status to
        // "0" and back to "1".
        run("disable", "8002");
        assertEquals("0", scheduleStatus(6002));
        run("enable", "8002");
        assertEquals("1", scheduleStatus(6002));
        // Unaudit returns the linked schedule to "0".
        run("unaudit", "8001");
        assertEquals("0", scheduleStatus(6001));
        // only an audited configuration enables its schedule
        run("enable", "8001");
        assertEquals("1", EntityStore.find("hsbs_schconfig", 8001).getString("enable"));
        // The configuration's own enable flag still reads "1" here, so the flag and the schedule
        // status can disagree.
        assertEquals("0", scheduleStatus(6001));
    }

    @Test
    void deleteRemovesTheLinkedScheduleAndJob() {
        // Delete follows the configuration's schedule link. The configuration, schedule 6001 and
        // job 7001 all go with no messages, while the other configuration's schedule and job
        // remain.
        OperationResult result = run("delete", "8001");
        assertEquals(List.of(), infos(result));
        assertNull(EntityStore.find("hsbs_schconfig", 8001));
        assertNull(EntityStore.find("sch_schedule", 6001));
        assertNull(EntityStore.find("sch_job", 7001));
        assertNotNull(EntityStore.find("sch_schedule", 6002));
        assertNotNull(EntityStore.find("sch_job", 7002));
    }

    @Test
    void useObjectSaveAndDeleteProtectPresetObjects() {
        // Records come in the order 9002 then 9001. Only 9001, seeded with issyspreset true, is
        // refused, and 9002's rename is stored.
        OperationResult saved = OperationRunner.run("""
                {"entity": "hsbs_schuseobj", "operation": "save", "records": [
                 {"id": 9002, "name": "改名"}, {"id": 9001, "name": "改名"}]}""");
        assertEquals(List.of("[Error] SYS: 系统预置数据不允许修改或删除。"), infos(saved));
        assertEquals("改名", EntityStore.find("hsbs_schuseobj", 9002).getString("name"));
        // The preset row was seeded without a name and the rename was not applied, so its name
        // reads as an empty string.
        assertEquals("", EntityStore.find("hsbs_schuseobj", 9001).getString("name"));
        OperationResult deleted = OperationRunner.run("""
                {"entity": "hsbs_schuseobj", "operation": "delete", "ids": [9001, 9002]}""");
        // Delete applies the same rule: preset 9001 is kept and 9002 is removed in the same run.
        assertEquals(List.of("[Error] SYS: 系统预置数据不允许修改或删除。"), infos(deleted));
        assertNotNull(EntityStore.find("hsbs_schuseobj", 9001));
        assertNull(EntityStore.find("hsbs_schuseobj", 9002));
    }
}
