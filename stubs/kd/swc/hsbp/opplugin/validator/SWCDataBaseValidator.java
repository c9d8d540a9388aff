/*
 * Replacement for the salary library's base of validators: the platform's validator base with a
 * validate() that checks nothing by itself, and the app whose rights a check uses.
 */
package kd.swc.hsbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class SWCDataBaseValidator extends AbstractValidator {
    @Override
    public void validate() {
    }

    /** The app whose rights the check uses: the one the caller names. */
    public String getCheckRightAppId(String appId) {
        return appId;
    }
}
