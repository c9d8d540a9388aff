/*
 * Validates the parameter that allows duplicate salary item names; it acts only on the save
 * operation and reads just the first data entity as the parameter record. The stored setting from
 * SWCSalaryParameterServiceHelper is compared with the incoming allowduplicatename flag. Checks
 * run in a fixed order and the first one that fails returns: a missing separator when the flag is
 * enabled, then a formula edit lock when the flag changes, then existing duplicate names when it
 * goes from on to off. Both helper methods query every row of their entity, hsas_formula or
 * hsbs_salaryitem, with no filter.
 */
package kd.swc.hsbs.opplugin.validator.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪酬项目重名参数保存校验器
 * <p>
 * 校验规则：
 * 1. 开启到关闭：当参数状态从开启到关闭时，若存在名称相同的薪酬项目，需要提示报错
 * 2. 拼接分隔符：重名参数为开启状态时，重名拼接分隔符为必填
 * 3. 公式锁定：变更参数时判断是否有用户正在编辑公式，如果是则报错
 *
 */
public class SalaryItemDuplicateNameParamValidator extends SWCDataBaseValidator {

    private static final Log logger = LogFactory.getLog(SalaryItemDuplicateNameParamValidator.class);

    @Override
    public void validate() {
        super.validate();

        String operateKey = this.getOperateKey();
        if (!"save".equals(operateKey)) {
            return;
        }

        // Only index 0 is used, so any further entities are not checked.
        ExtendedDataEntity firstValidParamEntity = this.dataEntities[0];
        DynamicObject firstValidParamDy = firstValidParamEntity.getDataEntity();

        // 获取旧参数和新参数
        boolean oldSalaryParam = SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName();
        boolean newSalaryParam = firstValidParamDy.getBoolean("allowduplicatename");

        // The separator rule applies whenever the new flag is on, whether or not it changed, so
        // re-saving an already enabled parameter with a blank separator still fails.
        if (newSalaryParam) {
            // 校验规则2：重名参数为开启状态时，重名拼接分隔符为必填
            String nameSeparator = firstValidParamDy.getString("duplicatenameseparator");
            if (SWCStringUtils.isEmpty(nameSeparator)) {
                String msg = ResManager.loadKDString("请填写“编码与名称的拼接分隔符”。",
                        "SalaryItemDuplicateNameParamValidator_2", "swc-hsbs-opplugin",
                        new Object[0]);
                this.addErrorMessage(firstValidParamEntity, msg);
                return;
            }
        }

        // 校验规则3：变更参数时，判断是否有用户正在编辑公式
        if (oldSalaryParam != newSalaryParam) {
            if (hasFormulaMutexLock()) {
                String msg = ResManager.loadKDString("当前有用户正在编辑计算公式，请稍后再修改该参数。",
                        "SalaryItemDuplicateNameParamValidator_1", "swc-hsbs-opplugin",
                        new Object[0]);
                this.addErrorMessage(firstValidParamEntity, msg);
                return;
            }
        }

        // 校验规则1：开启到关闭时，若存在名称相同的薪酬项目，需要提示报错
        if (oldSalaryParam && !newSalaryParam) {
            List<String> duplicateNames = getDuplicateSalaryItemNames();
            if (!duplicateNames.isEmpty()) {
                // 将重名信息加入到提示语中返回前端
                String nameList = String.join("、", duplicateNames);
                String msg = ResManager.loadKDString("存在名称相同的薪酬项目：{0}，请确保不存在相同名称的薪酬项目后再试。",
                        "SalaryItemDuplicateNameParamValidator_0", "swc-hsbs-opplugin",
                        new Object[]{nameList});
                this.addErrorMessage(firstValidParamEntity, msg);
            }
        }
    }

    /**
     * 校验是否有用户正在编辑公式
     * 通过判断公式是否加了互斥锁
     *
     * @return true-有用户正在编辑公式，false-无用户正在编辑公式
     */
    private boolean hasFormulaMutexLock() {
        String entityId = "hsas_formula";
        // The lock lookups below are scoped to the mutex group of the modify operation on
        // hsas_formula.
        String groupId = MutexHelper.getMutexGroupId(entityId, "modify");

        SWCDataServiceHelper hsasFormulaHelper = new SWCDataServiceHelper("hsas_formula");
        DynamicObjectCollection queryOriginalCollection = hsasFormulaHelper.queryOriginalCollection("id", new QFilter[0]);

        // 创建DataMutex实例
        DataMutex dataMutex = DataMutex.create();

        try {
            // 遍历所有公式，检查是否有加锁的公式
            for (DynamicObject formulaObj : queryOriginalCollection) {
                String pkId = String.valueOf(formulaObj.getLong("id"));

                // 查询该数据对应的锁信息
                Map<String, String> lockInfo = dataMutex.getLockInfo(pkId, groupId, entityId);

                // 如果lockInfo不为空，说明该数据已被加锁
                if (null != lockInfo && !lockInfo.isEmpty()) {
                    logger.info("公式互斥锁检测：公式ID={} 正在被编辑，lockInfo={}", pkId, lockInfo);
                    return true;
                }
            }
            return false;
        } finally {
            // 释放资源
            try {
                // The mutex is closed on every path, including the early return. A failure while
                // closing is only logged, so it never replaces the method's result.
                dataMutex.close();
            } catch (Exception e) {
                logger.warn("关闭DataMutex异常", e);
            }
        }
    }

    /**
     * 获取存在重名的薪酬项目名称列表
     *
     * @return 重名的薪酬项目名称列表
     */
    private List<String> getDuplicateSalaryItemNames() {
        SWCDataServiceHelper hsbsSalaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObjectCollection salaryItemCollection = hsbsSalaryItemHelper.queryOriginalCollection(
                "id,name", new QFilter[0]);

        // 使用Map统计每个名称的出现次数
        Map<String, Integer> nameCountMap = new HashMap<>(16);
        for (DynamicObject salaryItem : salaryItemCollection) {
            String itemName = salaryItem.getString("name");
            // merge adds 1 to an existing count or inserts 1. For names A, B, A the map ends as
            // A=2, B=1, and only A is returned.
            nameCountMap.merge(itemName, 1, Integer::sum);
        }

        // 筛选出重名的名称（出现次数>1的名称）
        List<String> duplicateNames = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : nameCountMap.entrySet()) {
            if (entry.getValue() > 1) {
                duplicateNames.add(entry.getKey());
            }
        }

        // HashMap iteration has no fixed order, so the names joined into the error message may
        // appear in any order.
        return duplicateNames;
    }

}
