/*
 * Checks the period rows ("entryentity") of each data entity before save. For each entity it
 * reorders the rows, fills in blank period numbers and names, then reports rows that share a name
 * or a number. calPeriodSort runs first and rewrites "seq". setPeriodNumber then groups the rows by
 * prefix + date part + suffix and numbers the blank ones of each group after its highest serial.
 * Only after that are the name and number index maps built, so generated values take part in the
 * duplicate checks.
 * Row numbers in error messages are the 1-based positions after sorting.
 */
package kd.swc.hsbs.opplugin.validator.basedata.cal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CalPeriodValidator extends SWCDataBaseValidator {

    /**
     * 校验扩展数据实体的校验方法
     */
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject calPeriodType = extendedDataEntity.getDataEntity();

            DynamicObjectCollection calPeriods = calPeriodType.getDynamicObjectCollection("entryentity");

            // Empty entry collections are skipped entirely: no sorting, numbering or duplicate
            // checks happen for them.
            if (calPeriods.size() > 0) {
                // 期间排序
                calPeriodSort(calPeriods);

                // 设置期间编码
                setPeriodNumber(calPeriodType);

                // 产生期间名称和编码索引MAP，并进行唯一性校验
                HashMap<String, List<Integer>> periodNameMap = new HashMap<>(calPeriods.size());
                HashMap<String, List<Integer>> periodNumberMap = new HashMap<>(calPeriods.size());
                // index counts rows in the order left by calPeriodSort; index + 1 is stored so
                // messages show 1-based row numbers, e.g. the third row after sorting is reported
                // as 3.
                int index = 0;
                for (DynamicObject calPeriod : calPeriods) {
                    // getOrDefault returns the existing list when the name was seen before, so a
                    // name on rows 2 and 5 ends with the list [2, 5]; put is still needed on the
                    // first sighting, where the fresh list is not yet in the map.
                    List<Integer> periodNameIndex =
                            periodNameMap.getOrDefault(calPeriod.getString("periodname"), new ArrayList<>(10));
                    periodNameIndex.add(index + 1);
                    periodNameMap.put(calPeriod.getString("periodname"), periodNameIndex);

                    List<Integer> periodNumberIndex =
                            periodNumberMap.getOrDefault(calPeriod.getString("periodnumber"), new ArrayList<>(10));
                    periodNumberIndex.add(index + 1);
                    periodNumberMap.put(calPeriod.getString("periodnumber"), periodNumberIndex);
                    index++;
                }

                // 校验期间名称唯一性
                validateUniquePeriodName(extendedDataEntity, calPeriodType, periodNameMap);

                // 校验期间编码唯一性
                validateUniquePeriodNumber(extendedDataEntity, calPeriodType, periodNumberMap);
            }

        }
    }

    /**
     * 校验期间名称唯一性
     * @param extendedDataEntity 每条数据的元数据
     * @param calPeriodType 核算期间单据数据
     * @param periodNameMap 期间名称map
     */
    private void validateUniquePeriodName(ExtendedDataEntity extendedDataEntity,
                                          DynamicObject calPeriodType, HashMap<String, List<Integer>> periodNameMap) {
        // A map entry whose list holds more than one row number is a duplicate; one error is added
        // per duplicated name, not per row.
        for (Map.Entry<String, List<Integer>> entry : periodNameMap.entrySet()) {
            List<Integer> values = entry.getValue();
            if (values.size() > 1) {
                String periodName = entry.getKey();
                StringBuilder stringBuilder = new StringBuilder();
                // Builds "2,5," for rows 2 and 5, and the substring below drops the trailing
                // comma; the list cannot be empty here because size() > 1 was checked.
                values.forEach(row -> stringBuilder.append(row).append(','));
                // Placeholders are filled with the bill number (empty when missing), the
                // comma-joined row numbers and the duplicated name (empty when null); a HashMap
                // allows a null key, so all rows whose name reads as null share one entry.
                String failMessage = MessageFormat.format(ResManager.loadKDString("{0}：期间信息第{1}行，"
                                + " 期间名称重复: {2}。", "CalPeriodSaveOp_0",
                                "swc-hsbs-opplugin", new Object[0]),
                        calPeriodType == null || calPeriodType.getString("number") == null
                                ? "" : calPeriodType.getString("number"),
                        stringBuilder.substring(0, stringBuilder.length() - 1),
                        periodName == null ? "" : periodName);
                addErrorMessage(extendedDataEntity, failMessage);
            }
        }
    }

    /**
     * 校验期间编码唯一性
     * @param extendedDataEntity 每条数据的元数据
     * @param calPeriodType 核算期间单据数据
     * @param periodNumberMap 期间编码map
     */
    private void validateUniquePeriodNumber(ExtendedDataEntity extendedDataEntity,
                                          DynamicObject calPeriodType, HashMap<String, List<Integer>> periodNumberMap) {
        // Same scheme as the name check but keyed by period number; numbers generated by
        // setPeriodNumber are included because the map is built after it.
        for (Map.Entry<String, List<Integer>> entry : periodNumberMap.entrySet()) {
            List<Integer> values = entry.getValue();
            if (values.size() > 1) {
                String periodNumber = entry.getKey();
                StringBuilder stringBuilder = new StringBuilder();
                values.forEach(row -> stringBuilder.append(row).append(','));
                // Unlike the name check, the bill number and the duplicated number are passed as
                // they are, with no empty-string substitution.
                String failMessage = MessageFormat.format(ResManager.loadKDString("{0}：期间信息第{1}行，"
                                + " 期间编码重复: {2}。", "CalPeriodSaveOp_1",
                                "swc-hsbs-opplugin", new Object[0]),
                        calPeriodType.getString("number"),
                        stringBuilder.substring(0, stringBuilder.length() - 1),
                        periodNumber);
                addErrorMessage(extendedDataEntity, failMessage);
            }
        }
    }

    /**
     * 对核算期间分录数据进行排序
     * @param calPeriods 核算期间分录数据
     */
    private void calPeriodSort(DynamicObjectCollection calPeriods) {
        // Orders rows newest first: each perioddate is moved to day 1 of its month and compared
        // descending, so two rows in the same month tie and fall through to enddate, where the
        // later end sorts first. Example: rows dated day 15 and day 1 of one month, ending on day
        // 20 and day 31, come out as the day-31 row, then the day-20 row.
        calPeriods.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                if (o1.getDate("perioddate") != null && o2.getDate("perioddate") != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(o1.getDate("perioddate"));
                    // Only the day field is reset; the time of day stays in the value and still
                    // counts in the comparison.
                    calendar.set(Calendar.DATE, 1);
                    long o1PeriodDate = calendar.getTimeInMillis();
                    calendar.setTime(o2.getDate("perioddate"));
                    calendar.set(Calendar.DATE, 1);
                    long o2PeriodDate = calendar.getTimeInMillis();
                    if (o1PeriodDate > o2PeriodDate) {
                        return -1;
                    } else if (o1PeriodDate < o2PeriodDate) {
                        return 1;
                    } else {
                        // A row without an end date sorts after the others of its month.
                        long o1EndDate = o1.getDate("enddate") == null ? 0L : o1.getDate("enddate").getTime();
                        long o2EndDate = o2.getDate("enddate") == null ? 0L : o2.getDate("enddate").getTime();
                        return Long.compare(o2EndDate, o1EndDate);
                    }
                }
                // Rows without a perioddate sort after the dated ones and keep their order.
                return Boolean.compare(o1.getDate("perioddate") == null, o2.getDate("perioddate") == null);
            }
        });
        // seq is rewritten 0-based to match the new order, so the stored sequence follows the
        // sorted rows.
        for (int index = 0; index < calPeriods.size(); index++) {
            calPeriods.get(index).set("seq", index);
        }
    }

    /**
     * 核算期间编码自动生成
     * @param calPeriodType 核算期间数据包
     */
    private void setPeriodNumber(DynamicObject calPeriodType) {
        // 流水号位数
        int serialnumberValue = calPeriodType.getInt("serialnumber");
        // 按照 前缀 + 期间 + 后缀 对核算期间进行分组
        HashMap<String, List<DynamicObject>> groupSubjectNumber = groupBySubjectNumber(calPeriodType);
        // Each group is numbered on its own, so serial numbers restart for every prefix + date
        // part + suffix key.
        for (Map.Entry<String, List<DynamicObject>> entry : groupSubjectNumber.entrySet()) {
            String subjectNumber = entry.getKey();
            List<DynamicObject> groupDynamicObject = entry.getValue();
            // 生成核算期间的编码
            generatePeriodNumber(subjectNumber, serialnumberValue, groupDynamicObject);
        }
    }

    /**
     * 生成核算期间的编码
     * @param subjectNumber 期间部分编码
     * @param serialnumberValue 流水号位数
     * @param groupDynamicObject 期间集合
     */
    private void generatePeriodNumber(String subjectNumber,
                                      int serialnumberValue,
                                      List<DynamicObject> groupDynamicObject) {
        // max is the last serial used; it stays 0 when serialnumberValue is 0, and then numbers
        // get no serial suffix at all.
        int max = 0;
        if (serialnumberValue != 0) {
            // 获取期间组内最大流水号
            max = getMaxSerialNumber(groupDynamicObject, subjectNumber);
        }

        // 按照每个期间的开始日期排序
        groupDynamicObject.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // Group members are ordered by ascending startdate so earlier starts receive
                // smaller serials; this reorders only the group list, not the entry collection or
                // its seq.
                if (o1.getDate("startdate") != null && o2.getDate("startdate") != null) {
                    long o1StartDate = o1.getDate("startdate").getTime();
                    long o2StartDate = o2.getDate("startdate").getTime();
                    return Long.compare(o1StartDate, o2StartDate);
                }
                // Rows without a startdate sort after the dated ones and keep their order.
                return Boolean.compare(o1.getDate("startdate") == null, o2.getDate("startdate") == null);
            }
        });

        // Only blank numbers are filled and an existing number is kept. Example: subjectNumber
        // "AB12", serialnumberValue 3 and max 0 give "AB12001", then "AB12002".
        for (DynamicObject dynamicObject : groupDynamicObject) {
            String number = dynamicObject.getString("periodnumber");
            if (SWCStringUtils.isEmpty(number)) {
                number = subjectNumber;
                if (serialnumberValue != 0) {
                    // The format string is built as "%0" + width + "d", so width 3 pads 7 to
                    // "007"; a serial with more digits than the width is printed in full, not cut.
                    number = subjectNumber + String.format(Locale.ROOT,
                            "%0" + serialnumberValue + 'd', ++max);
                }
                dynamicObject.set("periodnumber", number);
            }
            // A blank name takes the number just read or generated, so a new row with neither
            // value gets its generated number as its name.
            String calPeriodName = dynamicObject.getString("periodname");
            if (SWCStringUtils.isEmpty(calPeriodName)) {
                dynamicObject.set("periodname", number);
            }
        }
    }

    /**
     * 获取期间组内最大流水号
     * @param dynamicObjects 期间集合
     * @param number 期间部分编码
     * @return 期间组内最大流水号
     */
    private int getMaxSerialNumber(List<DynamicObject> dynamicObjects, String number) {
        // Reads the digits after the first number.length() characters of each non-blank period
        // number and keeps the largest; with prefix "AB12", "AB12007" gives 7. A number shorter
        // than the prefix, or one with a non-digit tail, makes substring or Integer.parseInt
        // throw.
        int max = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            String periodNumber = dynamicObject.getString("periodnumber");
            if (SWCStringUtils.isNotEmpty(periodNumber)) {
                max = Integer.max(max, Integer.parseInt(periodNumber.substring(number.length())));
            }
        }
        return max;
    }


    /**
     * 对核算期间按照创建期间部分编码进行分组
     * @param calPeriodType 核算期间数据包
     * @return 组结果集
     */
    private HashMap<String, List<DynamicObject>> groupBySubjectNumber(DynamicObject calPeriodType) {
        // Rereads the entry collection, which calPeriodSort has already reordered, so each group
        // list starts in sorted order until generatePeriodNumber re-sorts it.
        DynamicObjectCollection calPeriods = calPeriodType.getDynamicObjectCollection("entryentity");
        String periodNumberPrefix = calPeriodType.getString("periodnumberprefix");
        String periodNumberSuffix = calPeriodType.getString("periodnumbersuffix");
        // periodnumbersubject holds the name of the date field whose value forms the middle part
        // of the number; getSubjectNumberValue turns it into a formatted string.
        String subjectNumberField = calPeriodType.getString("periodnumbersubject");

        HashMap<String, List<DynamicObject>> groupSubjectNumber = new HashMap<>(16);
        // 按期间对核算期间进行分组
        for (DynamicObject calPeriod : calPeriods) {
            String subjectNumber = periodNumberPrefix
                    + getSubjectNumberValue(calPeriod, subjectNumberField) + periodNumberSuffix;
            List<DynamicObject> groupCalPeriods =
                    groupSubjectNumber.computeIfAbsent(subjectNumber, val -> new ArrayList<>(10));
            groupCalPeriods.add(calPeriod);
        }
        return groupSubjectNumber;
    }

    /**
     * 根据期间部分编码日期，获取对应的值
     * @param calPeriod 核算期间
     * @param subjectNumberField 期间编码部分日期
     * @return 日期期间编号值
     */
    private String getSubjectNumberValue(DynamicObject calPeriod, String subjectNumberField) {
        // Each supported field has its own granularity: perioddate gives year and month (yyyyMM),
        // startdate and enddate the full day (yyyyMMdd), periodyear only the year (yyyy). A
        // missing date or an unknown field name gives "", which leaves only prefix + suffix as the
        // key.
        switch (subjectNumberField) {
            case "perioddate":
                if (calPeriod.getDate("perioddate") == null) {
                    return "";
                }
                return SWCDateTimeUtils.format(calPeriod.getDate("perioddate"), "yyyyMM");
            case "startdate":
                if (calPeriod.getDate("startdate") == null) {
                    return "";
                }
                return SWCDateTimeUtils.format(calPeriod.getDate("startdate"), "yyyyMMdd");
            case "enddate":
                if (calPeriod.getDate("enddate") == null) {
                    return "";
                }
                return SWCDateTimeUtils.format(calPeriod.getDate("enddate"), "yyyyMMdd");
            case "periodyear":
                if (calPeriod.getDate("periodyear") == null) {
                    return "";
                }
                return SWCDateTimeUtils.format(calPeriod.getDate("periodyear"), "yyyy");
            default:
                return "";
        }
    }

}
