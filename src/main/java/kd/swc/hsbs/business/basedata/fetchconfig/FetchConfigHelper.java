/*
 * Reads fetch configurations for their validators. The two select methods return the id and
 * enable rows of all the given ids from one query, of the standard (hsbs_fetchconfig) and the
 * custom (hsbs_custfetchconfig) configurations. A fetch item (hsbs_fetchitem) reads one output row
 * (fetchfieldentry) of a custom configuration; once enabled it is in use, and enabling the
 * configuration again is refused with result "3" and the names of those items.
 */
package kd.swc.hsbs.business.basedata.fetchconfig;

import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.vo.FetchItemCheckResultVo;

/**
 * 取数配置帮助类
 */
public class FetchConfigHelper {

    /** 取数项目已被使用 */
    private static final String RESULT_USED = "3";

    /** 取数项目可启用 */
    private static final String RESULT_PASS = "1";

    /**
     * 查询取数配置的id与使用状态
     */
    public DynamicObject[] selectFetchConfigList(List<Long> ids) {
        return new SWCDataServiceHelper("hsbs_fetchconfig").queryOriginalArray("id,enable",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 查询自定义取数配置的id与使用状态
     */
    public DynamicObject[] selectCustFetchConfigList(List<Long> ids) {
        return new SWCDataServiceHelper("hsbs_custfetchconfig").queryOriginalArray("id,enable",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 校验取数配置出参分录对应的取数项目是否已被使用（已启用）
     *
     * @param entryIds 出参分录id
     * @param configId 取数配置id
     * @return 结果为“3”时，取数项目已被使用，fetchItemList为其名称
     */
    public static FetchItemCheckResultVo checkBatchFetchItemEnableByEntryIds(List<Long> entryIds, Long configId) {
        FetchItemCheckResultVo resultVo = new FetchItemCheckResultVo();
        resultVo.setResult(RESULT_PASS);
        if (entryIds == null || entryIds.isEmpty()) {
            return resultVo;
        }
        QFilter filter = new QFilter("fetchconfig", "=", configId);
        filter.and("fetchfieldentryid", "in", entryIds);
        filter.and("enable", "=", "1");
        DynamicObject[] usedItems = new SWCDataServiceHelper("hsbs_fetchitem").queryOriginalArray("id,name",
                new QFilter[]{filter});
        if (usedItems.length == 0) {
            return resultVo;
        }
        StringJoiner itemNames = new StringJoiner("、");
        for (DynamicObject usedItem : usedItems) {
            itemNames.add(usedItem.getString("name"));
        }
        resultVo.setResult(RESULT_USED);
        resultVo.setFetchItemList(itemNames.toString());
        return resultVo;
    }
}
