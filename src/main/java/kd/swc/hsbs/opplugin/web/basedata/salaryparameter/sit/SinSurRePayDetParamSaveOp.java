package kd.swc.hsbs.opplugin.web.basedata.salaryparameter.sit;

import kd.swc.hsbs.opplugin.web.basedata.salaryparameter.common.HSBSParamSaveOp;

/**
 * <p>
 * <small>社保记补发社保保存操作插件
 */
public final class SinSurRePayDetParamSaveOp extends HSBSParamSaveOp {
}
