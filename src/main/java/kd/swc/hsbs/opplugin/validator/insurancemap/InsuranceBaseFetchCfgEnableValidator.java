/*
 * Enable (and save) check of insurance base fetch configurations: one usable configuration per
 * creating organisation, country and base fetch item. A configuration fails when another one in
 * the batch has the same three, or when a stored enabled current version of another business
 * object (other id and boid) has them.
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
 * 社保基数提数配置-启用校验器
 */
public class InsuranceBaseFetchCfgEnableValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        SWCDataServiceHelper helper = new SWCDataServiceHelper(this.getEntityKey());
        Set<String> batchKeys = new HashSet<>();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject cfg = dataEntity.getDataEntity();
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
                this.addErrorMessage(dataEntity, ResManager.loadKDString("无法操作。已存在相同创建组织、国家/地区和基数提取项目的可用险种基数提取配置。", "InsuranceBaseFetchCfgEnableValidator_0", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }
}
