/* Replacement for the salary library's constants. */
package kd.swc.hsbp.common.constants;

public final class SWCConstants {
    /** The database route of the salary tables. */
    public static final String SWC_ROUETE = "swc";

    private SWCConstants() {
    }
}
