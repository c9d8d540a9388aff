/*
 * Attaches SchUseObjValidator to the operation this handler is bound to, and loads the issyspreset
 * flag so the validator can read it. The handler itself changes no data.
 */
package kd.swc.hsbs.opplugin.web.basedata.schedule;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.schedule.SchUseObjValidator;

public final class SchUseObjOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("issyspreset");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SchUseObjValidator());
    }

}
