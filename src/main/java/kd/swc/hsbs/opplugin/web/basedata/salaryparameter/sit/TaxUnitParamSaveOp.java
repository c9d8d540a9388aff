package kd.swc.hsbs.opplugin.web.basedata.salaryparameter.sit;

import kd.swc.hsbs.opplugin.web.basedata.salaryparameter.common.HSBSParamSaveOp;

/**
 *个税纳税单位保存插件
 *
 */
public final class TaxUnitParamSaveOp extends HSBSParamSaveOp {
}
