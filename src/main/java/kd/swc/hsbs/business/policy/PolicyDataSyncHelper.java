/*
 * Finds the policy region (hsbs_policyregion) that each administrative division belongs to. A
 * region lists its divisions in admindivision; a division listed by several regions gets the first
 * stored one.
 */
package kd.swc.hsbs.business.policy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbs.common.vo.PolicyRegionVo;

/**
 * 政策数据帮助类
 */
public final class PolicyDataSyncHelper {

    private PolicyDataSyncHelper() {
    }

    /**
     * 根据行政区划查询所属的政策区域
     *
     * @param adminDivisionIds 行政区划id
     * @return 行政区划id -> 政策区域
     */
    public static Map<Long, PolicyRegionVo> findAreasByDivisionIds(List<Long> adminDivisionIds) {
        Map<Long, PolicyRegionVo> areaMap = new HashMap<>(adminDivisionIds.size());
        if (adminDivisionIds.isEmpty()) {
            return areaMap;
        }
        Set<Long> divisionIdSet = new HashSet<>(adminDivisionIds);
        DynamicObject[] regions = new SWCDataServiceHelper("hsbs_policyregion").query("id,admindivision",
                new QFilter[]{new QFilter("admindivision", "in", divisionIdSet)});
        for (DynamicObject region : regions) {
            for (DynamicObject division : region.getDynamicObjectCollection("admindivision")) {
                long divisionId = division.getLong("fbasedataid_id");
                if (divisionIdSet.contains(divisionId)) {
                    areaMap.putIfAbsent(divisionId, new PolicyRegionVo(region.getLong("id")));
                }
            }
        }
        return areaMap;
    }
}
