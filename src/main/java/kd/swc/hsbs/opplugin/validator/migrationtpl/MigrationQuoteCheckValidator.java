/*
 * The migration template reference check: refuses deleting an item that a stored migration
 * template (hsbs_migrationtpl) still lists by its unique code in the template's entry rows.
 */
package kd.swc.hsbs.opplugin.validator.migrationtpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 迁移模板引用校验：被迁移模板引用的项目不允许删除
 */
public class MigrationQuoteCheckValidator extends SWCDataBaseValidator {
    /**
     * Runs the base validator's checks first, then checks each item being deleted. An item fails
     * when any stored migration template lists its unique code in its entry rows, and it gets at
     * most one error.
     */
    @Override
    public void validate() {
        super.validate();
        // Built once for the whole batch; each item with a code then costs one template query.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_migrationtpl");
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            String uniqueCode = dataEntity.getDataEntity().getString("uniquecode");
            // Items with an empty unique code are skipped, so this check never blocks them.
            if (SWCStringUtils.isEmpty(uniqueCode)) {
                continue;
            }
            // The filter needs the code to equal an entry row's code exactly, not just contain it,
            // so SL_A01 does not match a row holding SL_A011. A null result is taken to mean that
            // no template refers to the item.
            DynamicObject template = helper.queryOne("name", new QFilter[] {new QFilter("entryentity.uniquecode", "=", uniqueCode)});
            if (template != null) {
                // The message names the first template found, by its name.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在引用不能被删除，迁移模板“{0}”引用了此资料数据。", "MigrationQuoteCheckValidator_0", "swc-hsbs-opplugin", new Object[] {template.getString("name")}));
            }
        }
    }
}
