/*
 * Validates attendance business items when they are saved or submitted, adding a fatal error
 * message to each entity that breaks a rule. validate builds one map of stored records, keyed by
 * id, with enable "1" or "10". It passes that map to saveValidator and, on save only, to
 * checkImportData. saveValidator first compares each entity with its stored copy, and runs the
 * field checks only when no locked field changed. checkImportData skips everything when the option
 * variable "save" is "true"; otherwise it checks the area and country fields and rejects settings
 * that do not belong to the chosen data type.
 */
package kd.swc.hsbs.opplugin.validator.basedata.attbizitem;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCNumberValidateUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.lang.exception.ExceptionUtils;

public class AttBizItemValidator extends SWCDataBaseValidator {
    /**
     * Used only to record the parse failures caught in checkData before they are rethrown.
     */
    public final Log log = LogFactory.getLog(AttBizItemValidator.class);

    @Override
    public void validate() {
        // The base validator's checks run first, so messages from this class are added after any
        // that it reports.
        super.validate();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Map<Long, DynamicObject> allDataMap = null;
        // Save and submit share the locked-field and field checks, but only save runs the
        // import-specific checks. Any other operation key adds no messages here.
        switch (operateKey) {
            case "save":
                // The map is built once per call and shared by both checks, so only one query is
                // made for the whole batch.
                allDataMap = getAllDataMap(dataEntities);
                saveValidator(allDataMap);
                checkImportData(allDataMap);
                break;
            case "submit":
                allDataMap = getAllDataMap(dataEntities);
                saveValidator(allDataMap);
                break;
            default:
                break;
        }
    }

    private void checkImportData(Map<Long, DynamicObject> allDataMap){
        Map<String, String> variables = this.getOption().getVariables();
        // Import-specific checks apply only when this variable is absent or holds something other
        // than "true", compared case-sensitively.
        String isSave= variables.get("save");
        if(StringUtils.equals(isSave, Boolean.TRUE.toString())){
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // The stored copy is null for ids not returned by getAllDataMap, which makes
            // checkAreaType skip its no-change checks.
            checkAreaType(allDataMap.get(data.getLong("id")),data,dataEntity);
            checkImportVal(allDataMap.get(data.getLong("id")),data,dataEntity);
        }
    }

