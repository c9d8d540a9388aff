/*
 * Confirms a change to a personal bank card. It loads the purpose, employee and boid fields and
 * runs both the change and save validators. After the transaction ends, it lets the shared helper
 * reset card purposes.
 */
package kd.swc.hsbs.opplugin.web.basedata.perbankcard;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.business.perbankcard.PerBankCardHelper;
import kd.swc.hsbs.opplugin.validator.basedata.perbankcard.ChangePerBankCardValidator;
import kd.swc.hsbs.opplugin.validator.basedata.perbankcard.SavePerBankCardValidator;

/**
 * @Description 个人银行卡确认变更OP
 */
public final class ChangePerBankCardOp extends SWCDataBaseOp {
    
    /**
     * Adds these fields to the loaded data so the validators and the helper see them on each
     * entity.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("cardpurpose");
        e.getFieldKeys().add("employee");
        e.getFieldKeys().add("boid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registering the save validator as well means a confirmed change must also meet every
        // save rule.
        e.addValidator(new ChangePerBankCardValidator());
        e.addValidator(new SavePerBankCardValidator());
    }

    /**
     * Passes the whole event to the helper once the transaction's data operations are done.
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        PerBankCardHelper.resetPurpose(e);
    }
}
