/*
 * The host's log of calls into other applications and services that are not rebuilt here (the
 * stand-ins say so at their top): what each was asked, in order. The runner prints it.
 */
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

public final class HostCalls {
    private static final List<String> CALLS = new ArrayList<>();

    private HostCalls() {
    }

    public static synchronized void record(String call) {
        CALLS.add(call);
    }

    public static synchronized List<String> list() {
        return new ArrayList<>(CALLS);
    }

    public static synchronized void clear() {
        CALLS.clear();
    }
}
