/*
 * Checks each saved formula enum configuration
 * the way every base-data record is checked: with the name and number character checks of
 * AdjPropertySaveValidator.
 */
package kd.swc.hsbs.opplugin.validator.formula;

import kd.swc.hsbs.opplugin.validator.basedata.AdjPropertySaveValidator;

/**
 * 枚举配置保存校验器
 */
public class EnumConfigSaveValidator extends AdjPropertySaveValidator {
}
