/* Stand-in for the platform's organisation service: superiors follow the parent of the stored bos_org records. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** The superior organisations of the organisation in the view, nearest first, without itself. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> superiors = new ArrayList<>();
        DynamicObject org = EntityStore.find("bos_org", orgId);
        while (org != null && org.getLong("parent.id") != 0L && !superiors.contains(org.getLong("parent.id"))) {
            superiors.add(org.getLong("parent.id"));
            org = EntityStore.find("bos_org", org.getLong("parent.id"));
        }
        return superiors;
    }
}
