/*
 * Exercises release, confirm change and save of calculation table transfer schemes through
 * OperationRunner, with a store seeded with two unreleased schemes and one already released.
 * Release marks a scheme and its item entries released and enables it. It also asks
 * TransGenMetadataHelper to generate metadata under the scheme number, and records can then be
 * saved into an entity of that name. Confirm change releases every entry again; when the
 * isChangeFilter option is set, it also queues a parent transfer task plus delete tasks for the
 * calculation tasks found in that saved data. The queued tasks are started through a call recorded
 * by HostCalls.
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

/** Calculation table transfer schemes (release, confirm change, number check). */
class CalTableTranSchTest {

    @BeforeEach
    void setUp() {
        OperationRunner.reset();
        // 5101 and 5102 point to source versions 5901 and 5902, and each has one entry in status
        // A; 5001 is already released with status B.
        OperationRunner.seed("""
                {"lang": "zh_CN", "store": {"hsbs_caltabletransch": [
                 {"id": 5101, "boid": 5101, "sourcevid": 5901, "number": "CTS_X", "itementry": [{"itemreleasestatus": "A"}]},
                 {"id": 5102, "boid": 5102, "sourcevid": 5902, "number": "CTS_Y", "itementry": [{"itemreleasestatus": "A"}]},
                 {"id": 5001, "boid": 5001, "number": "CTS_OLD", "enable": "1", "releasestatus": "B"}]}}
                """);
    }

    private static List<String> infos(OperationResult result) {
        return result.getValidateInfos().stream().map(Object::toString).collect(Collectors.toList());
    }

    private static List<String> entryStatus(long id) {
        return EntityStore.find("hsbs_caltabletransch", id).getDynamicObjectCollection("itementry").stream()
                .map(row -> row.getString("itemreleasestatus")).collect(Collectors.toList());
    }

    /**
     * Rows saved into CTS_X carry task 5 twice, task 7 and a zero task, while CTS_Y holds only a
     * zero task. That gives confirm change a known set of tasks to queue.
     */
    private static void releaseAndTransfer() {
        OperationRunner.run("""
                {"entity": "hsbs_caltabletransch", "operation": "release", "ids": [5101, 5102]}""");
        OperationRunner.run("""
                {"entity": "CTS_X", "operation": "save", "records": [{"caltaskid": 5}, {"caltaskid": 5}, {"caltaskid": 7}, {"caltaskid": 0}]}""");
        OperationRunner.run("""
                {"entity": "CTS_Y", "operation": "save", "records": [{"caltaskid": 0}]}""");
    }

    @Test
    void releaseSavesNewSchemesReleasedAndEnabled() {
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_caltabletransch", "operation": "release", "ids": [5101, 5102, 5001]}""");
        // Releasing 5001 again is refused as an Error, while the other two schemes in the same
        // request still release.
        assertEquals(List.of("[Error] CTS_OLD: 该方案已发布，不能重复发布。"), infos(result));
        for (long id : new long[]{5101, 5102}) {
            DynamicObject scheme = EntityStore.find("hsbs_caltabletransch", id);
            assertEquals("B", scheme.getString("releasestatus"));
            assertEquals("1", scheme.getString("enable"));
            assertEquals(List.of("B"), entryStatus(id));
        }
        // Metadata generation is requested once per released scheme, in request order, with the
        // scheme number as the entity name.
        assertEquals(List.of("TransGenMetadataHelper.genMetadata(CTS_X, true)", "TransGenMetadataHelper.genMetadata(CTS_Y, true)"),
                HostCalls.list());
    }

    @Test
    void confirmChangeReleasesEveryRecordAndQueuesDeleteTasks() {
        releaseAndTransfer();
        HostCalls.clear();
        // Both records ask to leave their second entry in status A.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_caltabletransch", "operation": "confirmchange", "option": {"isChangeFilter": "true"}, "records": [
                 {"id": 5101, "itementry": [{"itemreleasestatus": "B"}, {"itemreleasestatus": "A"}]},
                 {"id": 5102, "itementry": [{"itemreleasestatus": "B"}, {"itemreleasestatus": "A"}]}]}""");
        assertTrue(result.isSuccess());
        assertEquals("变更成功，转存数据清理进度请前往【存量数据转存-处理进度】查看。", result.getMessage());
        // Every entry ends in status B, whatever the request sent.
        assertEquals(List.of("B", "B"), entryStatus(5101));
        assertEquals(List.of("B", "B"), entryStatus(5102));

        List<DynamicObject> tasks = List.copyOf(EntityStore.all("hsas_caltabletranstask"));
        // Worked: CTS_X's tasks 5, 5, 7 and 0 reduce to 5 and 7 because the zero is skipped, and
        // CTS_Y adds nothing. One parent plus two children makes three tasks.
        assertEquals(3, tasks.size());
        // The parent is expected first, so the test relies on the store listing tasks in creation
        // order.
        DynamicObject parent = tasks.get(0);
        assertTrue(parent.getBoolean("isparent"));
        assertEquals("1", parent.getString("transtatus"));
        // The parent links to 5101's source version 5901, not to the scheme id.
        assertEquals(5901L, parent.getLong("caltabletranschv"));
        assertFalse(parent.getString("number").isEmpty());
        assertEquals(List.of(5L, 7L), tasks.subList(1, 3).stream().map(t -> t.getLong("caltask")).sorted().collect(Collectors.toList()));
        for (DynamicObject child : tasks.subList(1, 3)) {
            assertEquals(parent.getLong("id"), child.getLong("parentid"));
            assertEquals(5101L, child.getLong("caltabletransch.id"));
            assertEquals("0", child.getString("transtatus"));
            assertEquals("delete", child.getString("method"));
        }
        // The third recorded host call starts execution with the ids of all three tasks in store
        // order.
        assertEquals("TransCaltableCommonHelper.startExcute" + tasks.stream().map(t -> t.getLong("id")).collect(Collectors.toList()),
                HostCalls.list().get(2));
    }

    @Test
    void confirmChangeWithoutChangeFilterQueuesNothing() {
        releaseAndTransfer();
        // Without isChangeFilter no message is set and no task is created, yet the entry still
        // ends in status B.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_caltabletransch", "operation": "confirmchange", "records": [
                 {"id": 5101, "itementry": [{"itemreleasestatus": "A"}]}]}""");
        assertTrue(result.isSuccess());
        assertNull(result.getMessage());
        assertEquals(List.of("B"), entryStatus(5101));
        assertTrue(EntityStore.all("hsas_caltabletranstask").isEmpty());
    }

    @Test
    void saveChecksTheNumberNamingTheTable() {
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_caltabletransch", "operation": "save", "records": [
                 {"id": 5201, "number": "CTS_S1"}, {"id": 5202, "number": "CTS S-2"}]}""");
        // CTS S-2 holds a space and a hyphen and is refused unsaved, while CTS_S1 with its
        // underscore is stored.
        assertEquals(List.of("[Error] CTS S-2: 编码不能包含空格和特殊字符。"), infos(result));
        assertEquals("CTS_S1", EntityStore.find("hsbs_caltabletransch", 5201).getString("number"));
        assertNull(EntityStore.find("hsbs_caltabletransch", 5202));
    }
}
