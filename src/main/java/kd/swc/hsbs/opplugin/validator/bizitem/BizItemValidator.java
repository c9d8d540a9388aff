/*
 * Validates salary business-item records during delete, save and submit operations, and reports
 * each problem as a fatal message on the offending entity rather than throwing. Save and submit
 * first load the stored, enabled versions of the items into a map keyed by id. That map drives
 * three things: the checks on enabled items that must not change, the area checks on import, and
 * the lookup of values already reported against each item. A save whose "save" option variable is
 * not "true" is treated as an import and gets stricter field-by-field checks. Delete splits items
 * by the cycle flag and refuses any item still referenced by recurring or non-recurring business
 * data.
 */
package kd.swc.hsbs.opplugin.validator.bizitem;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.BizItemConstants;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCNumberValidateUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.service.BizItemService;

import org.apache.commons.lang.exception.ExceptionUtils;

public class BizItemValidator extends SWCDataBaseValidator {
    /**
     * Instance logger used for the retro-listen trace lines and for numeric parse failures before
     * they are rethrown.
     */
    public final Log log = LogFactory.getLog(BizItemValidator.class);

    /**
     * 数值、金额类型可选的计算取值方式集合
     */
    private static final Set<String> NUMTYPESET = ImmutableSetUtil.of("3", "4", "5", "6", "1", "2");

    /**
     * 最新和最早， 计算取值方式的类型集合
     */
    private static final Set<String> TEXTTYPESET = ImmutableSetUtil.of("1", "2");

    /**
     * 附加属性的最大数量
     */
    private static final int ADDPROP_MAXCOUNT = 50;

    /**
     * Dispatches by operation key; keys other than delete, save and submit add nothing beyond the
     * base validation. Save and submit share saveValidator, but only save runs the import checks,
     * and those run afterwards so they can reuse the same data map.
     */
    @Override
    public void validate() {
        // The base validator runs first, so its messages come before the ones added here.
        super.validate();

        String operateKey = this.getOperateKey();

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Map<Long, DynamicObject> allDataMap = null;

        switch (operateKey) {
            case "delete":
                // 数据删除时校验
                deleteValidator(dataEntities);
                break;
            case "save":
                // Loaded once per operation and passed down; it holds only items already stored
                // and enabled, so new records are absent from it.
                allDataMap = this.getAllDataMap(dataEntities);
                // 保存时校验数据
                saveValidator(allDataMap);
                // 导入时做额外校验
                this.checkImportData(allDataMap);
                break;
            case "submit":
                allDataMap = this.getAllDataMap(dataEntities);
                // 提交时校验数据
                saveValidator(allDataMap);
                break;
            default:
                break;
        }
    }

