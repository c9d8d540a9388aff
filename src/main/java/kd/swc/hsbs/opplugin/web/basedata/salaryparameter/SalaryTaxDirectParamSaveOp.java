/*
 * Stores the istaxdirect flag from the saved form as the node's salary parameter map whenever the
 * operation carries an id option. There is no operation key check or superclass call. The map
 * holds only this key rather than a merge with stored values.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryparameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class SalaryTaxDirectParamSaveOp extends SWCDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        OperateOption option = this.getOption();
        RefObject<String> id = new RefObject<String>();
        // Without the option nothing is written.
        if (!option.tryGetVariableValue("id", id)) {
            return;
        }
        Long cfgId = Long.parseLong(id.getValue());
        DynamicObject data = args.getDataEntities()[0];
        Map<String, Object> paramMap = new HashMap<>(16);

        Boolean isTaxDirect = data.getBoolean("istaxdirect");
        paramMap.put("istaxdirect", isTaxDirect);
        SWCSalaryParameterServiceHelper.setSalaryParam(cfgId, paramMap);
    }
}