    /**
     * Each check below is independent and does not return early, so one entity can collect several
     * messages. The oldData argument is not read.
     */
    private void checkImportVal(DynamicObject oldData,DynamicObject data,ExtendedDataEntity dataEntity){
        long dataTypeId = data.getLong("datatype.id");
        // 数据类型只能是数值、金额、文本或者日期
        if(dataTypeId == DataTypeEnum.LONG.getDbId()){
            addMessage(dataEntity, ResManager.loadKDString("数据类型只能是数值、金额、文本或者日期。", "BizItemValidator_69", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
        }


        // 非文本类型不支持设置数据长度
        if(dataTypeId != kd.swc.hsbs.common.enums.DataTypeEnum.TEXT.getCode() ){
            int dataLength =data.getInt("datalength");
            if(dataLength!=0){
                addMessage(dataEntity,ResManager.loadKDString("非文本类型不支持设置数据长度（更新导入请填写NULL）。", "BizItemValidator_62", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
            }
        }

        // 非数值类型不支持设置最小/最大值和小数位数限制
        if(dataTypeId != kd.swc.hsbs.common.enums.DataTypeEnum.NUMBERIC.getCode() ){
            String maxValue=data.getString("inputmaxval");
            String minValue=data.getString("inputminval");
            String scaleLimit=data.getString("scalelimit");
            if (SWCStringUtils.isNotEmpty(maxValue) || SWCStringUtils.isNotEmpty(minValue) || SWCStringUtils.isNotEmpty(scaleLimit)) {
                addMessage(dataEntity,ResManager.loadKDString("非数值类型不支持设置最小/最大值和小数位数限制（更新导入请填写NULL）。", "BizItemValidator_61", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
            }
        }

        //非日期类型不支持设置最早/最晚日期
        if(dataTypeId != kd.swc.hsbs.common.enums.DataTypeEnum.DATE.getCode() ){
            Date earliesDate = data.getDate("earliestdate");
            Date lastDate = data.getDate("lastdate");
            if(earliesDate !=null || lastDate!=null){
                addMessage(dataEntity,ResManager.loadKDString("非日期类型不支持设置最早/最晚日期（更新导入请填写NULL）。", "BizItemValidator_60", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
            }
        }

        //非金额类型不支持设置可输入币种
        if(dataTypeId != DataTypeEnum.AMOUNT.getDbId() ){
            // A null collection and an empty collection both count as no currency set.
            DynamicObjectCollection mutiCurrencyColl = data.getDynamicObjectCollection("currency");
            if(mutiCurrencyColl!=null && mutiCurrencyColl.size()>0){
                addMessage(dataEntity,ResManager.loadKDString("非金额类型不支持设置可输入币种（更新导入请填写NULL）。", "BizItemValidator_37", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
            }
        }
    }

    /**
     * Requires a non-empty consumemethod and limits its code by data type id: 1010 and 1020 accept
     * only "5", and every other id accepts only "1" or "2". For example, datatype 1050 with "5"
     * fails the second check.
     */
    private void checkParam(DynamicObject data,ExtendedDataEntity dataEntity){
        long dataTypeId = data.getLong("datatype.id");
        String consumeMethod =data.getString("consumemethod");
        if(SWCStringUtils.isEmpty(consumeMethod)){
            addMessage(dataEntity, ResManager.loadKDString("计算取值方式必填。", "BizItemValidator_17", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
        } else{
            if(dataTypeId == kd.swc.hsbs.common.enums.DataTypeEnum.NUMBERIC.getCode() || dataTypeId == DataTypeEnum.AMOUNT.getDbId()){
                if(!SWCStringUtils.equals(consumeMethod,"5")){
                    addMessage(dataEntity, ResManager.loadKDString("数据类型为数值、金额时，计算取值方式只能选择汇总。", "AttBizItemValidator_1", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
                }
            } else{
                if(!SWCStringUtils.equals(consumeMethod,"1") && !SWCStringUtils.equals(consumeMethod,"2") ){
                    addMessage(dataEntity, ResManager.loadKDString("数据类型为文本、日期时，计算取值方式只能选择最新、最早。", "BizItemValidator_18", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
                }
            }

        }


    }

    /**
     * 校验业务项目数据
     */
    private void saveValidator(Map<Long, DynamicObject> allDataMap) {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            //如果是已启用数据，不可以修改的字段是否有修改
            if (checkEnabledModify(dataEntity, allDataMap)) {
                //必填项校验
                checkData(data, dataEntity);
                checkParam(data,dataEntity);
                // 名称中是否包含特殊字符“】”、“【”、“[”、“]”
                if (StringCheckUtils.checkNameIsContainSpecialChar(data.getString("name"))) {
                    String msg;
                    // Any language other than simplified or traditional Chinese gets a message
                    // naming only the square brackets. Both branches add the same fatal error.
                    if(!Lang.zh_CN.equals(RequestContext.get().getLang())&&!Lang.zh_TW.equals(RequestContext.get().getLang())){
                        msg = ResManager.loadKDString("名称不能包含特殊字符“[”、“]”。", "BizItemValidator_63", "swc-hsbs-opplugin");
                    } else {
                        msg = ResManager.loadKDString("名称不能包含特殊字符“[”、“【”、“】”、“]”。", "BizItemValidator_6", "swc-hsbs-opplugin");
                    }
                    addMessage(dataEntity, msg, ErrorLevel.FatalError);
                }

            }
        }
    }

    /**
     * 校验必填字段
     */
    private void checkData(DynamicObject data, ExtendedDataEntity dataEntity) {
        long dataTypeId = data.getLong("datatype.id");
        // An id of 0 means no data type is set, so none of the type-specific checks run.
        if (dataTypeId == 0) {
            return;
        }
        // These branches compare against the getCode values of the common.enums DataTypeEnum, not
        // the hsbp enum used in checkImportVal.
        if (dataTypeId == kd.swc.hsbs.common.enums.DataTypeEnum.TEXT.getCode()) {
            // A missing length is reported like an out-of-range one. The accepted range is 1 to
            // 255 inclusive.
            Integer dataLength = (Integer) data.get("datalength");
            if (dataLength == null || dataLength <= 0 || dataLength > 255) {
                String errorMsg = ResManager.loadKDString("数据类型为文本时，数据长度的数值范围为(0,255]。", "BizItemValidator_3", "swc-hsbs-opplugin");
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
        } else if (dataTypeId == kd.swc.hsbs.common.enums.DataTypeEnum.DATE.getCode()) {
            Date earliestDate = data.getDate("earliestdate");
            Date lastDate = data.getDate("lastdate");
            // The order check runs only when both dates are present. Equal dates pass, because
            // only a strictly earlier last date is rejected.
            if (earliestDate != null && lastDate != null) {
                if (lastDate.before(earliestDate)) {
                    addMessage(dataEntity, ResManager.loadKDString("最晚日期必须晚于最早日期。", "BizItemValidator_16", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
                }
            }
        } else if (dataTypeId == kd.swc.hsbs.common.enums.DataTypeEnum.NUMBERIC.getCode()) {
            // Non-numeric text must be stopped here, because the regex and BigDecimal steps below
            // assume the values parse.
            if (!checkMaxValueAndMinValueIsNumeric(data, dataEntity)) {
                return;
            }
            String maxValue = data.getString("inputmaxval");
            String minValue = data.getString("inputminval");
            // Negative zero such as "-0" or "-0.00" is rejected even though it parses as a number.
            String negativeZeroRegex="-0(\\.0*)?";
            // Allowed: an optional leading sign character, then either a single 0 or 1 to 13
            // digits without a leading zero, then an optional fraction of up to 10 digits. For
            // example, "12.345" matches, while "0123" and "12345678901234" do not.
            String numberRegex="^([+,-])?(([1-9]{1}\\d{0,12})|(0{1}))(\\.\\d{0,10})?$";

            // Each failing step returns at once, so at most one numeric error is reported per
            // entity.
            if (!maxValue.isEmpty() && (maxValue.matches(negativeZeroRegex) || (!maxValue.matches(numberRegex)))) {
                addMessage(dataEntity, ResManager.loadKDString("最大输入值不合法。整数部分最大为13位，小数部分最大为10位。", "AttBizItemValidator_9", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
                return;
            }
            if (!minValue.isEmpty() && (minValue.matches(negativeZeroRegex) || (!minValue.matches(numberRegex)))) {
                addMessage(dataEntity, ResManager.loadKDString("最小输入值不合法。整数部分最大为13位，小数部分最大为10位。", "AttBizItemValidator_10", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
                return;
            }
            String scaleLimit = data.getString("scalelimit");
            if(SWCStringUtils.isEmpty(scaleLimit)){
                addMessage(dataEntity, ResManager.loadKDString("数据类型为数值时，“小数位数限制”必填。", "BizItemValidator_27", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
                return;
            }
            // Nothing here checks that scalelimit is numeric, so non-numeric text would make
            // parseInt throw.
            int scaleLimitVal = Integer.parseInt(scaleLimit);
            if (!SWCStringUtils.isEmpty(minValue)) {
                //数字的小数位
                int minValueScale = new BigDecimal(minValue).scale();
                if (minValueScale > scaleLimitVal) {
                    addMessage(dataEntity, ResManager.loadKDString("最小输入值不符合小数位数限制。", "BizItemValidator_24", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
                    return;
                }
            }

            if (!SWCStringUtils.isEmpty(maxValue)) {
                //数字的小数位
                int maxValueScale = new BigDecimal(maxValue).scale();
                if (maxValueScale > scaleLimitVal) {
                    addMessage(dataEntity, ResManager.loadKDString("最大输入值不符合小数位数限制。", "BizItemValidator_25", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
                    return;
                }
            }
            // The values are compared numerically, not as text. For example, a max of "9" and a
            // min of "10" is rejected, because 9 is less than 10.
            if (!maxValue.isEmpty() && !minValue.isEmpty() && new BigDecimal(maxValue).compareTo(new BigDecimal(minValue)) < 0) {
                addMessage(dataEntity, ResManager.loadKDString("最大输入值不可小于最小输入值。", "BizItemValidator_5", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
                return;
            }


            if (SWCStringUtils.isNotEmpty(minValue)) {
                try {
                    BigDecimal minVal = new BigDecimal(minValue);
                    // Once all checks pass, the entity itself is changed: the parsed bound is
                    // stored in minvalue, and isminvalnull is set to "0". The same happens for the
                    // maximum below.
                    data.set("isminvalnull", "0");
                    data.set("minvalue", minVal);
                } catch (Exception e) {
                    log.error("AttBizItemValidator_checkData_1_error", e);
                    // Any parse failure is logged and then rethrown as a business exception
                    // carrying the full stack trace. This aborts validation instead of adding a
                    // message.
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }

            }

            if (SWCStringUtils.isNotEmpty(maxValue)) {
                try {
                    BigDecimal maxVal = new BigDecimal(maxValue);
                    data.set("ismaxvalnull", "0");
                    data.set("maxvalue", maxVal);
                } catch (Exception e) {
                    log.error("AttBizItemValidator_checkData_2_error", e);
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }

            }


        }
    }

    /**
     * 判断国家/地区是否空
     */
    private void checkAreaType(DynamicObject oldData, DynamicObject data, ExtendedDataEntity dataEntity) {
        // With a stored copy present, a changed area type is reported first and a changed country
        // second. Either one ends the method, so the consistency checks below run only when both
        // are unchanged.
        if (oldData != null && !SWCStringUtils.equals(data.getString("areatype"), oldData.getString("areatype"))) {
            String errorMsg = ResManager.loadKDString("不可更新国家/地区类型。", "BizItemValidator_14", "swc-hsbs-opplugin");
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return;
        } else if (oldData != null && data.getLong("country.id") != oldData.getLong("country.id")) {
            String errorMsg = ResManager.loadKDString("不可更新国家/地区。", "BizItemValidator_15", "swc-hsbs-opplugin");
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return;
        }
        //国家/地区类型为指定时，国家/地区不可为空
        if ("2".equals(data.getString("areatype"))) {
            // A country reference with id 0 counts as empty, the same as a null reference.
            if (data.getDynamicObject("country") == null || data.getLong("country.id") == 0) {
                String errorMsg = ResManager.loadKDString("国家/地区类型为指定时，国家/地区不可为空。", "BizItemValidator_0", "swc-hsbs-opplugin");
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return;
            }
        } else {
            //国家/地区类型为通用时，国家/地区必须为空
            if (data.getDynamicObject("country") != null && data.getLong("country.id") != 0) {
                String errorMsg = ResManager.loadKDString("国家/地区类型为通用时，国家/地区不可录入（更新导入请填写NULL）。", "BizItemValidator_58", "swc-hsbs-opplugin");
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return;
            }
        }
    }

    /**
     * 所有数据map
     *
     * @param dataEntities 数据实体字段
     */
    private Map<Long, DynamicObject> getAllDataMap(ExtendedDataEntity[] dataEntities) {
        // An empty map makes every entity count as unchanged-safe in checkEnabledModify and as new
        // in checkAreaType.
        if (dataEntities == null || dataEntities.length == 0) {
            return new HashMap<>(0);
        }
        List<Long> dataIdList = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_attbizitem");
        QFilter filter = new QFilter("id", "in", dataIdList);
        // Only stored rows whose enable is "1" or "10" are loaded. Other rows, and ids not yet
        // stored, are missing from the map and skip the locked-field checks.
        filter.and("enable", "in", new String[]{"1", "10"});
        // The selected columns are exactly the fields compared in checkEnabledModify and
        // checkAreaType. Comparing a new field there requires adding it to this list.
        DynamicObject[] unabledChangeDataArray = helper.query("id,classification,datatype.id,areatype,country.id,enable,datalength,createorg.id,number,attitemtype,ctrlstrategy,consumemethod", new QFilter[]{filter});
        if (unabledChangeDataArray == null || unabledChangeDataArray.length == 0) {
            return new HashMap<>(0);
        } else {
            // Keys are the stored ids, matched against each entity's own id by the callers.
            return Arrays.stream(unabledChangeDataArray).collect(Collectors.toMap(unabledChangeData -> unabledChangeData.getLong("id"), unabledChangeData -> unabledChangeData));
        }
    }

    /**
     * 已启用的数据是否有修改
     */
    private boolean checkEnabledModify(ExtendedDataEntity dataEntity, Map<Long, DynamicObject> allDataMap) {
        DynamicObject data = dataEntity.getDataEntity();
        long dataId = data.getLong("id");
        boolean canContinue = true;
        // Entities absent from the map, or whose incoming enable value is "10", skip every
        // comparison and return true.
        if (!allDataMap.containsKey(dataId) || SWCStringUtils.equals("10", data.getString("enable"))) {
            return canContinue;
        }
        DynamicObject oldData = allDataMap.get(dataId);
        // A stored classification other than "1" blocks the update outright, whatever fields
        // changed.
        if (!SWCStringUtils.equals("1", oldData.getString("classification"))) {
            String errorMsg = ResManager.loadKDString("此项目为“业务项目”，不可在考勤业务项目列表页面更新。", "AttBizItemValidator_0", "swc-hsbs-opplugin");
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            canContinue = false;
        } else if (data.getLong("datatype.id") != (oldData.getLong("datatype.id"))) {
            String errorMsg = ResManager.loadKDString("业务项目已启用，不可更新“数据类型”。", "BizItemValidator_13", "swc-hsbs-opplugin");
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            canContinue = false;
        } else if (data.getInt("datalength") != (oldData.getInt("datalength"))) {
            String errorMsg = ResManager.loadKDString("业务项目已启用，不可更新“数据长度”。", "BizItemValidator_50", "swc-hsbs-opplugin");
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            canContinue = false;
        } else if (data.getLong("createorg.id") != (oldData.getLong("createorg.id"))) {
            String errorMsg = ResManager.loadKDString("不可更新创建组织。", "AttBizItemValidator_2", "swc-hsbs-opplugin");
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            canContinue = false;
        } else if (!SWCStringUtils.equals(data.getString( "consumemethod"), oldData.getString("consumemethod"))) {
            String errorMsg = ResManager.loadKDString("不可更新计算取值方式。", "AttBizItemValidator_3", "swc-hsbs-opplugin");
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            canContinue = false;
        } else if (!SWCStringUtils.equals(data.getString("number"), oldData.getString("number"))) {
            String errorMsg = ResManager.loadKDString("不可更新编码。", "AttBizItemValidator_4", "swc-hsbs-opplugin");
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            canContinue = false;
        } else if (!SWCStringUtils.equals(data.getString("attitemtype"), oldData.getString("attitemtype"))) {
            String errorMsg = ResManager.loadKDString("不可更新考勤项目类型。", "AttBizItemValidator_5", "swc-hsbs-opplugin");
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            canContinue = false;
        } else if (!SWCStringUtils.equals(data.getString("ctrlstrategy"), oldData.getString("ctrlstrategy"))) {
            String errorMsg = ResManager.loadKDString("不可更新控制策略。", "AttBizItemValidator_6", "swc-hsbs-opplugin");
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            canContinue = false;
        }

        return canContinue;
    }

    /**
     * 数值类型，最大输入值和最小输入值是否是数值
     */
    private boolean checkMaxValueAndMinValueIsNumeric(DynamicObject data, ExtendedDataEntity dataEntity) {
        String maxValue = data.getString("inputmaxval");
        if (!maxValue.isEmpty()) {
            if (!SWCNumberValidateUtils.isRealNumber(maxValue)) {
                addMessage(dataEntity, ResManager.loadKDString("最大输入值不合法。", "AttBizItemValidator_7", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
                return false;
            }
        }

        String minValue = data.getString("inputminval");
        if (!minValue.isEmpty()) {
            if (!SWCNumberValidateUtils.isRealNumber(minValue)) {
                addMessage(dataEntity, ResManager.loadKDString("最小输入值不合法。", "AttBizItemValidator_8", "swc-hsbs-opplugin"), ErrorLevel.FatalError);
                return false;
            }
        }
        return true;
    }
}
