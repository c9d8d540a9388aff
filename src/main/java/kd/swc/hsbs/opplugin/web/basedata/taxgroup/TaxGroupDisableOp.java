/*
 * Disable plugin for tax groups. For every group in the operation, it loads the tax categories
 * whose taxgroup is one of those group ids. It sets their enable flag to "0" and saves them
 * through SWCDataServiceHelper before the group's own transaction executes.
 */
package kd.swc.hsbs.opplugin.web.basedata.taxgroup;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 禁用插件：禁用分组时同步禁用其下的个税类别
 */
public final class TaxGroupDisableOp extends SWCDataBaseOp{

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dynamicObjects = args.getDataEntities();
        // Collects the id of every group in the operation; these ids become the values of the "in"
        // filter.
        List<Long> groupIds = Arrays.stream(dynamicObjects).map(obj->obj.getLong("id")).collect(Collectors.toList());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taxcategory");
        QFilter qFilter = new QFilter("taxgroup","in",groupIds);

        // Only id and enable are loaded, which is all the following loop changes before saving.
        DynamicObject[] taxcategorys = helper.load("id,enable", qFilter.toArray());//个税类别
        // Nothing is saved when no tax category belongs to the groups.
        if (taxcategorys == null || taxcategorys.length == 0){
            return;
        }
        for (DynamicObject taxcategory:taxcategorys) {
            taxcategory.set("enable","0");//禁用
        }
        // All changed categories are saved together in one save call.
        helper.save(taxcategorys);
    }
}
