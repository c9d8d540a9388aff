/*
 * Tests save, import and delete of statistics tags. The tags form a tree in which save derives
 * each tag's parent, level, longnumber (the numbers joined with dots from the root) and fullname
 * (the names joined the same way). setUp resets the store and seeds an org tree with 1 above 10
 * and 11, two countries, and levels 201 and 202 at depth 1 and 2. It also seeds three tags: the
 * roots T01 and T02, and T0201 under T02. Requests carrying an importtype option are additionally
 * checked for parent existence across orgs, country match and parent level. A cache reached
 * through SWCAppCache and keyed by longnumber is checked on delete.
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
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationRunner;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** Statistics tags (save, import, delete). */
class StatisticsTagTest {

    @BeforeEach
    void setUp() {
        OperationRunner.reset();
        OperationRunner.seed("""
                {"lang": "zh_CN", "store": {
                 "bos_org": [{"id": 1, "number": "ORG"}, {"id": 10, "number": "ORG10", "parent": 1}, {"id": 11, "number": "ORG11", "parent": 1}],
                 "hsbs_country": [{"id": 1000001, "number": "CN"}, {"id": 1000002, "number": "SG"}],
                 "hsbs_taglevel": [{"id": 201, "level": 1}, {"id": 202, "level": 2}],
                 "hsbs_statisticstag": [
                  {"id": 301, "number": "T01", "name": "工资", "taglevel": 201, "level": 1, "longnumber": "T01", "fullname": "工资",
                   "enableaddjunior": true, "areatype": "1", "createorg": 1},
                  {"id": 302, "number": "T02", "name": "福利", "taglevel": 201, "level": 1, "longnumber": "T02", "fullname": "福利",
                   "isleaf": false, "enableaddjunior": true, "areatype": "2", "country": 1000001, "createorg": 1},
                  {"id": 303, "number": "T0201", "name": "补贴", "taglevel": 202, "level": 2, "parent": 302, "parenttagnumber": "T02",
                   "longnumber": "T02.T0201", "fullname": "福利.补贴", "areatype": "2", "country": 1000001, "createorg": 1}]}}
                """);
    }

    /**
     * Turns each validation info into its "[Level] number: message" text so that lists compare in
     * order.
     */
    private static List<String> infos(OperationResult result) {
        return result.getValidateInfos().stream().map(Object::toString).collect(Collectors.toList());
    }

