/*
 * Checks personal bank card records before they are saved, in two passes over the batch. validate
 * first counts, per employee, the records whose cardpurpose holds the entry with fbasedataid_id
 * 1002000, and it fails every record of an employee counted more than once. Records with a
 * non-empty card number then go to validateBankCard. It rejects numbers that are not all digits,
 * uses getEmployeeTable to catch the same employee and number twice in the batch, and compares the
 * rest with the stored current, non-deleted cards of the same employees. Every failure is a fatal
 * error on the record at fault.
 */
package kd.swc.hsbs.opplugin.validator.basedata.perbankcard;

import com.google.common.collect.HashBasedTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * <div style="position: relative;">
 *	<ol>
 *			校验逻辑<br>
 * 			一、不允许同时导入同一个员工多张个税用途的银行卡	<br>
 * 			二、银行卡账号不允许相同	<br>
 *	</ol>
 * </div>
 */
public class SavePerBankCardValidator extends SWCDataBaseValidator {
    /**
     * Used with matches(), so the whole number must be digits. An empty string also matches, but
     * empty numbers are filtered out before this is used.
     */
    private static final Pattern PATTERN = Pattern.compile("[0-9]*");
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // 校验是否存在同一员工多个个税用途的银行卡
        Map<Long, Long> employeeTaxCount = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection cardpurpose = entity.getDynamicObjectCollection("cardpurpose");
            // A record counts at most once, however many qualifying purpose entries it holds.
            if (cardpurpose.stream().anyMatch(dynamicObject -> dynamicObject.getLong("fbasedataid_id") == 1002000L)) {
                employeeTaxCount.merge(entity.getLong("employee.id"), 1L, Long::sum);
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long employeeId = dataEntity.getDataEntity().getLong("employee.id");
            Long taxPurposeCount = employeeTaxCount.get(employeeId);
            // A null count means the employee had no qualifying record. Only counts above 1 fail,
            // and then every record of that employee is flagged, including records without the
            // purpose.
            if (taxPurposeCount != null && taxPurposeCount > 1) {
                // 同一个员工存在多张个税用途的银行卡
                addFatalErrorMessage(
                        dataEntity,
                        ResManager.loadKDString(
                                "不允许同时导入同一个员工多张个税用途的银行卡。",
                                "SavePerBankCardValidator_2",
                                "swc-hsbs-opplugin",
                                new Object[0]));
            }
        }
        // Records with an empty card number skip all the number checks below.
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (isBankCardNotEmpty(dataEntity)) {
                dataEntityList.add(dataEntity);
            }
        }
        validateBankCard(dataEntityList);
    }

    /**
     * Fetches id, number, bankcardnum and employee.id of the stored rows, which are the fields the
     * duplicate comparison reads.
     */
    private DynamicObjectCollection getBankCardCol(QFilter[] filters) {
        SWCDataServiceHelper perBankCardServiceHelper = new SWCDataServiceHelper("hsbs_perbankcard");
        return perBankCardServiceHelper
            .queryOriginalCollection("id,number,bankcardnum,employee.id", filters);
    }

    private void validateBankCard(List<ExtendedDataEntity> dataEntityList) {
        //去掉银行卡号不为纯数字的数据
        dataEntityList.removeIf(this::isInvalidBankCardNumber);
        // The table keeps one record per employee and card number. Pairs repeated within the batch
        // have already been flagged and taken out of it.
        HashBasedTable<Long, String, ExtendedDataEntity> employeeDataTable = getEmployeeTable(dataEntityList);
        Collection<ExtendedDataEntity> dataEntities = employeeDataTable.values();
        // Nothing is left to compare, so the query is skipped.
        if (CollectionUtils.isEmpty(dataEntities)) {
            return;
        }
        Set<Long> employeeIdSet = employeeDataTable.rowKeySet();
        QFilter personFilter = new QFilter("employee", "in", employeeIdSet);
        QFilter isDeleteFilter = new QFilter("isdelete", "=", "0");
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        // One query covers all employees in the table, limited to undeleted rows that are the
        // current version.
        DynamicObjectCollection bankCardCol = getBankCardCol(new QFilter[]{personFilter,isDeleteFilter,isCurrentVersionFilter});
        Map<Long, List<DynamicObject>> bankCardMap = new HashMap<>(16);

        for (DynamicObject perBankCard : bankCardCol) {
            Long employeeId = perBankCard.getLong("employee.id");
            // 将已存在的银行卡按员工分组
            List<DynamicObject> bankCardList = bankCardMap.getOrDefault(employeeId, new ArrayList<>(10));
            bankCardList.add(perBankCard);
            bankCardMap.put(employeeId, bankCardList);
        }
        // Only records whose employee already has stored cards are compared. Each stored card with
        // the same number but a different code adds another error, so two such cards give two
        // errors.
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject perBankCard = entity.getDataEntity();
            Long employeeId = perBankCard.getLong("employee.id");
            List<DynamicObject> bankCardList = bankCardMap.get(employeeId);
            if (CollectionUtils.isEmpty(bankCardList)) {
                continue;
            }
            String perBankcardNum = perBankCard.getString("bankcardnum");
            String perNumber = perBankCard.getString("number");
            for (DynamicObject bankCard : bankCardList) {
                String bankCardNum = bankCard.getString("bankcardnum");
                //  导入的银行卡账号和已存在的银行卡账号一致
                if (SWCStringUtils.equals(bankCardNum, perBankcardNum)) {
                    String number = bankCard.getString("number");
                    //编码不同，说明是另一张银行卡
                    if (!SWCStringUtils.equals(number, perNumber)) {
                        addFatalErrorMessage(
                                entity,
                                ResManager.loadKDString(
                                        "银行账号已存在。",
                                        "SavePerBankCardValidator_0",
                                        "swc-hsbs-opplugin",
                                        new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * Builds the table of employee id by card number from the records in list order, flagging
     * repeats within the batch.
     */
    private HashBasedTable<Long, String, ExtendedDataEntity> getEmployeeTable(List<ExtendedDataEntity> dataEntityList) {
        HashBasedTable<Long, String, ExtendedDataEntity> employeeDataTable = HashBasedTable.create();
        // Pairs already taken out as repeated, so that a third record with the pair is flagged too.
        HashBasedTable<Long, String, Boolean> repeatedTable = HashBasedTable.create();
        for (ExtendedDataEntity dataEntity : dataEntityList) {
            DynamicObject perBankCard = dataEntity.getDataEntity();
            Long employeeId = perBankCard.getLong("employee.id");
            String bankCardNum = perBankCard.getString("bankcardnum");
            ExtendedDataEntity entity = employeeDataTable.get(employeeId, bankCardNum);
            //如果导入表中存在该用户相同的银行卡账号，则不被导入
            if (entity != null) {
                // 同一个员工存在相同银行卡账号
                addFatalErrorMessage(
                        entity,
                        ResManager.loadKDString(
                                "银行账号已存在。",
                                "SavePerBankCardValidator_0",
                                "swc-hsbs-opplugin",
                                new Object[0]));
                addFatalErrorMessage(
                        dataEntity,
                        ResManager.loadKDString(
                                "银行账号已存在。",
                                "SavePerBankCardValidator_0",
                                "swc-hsbs-opplugin",
                                new Object[0]));
                employeeDataTable.remove(employeeId, bankCardNum);
                repeatedTable.put(employeeId, bankCardNum, Boolean.TRUE);
            } else if (repeatedTable.contains(employeeId, bankCardNum)) {
                addFatalErrorMessage(
                        dataEntity,
                        ResManager.loadKDString(
                                "银行账号已存在。",
                                "SavePerBankCardValidator_0",
                                "swc-hsbs-opplugin",
                                new Object[0]));
            } else {
                employeeDataTable.put(employeeId, bankCardNum, dataEntity);
            }
        }
        return employeeDataTable;
    }

    private boolean isBankCardNotEmpty(ExtendedDataEntity dataEntity) {
        DynamicObject perBankCard = dataEntity.getDataEntity();
        String cardNum = perBankCard.getString("bankcardnum");
        return SWCStringUtils.isNotEmpty(cardNum);
    }

    /**
     * @apiNote 判断银行账号是否全部为数字
     *
     * */
    private boolean isInvalidBankCardNumber(ExtendedDataEntity dataEntity) {
        DynamicObject perBankCard = dataEntity.getDataEntity();
        String cardNum = perBankCard.getString("bankcardnum");
        // A number that is not all digits is reported here, as a side effect of the removeIf
        // predicate.
        boolean match = PATTERN.matcher(cardNum).matches();
        if (!match) {
            // 银行账号仅允许录入数字，请调整
            addFatalErrorMessage(
                    dataEntity,
                    ResManager.loadKDString(
                            "银行账号仅允许录入数字，请调整。",
                            "SavePerBankCardValidator_1",
                            "swc-hsbs-opplugin",
                            new Object[0]));
            return true;
        }
        return false;
    }
}
