/*
 * Save, submit and audit operation for salary items. Every field the later steps read or set is
 * loaded first, and BizItemValidator is attached. Before the transaction, audit only marks
 * records; other operations normalise them: unique code, fields tied to the data type, a default
 * control strategy and the maximum input count. dealDataType runs before setValByDataType, so
 * where both touch a field the later value is saved. After the transaction begins, save and submit
 * pass id-to-name pairs to FormulaHelper so calculation element names follow renamed items.
 */
package kd.swc.hsbs.opplugin.web.basedata.bizitem;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.cal.helper.FormulaHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.bizitem.BizItemValidator;

/**
 * 薪酬项目 - 保存
 */
public final class BizItemSaveOp extends SWCDataBaseOp {

    /**
     * Prefix for generated unique codes; the same "BS" tag is passed to FormulaHelper in
     * beginOperationTransaction.
     */
    private static final String UNIQUE_CODE_PREFIX = "BS_";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // Every field read or set in beforeExecuteOperationTransaction and its two helpers is
        // listed here so that it is loaded on the records.
        List<String> fieldKeyList = event.getFieldKeys();
        // 唯一编码
        fieldKeyList.add("uniquecode");
        // 数据类型
        fieldKeyList.add("datatype");
        // 输入最大值
        fieldKeyList.add("inputmaxval");
        // 输入最小值
        fieldKeyList.add("inputminval");
        // 最小值
        fieldKeyList.add("minvalue");
        // 最大值
        fieldKeyList.add("maxvalue");
        // 小值不限
        fieldKeyList.add("isminvalnull");
        // 大值不限
        fieldKeyList.add("ismaxvalnull");
        // 字段长度
        fieldKeyList.add("datalength");
        // 启用状态
        fieldKeyList.add("enable");
        // 所属国家
        fieldKeyList.add("country");
        // 权限管控策略
        fieldKeyList.add("ctrlstrategy");
        // 最早日期
        fieldKeyList.add("earliestdate");
        // 最晚日期
        fieldKeyList.add("lastdate");
        // 默认币别
        fieldKeyList.add("currency");
        // 单人次实例最大输入次数
        fieldKeyList.add("maxinputtime");
        // 薪酬项目类别
        fieldKeyList.add("bizitemcategory");
        // 小数位数限制
        fieldKeyList.add("scalelimit");
        // 引用模型公式
        fieldKeyList.add("cycle");
        // 多次录入
        fieldKeyList.add("multipleinput");
        // 属性字段-实体
        fieldKeyList.add("bizitempropentry");
        // 属性字段-接收结果
        fieldKeyList.add("bizitempropentry.propisaudit");
        // 是否外部属性
        fieldKeyList.add("isextprop");
        // 一次性消耗分组
        fieldKeyList.add("oneoffconsume");
        // 消耗任务类型
        fieldKeyList.add("consumetasktype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new BizItemValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // 审核操作
        boolean isAudit = SWCStringUtils.equals(args.getOperationKey(), "audit");
        // All records in the batch are handled the same way, chosen by one operation key check
        // made before the loop.
        DynamicObject[] dynamicObjects = args.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Audit only sets flags: enable becomes "1" and every property entry's propisaudit
            // becomes "1"; none of the normalisation in the else branch runs.
            if (isAudit) {
                dynamicObject.set("enable", "1");
                // 属性列表是否接收结果
                DynamicObjectCollection propEntryColl = dynamicObject.getDynamicObjectCollection("bizitempropentry");
                for (DynamicObject propEntryObj : propEntryColl) {
                    propEntryObj.set("propisaudit", "1");
                }
            } else {
                // 未启用的状态下按编码生成唯一编码
                if (SWCStringUtils.equals(dynamicObject.getString("enable"), "10")) {
                    // Example: a record with number A01 whose enable is "10" gets uniquecode
                    // BS_A01; with any other enable value the existing unique code is left as it
                    // is.
                    dynamicObject.set("uniquecode", UNIQUE_CODE_PREFIX + dynamicObject.getString("number"));
                }
                // 处理不同数据类型参数
                dealDataType(dynamicObject);
                // 权限管控策略为空时设置默认值
                if (SWCStringUtils.isEmpty(dynamicObject.getString("ctrlstrategy"))) {
                    // Only an empty control strategy is replaced with "5"; a value already set is
                    // kept.
                    dynamicObject.set("ctrlstrategy", "5");
                }
                // 引用模型公式时，单人次最大输入次数为0
                boolean isCycle = dynamicObject.getBoolean("cycle");
                // The cycle flag takes priority: when it is true, maxinputtime is forced to 0
                // whatever multipleinput holds; when false, multipleinput "0" sets it to 1 and any
                // other value keeps the entered count.
                if (isCycle) {
                    dynamicObject.set("maxinputtime", 0);
                } else {
                    String multipleInput = dynamicObject.getString("multipleinput");
                    // 如果是单次录入，单人次最大输入次数为1
                    if (SWCStringUtils.equals(multipleInput, "0")) {
                        dynamicObject.set("maxinputtime", 1);
                    }
                }
                //设置无关域
                setValByDataType(dynamicObject);
            }
        }
    }

    /**
    * @Description 根据类型设置无关域
    * @Param bizItemObj 实体动态单据体
    * @Return void
    */
    private void setValByDataType(DynamicObject bizItemObj) {
        // Runs after dealDataType on the same record and only assigns null, so any zero that
        // dealDataType wrote to a field cleared here ends up null. Type ids other than the four
        // listed leave the record unchanged.
        Long dataTypeId = bizItemObj.getLong("datatype.id");
        // 文本类型
        if (dataTypeId == 1030L) {
            // minvalue and maxvalue were set to zero by dealDataType for this type; these nulls
            // replace them, while the isminvalnull and ismaxvalnull flags set there stay "1".
            bizItemObj.set("maxvalue", null);
            bizItemObj.set("minvalue", null);
            bizItemObj.set("scalelimit", null);
            bizItemObj.set("earliestdate", null);
            bizItemObj.set("lastdate", null);
            bizItemObj.set("currency", null);
        }
        // 浮点型
        else if (dataTypeId == 1010L) {
            // dealDataType set datalength to 0 for this type; it ends up null.
            bizItemObj.set("datalength", null);
            bizItemObj.set("earliestdate", null);
            bizItemObj.set("lastdate", null);
            bizItemObj.set("currency", null);
        }
        // 日期类型
        else if (dataTypeId == 1020L) {
            // Currency is cleared neither here nor in dealDataType for this type, so the item
            // keeps its default currency.
            bizItemObj.set("maxvalue", null);
            bizItemObj.set("minvalue", null);
            bizItemObj.set("scalelimit", null);
            bizItemObj.set("earliestdate", null);
            bizItemObj.set("lastdate", null);
            bizItemObj.set("datalength", null);
        }
        // 闭区间类型
        else if (dataTypeId == 1050L) {
            // This is the only type of the four that keeps earliestdate and lastdate.
            bizItemObj.set("maxvalue", null);
            bizItemObj.set("minvalue", null);
            bizItemObj.set("scalelimit", null);
            bizItemObj.set("currency", null);
            bizItemObj.set("datalength", null);
        }
    }

    /**
     * 根据数据类型，重置无关属性
     *
     * @param dynamicObject 实体动态单据体
     */

    private void dealDataType(DynamicObject dynamicObject) {
        // Text, closed-interval and date types also set both no-limit flags to "1"; the floating
        // point branch leaves the bounds and flags as entered.
        long dataTypeId = dynamicObject.getLong("datatype.id");
        // 浮点型，重置字段长度、最早日期、最晚日期，默认币别
        if (dataTypeId == 1010L) {
            dynamicObject.set("datalength", 0);
            dynamicObject.set("earliestdate", null);
            dynamicObject.set("lastdate", null);
            dynamicObject.set("currency", null);
        }// 文本类型，重置默认最小最大值，最早日期，最晚日期，默认币别，小数位数限制
        else if (dataTypeId == 1030L) {
            dynamicObject.set("minvalue", BigDecimal.ZERO);
            dynamicObject.set("maxvalue", BigDecimal.ZERO);
            dynamicObject.set("isminvalnull", "1");
            dynamicObject.set("ismaxvalnull", "1");
            dynamicObject.set("earliestdate", null);
            dynamicObject.set("lastdate", null);
            dynamicObject.set("currency", null);
            dynamicObject.set("scalelimit", null);
        }// 闭区间类型，重置字段长度，默认最小最大值，默认币别，小数位数限制
        else if (dataTypeId == 1050L) {
            dynamicObject.set("datalength", 0);
            dynamicObject.set("minvalue", BigDecimal.ZERO);
            dynamicObject.set("maxvalue", BigDecimal.ZERO);
            dynamicObject.set("isminvalnull", "1");
            dynamicObject.set("ismaxvalnull", "1");
            dynamicObject.set("currency", null);
            dynamicObject.set("scalelimit", null);
        } // 日期型，重置字段长度，默认最小最大值，最早日期，最晚日期，小数位数限制
        else if (dataTypeId == 1020L) {
            dynamicObject.set("datalength", 0);
            dynamicObject.set("minvalue", BigDecimal.ZERO);
            dynamicObject.set("maxvalue", BigDecimal.ZERO);
            dynamicObject.set("isminvalnull", "1");
            dynamicObject.set("ismaxvalnull", "1");
            dynamicObject.set("earliestdate", null);
            dynamicObject.set("lastdate", null);
            dynamicObject.set("scalelimit", null);
        }
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();
        // Only save and submit refresh names; audit and other operation keys skip this block.
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            DynamicObject[] datas = args.getDataEntities();
            // Records with id 0 are left out, so only records that already carry an id are passed
            // on. Collectors.toMap throws if two records share an id or if a name is null.
            Map<Long, String> dataMap = Arrays.stream(datas).filter(data -> data.getLong("id") != 0)
                .collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("name")));
            // Starts empty and is handed to both getChangeMap and updateCalElementName, so both
            // calls share the same instance.
            Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
            Map<String, String> changeMap = FormulaHelper.getChangeMap(dataMap, "BS", uniqueCodeRelMap);
            //刷新薪酬项目作为计算元素的名称
            if (!changeMap.isEmpty()) {
                // Called only when getChangeMap returns a non-empty map; "BS" matches the prefix
                // of salary item unique codes.
                FormulaHelper.updateCalElementName(changeMap, uniqueCodeRelMap, "BS");
            }

        }
    }

}