    /**
     * Looks a tag up by number with a QFilter query and returns the first match, or null when
     * there is none.
     */
    private static DynamicObject tag(String number) {
        List<DynamicObject> found = EntityStore.query("hsbs_statisticstag", new QFilter("number", "=", number).toArray(), null);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    void saveBuildsTreeAndRecomputesLeaves() {
        // Adds T0101 under T01. The second record changes only parenttagnumber on stored T0201,
        // which moves it from T02 to T01 even without an import option.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_statisticstag", "operation": "save", "records": [
                 {"number": "T0101", "name": "基本工资", "taglevel": 202, "parent": 301, "parenttagnumber": "T01", "areatype": "1", "createorg": 1},
                 {"id": 303, "parenttagnumber": "T01"}]}
                """);
        assertTrue(result.isSuccess(), infos(result).toString());
        DynamicObject child = tag("T0101");
        // The child gets level 2 from taglevel 202 and longnumber "T01" + "." + "T0101". Its
        // fullname joins the names the same way: "工资" and "基本工资" give "工资.基本工资".
        assertEquals(301L, child.getLong("parent.id"));
        assertEquals(2, child.getInt("level"));
        assertEquals("T01.T0101", child.getString("longnumber"));
        assertEquals("工资.基本工资", child.getString("fullname"));
        assertTrue(child.getBoolean("isleaf"));
        // The moved tag's longnumber and fullname are rebuilt from its new parent. T01 gains a
        // child and stops being a leaf, while T02 loses its only child and becomes a leaf again.
        assertEquals("T01.T0201", tag("T0201").getString("longnumber"));
        assertEquals("工资.补贴", tag("T0201").getString("fullname"));
        assertFalse(tag("T01").getBoolean("isleaf"));
        assertTrue(tag("T02").getBoolean("isleaf"));
    }

    @Test
    void importTakesParentsFromBatchAndStoreWithinOrgChain() {
        // T0401 comes before its parent T04 in the batch, showing that a parent in the same batch
        // is found regardless of position. T0104 takes a stored parent and T0105 names a parent
        // that does not exist. T0402 comes from org 11, while T04 is created by org 10.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_statisticstag", "operation": "save", "option": {"importtype": "new"}, "records": [
                 {"number": "T0401", "name": "交通津贴", "taglevel": 202, "parenttagnumber": "T04", "areatype": "1", "createorg": 10},
                 {"number": "T04", "name": "津贴", "taglevel": 201, "longnumber": "T04", "fullname": "津贴", "areatype": "1", "createorg": 10},
                 {"number": "T0104", "name": "加班费", "taglevel": 202, "parenttagnumber": "T01", "areatype": "1", "createorg": 10},
                 {"number": "T0105", "name": "夜班费", "taglevel": 202, "parenttagnumber": "T09", "areatype": "1", "createorg": 10},
                 {"number": "T0402", "name": "餐补", "taglevel": 202, "parenttagnumber": "T04", "areatype": "1", "createorg": 11}]}
                """);
        // T0402 is refused although T04 is in the batch, so a parent created by org 10 is not
        // usable from org 11. Stored T01, created by org 1, is usable from org 10.
        assertEquals(List.of("[Error] T0105: 不存在该上级类别，请重新检查后再导入数据。",
                "[Error] T0402: 不存在该上级类别，请重新检查后再导入数据。"), infos(result));
        assertEquals("T04.T0401", tag("T0401").getString("longnumber"));
        // The batch parent receives an id on save, and the child's parent link points at that id.
        assertEquals(tag("T04").getLong("id"), tag("T0401").getLong("parent.id"));
        assertEquals("工资.加班费", tag("T0104").getString("fullname"));
        assertNull(tag("T0105"));
        assertNull(tag("T0402"));
    }

    @Test
    void deleteRemovesTheCachedTag() {
        // Puts an entry under T0201's longnumber in the tag cache before the delete, so eviction
        // can be observed.
        SWCAppCache.get("hsbs_statisticstag").put("T02.T0201", "cached");
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_statisticstag", "operation": "delete", "ids": [303]}
                """);
        assertTrue(result.isSuccess());
        assertNull(EntityStore.find("hsbs_statisticstag", 303));
        // After the delete, the cache key for the removed tag yields null.
        assertNull(SWCAppCache.get("hsbs_statisticstag").get("T02.T0201", String.class));
    }

    @Test
    void saveRefusesBadNamesNumbersAndNamesTakenUnderTheParent() {
        // T0202 reuses the name of the existing child T0201 under T02. T0203 and T0204 share a new
        // name within the batch. T03 reuses "补贴" at root level and is accepted. "T 05" has a space
        // in its number, and T06 has brackets in its name.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_statisticstag", "operation": "save", "records": [
                 {"number": "T0202", "name": "补贴", "taglevel": 202, "parent": 302, "areatype": "2", "country": 1000001, "createorg": 1},
                 {"number": "T0203", "name": "餐补", "taglevel": 202, "parent": 302, "areatype": "2", "country": 1000001, "createorg": 1},
                 {"number": "T0204", "name": "餐补", "taglevel": 202, "parent": 302, "areatype": "2", "country": 1000001, "createorg": 1},
                 {"number": "T03", "name": "补贴", "taglevel": 201, "areatype": "1", "createorg": 1},
                 {"number": "T 05", "name": "奖金", "taglevel": 201, "areatype": "1", "createorg": 1},
                 {"number": "T06", "name": "[奖金]", "taglevel": 201, "areatype": "1", "createorg": 1}]}
                """);
        // Of the two same-named siblings in the batch, the first is kept and the second refused.
        // The bracket rule is reported here at FatalError level, while the standard-item test
        // shows it as a Warning.
        assertEquals(List.of("[Error] T0202: 同一上级类别，名称不允许重复。", "[Error] T0204: 同一上级类别，名称不允许重复。",
                "[Error] T 05: 编码不能包含空格和特殊字符。",
                "[FatalError] T06: 名称不能包含特殊字符“【”、“[”、“]”、“】”。"), infos(result));
        // Only T0203 and T03 are stored from this batch.
        assertEquals(List.of("T0203", "T03"), List.of(tag("T0203").getString("number"), tag("T03").getString("number")));
    }

    @Test
    void tagWithChildrenKeepsLevelAndAddJuniorFlag() {
        // T02 has a child, so changing its level is refused. Clearing enableaddjunior is refused
        // too, whether by a direct save or by an update import.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_statisticstag", "operation": "save", "records": [{"id": 302, "taglevel": 202}]}
                """);
        assertEquals(List.of("[Error] T02: 已存在下级类别，无法更改“薪酬项目类别层级”。"), infos(result));
        result = OperationRunner.run("""
                {"entity": "hsbs_statisticstag", "operation": "save", "records": [{"id": 302, "enableaddjunior": false}]}
                """);
        assertEquals(List.of("[Error] T02: 已存在下级类别，无法修改“允许增加下级类别”。"), infos(result));
        result = OperationRunner.run("""
                {"entity": "hsbs_statisticstag", "operation": "save", "option": {"importtype": "update"}, "records": [{"id": 302, "enableaddjunior": false}]}
                """);
        assertEquals(List.of("[Error] T02: 已存在下级类别，无法修改“允许增加下级类别”。"), infos(result));
        // After both refusals, the stored flag is still true.
        assertTrue(EntityStore.find("hsbs_statisticstag", 302).getBoolean("enableaddjunior"));
    }

    @Test
    void importChecksCountryAndParentLevel() {
        // Sets T0201 to accept children, so the record placed under it below draws only the level
        // message.
        OperationRunner.seed("""
                {"store": {"hsbs_statisticstag": [{"id": 303, "enableaddjunior": true}]}}
                """);
        // T07 has area type "2" without a country. T0202 uses country 1000002 under a parent with
        // 1000001. T0203, at level 202, names T0201 as parent, which is itself at level 202.
        OperationResult result = OperationRunner.run("""
                {"entity": "hsbs_statisticstag", "operation": "save", "option": {"importtype": "new"}, "records": [
                 {"number": "T07", "name": "境外", "taglevel": 201, "areatype": "2", "createorg": 1},
                 {"number": "T0202", "name": "房补", "taglevel": 202, "parenttagnumber": "T02", "areatype": "2", "country": 1000002, "createorg": 1},
                 {"number": "T0203", "name": "餐补", "taglevel": 202, "parenttagnumber": "T0201", "areatype": "1", "createorg": 1}]}
                """);
        assertEquals(List.of("[Error] T07: 请正确填写国家/地区内容。",
                "[Error] T0202: 上级类别的国家/地区与薪酬项目类别的国家/地区不匹配，请重新检查后再导入数据。",
                "[Error] T0203: 字段“上级类别”与“薪酬项目类别层级”不匹配。所填写的“上级类别”，其类别层级应当为所选“薪酬项目类别层级”的上一级，请调整后重试。"),
                infos(result));
        // None of the three records is stored, so the store still holds only the three seeded
        // tags.
        assertEquals(3, EntityStore.all("hsbs_statisticstag").size());
    }
}
