/*
 * Replacement for the salary library's parameter service. Each parameter node has an id, a number
 * and a map of parameters; a form saves the map of its node by id, and other plug-ins read it by id or
 * by number ("saitemcurrency", "saitemduplicatename"). Maps go in and come out as copies.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SWCSalaryParameterServiceHelper {
    private static final Map<Long, Map<String, Object>> PARAMS = new LinkedHashMap<>();
    private static final Map<String, Long> NODE_IDS = new HashMap<>();

    private SWCSalaryParameterServiceHelper() {
    }

    /** Declares a node; its map may be null while nothing has been saved for it. */
    public static synchronized void addNode(long nodeId, String number, Map<String, Object> params) {
        NODE_IDS.put(number, nodeId);
        if (params != null) {
            PARAMS.put(nodeId, new HashMap<>(params));
        }
    }

    public static synchronized void clear() {
        PARAMS.clear();
        NODE_IDS.clear();
    }

    public static synchronized Map<Long, Map<String, Object>> nodes() {
        return new LinkedHashMap<>(PARAMS);
    }

    /** The node's parameters, or null when none are stored. */
    public static synchronized Map<String, Object> getSalaryParam(Long nodeId) {
        Map<String, Object> params = PARAMS.get(nodeId);
        return params == null ? null : new HashMap<>(params);
    }

    public static synchronized Map<String, Object> getSalaryParam(String number) {
        Long nodeId = NODE_IDS.get(number);
        return nodeId == null ? null : getSalaryParam(nodeId);
    }

    public static synchronized void setSalaryParam(Long nodeId, Map<String, Object> params) {
        PARAMS.put(nodeId, new HashMap<>(params));
    }

    /** The stored duplicate-name switch of salary items, off when never saved. */
    public static boolean isAllowSalaryItemDuplicateName() {
        Map<String, Object> params = getSalaryParam("saitemduplicatename");
        return params != null && Boolean.TRUE.equals(params.get("allowduplicatename"));
    }
}
