/*
 * Checks custom fetch configurations by operation key. Save checks the input and output parameter
 * rows. Enable accepts a single record only and checks whether its fetch items are already used.
 * Disable and delete compare each record's "enable" status, which comes from a single
 * FetchConfigHelper query over all submitted ids and is mapped id to status before the loop. Other
 * operation keys get only the base validation.
 */
package kd.swc.hsbs.opplugin.validator.basedata.fetchconfig;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.common.vo.FetchItemCheckResultVo;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 自定义取数配置 校验器
 */
public class CustFetchConfigValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();

        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        switch (operateKey) {
            case "save":
                checkSaveFetchConfig(dataEntities);
                break;
            case "enable":
                // A batch enable throws KDBizException, which aborts the whole operation instead
                // of adding a per-record error; with a single record, dataEntities[0] is the one
                // checked below.
                if (dataEntities.length > 1) {
                    throw new KDBizException(
                            ResManager.loadKDString("不允许批量启用，请重新选择数据。", "FetchConfigValidator_11", "swc-hsbs-opplugin", new Object[0])
                    );
                }
                // 对启用的取数项目进行校验
                checkFetchItemConfig(dataEntities[0]);
                break;
            case "disable":
                // 校验禁用
                checkFetchConfigDisable(dataEntities);
                break;
            case "delete":
                // 校验删除
                checkDeleteFetchConfig(dataEntities);
                break;
            default:break;
        }
    }

    /**
     * 对启用操作的取数项目进行校验
     * @param dataEntity 当前单据数据包
     */
    private void checkFetchItemConfig(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();

        Long configId = dynamicObject.getLong("id");

        DynamicObjectCollection fetchFieldEntry = dynamicObject.getDynamicObjectCollection("fetchfieldentry");

        // Collects the ids of all output rows; the helper uses these together with the config id
        // to report which fetch items are already in use.
        List<Long> entryIdList = fetchFieldEntry.stream()
                .map(single -> {
                    return single.getLong("id");
                })
                .collect(Collectors.toList());

        FetchItemCheckResultVo fetchItemCheckResultVo = FetchConfigHelper.checkBatchFetchItemEnableByEntryIds(entryIdList, configId);
        // Only result code "3" is reported, as a fatal error whose placeholder is filled with the
        // helper's fetch item list; any other code lets the enable pass this check.
        if (SWCStringUtils.equals("3", fetchItemCheckResultVo.getResult())) {
            this.addFatalErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("存在以下取数项目已经被使用：{0}，请确认后重试。", "CustFetchConfigEdit_22", "swc-hsbs-formplugin", new Object[0]), fetchItemCheckResultVo.getFetchItemList()));
        }
    }

    /**
     * 校验保存操作是否合法
     * @param dataEntities 校验数据实体
     */
    private void checkSaveFetchConfig(ExtendedDataEntity[] dataEntities) {
        // Each record gets fresh sets, so duplicates are looked for within one record only, never
        // across records of the batch.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 对取数项目出参的校验
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDataEntity().getDynamicObjectCollection("fetchfieldentry");
            // 用来存放出参的set集合
            Set<String> outParamSet = new HashSet<>(dynamicObjectCollection.size());
            // 用来存放出参名称的set集合
            Set<String> outParamNameSet = new HashSet<>(dynamicObjectCollection.size());
            // Checks run in the order English letters, duplicate parameter, duplicate name; each
            // failure adds one error, and continue skips the rest, so a row with a repeated
            // parameter never has its name recorded. Example: rows (a, X), (a, Y), (b, X) flag the
            // second row for parameter a and the third for name X.
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String outPutParam = dynamicObject.getString("outputparam");
                String outPutParamName = dynamicObject.getString("outputparamname");

                // 判断是否为英文字符
                if (!StringCheckUtils.isEnglishChar(outPutParam)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("出参“{0}”只能填写英文字母。", "CustFetchConfigValidator_1", "swc-hsbs-opplugin", new Object[]{outPutParam}));
                    continue;
                }

                // 判断出参是否重复
                if (outParamSet.contains(outPutParam)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("出参“{0}”不能重复。", "CustFetchConfigValidator_2", "swc-hsbs-opplugin", new Object[]{outPutParam}));
                    continue;
                }
                outParamSet.add(outPutParam);

                // 判断出参名称是否重复
                if (outParamNameSet.contains(outPutParamName)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("出参名称“{0}”不能重复。", "CustFetchConfigValidator_3", "swc-hsbs-opplugin", new Object[]{outPutParamName}));
                    continue;
                }
                outParamNameSet.add(outPutParamName);
            }

            // 对入参的校验
            Set<String> inParamSet = new HashSet<>(dynamicObjectCollection.size());
            // 用来存放入参名称的set集合
            Set<String> inParamNameSet = new HashSet<>(dynamicObjectCollection.size());
            // Input rows get the same three checks with their own sets, so an input parameter or
            // name may repeat an output one without error.
            DynamicObjectCollection inputEntry = dataEntity.getDataEntity().getDynamicObjectCollection("inputfieldentry");

            for (DynamicObject dynamicObject : inputEntry) {
                String inPutParam = dynamicObject.getString("inputparam");
                String inputParamName = dynamicObject.getString("inputparamname");

                // 判断是否为英文字符
                if (!StringCheckUtils.isEnglishChar(inPutParam)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("入参“{0}”只能填写英文字母。", "CustFetchConfigValidator_0", "swc-hsbs-opplugin", new Object[]{inPutParam}));
                    continue;
                }

                // 判断入参是否重复
                if (inParamSet.contains(inPutParam)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("入参“{0}”不能重复。", "CustFetchConfigValidator_4", "swc-hsbs-opplugin", new Object[]{inPutParam}));
                    continue;
                }
                inParamSet.add(inPutParam);

                // 判断入参名称是否重复
                if (inParamNameSet.contains(inputParamName)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("入参名称“{0}”不能重复。", "CustFetchConfigValidator_5", "swc-hsbs-opplugin", new Object[]{inputParamName}));
                    continue;
                }
                inParamNameSet.add(inputParamName);
            }
        }
    }

    /**
     * 对删除操作的数据进行校验
     * @param dataEntities 删除数据
     */
    private void checkDeleteFetchConfig(ExtendedDataEntity[] dataEntities) {
        // 获取传入数据的id集合
        List<Long> pkIds = Arrays.stream(dataEntities)
                .map(param -> {
                    return param.getDataEntity().getLong("id");
                }).collect(Collectors.toList());
        // One query covers all submitted ids instead of one lookup per record.
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        // 查询配置单的状态信息
        DynamicObject[] dynamicObjects = fetchConfigHelper.selectCustFetchConfigList(pkIds);

        // 构造传入的id与查询配置单的状态map
        Map<Long, String> fetchConfigMap = Arrays.stream(dynamicObjects).collect(
                Collectors.toMap(
                        key -> {
                            // Collectors.toMap throws IllegalStateException if the query returns
                            // two records with the same id.
                            return key.getLong("id");
                        },
                        value -> {
                            return value.getString("enable");
                        }
                )
        );
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取当前单据
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long id = dynamicObject.getLong("id");
            // An id missing from the query result maps to null, which does not equal "10", so such
            // a record is refused as well.
            String enableStatus = fetchConfigMap.get(id);
            // 状态不是待启用的数据不可以删除
            if (!StringUtils.equals("10", enableStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只有待启用的数据才可以删除，启用过的数据只能禁用。","CustFetchConfigValidator_6",
                        "swc-hsbs-opplugin",new Object[0]));
            }
        }

    }

    /**
     * 对禁用操作的数据进行校验
     * @param dataEntities 禁用数据包
     */
    private void checkFetchConfigDisable(ExtendedDataEntity[] dataEntities) {
        // 获取传入数据的id集合
        List<Long> pkIds = Arrays.stream(dataEntities)
                .map(param -> {
                    return param.getDataEntity().getLong("id");
                }).collect(Collectors.toList());
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        // 查询配置单的状态信息
        DynamicObject[] dynamicObjects = fetchConfigHelper.selectCustFetchConfigList(pkIds);

        // 构造传入的id与查询配置单的状态map
        Map<Long, String> fetchConfigMap = Arrays.stream(dynamicObjects).collect(
                Collectors.toMap(
                        key -> {
                            return key.getLong("id");
                        },
                        value -> {
                            return value.getString("enable");
                        }
                )
        );
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取当前单据
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long id = dynamicObject.getLong("id");
            // Only status "1" passes; any other stored status, or none, adds the error, whose text
            // uses the key CalResultFetchConfigValidator_4.
            String enableStatus = fetchConfigMap.get(id);
            // 状态不是已启用的数据不可以禁用
            if (!StringUtils.equals("1", enableStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只能禁用已启用的数据。","CalResultFetchConfigValidator_4",
                        "swc-hsbs-opplugin",new Object[0]));
            }
        }
    }


}
