/*
 * Save check of the entry rows of an insurance item mapping scheme: a salary item may be mapped in
 * one row only, so a row repeating the salary item of an earlier row fails. Rows without a salary
 * item are not compared.
 */
package kd.swc.hsbs.opplugin.validator.insurancemap;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 社保项目映射方案-保存校验器
 */
public class InsuranceItemMappingSchemeSaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            Set<Long> salaryItemIds = new HashSet<>();
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("entryentity")) {
                long salaryItemId = row.getLong("salaryitem.id");
                if (salaryItemId != 0L && !salaryItemIds.add(salaryItemId)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("薪酬项目“{0}”重复，同一薪酬项目只能映射一次。", "InsuranceItemMappingSchemeSaveValidator_0", "swc-hsbs-opplugin", new Object[] {row.getString("salaryitem.name")}));
                }
            }
        }
    }
}