    /**
     * When the option variable save equals "true" the call is a normal save and returns at once;
     * any other value, including a missing one, is treated as an import and every entity gets the
     * four extra checks below.
     */
    private void checkImportData(Map<Long, DynamicObject> allDataMap) {
        // 判断是否是导入的单据，不是就不要进行校验
        Map<String, String> variables = this.getOption().getVariables();
        String isSave = variables.get("save");
        // 不是save方法调用，就是导入调用，需要做额外校验
        if (StringUtils.equals(isSave, Boolean.TRUE.toString())) {
            return;
        }

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject data = null;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            data = dataEntity.getDataEntity();

            // 国家和地区
            this.checkAreaType(allDataMap.get(data.getLong("id")), data, dataEntity);
            // 数据类型相关的导入校验
            this.checkImportVal(allDataMap.get(data.getLong("id")), data, dataEntity);
            // 多次输入和最大输入次数的逻辑校验
            this.checkMaxInputCount(dataEntity);
			//检查提数设置
            this.checkRetroListen(dataEntity);
        }
    }

    /**
     * Keeps the change-listen fields all-or-nothing. With ischangelisten on, both listen operation
     * and retro reason are required, a non-cycle item may not listen to operation "2", and a
     * consume task type is required. With it off, all three fields must be blank. For example,
     * listening off with retro reason id 5 gives message 64, and listening on with only a retro
     * reason gives message 66.
     */
    private void checkRetroListen(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        Boolean changeListen = data.getBoolean("ischangelisten");
		Boolean cycle = data.getBoolean("cycle");
        String listenOpType = data.getString("listenoptype");
        String consumeTaskType =data.getString("consumetasktype");
        log.info("checkRetroListen_changeListen:{}",changeListen);
        log.info("checkRetroListen_listenOpType:{}",listenOpType);
        // listenoptype is a comma-joined multi-select; it counts as empty only when every piece is
        // blank, so ",," is still empty.
        String[] listenOpTypes = listenOpType.split(",");
        boolean empty = true;
        for (String val :listenOpTypes) {
            if(SWCStringUtils.isEmpty(val)){
                continue;
            }
            empty = false;
            break;
        }
        Long retroReason = data.getLong("retroreason.id");
        //开启了变动监听，或者监听相关字段都没填
        if((changeListen!= null && changeListen) || (empty && (retroReason == null || retroReason <= 0L) && SWCStringUtils.isEmpty(consumeTaskType))){
            if(changeListen!= null && changeListen){
                if(empty && (retroReason == null || retroReason == 0L)){
                    this.addMessage(dataEntity, ResManager.loadKDString("请填写“数据变动操作监听”和“薪资回溯原因”。", "BizItemValidator_65", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                    return;
                }else if(empty){
                    this.addMessage(dataEntity, ResManager.loadKDString("请填写“数据变动操作监听”。", "BizItemValidator_66", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                    return;
                } else if(retroReason == null || retroReason == 0L){
                    this.addMessage(dataEntity, ResManager.loadKDString("请填写“薪资回溯原因”。", "BizItemValidator_67", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                    return;
                }else {
                    // Reached only after both required fields pass; every failure above returns,
                    // so one entity gets at most one message from those first checks.
                    if(!cycle && listenOpType.contains("2")){
                        this.addMessage(dataEntity, ResManager.loadKDString("只有循环项目才可以监听更新失效日期操作。", "BizItemValidator_68", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                        return;
                    }
                    if(SWCStringUtils.isEmpty(consumeTaskType)){
                        this.addMessage(dataEntity, ResManager.loadKDString("请填写“消费任务类型”。", "BizItemValidator_70", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                    }
                }
            }
        }else{
            this.addMessage(dataEntity, ResManager.loadKDString("请勿填写“数据变动操作监听”、“薪资回溯原因”或者“消费任务类型”。", "BizItemValidator_64", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
            return;
        }
    }

    /**
     * Applies only when multiple input is not "1" (checkData's message treats "1" as yes). A cycle
     * item must then leave maxinputtime at 0, while a non-cycle item may hold 0 or 1; for example,
     * a non-cycle import with 3 is rejected.
     */
    private void checkMaxInputCount(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        String multipleinput = data.getString("multipleinput");

        if (SWCStringUtils.equals(multipleinput, "1")) {
            return;
        }

        int maxImputCount = data.getInt("maxinputtime");
        boolean isCycle = data.getBoolean("cycle");
        if (isCycle) {
            if (maxImputCount != 0) {
                this.addMessage(dataEntity, ResManager.loadKDString("多次输入为否，不能维护最大输入次数（更新导入请填写NULL）。", "BizItemValidator_59", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
            }
        } else {
            if (maxImputCount != 0 && maxImputCount != 1) {
                this.addMessage(dataEntity, ResManager.loadKDString("多次输入为否，不能维护最大输入次数（更新导入请填写NULL）。", "BizItemValidator_59", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
            }
        }
    }

    /**
     * Rejects attributes that do not belong to the imported data type. The messages identify 1030
     * as text, 1010 as numeric, 1050 as date and 1020 as amount, so each block below refuses the
     * fields of the other types.
     */
    private void checkImportVal(DynamicObject oldData, DynamicObject data, ExtendedDataEntity dataEntity) {
        // 最大值，最小值，小数位限制
        Long dataTypeId = data.getLong("datatype.id");

        // 如果导入的数据类型为空，就不进行校验
        if (dataTypeId == null) {
            return;
        }

        // 数据类型不支持长文本
        if (dataTypeId == DataTypeEnum.LONG.getDbId()) {
            // Reported but not returned, so the per-type checks below still run and may add more
            // messages.
            this.addMessage(dataEntity, ResManager.loadKDString("数据类型只能是数值、金额、文本或者日期。", "BizItemValidator_69", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
        }

        if (dataTypeId != kd.swc.hsbs.common.enums.DataTypeEnum.TEXT.getCode()) {
            int dataLength = data.getInt("datalength");
            // Any non-zero length is refused; the message asks update imports to send NULL for
            // such fields.
            if (dataLength != 0) {
                this.addMessage(dataEntity, ResManager.loadKDString("非文本类型不支持设置数据长度（更新导入请填写NULL）。", "BizItemValidator_62", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
            }
        }

        if (dataTypeId != kd.swc.hsbs.common.enums.DataTypeEnum.NUMBERIC.getCode()) {
            String inputMinVal = data.getString("inputminval");
            String inputMaxVal = data.getString("inputmaxval");
            String scaleLimit = data.getString("scalelimit");
            // Filling any one of min, max or scale limit is enough to be refused.
            if (SWCStringUtils.isNotEmpty(inputMinVal) || SWCStringUtils.isNotEmpty(inputMaxVal) || SWCStringUtils.isNotEmpty(scaleLimit)) {
                this.addMessage(dataEntity, ResManager.loadKDString("非数值类型不支持设置最小/最大值和小数位数限制（更新导入请填写NULL）。", "BizItemValidator_61", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
            }
        }

        if (dataTypeId != kd.swc.hsbs.common.enums.DataTypeEnum.DATE.getCode()) {
            Date earliesDate = data.getDate("earliestdate");
            Date lastDate = data.getDate("lastdate");
            // Either date alone being set is refused.
            if (earliesDate != null || lastDate != null) {
                this.addMessage(dataEntity, ResManager.loadKDString("非日期类型不支持设置最早/最晚日期（更新导入请填写NULL）。", "BizItemValidator_60", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
            }
        }

        // 如果是非金额类型，就不支持填币种
        if (dataTypeId != DataTypeEnum.AMOUNT.getDbId()) {
            DynamicObjectCollection mutiCurrencyColl = data.getDynamicObjectCollection("currency");
            if (mutiCurrencyColl != null && mutiCurrencyColl.size() > 0) {
                this.addMessage(dataEntity, ResManager.loadKDString("非金额类型不支持设置可输入币种（更新导入请填写NULL）。", "BizItemValidator_37", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
            }
        }
    }

    /**
     * 如果最大值最小值填写了，那么判断是否是数值
     */
    private boolean checkMaxValueAndMinValueIsNumeric(DynamicObject data, ExtendedDataEntity dataEntity) {

        // Returns false on the first non-numeric bound, so checkData skips its regex, scale and
        // ordering checks. Max is tested before min, so a bad max hides a bad min. Empty strings
        // pass as unset.
        String maxValue = data.getString("inputmaxval");
        if (!maxValue.isEmpty() && !SWCNumberValidateUtils.isRealNumber(maxValue)) {
            this.addMessage(dataEntity, ResManager.loadKDString("最大输入值不合法。", "AttBizItemValidator_7", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
            return false;
        }
        String minValue = data.getString("inputminval");

        if (!minValue.isEmpty() && !SWCNumberValidateUtils.isRealNumber(minValue)) {
            this.addMessage(dataEntity, ResManager.loadKDString("最小输入值不合法。", "AttBizItemValidator_8", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    private void checkParam(DynamicObject data, ExtendedDataEntity dataEntity) {

        // A cycle item must be single-input, have maxinputtime of at most 1 and consume method
        // "1", and must not be used for list generation. The first broken rule ends the chain and
        // one combined message is added. Non-cycle items go to checkConsumeMethod instead.
        String multipleinput = data.getString("multipleinput");

        // Here cycle is compared as the string "1", while elsewhere in this class it is read as a
        // boolean.
        if (SWCStringUtils.equals("1", data.getString("cycle"))) {
            boolean result = true;
            if (!SWCStringUtils.equals(multipleinput, "0")) {
                result = false;
            } else if (data.getInt("maxinputtime") > 1) {
                result = false;
            } else if (!SWCStringUtils.equals(data.getString("consumemethod"), "1")) {
                result = false;
            } else if (SWCStringUtils.equals(data.getString("islistgenerate"), "1")) {
                result = false;
            }

            if (!result) {
                this.addMessage(dataEntity, ResManager.loadKDString("循环的业务项目，请指定“多次输入”为“否”、 “计算取值方式”为“最新”、“最大输入次数”勿填写（更新导入请填写NULL）、“用于名单生成”为“否”。", "BizItemValidator_57", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
            }

        } else {
            this.checkConsumeMethod(data, dataEntity);
        }
    }

    private void checkConsumeMethod(DynamicObject data, ExtendedDataEntity dataEntity) {
        // Skipped when the data type has no name, so an unset type is not checked here. Text and
        // date types are limited to TEXTTYPESET (latest and earliest, per its comment). Any other
        // named type is limited to the six values in NUMTYPESET.
        String dataTypeName = data.getString("datatype.name");

        if (SWCStringUtils.isEmpty(dataTypeName)) {
            return;
        }

        String consumeMethod = data.getString("consumemethod");
        boolean isCycle = data.getBoolean("cycle");

        if (SWCStringUtils.isEmpty(consumeMethod)) {
            this.addMessage(dataEntity, ResManager.loadKDString("计算取值方式必填。", "BizItemValidator_17", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
        }

        if (!isCycle) {
            if (dataTypeName.equals(kd.swc.hsbs.common.enums.DataTypeEnum.DATE.getDesc()) || dataTypeName.equals(kd.swc.hsbs.common.enums.DataTypeEnum.TEXT.getDesc())) {
                if (!TEXTTYPESET.contains(consumeMethod)) {
                    this.addMessage(dataEntity, ResManager.loadKDString("数据类型为文本、日期时，计算取值方式只能选择最新、最早。", "BizItemValidator_18", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                }
            } else {
                if (!NUMTYPESET.contains(consumeMethod)) {
                    this.addMessage(dataEntity, ResManager.loadKDString("数据类型为数值、金额时，计算取值方式只能选择最大、最小、汇总、平均、最新、最早。", "BizItemValidator_19", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                }
            }
        }
    }

    /**
     * 保存、提交时校验
     */
    private void saveValidator(Map<Long, DynamicObject> allDataMap) {

        // The bounds are copied into minvalue and maxvalue before any check, and the
        // already-reported values are fetched once for all items before the loop.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // 将最大输入、最小输入抽取出来存到对应字段, 便于查询
        this.buildMaxAndMinInputData(dataEntities);

        DynamicObject data = null;

        // Filled by BizItemService and keyed by item id. Their inner keys are submitMinValue and
        // submitMaxValue, and submitStartDate and submitEndDate, as read by checkSubmitVal and
        // checkSubmitDate.
        Map<Long, Map<String, BigDecimal>> bizItemGroupSubmitValMap = new HashMap<>(16);
        Map<Long, Map<String, Date>> bizItemGroupSubmitDateMap = new HashMap<>(16);

        getBizItemGroupSubmitDatas(allDataMap, bizItemGroupSubmitValMap, bizItemGroupSubmitDateMap);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            data = dataEntity.getDataEntity();

            // 校验“是否启用”修改
            boolean canContinue = this.checkEnabledModify(dataEntity, allDataMap);

            // An enabled item with a forbidden change gets only that one message; none of the
            // checks below run for it.
            if (!canContinue) {
                // 如果启用进行了限制性修改，则跳过后续校验
                continue;
            }

            // 校验属性数据是否填写完整
            this.checkData(data, dataEntity);

            // 校验参数
            this.checkParam(data, dataEntity);

            // 校验附加属性
            this.checkPropCount(data, dataEntity);

            // 名称不允许包含特殊字符[、]、【、】
            if (StringCheckUtils.checkNameIsContainSpecialChar(data.getString("name"), BizItemConstants.SPECIAL_CHAR_LIST)) {
                String msg = null;
                // Chinese locales list both ASCII and full-width brackets, other languages only
                // the ASCII ones, while the check itself uses the same character list for all.
                if (Lang.zh_CN.equals(RequestContext.get().getLang()) || Lang.zh_TW.equals(RequestContext.get().getLang())) {
                    msg = ResManager.loadKDString("名称不能包含特殊字符“[”、“【”、“】”、“]”。", "BizItemValidator_6", "swc-hsbs-opplugin", new Object[0]);
                } else {
                    msg = ResManager.loadKDString("名称不能包含特殊字符“[”、“]”。", "BizItemValidator_63", "swc-hsbs-opplugin", new Object[0]);
                }
                this.addMessage(dataEntity, msg, ErrorLevel.FatalError);
            }

            // 校验数值类型和日期类型的输入值是否合法
            this.checkSubmitValAndDate(data, dataEntity, bizItemGroupSubmitValMap, bizItemGroupSubmitDateMap);
        }
    }

    /**
     * 构建最大输入和最小输入, 便于后续查询
     */
    private void buildMaxAndMinInputData(ExtendedDataEntity[] dataEntities) {

        // Changes the entities being saved. For numeric type 1010, each non-empty bound that is a
        // number is parsed to BigDecimal, stored in minvalue or maxvalue, and its isminvalnull or
        // ismaxvalnull flag is set to "0". Empty bounds leave both fields untouched, and a bound
        // that is not a number is left for checkData to report.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bizItemObj = dataEntity.getDataEntity();
            if (bizItemObj == null) {
                continue;
            }
            long dataTypeId = bizItemObj.getLong("datatype.id");
            // 只有数值类型处理
            if (dataTypeId == kd.swc.hsbs.common.enums.DataTypeEnum.NUMBERIC.getCode()) {
                String minValStr = bizItemObj.getString("inputminval");
                if (SWCStringUtils.isNotEmpty(minValStr) && SWCNumberValidateUtils.isRealNumber(minValStr)) {
                    try {
                        BigDecimal minVal = new BigDecimal(minValStr);
                        bizItemObj.set("isminvalnull", "0");
                        bizItemObj.set("minvalue", minVal);
                    } catch (Exception e) {
                        log.error("BizItemValidator_buildMaxAndMinInputData_1_error", e);
                        // A parse failure is rethrown as a business exception carrying the full
                        // stack trace, which stops validation for every entity in the batch.
                        throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                    }
                }

                String maxValStr = bizItemObj.getString("inputmaxval");
                if (SWCStringUtils.isNotEmpty(maxValStr) && SWCNumberValidateUtils.isRealNumber(maxValStr)) {
                    try {
                        BigDecimal maxVal = new BigDecimal(maxValStr);
                        bizItemObj.set("ismaxvalnull", "0");
                        bizItemObj.set("maxvalue", maxVal);
                    } catch (Exception e) {
                        log.error("BizItemValidator_buildMaxAndMinInputData_2_error", e);
                        throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                    }
                }
            }
        }
    }

    /**
     * 检验提交值和日期
     */
    private void checkSubmitValAndDate(DynamicObject data, ExtendedDataEntity dataEntity,
                                       Map<Long, Map<String, BigDecimal>> bizItemGroupSubmitValMap,
                                       Map<Long, Map<String, Date>> bizItemGroupSubmitDateMap) {
        // Records without an id cannot have reported values yet, so they are skipped. Only numeric
        // 1010 and date 1050 types are compared with reported data; other types pass.
        Long bizItemId = data.getLong("id");
        if (bizItemId == null || bizItemId == 0L) {
            // 新增数据不校验
            return;
        }
        Long dataTypeId = data.getLong("datatype.id");
        if (dataTypeId == kd.swc.hsbs.common.enums.DataTypeEnum.NUMBERIC.getCode()) {
            this.checkSubmitVal(bizItemId, data, dataEntity, bizItemGroupSubmitValMap);
        } else if (dataTypeId == kd.swc.hsbs.common.enums.DataTypeEnum.DATE.getCode()) {
            this.checkSubmitDate(bizItemId, data, dataEntity, bizItemGroupSubmitDateMap);
        }
    }

    /**
     * 检验日期类型数据
     */
    private void checkSubmitDate(Long bizItemId, DynamicObject data, ExtendedDataEntity dataEntity,
                                 Map<Long, Map<String, Date>> bizItemGroupSubmitDateMap) {

        // The item's configured range must still cover every date already reported. The earliest
        // date must not be after the first reported date, and the last date must not be before the
        // latest one. For example, if reported dates start on day D, an earliest date after D is
        // refused and the message shows D as yyyy-MM-dd.
        Map<String, Date> submitDateMap = bizItemGroupSubmitDateMap.get(bizItemId);
        if (submitDateMap == null || submitDateMap.size() == 0) {
            // 没有提交数据，不需要校验
            return;
        }

        String errorMsgStr;
        String errorMsg;

        Date earliestDate = data.getDate("earliestdate");
        Date lastDate = data.getDate("lastdate");

        Date submitStartDate = submitDateMap.get("submitStartDate");
        Date submitEndDate = submitDateMap.get("submitEndDate");

        // A null earliestdate or lastdate means no limit on that side and is never refused.
        if (earliestDate != null && submitStartDate != null && earliestDate.compareTo(submitStartDate) > 0) {
            // 不能晚与此日期
            errorMsgStr = ResManager.loadKDString("业务数据模板提报最早/最晚日期为“{0}”，请确保“最早日期”不晚于此。", "BizItemValidator_54", "swc-hsbs-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsgStr, SWCDateTimeUtils.format(submitStartDate, "yyyy-MM-dd"));
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
        }

        if (lastDate != null && submitEndDate != null && lastDate.compareTo(submitEndDate) < 0) {
            // 不能早于此日期
            errorMsgStr = ResManager.loadKDString("业务数据模板提报最早/最晚日期为“{0}”，请确保“最晚日期”不早于此。", "BizItemValidator_55", "swc-hsbs-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsgStr, SWCDateTimeUtils.format(submitEndDate, "yyyy-MM-dd"));
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
        }
    }

    /**
     * 检验数值类型的最小值、最大值
     */
    private void checkSubmitVal(Long bizItemId, DynamicObject data, ExtendedDataEntity dataEntity,
                                Map<Long, Map<String, BigDecimal>> bizItemGroupSubmitValMap) {

        // The configured bounds must still contain every value already reported. A bound is used
        // only when its matching null flag is not "1"; if both bounds end up null there is nothing
        // to compare.
        Map<String, BigDecimal> submitValMap = bizItemGroupSubmitValMap.get(bizItemId);
        if (submitValMap == null || submitValMap.size() == 0) {
            // 没有提交数据，不需要校验
            return;
        }

        BigDecimal minVal = null;
        String isMinValNull = data.getString("isminvalnull");

        if (!SWCStringUtils.equals(isMinValNull, "1")) {
            minVal = data.getBigDecimal("minvalue");
        }

        BigDecimal maxVal = null;
        String isMaxValNull = data.getString("ismaxvalnull");

        if (!SWCStringUtils.equals(isMaxValNull, "1")) {
            maxVal = data.getBigDecimal("maxvalue");
        }

        // 如果最大值最小值都为空，不做校验
        if (minVal == null && maxVal == null) {
            return;
        }

        String errorMsgStr;
        String errorMsg;

        String scaleLimit = data.getString("scalelimit");
        // A missing scale limit is reported by checkData, so there is nothing to compare here.
        if (SWCStringUtils.isEmpty(scaleLimit)) {
            return;
        }
        // The scale limit sets how many decimals the reported value shows in the message.
        int scale = Integer.parseInt(scaleLimit);

        BigDecimal submitMinVal = submitValMap.get("submitMinValue");
        BigDecimal submitMaxVal = submitValMap.get("submitMaxValue");

        // 如果业务项目配置的最小值大于提交数据的最小值
        if (minVal != null && submitMinVal != null && minVal.compareTo(submitMinVal) > 0) {
            // 不能大于此数
            errorMsgStr = ResManager.loadKDString("业务数据模板提报最大/最小输入值为“{0}”，请确保“最小输入值”不大于此数。", "BizItemValidator_56", "swc-hsbs-opplugin", new Object[0]);

            // Example: configured min 10, reported min 5.125, scale 2. Since 10 > 5.125 the item
            // is refused, and the message quotes 5.13, because rounding mode 4 is half-up.
            errorMsg = MessageFormat.format(errorMsgStr, submitMinVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString());
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
        }

        // 如果业务项目配置的最大值小于提交数据的最大值
        if (maxVal != null && submitMaxVal != null && maxVal.compareTo(submitMaxVal) < 0) {
            // 最大输入值不小于此数
            errorMsgStr = ResManager.loadKDString("业务数据模板限定的提报最大/最小输入值为“{0}”，请确保“最大输入值”不小于此数。", "BizItemValidator_53", "swc-hsbs-opplugin", new Object[0]);

            errorMsg = MessageFormat.format(errorMsgStr, submitMaxVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString());
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
        }
    }

    /**
     * 获取已提报值对应的业务项目的提报的最小值、最大值、最早日期、最晚日期
     */
    private void getBizItemGroupSubmitDatas(Map<Long, DynamicObject> allDataMap,
                                            Map<Long, Map<String, BigDecimal>> bizItemGroupSubmitValMap,
                                            Map<Long, Map<String, Date>> bizItemGroupSubmitDateMap) {
        // Only ids of stored, enabled items are looked up, so new items never get entries. The two
        // maps are output parameters filled in place by the service.
        Set<Long> bizItemIdSet = allDataMap.keySet();
        BizItemService service = new BizItemService();
        // 获取已提报值对应的业务项目的提报的最小值、最大值
        service.getBizItemGroupSubmitVal(bizItemIdSet, bizItemGroupSubmitValMap);
        // 获取已提报值对应的业务项目的提报的最早日期、最晚日期
        service.getBizItemGroupSubmitDate(bizItemIdSet, bizItemGroupSubmitDateMap);
    }

    /**
     * 校验属性数量是否满足
     */
    private void checkPropCount(DynamicObject data, ExtendedDataEntity dataEntity) {
        // Only items with isextprop need properties. An empty entry list is refused, and so is a
        // list of more than ADDPROP_MAXCOUNT (50) rows, so exactly 50 passes.
        boolean isExtProp = data.getBoolean("isextprop");
        if (isExtProp) {
            // 是否存在属性
            DynamicObjectCollection bizItemPropColl = data.getDynamicObjectCollection("bizitempropentry");
            if (bizItemPropColl == null || bizItemPropColl.size() == 0) {
                // 请添加至少一个属性
                String errorMsg = ResManager.loadKDString("请添加至少一个业务项目属性。", "BizItemValidator_30", "swc-hsbs-opplugin", new Object[0]);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            } else if (bizItemPropColl.size() > ADDPROP_MAXCOUNT) {
                // 最多支持添加50个关联属性，请重新选择。
                String errorMsg = ResManager.loadKDString("最多支持添加50个关联属性，请重新选择。", "BizItemValidator_31", "swc-hsbs-opplugin", new Object[0]);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
        }
    }

    /**
     * 属性数据必填项检验
     */
    private void checkData(DynamicObject data, ExtendedDataEntity dataEntity) {
        // 判断是否是文本
        String dataType = data.getString("datatype.name");

        // Type-specific checks are chosen by comparing the data type's name with enum
        // descriptions. A text or date failure returns at once, skipping the multiple-input check
        // at the end.
        if (SWCStringUtils.isEmpty(dataType)) {
            return;
        }

        String errorMsg;
        if (dataType.equals(kd.swc.hsbs.common.enums.DataTypeEnum.TEXT.getDesc())) {
            Integer dataLength = (Integer) data.get("datalength");
            // Length must be in (0,255]: 255 passes, while null, 0 or 256 fail.
            if (dataLength == null || dataLength <= 0 || dataLength > 255) {
                errorMsg = ResManager.loadKDString("数据类型为文本时，数据长度的数值范围为(0,255]。", "BizItemValidator_3", "swc-hsbs-opplugin", new Object[0]);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return;
            }
        } else if (dataType.equals(kd.swc.hsbs.common.enums.DataTypeEnum.DATE.getDesc())) {
            Date earliestDate = data.getDate("earliestdate");
            Date lastDate = data.getDate("lastdate");

            // before() is strict, so equal earliest and last dates pass.
            if (earliestDate != null && lastDate != null && lastDate.before(earliestDate)) {
                this.addMessage(dataEntity, ResManager.loadKDString("最晚日期必须晚于最早日期。", "BizItemValidator_16", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                return;
            }
        } else if (dataType.equals(kd.swc.hsbs.common.enums.DataTypeEnum.NUMBERIC.getDesc())) {

            if (this.checkMaxValueAndMinValueIsNumeric(data, dataEntity)) {
                String maxValue = data.getString("inputmaxval");
                String minValue = data.getString("inputminval");

                // Negative zero such as "-0" or "-0.00" is refused even though it parses as a number.
                String negativeZeroRegex = "-0(\\.0*)?";
                // An optional sign and an integer part of one to thirteen digits with no leading
                // zero, or a single 0, plus up to ten decimals are allowed. So "01",
                // "12345678901234" and "1.12345678901" all fail.
                String numberRegex = "^([+,-])?(([1-9]{1}\\d{0,12})|(0{1}))(\\.\\d{0,10})?$";

                if ((!maxValue.isEmpty() && (maxValue.matches(negativeZeroRegex) || !maxValue.matches(numberRegex))) || (!minValue.isEmpty() && (minValue.matches(negativeZeroRegex) || !minValue.matches(numberRegex)))) {
                    // 输入值不合法。整数部分最大为13位，小数部分最大为10位。
                    this.addMessage(dataEntity, ResManager.loadKDString("输入值不合法。整数部分最大为13位，小数部分最大为10位。", "BizItemValidator_22", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                }

                String scaleLimit = data.getString("scalelimit");
                if (!SWCStringUtils.isEmpty(scaleLimit)) {
                    int scaleLimitVal = Integer.parseInt(scaleLimit);

                    if (!SWCStringUtils.isEmpty(minValue)) {
                        // scale() counts the written decimals, trailing zeros included, so with a
                        // limit of 2 "1.20" passes and "1.200" fails.
                        int minValueScale = new BigDecimal(minValue).scale();
                        if (minValueScale > scaleLimitVal) {
                            // 最小值超过小数位限制
                            this.addMessage(dataEntity, ResManager.loadKDString("最小输入值不符合小数位数限制。", "BizItemValidator_24", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                        }
                    }

                    if (!SWCStringUtils.isEmpty(maxValue)) {
                        int maxValueScale = new BigDecimal(maxValue).scale();
                        if (maxValueScale > scaleLimitVal) {
                            // 最大值超过小数位限制
                            this.addMessage(dataEntity, ResManager.loadKDString("最大输入值不符合小数位数限制。", "BizItemValidator_25", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                        }
                    }
                } else {
                    // 数据类型为数值时，“小数位数限制”必填。
                    this.addMessage(dataEntity, ResManager.loadKDString("数据类型为数值时，“小数位数限制”必填。", "BizItemValidator_27", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                }

                // 判断最大最小值是否合法
                if (!maxValue.isEmpty() && !minValue.isEmpty()) {
                    // Compared as BigDecimal values, so "10" and "10.00" count as equal and pass.
                    if (new BigDecimal(maxValue).compareTo(new BigDecimal(minValue)) < 0) {
                        this.addMessage(dataEntity, ResManager.loadKDString("最大输入值不可小于最小输入值。", "BizItemValidator_5", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                    }
                }
            }
        }

        // 判断多次输入和最大次数
        String multipleinput = data.getString("multipleinput");
        int maxinputtime = data.getInt("maxinputtime");

        // Multiple input "1" needs maxinputtime of at least 2; for example, 1 is refused.
        if (SWCStringUtils.equals(multipleinput, "1") && maxinputtime < 2) {
            this.addMessage(dataEntity, ResManager.loadKDString("多次输入值为“是”时，请填写最大输入次数值不小于2的整数。", "BizItemValidator_20", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
        }
    }

    /**
     * 国家/地区类型校验
     */
    private void checkAreaType(DynamicObject oldData, DynamicObject data, ExtendedDataEntity dataEntity) {
        // oldData is null for new records, so the two immutability checks apply only to stored,
        // enabled items. Each immutability failure returns, so only one message is added.
        String errorMsg = null;

        // 判断是修改还是新增
        if (oldData != null && !SWCStringUtils.equals(data.getString("areatype"), oldData.getString("areatype"))) {
            errorMsg = ResManager.loadKDString("不可更新国家/地区类型。", "BizItemValidator_14", "swc-hsbs-opplugin", new Object[0]);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return;
        }

        if (oldData != null && data.getLong("country.id") != oldData.getLong("country.id")) {
            errorMsg = ResManager.loadKDString("不可更新国家/地区。", "BizItemValidator_15", "swc-hsbs-opplugin", new Object[0]);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return;
        }

        // Area type "2" needs a country (the message calls this type specified); any other value
        // must leave country empty, checked through both the reference and its id.
        if ("2".equals(data.getString("areatype"))) {
            if (data.getDynamicObject("country") == null || data.getLong("country.id") == 0L) {
                errorMsg = ResManager.loadKDString("国家/地区类型为指定时，国家/地区不可为空。", "BizItemValidator_0", "swc-hsbs-opplugin", new Object[0]);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
        } else {
            if (data.getDynamicObject("country") != null && data.getLong("country.id") != 0L) {
                errorMsg = ResManager.loadKDString("国家/地区类型为通用时，国家/地区不可录入（更新导入请填写NULL）。", "BizItemValidator_58", "swc-hsbs-opplugin", new Object[0]);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
        }
    }

    /**
     * 将所有数据存放在map中，id - 对应的数据
     */
    private Map<Long, DynamicObject> getAllDataMap(ExtendedDataEntity[] dataEntities) {

        // 判空处理
        if (dataEntities == null || dataEntities.length == 0) {
            // Returns an empty map for no entities or no matches, never null, so callers can use
            // get and containsKey directly.
            return new HashMap<>(0);
        }

        // 将id的元素从对象中抽取出来，重新放在集合中
        List<Long> dataIdList = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        // 通过id查询时，同时过滤掉停用的数据
        QFilter filter = new QFilter("id", "in", dataIdList);
        // Only enable values "1" and "10" are loaded, so items in any other state are treated like
        // new ones by every check that uses this map.
        filter.and("enable", "in", new String[]{"1", "10"});

        // 校验差异的字段，需要从数据实体中查出来
        DynamicObject[] unabledChangeDataArray = helper.query("id,bizitemcategory.id,applylevel,datatype.id,areatype,country.id,enable,datalength,cycle,oneoffconsume,classification", new QFilter[]{filter});
        if (unabledChangeDataArray == null || unabledChangeDataArray.length == 0) {
            return new HashMap<>(0);
        }

        // 按照id ： 数据的方式放在map中
        return Arrays.stream(unabledChangeDataArray).collect(Collectors.toMap(unabledChangeData -> unabledChangeData.getLong("id"), unabledChangeData -> unabledChangeData));
    }

    /**
     * 校验“启用”状态下不允许随便修改的字段
     */
    private boolean checkEnabledModify(ExtendedDataEntity dataEntity, Map<Long, DynamicObject> allDataMap) {
        DynamicObject data = dataEntity.getDataEntity();

        long dataId = data.getLong("id");

        // 是否需要继续进行后续校验 true - 继续 false - 停止校验
        boolean canContinue = true;

        // 判断是否是修改
        if (!allDataMap.containsKey(dataId) || SWCStringUtils.equals("10", data.getString("enable"))) {
            // 非库里数据或enable为10的数据直接放行
            return canContinue;
        }
        String errorMsg = null;

        DynamicObject oldData = allDataMap.get(dataId);

        // 判断是数据是否是考勤面板新增数据，如果是考勤业务项目，不可在业务项目列表页面更新
        if (SWCStringUtils.equals("1", oldData.getString("classification"))) {
            errorMsg = ResManager.loadKDString("此项目为“考勤业务项目”，不可在业务项目列表页面更新。", "BizItemValidator_52", "swc-hsbs-opplugin", new Object[0]);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            // 对于考勤业务项目，直接终止后续的校验操作
            canContinue = false;
        } else if (data.getLong("datatype.id") != oldData.getLong("datatype.id")) {
            errorMsg = ResManager.loadKDString("业务项目已启用，不可更新“数据类型”。", "BizItemValidator_13", "swc-hsbs-opplugin", new Object[0]);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            canContinue = false;
        } else if (data.getInt("datalength") != oldData.getInt("datalength")) {
            errorMsg = ResManager.loadKDString("业务项目已启用，不可更新“数据长度”。", "BizItemValidator_50", "swc-hsbs-opplugin", new Object[0]);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            canContinue = false;
        } else if (!StringUtils.equals(data.getString("cycle"), oldData.getString("cycle"))) {
            errorMsg = ResManager.loadKDString("业务项目已启用，不可更新“循环”字段属性。", "BizItemValidator_51", "swc-hsbs-opplugin", new Object[0]);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            canContinue = false;
        }

        // true - 继续进行后续校验 false - 停止后续校验
        return canContinue;
    }

    /**
     * 删除时校验
     */
    private void deleteValidator(ExtendedDataEntity[] dataEntities) {

        // 判空处理
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // Ids are split by the cycle flag because recurring items are looked up in
        // hsas_recurbizdata and the rest in hsas_nonrecurbizdata. Each list is queried only when
        // non-empty, and any reference blocks deletion.
        List<Long> recurIdList = new ArrayList<>(dataEntities.length);
        List<Long> nonRecurIdList = new ArrayList<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObj = dataEntity.getDataEntity();
            boolean isCycle = dataObj.getBoolean("cycle");
            if (isCycle) {
                recurIdList.add(dataObj.getLong("id"));
            } else {
                nonRecurIdList.add(dataObj.getLong("id"));
            }
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
        // 循环业务数据引用的项目数据
        Map<Long, List<DynamicObject>> usedRecurBizDataListMap = null;
        if (recurIdList.size() > 0) {
            DynamicObjectCollection bizDatas = helper.queryOriginalCollection("bizitem.id,employee.name", new QFilter[]{new QFilter("bizitem", "in", recurIdList)});
            // Grouping by bizitem.id gives each item its referencing rows in one lookup; each map
            // stays null when its id list was empty.
            usedRecurBizDataListMap = bizDatas.stream().collect(Collectors.groupingBy((usedBizData) -> usedBizData.getLong("bizitem.id")));
        }

        // 非循环业务数据引用的项目数据
        Map<Long, List<DynamicObject>> usedNonRecurBizDataListMap = null;
        if (nonRecurIdList.size() > 0) {
            // The same helper is pointed at the non-recurring entity, so the recurring query above
            // has to run first.
            helper.setEntityName("hsas_nonrecurbizdata");
            DynamicObjectCollection bizDatas = helper.queryOriginalCollection("bizitem.id,employee.name", new QFilter[]{new QFilter("bizitem", "in", nonRecurIdList)});
            usedNonRecurBizDataListMap = bizDatas.stream().collect(Collectors.groupingBy((usedBizData) -> {
                return usedBizData.getLong("bizitem.id");
            }));
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            boolean isCycle = data.getBoolean("cycle");
            Long itemId = data.getLong("id");
            String errorMsg = null;
            if (isCycle) {
                if (usedRecurBizDataListMap != null && usedRecurBizDataListMap.containsKey(itemId)) {
                    // Only the first referencing row's employee name is quoted, even when many
                    // rows reference the item.
                    errorMsg = MessageFormat.format(ResManager.loadKDString("存在引用不能被删除，{0}的业务数据引用了此资料数据。", "BizItemValidator_10", "swc-hsbs-opplugin", new Object[0]), usedRecurBizDataListMap.get(data.getLong("id")).get(0).getString("employee.name"));
                }
            } else if (usedNonRecurBizDataListMap != null && usedNonRecurBizDataListMap.containsKey(itemId)) {
                errorMsg = MessageFormat.format(ResManager.loadKDString("存在引用不能被删除，{0}的业务数据引用了此资料数据。", "BizItemValidator_10", "swc-hsbs-opplugin", new Object[0]), usedNonRecurBizDataListMap.get(data.getLong("id")).get(0).getString("employee.name"));
            }

            if (errorMsg != null) {
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
        }

    }

}
