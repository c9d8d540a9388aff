/*
 * What business data templates (hsbs_bizitemgroup) already allow to be reported for business
 * items. Over the template entries of each item: the smallest submit minimum and the largest
 * submit maximum (keys submitMinValue, submitMaxValue), and the earliest submit start and latest
 * submit end dates (keys submitStartDate, submitEndDate). Items that no template entry limits get
 * no entry in the maps.
 */
package kd.swc.hsbs.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务项目服务
 */
public class BizItemService {

    /**
     * 获取业务数据模板中业务项目的提报最小值、最大值
     *
     * @param bizItemIds 业务项目id
     * @param submitValMap 业务项目id -> {submitMinValue, submitMaxValue}
     */
    public void getBizItemGroupSubmitVal(Set<Long> bizItemIds, Map<Long, Map<String, BigDecimal>> submitValMap) {
        for (DynamicObject entry : queryTemplateEntries(bizItemIds)) {
            BigDecimal submitMinVal = entry.getBigDecimal("submitminvalue");
            BigDecimal submitMaxVal = entry.getBigDecimal("submitmaxvalue");
            if (submitMinVal == null && submitMaxVal == null) {
                continue;
            }
            Map<String, BigDecimal> valMap = submitValMap.computeIfAbsent(entry.getLong("bizitem.id"), id -> new HashMap<>(2));
            if (submitMinVal != null) {
                valMap.merge("submitMinValue", submitMinVal, BigDecimal::min);
            }
            if (submitMaxVal != null) {
                valMap.merge("submitMaxValue", submitMaxVal, BigDecimal::max);
            }
        }
    }

    /**
     * 获取业务数据模板中业务项目的提报最早日期、最晚日期
     *
     * @param bizItemIds 业务项目id
     * @param submitDateMap 业务项目id -> {submitStartDate, submitEndDate}
     */
    public void getBizItemGroupSubmitDate(Set<Long> bizItemIds, Map<Long, Map<String, Date>> submitDateMap) {
        for (DynamicObject entry : queryTemplateEntries(bizItemIds)) {
            Date submitStartDate = entry.getDate("submitstartdate");
            Date submitEndDate = entry.getDate("submitenddate");
            if (submitStartDate == null && submitEndDate == null) {
                continue;
            }
            Map<String, Date> dateMap = submitDateMap.computeIfAbsent(entry.getLong("bizitem.id"), id -> new HashMap<>(2));
            if (submitStartDate != null) {
                dateMap.merge("submitStartDate", submitStartDate, (oldDate, newDate) -> newDate.before(oldDate) ? newDate : oldDate);
            }
            if (submitEndDate != null) {
                dateMap.merge("submitEndDate", submitEndDate, (oldDate, newDate) -> newDate.after(oldDate) ? newDate : oldDate);
            }
        }
    }

    /**
     * 查询引用了这些业务项目的业务数据模板分录
     */
    private List<DynamicObject> queryTemplateEntries(Set<Long> bizItemIds) {
        List<DynamicObject> entries = new ArrayList<>(16);
        if (bizItemIds == null || bizItemIds.isEmpty()) {
            return entries;
        }
        DynamicObject[] templates = new SWCDataServiceHelper("hsbs_bizitemgroup").query("id,entryentity",
                new QFilter[]{new QFilter("entryentity.bizitem", "in", bizItemIds)});
        for (DynamicObject template : templates) {
            for (DynamicObject entry : template.getDynamicObjectCollection("entryentity")) {
                if (bizItemIds.contains(entry.getLong("bizitem.id"))) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }
}
