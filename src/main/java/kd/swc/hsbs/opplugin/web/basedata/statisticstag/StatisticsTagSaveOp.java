/*
 * Saves statistics tags and keeps their hierarchy fields consistent. Before the save transaction,
 * level-1 tags lose their parent and every tag's level is copied from taglevel.level. At the end
 * of the save transaction, setParentTag links each lower-level tag to the tag whose number equals
 * its parenttagnumber, rebuilds longnumber and fullname from that parent, and recomputes isleaf
 * for both the new and the previous parent. On delete, the cache entry keyed by each tag's
 * longnumber is removed.
 */
package kd.swc.hsbs.opplugin.web.basedata.statisticstag;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.business.statistictag.StatisticsTagHelper;
import kd.swc.hsbs.opplugin.validator.basedata.statisticstag.StatisticsTagSaveValidator;

/**
 * @Description 统计标签保存
 * 1、数据校验插件
 * 2、保存后，更新相关统计标签的父级和层级码
*/
public final class StatisticsTagSaveOp extends SWCDataBaseOp {

    private static final String KEY_LONG_NUMBER = "longnumber";
    private static final String KEY_FULL_NAME = "fullname";
    private static final String KEY_PARENT_TAG = "parent";
    private static final String KEY_IS_LEAF = "isleaf";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // The delete branch needs longnumber to find the cache key, and the save steps need
        // taglevel.level.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add(KEY_LONG_NUMBER);
        fieldKeys.add("taglevel.level");
        fieldKeys.add("level");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new StatisticsTagSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        if ("save".equals(args.getOperationKey())){
            for (DynamicObject dynamicObject : dataEntities) {
                // 保存前将一级标签的父级标签置空
                if (dynamicObject.getInt("taglevel.level") == 1){
                    dynamicObject.set(KEY_PARENT_TAG,null);
                }
                dynamicObject.set("level", dynamicObject.getInt("taglevel.level"));
            }
        }
    }

    /**
     * Runs at the end of the save transaction, so the parent updates below are written in the same
     * transaction as the tags themselves.
     */
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        if ("save".equals(args.getOperationKey())){
            setParentTag(args);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        if ("delete".equals(args.getOperationKey())){
            for (DynamicObject data : args.getDataEntities()){
                StatisticsTagHelper.removeCache(data.getString(KEY_LONG_NUMBER));
            }
        }
    }

    /**
     * 设置父级标签
     * @param args 操作完成参数
     */
    private void setParentTag(EndOperationTransactionArgs args) {
        // 目标：1、更新当前标签对应的父级标签；2、更新对应的父级标签为非叶子节点；3、更新原有的父级标签（如果存在且发现改变）的isleaf
        // 需要更新标签数据：1、当前标签，对应的新父级标签，对应的旧父级标签
        Map<Long, String> parentNumberMap = new HashMap<>(args.getDataEntities().length);
        for (DynamicObject data : args.getDataEntities()){
            if (data.getInt("taglevel.level") != 1 && SWCStringUtils.isNotEmpty(data.getString("parenttagnumber"))){
                parentNumberMap.put(data.getLong("id"), data.getString("parenttagnumber"));
            }
        }
        if (parentNumberMap.size() == 0){
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_statisticstag");
        // One query loads both the saved tags (by id) and their intended parents (by number).
        // Ordering by taglevel.level ascending puts parents before their children, so a parent
        // re-parented in the same batch gets its new longnumber before a child copies it.
        QFilter filter = new QFilter("number", "in", parentNumberMap.values());
        filter.or(new QFilter("id", "in", parentNumberMap.keySet()));
        DynamicObject[] tags = helper.query("id,parent.id,number,name,isleaf,longnumber,fullname", new QFilter[]{filter}, "taglevel.level asc");
        // 受影响的标签id
        Set<Long> affectedIdSet = new HashSet<>(tags.length);
        // Maps every loaded tag by number to the same objects held in tags. Numbers must be unique
        // here, because Collectors.toMap throws IllegalStateException on a duplicate key.
        Map<String, DynamicObject> parentTagMap = Arrays.stream(tags).collect(Collectors.toMap(data -> data.getString("number"), data -> data));
        for (DynamicObject tag : tags){
            String parentNumber = parentNumberMap.get(tag.getLong("id"));
            if (SWCStringUtils.isEmpty(parentNumber)){
                continue;
            }
            DynamicObject parentTag = parentTagMap.get(parentNumber);
            if (parentTag == null){
                // 未找到父级标签
                continue;
            }
            // The previous parent, if any, is recorded so its isleaf can be recomputed after it
            // loses this child.
            if (tag.getLong("parent.id") != 0){
                affectedIdSet.add(tag.getLong("parent.id"));
            }
            tag.set(KEY_PARENT_TAG, parentTag.getLong("id"));
            // For example, a parent with longnumber "01.02" and a tag numbered "05" gives
            // "01.02.05". fullname is built the same way from the names.
            tag.set(KEY_LONG_NUMBER, parentTag.getString(KEY_LONG_NUMBER) + '.' +tag.getString("number"));
            tag.set(KEY_FULL_NAME, parentTag.getString(KEY_FULL_NAME) + '.' + tag.getString("name"));
            affectedIdSet.add(parentTag.getLong("id"));
        }
        helper.update(tags);
        if (CollectionUtils.isEmpty(affectedIdSet)){
            return;
        }
        // 重新计算受影响标签的 isLeaf
        DynamicObjectCollection othersTags = helper.queryOriginalCollection("parent.id",
                new QFilter[]{new QFilter(KEY_PARENT_TAG, "in", affectedIdSet)});
        // refIdSet holds every affected id that still has a child after the update above. For
        // example, if tag 7 moves from parent 3 to parent 4 and 3 has no other child, 3 becomes
        // isleaf "1" and 4 becomes "0".
        Set<Long> refIdSet = othersTags.stream().map(othersTag -> othersTag.getLong("parent.id")).collect(Collectors.toSet());
        DynamicObject[] affectedTags = helper.query("id,isleaf", new QFilter[]{new QFilter("id", "in", affectedIdSet)});
        for (DynamicObject affectedTag : affectedTags){
            if (refIdSet.contains(affectedTag.getLong("id"))){
                affectedTag.set(KEY_IS_LEAF, "0");
            } else {
                affectedTag.set(KEY_IS_LEAF, "1");
            }
        }
        helper.update(affectedTags);
    }
}
