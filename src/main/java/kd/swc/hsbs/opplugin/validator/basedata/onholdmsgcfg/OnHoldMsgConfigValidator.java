/*
 * Checks each saved on-hold message configuration record
 * the way every base-data record is checked: with the name and number character checks of
 * AdjPropertySaveValidator.
 */
package kd.swc.hsbs.opplugin.validator.basedata.onholdmsgcfg;

import kd.swc.hsbs.opplugin.validator.basedata.AdjPropertySaveValidator;

/**
 * description: 停缓发消息配置保存校验器
 */
public class OnHoldMsgConfigValidator extends AdjPropertySaveValidator {
}
