/*
 * Save plugin for standard and special standard items. It loads a fixed list of fields with each
 * record and registers StandardItemSaveValidator. Before a save or submit transaction, it stamps
 * each record's uniquecode as SD_ plus number and trims the name. It also sets type from the
 * entity being saved.
 */
package kd.swc.hsbs.opplugin.web.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.StandardItemSaveValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 标准项目/专项标准项目 保存
 *
 */
public final class StandardItemSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // 固定项
        fieldKeys.add("fixeditem");
        // 标准项目编码
        fieldKeys.add("number");
        // 唯一标识
        fieldKeys.add("uniquecode");
        // 业务类型
        fieldKeys.add("biztype");
        // 区域分类
        fieldKeys.add("areatype");
        // 国家
        fieldKeys.add("country");
        // 启用状态
        fieldKeys.add("enable");
        // 计算频率
        fieldKeys.add("calfrequency");
        // 数据类型
        fieldKeys.add("datatype");
        // 数据长度
        fieldKeys.add("datalength");
        // 精度
        fieldKeys.add("dataprecision");
        // 舍入
        fieldKeys.add("dataround");
        // 类型
        fieldKeys.add("type");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        //数据校验
        args.addValidator(new StandardItemSaveValidator());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // Any key other than save or submit leaves the records unchanged.
        String opKey = args.getOperationKey();
        // 生成唯一标识
        if (SWCStringUtils.equals(opKey, "save") || SWCStringUtils.equals(opKey, "submit")) {
            DynamicObject[] dyObjs = args.getDataEntities();
            // billEntityType comes from the base class and names the entity being saved. It is
            // read once for the whole batch.
            String entityKey = billEntityType.getName();
            for (DynamicObject dynamicObject : dyObjs) {

                String number = dynamicObject.getString("number");
                // For example, number S01 gives uniquecode SD_S01.
                String uniquecode = "SD_" + number;
                dynamicObject.set("uniquecode", uniquecode);
                // Blank names (null, empty or only spaces) are stored as they are. Other names
                // lose leading and trailing spaces, so "  Base " becomes "Base".
                String name = StringUtils.isBlank(dynamicObject.getString("name")) ? dynamicObject.getString("name") : dynamicObject.getString("name").trim();
                dynamicObject.set("name",name);
                // 按实体区分标准项目与专项标准项目
                if("hsbs_standarditem".equals(entityKey)){
                    // hsbs_standarditem gives STANDARD and hsbs_standardspecialitem gives SPECIAL.
                    // Any other entity leaves type as loaded.
                    dynamicObject.set("type", "STANDARD");
                } else if("hsbs_standardspecialitem".equals(entityKey)){
                    dynamicObject.set("type", "SPECIAL");
                }
            }
        }
    }
}
