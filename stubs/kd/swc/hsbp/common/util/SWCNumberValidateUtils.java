/* Replacement for the salary library's number checks. */
package kd.swc.hsbp.common.util;

public final class SWCNumberValidateUtils {
    private SWCNumberValidateUtils() {
    }

    /** Whether the text is a plain decimal number: an optional sign, digits, an optional fraction. */
    public static boolean isRealNumber(String text) {
        return text != null && text.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }
}
