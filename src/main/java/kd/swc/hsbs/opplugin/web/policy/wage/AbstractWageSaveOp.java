/*
 * Shared pre-validation logic for wage policy save operations, which subclasses call from
 * onAddValidators. setSomeLogicData reads the operationSource option. For page or import saves it
 * sets datasource to "1", and for imports only it maps each administrative division to a policy
 * region through PolicyDataSyncHelper. Last, it copies the division name into name on every
 * entity.
 */
package kd.swc.hsbs.opplugin.web.policy.wage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.business.policy.PolicyDataSyncHelper;
import kd.swc.hsbs.common.constants.PolicyDataConstants;
import kd.swc.hsbs.common.vo.PolicyRegionVo;

/**
 * 薪酬政策
 * <p>
 * 数据来源字段设置
 */
public abstract class AbstractWageSaveOp extends SWCDataBaseOp implements PolicyDataConstants {

    protected void setSomeLogicData(DynamicObject[] dataEntities) {
        // 数据来源
        RefObject<String> refObject = new RefObject<>();
        // If the variable is absent, operationSource is null, so both source branches are skipped
        // and only the name filling runs.
        this.getOption().tryGetVariableValue("operationSource", refObject);
        String operationSource = refObject.getValue();
        if ("operationSourcePage".equals(operationSource) || "operationSourceImport".equals(operationSource)) {
            for (DynamicObject obj : dataEntities) {
                obj.set("datasource", "1");
            }
        }
        // 导入时，处理 常规政策区域赋值
        if ("operationSourceImport".equals(operationSource)) {
            // The set drops duplicate division ids, so each id is passed to the lookup once.
            Set<Long> adminDivIds = new HashSet<>(10);
            for (DynamicObject dataEntity : dataEntities) {
                adminDivIds.add(dataEntity.getLong("admindivision.id"));
            }
            Map<Long, PolicyRegionVo> areasByDivisionIds = PolicyDataSyncHelper.findAreasByDivisionIds(new ArrayList<>(adminDivIds));
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsbs_policyregion");
            for (DynamicObject dataEntity : dataEntities) {
                long adminDivId = dataEntity.getLong("admindivision.id");
                PolicyRegionVo policyRegionVo = areasByDivisionIds.get(adminDivId);
                if (policyRegionVo != null) {
                    // Builds an hsbs_policyregion reference that holds only the region id; for
                    // example, division 110 found under region 7 gets policyregion set to region
                    // 7.
                    dataEntity.set("policyregion", new DynamicObject(dataEntityType, policyRegionVo.getId()));
                } else {
                    // Imported rows whose division has no region get policyregion cleared,
                    // overwriting any imported value.
                    dataEntity.set("policyregion", null);
                }
            }
        }
        // 填充名称
        for (DynamicObject dataEntity : dataEntities) {
            String adminDivName = dataEntity.getString("admindivision.name");
            // An empty or missing division name leaves name unchanged.
            if (StringUtils.isNotEmpty(adminDivName)) {
                dataEntity.set("name", adminDivName);
            }
        }
    }
}
