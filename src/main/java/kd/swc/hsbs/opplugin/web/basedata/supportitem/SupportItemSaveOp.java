/*
 * Save plugin for support items. It loads the unique code, data format, area and country fields
 * and registers SupportItemValidator. Before the transaction it stamps each item's unique code
 * from its number. Inside the transaction, for save or submit, it passes the names of already
 * persisted items to FormulaHelper. FormulaHelper then works out which calculation element names
 * changed and updates them under the "SP" prefix.
 */
package kd.swc.hsbs.opplugin.web.basedata.supportitem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.cal.helper.FormulaHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.supportitem.SupportItemValidator;

/**
 * 保存插件
 */
public final class SupportItemSaveOp extends SWCDataBaseOp {



    /**
     * The added keys are the uniquecode field written below plus the data format and area fields,
     * which are presumably read by SupportItemValidator.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){

        //唯一编码
        e.getFieldKeys().add("uniquecode");
        //数据精度、数据进位、数据长度、数据项类型、默认值、区域、国家地区
        e.getFieldKeys().add("dataprecision");
        e.getFieldKeys().add("dataround");
        e.getFieldKeys().add("datalength");
        e.getFieldKeys().add("datatype");
        e.getFieldKeys().add("defaultvalue");
        e.getFieldKeys().add("areatype");
        e.getFieldKeys().add("country");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        //自定义校验器
        args.addValidator(new SupportItemValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        String  number = null;
        for (DynamicObject item : dataEntities) {
             // The unique code is always recomputed from the current number, so renumbering an
             // item also changes its code; for example, number "A01" becomes "SP_A01".
             number = item.getString("number");
            //写入唯一编码
            item.set("uniquecode","SP_"+number);
        }

    }

     @Override
     public void beginOperationTransaction(BeginOperationTransactionArgs args) {
         // The base class transaction work runs before the formula name synchronisation.
         super.beginOperationTransaction(args);
         String operationKey = args.getOperationKey();
         if ("save".equals(operationKey) || "submit".equals(operationKey)) {
             DynamicObject[] datas = args.getDataEntities();
             // Entities with id 0 are skipped, so only records that already have an id take part
             // in name change detection. Collectors.toMap throws IllegalStateException if two
             // entities share the same non-zero id.
             Map<Long, String> dataMap = Arrays.stream(datas).filter(data -> data.getLong("id") != 0L)
                     .collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("name")));
             // Starts empty and is passed both to getChangeMap and to updateCalElementName, so the
             // two calls share it.
             Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
             Map<String, String> changeMap = FormulaHelper.getChangeMap(dataMap, "SP", uniqueCodeRelMap);
             // The update runs only when getChangeMap returned at least one entry, which avoids a
             // call when no name changed.
             if (!changeMap.isEmpty()) {
                 FormulaHelper.updateCalElementName(changeMap, uniqueCodeRelMap, "SP");
             }
         }
     }
}
