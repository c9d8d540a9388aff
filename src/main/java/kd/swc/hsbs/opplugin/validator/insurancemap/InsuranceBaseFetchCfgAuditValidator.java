/*
 * Audit check of insurance base fetch configurations. An audited configuration becomes usable, so
 * the audit makes the enable validator's check (one usable configuration per creating
 * organisation, country and base fetch item, in the batch and among stored enabled current
 * versions of other business objects), and checks again that a chosen accumulator belongs to the
 * configuration's creating organisation.
 */
package kd.swc.hsbs.opplugin.validator.insurancemap;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 社保基数提数配置-审核校验器
 */
public class InsuranceBaseFetchCfgAuditValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        SWCDataServiceHelper helper = new SWCDataServiceHelper(this.getEntityKey());
        Set<String> batchKeys = new HashSet<>();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject cfg = dataEntity.getDataEntity();
            //累计器须与创建组织一致
            if ("accumulator".equals(cfg.getString("fetchsrc")) && cfg.getLong("accumulator.id") != 0L
                    && cfg.getLong("accumulator.createorg.id") != cfg.getLong("createorg.id")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("累计器的创建组织与当前创建组织不一致。", "InsuranceBaseFetchCfgAuditValidator_0", "swc-hsbs-opplugin", new Object[0]));
            }
            QFilter filter = new QFilter("createorg", "=", cfg.getLong("createorg.id"));
            filter.and("country", "=", cfg.getLong("country.id"));
            filter.and("basefetchitem", "=", cfg.getLong("basefetchitem.id"));
            filter.and("enable", "=", "1");
            filter.and("iscurrentversion", "=", Boolean.TRUE);
            filter.and("id", "!=", cfg.getLong("id"));
            if (cfg.getLong("boid") != 0L) {
                filter.and("boid", "!=", cfg.getLong("boid"));
            }
            String key = cfg.getLong("createorg.id") + "|" + cfg.getLong("country.id") + "|" + cfg.getLong("basefetchitem.id");
            if (!batchKeys.add(key) || helper.queryOne("id", new QFilter[] {filter}) != null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("无法操作。已存在相同创建组织、国家/地区和基数提取项目的可用险种基数提取配置。", "InsuranceBaseFetchCfgAuditValidator_1", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }
}
