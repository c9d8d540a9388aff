/*
 * Protects the system's preset schedule use objects: a record whose issyspreset flag is set may be
 * neither saved (changed) nor deleted.
 */
package kd.swc.hsbs.opplugin.validator.basedata.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 使用对象校验器：系统预置数据不允许修改、删除
 */
public class SchUseObjValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if (dataEntity.getDataEntity().getBoolean("issyspreset")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("系统预置数据不允许修改或删除。", "SchUseObjValidator_0", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }
}
