/*
 * Statistics tags (hsbs_statisticstag) for other base data. getEffectiveTagLevelIdSet gives the tag
 * levels of the tags that the user's organisations may use; null when the user has rights in every
 * organisation, so that no check is needed. removeCache drops a tag cached by its longnumber
 * in the app cache region hsbs_statisticstag.
 */
package kd.swc.hsbs.business.statistictag;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 统计标签帮助类
 */
public final class StatisticsTagHelper {

    private StatisticsTagHelper() {
    }

    /**
     * 获取用户有权限的统计标签层级
     *
     * @param appId 校验权限的应用
     * @return 标签层级id，null表示不校验
     */
    public static Set<Long> getEffectiveTagLevelIdSet(String appId) {
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(appId, "hsbs_statisticstag", "47150e89000000ac");
        if (hasPermOrgResult.hasAllOrgPerm()) {
            return null;
        }
        Set<Long> tagLevelIdSet = new HashSet<>(16);
        QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_statisticstag", hasPermOrgResult.getHasPermOrgs(), true);
        DynamicObject[] tags = new SWCDataServiceHelper("hsbs_statisticstag").query("id,taglevel.id",
                orgFilter == null ? new QFilter[0] : new QFilter[]{orgFilter});
        for (DynamicObject tag : tags) {
            long tagLevelId = tag.getLong("taglevel.id");
            if (tagLevelId != 0L) {
                tagLevelIdSet.add(tagLevelId);
            }
        }
        return tagLevelIdSet;
    }

    /**
     * 删除统计标签缓存
     *
     * @param longNumber 统计标签长编码
     */
    public static void removeCache(String longNumber) {
        if (longNumber != null) {
            SWCAppCache.get("hsbs_statisticstag").remove(longNumber);
        }
    }
}
