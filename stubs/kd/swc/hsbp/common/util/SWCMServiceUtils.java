/*
 * Stand-in for calls into another salary application's service (for example hpdi): a host of its
 * own that is not rebuilt here. It records what it was asked in the host's call log.
 */
package kd.swc.hsbp.common.util;

import java.util.Arrays;

import kd.bos.service.HostCalls;

public final class SWCMServiceUtils {
    private SWCMServiceUtils() {
    }

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object[] args) {
        HostCalls.record(appId + "." + serviceName + "." + methodName + Arrays.deepToString(args));
        return null;
    }
}
