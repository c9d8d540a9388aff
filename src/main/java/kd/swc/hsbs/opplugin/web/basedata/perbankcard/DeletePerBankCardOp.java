/*
 * Deletes personal bank cards without removing the selected rows: it flags them as deleted and
 * writes them back. It then removes the matching non-current versions with datastatus "-3".
 * Non-current versions with datastatus "1" are set to "-2" and also flagged as deleted. All three
 * steps run inside the operation transaction.
 */
package kd.swc.hsbs.opplugin.web.basedata.perbankcard;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 个人银行卡删除OP
 */
public final class DeletePerBankCardOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //加载字段ISDELETE
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("isdelete");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        
        // 获取所有银行信息dataentities/标识ISDELETE为已删除1
        DynamicObject[] bankCardObjs = e.getDataEntities();
        // The selected cards' ids are matched against boid below to find their other version
        // records.
        List<Long> idList = new ArrayList<>(bankCardObjs.length);
        for (DynamicObject bankCardObj : bankCardObjs) {
            // Setting isdelete and then updating takes the place of a physical delete for the
            // selected records.
            bankCardObj.set("isdelete", "1");
            idList.add(bankCardObj.getLong("id"));
        }
        // 更新数据状态
        SWCDataServiceHelper perBankCardServiceHelper = new SWCDataServiceHelper("hsbs_perbankcard");
        perBankCardServiceHelper.update(bankCardObjs);
        // 存在0-已归档版本的记录，需要删除
        QFilter boidFilter = new QFilter("boid", "in", idList);
        QFilter notCurrentVersionFilter = new QFilter("iscurrentversion", "=", "0");
        QFilter datastatusFilter = new QFilter("datastatus", "=", "-3");
        // Removes the non-current versions in status "-3" outright, before the status "1" versions
        // are loaded.
        perBankCardServiceHelper.deleteByFilter(new QFilter[]{boidFilter, datastatusFilter, notCurrentVersionFilter});
        
        // 存在1-已生效版本的记录，需要把数据状态-2和删除状态-1修改
        QFilter datastatusEffectFilter = new QFilter("datastatus", "=", "1");
        // Only datastatus and isdelete are loaded, because those are the only fields changed
        // before the update.
        DynamicObject[] perBankCardHisObjs =  perBankCardServiceHelper.query("datastatus,isdelete"
                , new QFilter[]{boidFilter, datastatusEffectFilter, notCurrentVersionFilter});
        for (DynamicObject perBankCardHisObj : perBankCardHisObjs) {
            perBankCardHisObj.set("datastatus", "-2");
            perBankCardHisObj.set("isdelete", "1");
        }
        perBankCardServiceHelper.update(perBankCardHisObjs);
    }
}
