/* Replacement for the salary library's constants of business items. */
package kd.swc.hsbp.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class BizItemConstants {
    /** Characters a business item name may not hold. */
    public static final List<String> SPECIAL_CHAR_LIST = Collections.unmodifiableList(Arrays.asList("[", "]", "【", "】"));

    private BizItemConstants() {
    }
}
