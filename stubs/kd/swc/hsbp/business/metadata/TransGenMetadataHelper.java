/*
 * Stand-in for the generator of a transfer scheme's table metadata, a service that is not rebuilt
 * here. It makes the scheme's table an entity named by the scheme's number, holding the
 * calculation task of each row, whose rows the transfer tasks save, and records the call.
 */
package kd.swc.hsbp.business.metadata;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.service.HostCalls;

public final class TransGenMetadataHelper {
    private TransGenMetadataHelper() {
    }

    public static void genMetadata(DynamicObject scheme, boolean isRelease) {
        MainEntityType table = new MainEntityType(scheme.getString("number"));
        table.addProperty(new DynamicProperty("id", "long", null, null, null));
        table.addProperty(new DynamicProperty("caltaskid", "long", null, null, null));
        table.addOperation("save", Collections.emptyList(), Collections.emptyList());
        EntityMetadataCache.register(table);
        HostCalls.record("TransGenMetadataHelper.genMetadata(" + scheme.getString("number") + ", " + isRelease + ")");
    }
}
