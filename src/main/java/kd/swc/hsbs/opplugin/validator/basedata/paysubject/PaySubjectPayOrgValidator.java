/*
 * Checks the pay-organisation entry (payorgent) of each saved pay subject. A default row applies
 * without restriction (PaySubjectSaveOp clears its scopes), so only one row may be flagged as
 * default; a record with more gets one error naming the rows (seq) flagged.
 */
package kd.swc.hsbs.opplugin.validator.basedata.paysubject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * description: 发薪主体代发组织分录校验器
 */
public class PaySubjectPayOrgValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObjectCollection payorgents = extendedDataEntity.getDataEntity().getDynamicObjectCollection("payorgent");
            if (payorgents == null) {
                continue;
            }
            //默认代发组织只能有一行
            List<String> defaultRows = new ArrayList<>(payorgents.size());
            for (DynamicObject payorgent : payorgents) {
                if (payorgent.getBoolean("isdefault")) {
                    defaultRows.add(payorgent.getString("seq"));
                }
            }
            if (defaultRows.size() > 1) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("代发组织分录第{0}行均为默认，只能有一行为默认。",
                        "PaySubjectPayOrgValidator_0", "swc-hsbs-opplugin", new Object[]{String.join("、", defaultRows)}));
            }
        }
    }

}
