/*
 * Checks each saved function definition
 * the way every base-data record is checked: with the name and number character checks of
 * AdjPropertySaveValidator.
 */
package kd.swc.hsbs.opplugin.validator.formula.function;

import kd.swc.hsbs.opplugin.validator.basedata.AdjPropertySaveValidator;

/**
 * 函数管理——保存校验器
 */
public class FuncDefineSaveValidator extends AdjPropertySaveValidator {
}
