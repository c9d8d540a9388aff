/*
 * Stand-in for the tax application's service, which is not rebuilt here. Whether tax calculation
 * is on for a country is read from the salary tax parameter that the project's own plug-in stores
 * (enabletaxcal for countryid); off when no node holds it.
 */
package kd.swc.hsbp.business.taxservice;

import java.util.Map;

import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;

public final class TaxCalServiceHelper {
    private TaxCalServiceHelper() {
    }

    public static Boolean getTaxCalEnableStatusByCountryId(long countryId) {
        for (Map<String, Object> params : SWCSalaryParameterServiceHelper.nodes().values()) {
            if (String.valueOf(countryId).equals(String.valueOf(params.get("countryid")))) {
                return Boolean.TRUE.equals(params.get("enabletaxcal"));
            }
        }
        return Boolean.FALSE;
    }
}
