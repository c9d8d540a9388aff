/* Replacement for the salary library's history helper of versioned base data. */
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public final class BaseDataHisHelper {
    private BaseDataHisHelper() {
    }

    /** Narrows the filter to the current version of each record. */
    public static QFilter addHisCurrFilter(QFilter filter) {
        return filter.and(new QFilter("iscurrentversion", "=", "1"));
    }
}
