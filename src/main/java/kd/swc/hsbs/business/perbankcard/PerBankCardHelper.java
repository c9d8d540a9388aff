/*
 * Keeps the tax purpose (个税用途, card purpose 1002000) on one card of an employee. After a card
 * holding it is saved or its change is confirmed, the purpose is taken off the employee's other
 * current, undeleted cards (hsbs_perbankcard); the versions of the saved card itself share its boid
 * and are left as they are. Other purposes may sit on several cards: SavePerBankCardValidator
 * refuses only two tax-purpose cards of one employee in one batch.
 */
package kd.swc.hsbs.business.perbankcard;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 个人银行卡帮助类
 */
public final class PerBankCardHelper {

    /** 个税用途 */
    private static final long TAX_PURPOSE_ID = 1002000L;

    private PerBankCardHelper() {
    }

    /**
     * 重置银行卡用途：当前银行卡的个税用途从该员工的其他银行卡上去除
     *
     * @param args 操作事务结束参数
     */
    public static void resetPurpose(EndOperationTransactionArgs args) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_perbankcard");
        for (DynamicObject bankCard : args.getDataEntities()) {
            boolean taxPurpose = bankCard.getDynamicObjectCollection("cardpurpose").stream()
                    .anyMatch(purpose -> purpose.getLong("fbasedataid_id") == TAX_PURPOSE_ID);
            long employeeId = bankCard.getLong("employee.id");
            if (!taxPurpose || employeeId == 0L) {
                continue;
            }
            long cardId = bankCard.getLong("id");
            long boId = bankCard.getLong("boid") != 0L ? bankCard.getLong("boid") : cardId;
            QFilter filter = new QFilter("employee", "=", employeeId);
            filter.and("iscurrentversion", "=", "1");
            filter.and("isdelete", "=", "0");
            filter.and("id", "!=", cardId);
            filter.and("boid", "!=", boId);
            DynamicObject[] otherCards = helper.query("id,cardpurpose", new QFilter[]{filter});
            List<DynamicObject> changedCards = new ArrayList<>(otherCards.length);
            for (DynamicObject otherCard : otherCards) {
                DynamicObjectCollection otherPurposes = otherCard.getDynamicObjectCollection("cardpurpose");
                if (otherPurposes.removeIf(purpose -> purpose.getLong("fbasedataid_id") == TAX_PURPOSE_ID)) {
                    changedCards.add(otherCard);
                }
            }
            if (!changedCards.isEmpty()) {
                helper.update(changedCards.toArray(new DynamicObject[0]));
            }
        }
    }
}
