/*
 * Stand-in for the service that links pay subjects to their legal entities in the organisation
 * application, which is not rebuilt here. It records each link asked for, and refuses a pay
 * subject without a legal entity.
 */
package kd.swc.hsbp.business.paysubject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.service.HostCalls;

public final class PaySubjectLawHelper {
    private PaySubjectLawHelper() {
    }

    public static void relLawEntity(DynamicObject[] paySubjects, List<Long> boids) {
        for (int i = 0; i < paySubjects.length; i++) {
            if (paySubjects[i].getLong("lawentity.id") == 0L) {
                throw new KDBizException("No legal entity for pay subject " + paySubjects[i].getString("number"));
            }
        }
        for (int i = 0; i < paySubjects.length; i++) {
            HostCalls.record("PaySubjectLawHelper.relLawEntity(" + boids.get(i) + " -> " + paySubjects[i].getLong("lawentity.id") + ")");
        }
    }
}
