/*
 * Saves the salary slip encryption level and resets slip data that was built under the previous
 * setting. On save it stores the level in the node's parameter map and removes a stored secret key
 * when the level is the normal one. It then truncates the slip tables. If truncation fails the
 * operation is cancelled. Otherwise running send jobs are flagged to cancel through the app cache,
 * and slip and person status rows are moved on by two SQL updates. Key deletion and the parameter
 * write come before truncation, so they happen whatever the truncation result.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryparameter;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪资单加密参数保存操作
 *
 */
public final class SalarySlipParameterSaveOp extends SWCDataBaseOp {

    /**
     * Sentinel returned by clearSalaryByFieldParam and compared by value to decide on cancelling.
     */
    private final static String FAIL = "fail";
    //普通加密级别
    private final static String NORMAL = "0";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();

        if ("save".equals(operationKey)) {
            OperateOption option = this.getOption();
            // There is no tryGet check here, so the id option must be present and numeric.
            Long nodeId = Long.parseLong(option.getVariableValue("id"));
            Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
            if (paramMap == null) {
                paramMap = new HashMap<>(16);
            }
            DynamicObject dynamicObject = args.getDataEntities()[0];
            String encryptLevel = dynamicObject.getString("encryptlevelgroup");
            // Stored under encryptlevel although the form field is encryptlevelgroup.
            paramMap.put("encryptlevel", encryptLevel);

            // Any other level keeps the stored key.
            if (NORMAL.equals(encryptLevel)) {
                clearSecretKey();
            }

            SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);

            deleteHSPPSalarySlipData(args);
        }
    }

    /**
     * 清除密钥
     */
    private void clearSecretKey() {
        // 修改为普通对象加密
        // 删除 hsas_secretkey 表的数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_secretkey");
        // queryOne with no filter picks a single row; when the table is empty it yields null and
        // the delete is skipped.
        DynamicObject dynamicObject = helper.queryOne("secretkey,modifytime", new QFilter[]{});
        if (dynamicObject != null) {
            helper.deleteOne(dynamicObject);
        }
    }

    /**
     * 切换时，清空薪资单数据&清空薪资单状态数据
     *
     * @param args 操作事务参数，清空失败时取消操作
     */
    private void deleteHSPPSalarySlipData(BeginOperationTransactionArgs args) {
        // 清空薪资单数据
        String resultString = clearSalaryByFieldParam();
        // Cancelling returns before the status updates, so no send record is flagged and no rows
        // are updated.
        if (resultString.equals(FAIL)) {
            args.setCancelOperation(true);
            return;
        }
        // 清空薪资单状态数据
        // 设置取消发送标志位,让定时任务停止运行
        setReleaseCancel();
        // The modify time is bound as a parameter, one Date shared by every updated row.
        String updateSalarySlipSql =
                "update T_HSAS_SALARYSLIP set FISSEND = '4' , FMODIFYTIME = ? where FISSEND = '1';";
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, updateSalarySlipSql, new Object[]{new Date()});
        // 解锁记录
        String updateCalTableSql =
                "update T_HSAS_CALPERSON_S set FSALARYSTATUS = '5' , FISNEEDPAYDETAIL = '0' where FSALARYSTATUS = '4'";
        // No parameters are bound; the statement carries its values inline.
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, updateCalTableSql, new Object[0]);
    }

    /**
     * 设置取消标识
     */
    private void setReleaseCancel() {
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calsalarysliprecord");
        QFilter filter = new QFilter("salarystatus", "=", "1");// 发送中状态修改

        // Each matching record gets its own cache region and key; for example, id 1001 uses region
        // SWC_CAL_SALARY_1001 and key isCancel_1001.
        DynamicObject[] dyobjs = calRecordHelper.query("id", new QFilter[]{filter});
        for (DynamicObject dynamicObject : dyobjs) {
            Long recordId = dynamicObject.getLong("id");
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
            appCache.put(String.format(Locale.ROOT, "isCancel_%s", recordId), Boolean.TRUE);
        }
    }

    /**
     * 清空薪资单相关表数据，失败时返回 fail
     */
    private String clearSalaryByFieldParam() {
        try {
            // 需要清空数据的表
            List<String> tableList = Arrays.asList(
                    "T_HSPP_SALARYSLIPSTATUS", "T_HSPP_SALARYSLIPDETAIL", "T_HSPP_SALARYCALENDAR",
                    "T_HSPP_SALARYCALENDAR_L", "T_HSPP_SALCALENDARMULSUM"
            );
            //逐表清空
            for (String tableName : tableList) {
                // Table names cannot be bound as parameters, so the placeholder is replaced as
                // text; the names come only from the fixed list above.
                String ksql = "truncate table ?;";
                ksql = ksql.replace("?", tableName);
                SWCDbUtil.execute(SWCConstants.SWC_ROUETE, ksql, new Object[0]);
            }
            return "success";
        } catch (Exception e) {
            // Any exception on any table yields FAIL. Tables truncated before it stay empty, the
            // rest keep their rows, and the exception itself is discarded.
            return FAIL;

        }
    }
}
