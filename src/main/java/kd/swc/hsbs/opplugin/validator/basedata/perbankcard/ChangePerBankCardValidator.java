/*
 * Blocks a change operation on personal bank card records whose stored copy is already flagged as
 * deleted. validate gathers the ids of every record in the batch, and validateBankCard runs one
 * query for those ids, limited to isdelete = 1, through getBankCardCol. Each record whose id comes
 * back gets a fatal error.
 */
package kd.swc.hsbs.opplugin.validator.basedata.perbankcard;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class ChangePerBankCardValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // The set drops repeated ids, so the in filter lists each record only once.
        Set<Long> perBankCardSet = new HashSet<Long>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            perBankCardSet.add(dataEntity.getDataEntity().getLong("id"));
        }
        validateBankCard(perBankCardSet, dataEntities);

    }

    /**
     * Reads only the id column of hsbs_perbankcard rows that match all the given filters.
     */
    private DynamicObjectCollection getBankCardCol(QFilter[] filters) {
        SWCDataServiceHelper perBankCardServiceHelper = new SWCDataServiceHelper("hsbs_perbankcard");
        return perBankCardServiceHelper.queryOriginalCollection("id", filters);
    }

    private void validateBankCard(Set<Long> perBankCardSet, ExtendedDataEntity[] dataEntities) {
        /**如果银行卡已被删除，无法变更
         *
         */
        QFilter idFilter = new QFilter("id", "in", perBankCardSet);
        QFilter deleteFilter = new QFilter("isdelete", "=", "1");
        DynamicObjectCollection bankCardCol = getBankCardCol(new QFilter[]{idFilter,deleteFilter});
        // Holds the ids of the deleted stored rows, and the set makes the lookup in the loop below
        // fast. Records with no deleted match pass without an error.
        Set<Long> idDeleteSet = bankCardCol.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long perBankCardId = dataEntity.getDataEntity().getLong("id");
            if (idDeleteSet.contains(perBankCardId)) {
                addFatalErrorMessage(
                        dataEntity,
                        ResManager.loadKDString(
                                "银行卡已被删除，无法变更。",
                                "ChangePerBankCardValidator_0",
                                "swc-hsbs-opplugin",
                                new Object[0]));
            }
        }

    }
}
