/*
 * Saves a personal bank card. It loads the purpose, employee and boid fields, runs the save
 * validator and, after the transaction, lets the shared helper reset card purposes.
 */
package kd.swc.hsbs.opplugin.web.basedata.perbankcard;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.business.perbankcard.PerBankCardHelper;
import kd.swc.hsbs.opplugin.validator.basedata.perbankcard.SavePerBankCardValidator;

/**
 * @Description 个人银行卡保存OP
 */
public final class SavePerBankCardOp extends SWCDataBaseOp {
    
    /**
     * Adds these fields so the validator and the purpose reset can read them from each entity.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("cardpurpose");
        e.getFieldKeys().add("employee");
        e.getFieldKeys().add("boid");
    }

    /**
     * Only the save validator is added here. The change operation adds its own validator as well.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SavePerBankCardValidator());
    }

    /**
     * Runs after the save's data operations and passes the whole event to the helper.
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        PerBankCardHelper.resetPurpose(e);
    }
}
