/*
 * Keeps each card purpose on one card of an employee. After a card is saved or its change is
 * confirmed, the purposes (cardpurpose) that the card holds are taken off the employee's other
 * current, undeleted cards (hsbs_perbankcard); the versions of the saved card itself share its
 * boid and are left as they are.
 */
package kd.swc.hsbs.business.perbankcard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 个人银行卡帮助类
 */
public final class PerBankCardHelper {

    private PerBankCardHelper() {
    }

    /**
     * 重置银行卡用途：当前银行卡的用途从该员工的其他银行卡上去除
     *
     * @param args 操作事务结束参数
     */
    public static void resetPurpose(EndOperationTransactionArgs args) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_perbankcard");
        for (DynamicObject bankCard : args.getDataEntities()) {
            Set<Long> purposeIds = new HashSet<>(4);
            for (DynamicObject purpose : bankCard.getDynamicObjectCollection("cardpurpose")) {
                purposeIds.add(purpose.getLong("fbasedataid_id"));
            }
            long employeeId = bankCard.getLong("employee.id");
            if (purposeIds.isEmpty() || employeeId == 0L) {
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
                if (otherPurposes.removeIf(purpose -> purposeIds.contains(purpose.getLong("fbasedataid_id")))) {
                    changedCards.add(otherCard);
                }
            }
            if (!changedCards.isEmpty()) {
                helper.update(changedCards.toArray(new DynamicObject[0]));
            }
        }
    }
}
