/*
 * Stand-in for the runner of calculation table transfer tasks, a service of another application
 * that is not rebuilt here. Starting it records the tasks waiting in hsas_caltabletranstask.
 */
package kd.swc.hsbp.business.trans;

import java.util.stream.Collectors;

import kd.bos.orm.EntityStore;
import kd.bos.service.HostCalls;

public final class TransCaltableCommonHelper {
    private TransCaltableCommonHelper() {
    }

    public static void startExcute() {
        HostCalls.record("TransCaltableCommonHelper.startExcute" + EntityStore.all("hsas_caltabletranstask").stream()
                .map(task -> task.getLong("id")).collect(Collectors.toList()));
    }
}
