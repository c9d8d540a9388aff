/* Constants shared by the policy data plug-ins (wage standards, policy regions). */
package kd.swc.hsbs.common.constants;

/**
 * 政策数据常量
 */
public interface PolicyDataConstants {
}
