/*
 * Audit check of insurance base fetch configurations. It checks that a chosen accumulator belongs
 * to the configuration's creating organisation, and, since an audited configuration becomes
 * usable, then makes the enable validator's check (one usable configuration per creating
 * organisation, country and base fetch item).
 */
package kd.swc.hsbs.opplugin.validator.insurancemap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 社保基数提数配置-审核校验器
 */
public class InsuranceBaseFetchCfgAuditValidator extends InsuranceBaseFetchCfgEnableValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject cfg = dataEntity.getDataEntity();
            //累计器须与创建组织一致
            if ("accumulator".equals(cfg.getString("fetchsrc")) && cfg.getLong("accumulator.id") != 0L
                    && cfg.getLong("accumulator.createorg.id") != cfg.getLong("createorg.id")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("累计器的创建组织与当前创建组织不一致。", "InsuranceBaseFetchCfgAuditValidator_0", "swc-hsbs-opplugin", new Object[0]));
            }
        }
        super.validate();
    }
}
