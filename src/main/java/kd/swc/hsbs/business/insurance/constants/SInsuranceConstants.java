/* Constants of the social insurance base data. */
package kd.swc.hsbs.business.insurance.constants;

/**
 * 社保常量
 */
public final class SInsuranceConstants {

    /** 国家/地区：中国 */
    public static final Long COUNTRY_ID_CHINA = 1000001L;

    private SInsuranceConstants() {
    }
}
