/*
 * Checks standard fetch configurations for enable, disable and delete, with the same status rules
 * as the custom validator but querying through selectFetchConfigList. Enable only rejects batches
 * of more than one record. Disable needs stored status "1" and delete needs "10", both read from
 * an id-to-status map built from a single query.
 */
package kd.swc.hsbs.opplugin.validator.basedata.fetchconfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;

import org.apache.commons.lang.StringUtils;

public class FetchConfigValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();

        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        switch (operateKey) {
            case "enable":
                // Throwing stops the whole batch; a single record passes enable with no further
                // checks here.
                if (dataEntities.length > 1) {
                    throw new KDBizException(
                            ResManager.loadKDString("不允许批量启用，请重新选择数据。", "FetchConfigValidator_11", "swc-hsbs-opplugin", new Object[0])
                    );
                }
                break;
            case "disable":
                checkFetchConfigDisable(dataEntities);
                break;
            case "delete":
                checkDeleteFetchConfigEnable(dataEntities);
                break;

            default:break;
        }
    }


    /**
     * 对数据删除操作进行校验
     * @param dataEntities 校验数据实体
     */
    private void checkDeleteFetchConfigEnable(ExtendedDataEntity[] dataEntities) {
        // 获取传入数据的id集合
        List<Long> pkIds = Arrays.stream(dataEntities)
                .map(param -> {
                    return param.getDataEntity().getLong("id");
                }).collect(Collectors.toList());
        // One query serves all submitted ids; Collectors.toMap below throws IllegalStateException
        // if the result holds the same id twice.
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        // 查询配置单的状态信息
        DynamicObject[] dynamicObjects = fetchConfigHelper.selectFetchConfigList(pkIds);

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
            // A record missing from the query result gives null, which fails the "10" test, so it
            // cannot be deleted either.
            String enableStatus = fetchConfigMap.get(id);
            // 状态不是待启用的数据不可以删除
            if (!StringUtils.equals("10", enableStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只有待启用的数据才可以删除，启用过的数据只能禁用。","FetchConfigValidator_16",
                        "swc-hsbs-opplugin",new Object[0]));
            }
        }

    }

    /**
     * 对数据禁用操作进行校验
     * @param dataEntities 校验数据实体
     */
    private void checkFetchConfigDisable(ExtendedDataEntity[] dataEntities) {
        // 获取传入数据的id集合
        List<Long> pkIds = Arrays.stream(dataEntities)
                .map(param -> {
                    return param.getDataEntity().getLong("id");
                }).collect(Collectors.toList());
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        // 查询配置单的状态信息
        DynamicObject[] dynamicObjects = fetchConfigHelper.selectFetchConfigList(pkIds);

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
            // Same lookup as for delete, but only status "1" passes; a record missing from the
            // result is refused too.
            String enableStatus = fetchConfigMap.get(id);
            // 状态不是已启用的数据不可以禁用
            if (!StringUtils.equals("1", enableStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只能禁用已启用的数据。","FetchConfigValidator_17",
                        "swc-hsbs-opplugin",new Object[0]));
            }
        }
    }


}
