/*
 * Checks each saved mail sender record
 * the way every base-data record is checked: with the name and number character checks of
 * AdjPropertySaveValidator.
 */
package kd.swc.hsbs.opplugin.validator.basedata.mailsender;

import kd.swc.hsbs.opplugin.validator.basedata.AdjPropertySaveValidator;

/**
 * description: 邮件发送者保存校验器
 */
public class MailSenderSaveValidator extends AdjPropertySaveValidator {
}
