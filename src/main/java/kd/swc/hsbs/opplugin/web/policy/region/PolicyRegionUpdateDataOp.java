package kd.swc.hsbs.opplugin.web.policy.region;

import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.common.constants.PolicyDataConstants;

/**
 * <p>政策区域同步数据
 */
public class PolicyRegionUpdateDataOp extends SWCDataBaseOp implements PolicyDataConstants {



}
