/*
 * Range checks of business data templates (hsbs_bizitemgroup). Each check passes when a value or
 * bound it needs is empty: an empty bound sets no limit and an empty value has nothing to check.
 */
package kd.swc.hsbs.service;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 业务数据模板服务
 */
public class BizItemGroupService {

    /** 模板中使用状态为“可用”的业务项目个数上限 */
    private static final int BIZ_ITEM_MAX_SIZE = 200;

    /**
     * 提报最晚日期不早于提报最早日期
     */
    public boolean checkSubmitStartAndEndDate(Date submitStartDate, Date submitEndDate) {
        if (submitStartDate == null || submitEndDate == null) {
            return true;
        }
        return !submitEndDate.before(submitStartDate);
    }

    /**
     * 提报日期在项目的最早、最晚日期范围内
     */
    public boolean checkSubmitDateRange(Date earliestDate, Date lastDate, Date submitDate) {
        if (submitDate == null) {
            return true;
        }
        if (earliestDate != null && submitDate.before(earliestDate)) {
            return false;
        }
        return lastDate == null || !submitDate.after(lastDate);
    }

    /**
     * 提报最大输入值≥提报最小输入值
     */
    public boolean checkSubmitMaxAndMinVal(BigDecimal submitMinVal, BigDecimal submitMaxVal) {
        if (submitMinVal == null || submitMaxVal == null) {
            return true;
        }
        return submitMaxVal.compareTo(submitMinVal) >= 0;
    }

    /**
     * 提报输入值在项目的最小值、最大值范围内
     */
    public boolean checkSubmitValueRange(BigDecimal itemMinVal, BigDecimal itemMaxVal, BigDecimal submitVal) {
        if (submitVal == null) {
            return true;
        }
        if (itemMinVal != null && submitVal.compareTo(itemMinVal) < 0) {
            return false;
        }
        return itemMaxVal == null || submitVal.compareTo(itemMaxVal) <= 0;
    }

    /**
     * 模板中使用状态为“可用”的业务项目个数上限
     */
    public static int getBizItemMaxSize() {
        return BIZ_ITEM_MAX_SIZE;
    }
}
