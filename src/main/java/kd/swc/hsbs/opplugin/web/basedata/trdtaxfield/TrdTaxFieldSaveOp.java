/*
 * Save plugin for special tax fields. Before the transaction, it reloads the stored copies of the
 * records being saved by id. It copies the third party logo, tax categories, pay item and data
 * type from the stored copies onto the incoming entities, so a save keeps those stored values.
 * Then, depending on the resulting data type id, it clears or limits the length, precision,
 * rounding, currency and pay item fields. arrayToMap indexes the loaded copies by id so each
 * entity can find its stored version.
 */
package kd.swc.hsbs.opplugin.web.basedata.trdtaxfield;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 特定税务字段保存插件
 */
public final class TrdTaxFieldSaveOp extends SWCDataBaseOp {


    /**
     * 数据精度
     */
    private static final String DATAPRECISION = "dataprecision";
    /**
     * 数据进位
     */
    private static final String DATAROUND = "dataround";
    /**
     * 数据长度
     */
    private static final String DATALENGTH = "datalength";

    /**
     * 币种
     */
    private static final String CURRENCYID = "currencyid";
    /**
     * 个税类别
     */
    private static final String TAXCATEGORIES  = "taxcategories";


    /**
     * 对应系统项(薪酬)
     */
    private static final String ACCITEM = "accitem";

    /**
     * 第三方公司
     */
    private static final String TRDLOGO = "trdlogo";

    /**
     * 特定税务字段表
     */
    private static final String HSBS_TRDTAXFIELD = "hsbs_trdtaxfield";

    /**
     * 数据类型ID
     */
    private static final String DATATYPEID = "datatype.id";
    /**
     * The reference key that is copied as a whole, unlike DATATYPEID, which reads the referenced
     * id.
     */
    private static final String DATATYPE = "datatype";



    /**
     * 保存查询字段
     */
    private static final String SELECTFIELDS = "trdlogo, datatype.id, taxcategories.id, accitem";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add(TRDLOGO);//第三方标识
        e.getFieldKeys().add(DATAPRECISION);//数据精度
        e.getFieldKeys().add(DATATYPEID);//数据项类型
        e.getFieldKeys().add(DATAROUND);//数据进位
        e.getFieldKeys().add(DATALENGTH);//数据长度
        e.getFieldKeys().add(TAXCATEGORIES);//个税类别
        e.getFieldKeys().add(ACCITEM);//对应系统项(薪酬)
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);

        DynamicObject[] dynamicObjects = args.getDataEntities();
        // If no entities are passed, the method returns without loading anything.
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        DynamicObject[] existData = null;
        List<Long> idList = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        // The array is non-empty here, so the list always has at least one id and the load always
        // runs; new records with id 0 simply find no stored match.
        if (idList.size() > 0) {
            SWCDataServiceHelper trdTaxFieldHelper = new SWCDataServiceHelper(HSBS_TRDTAXFIELD);
            existData = trdTaxFieldHelper.load(SELECTFIELDS,
                    new QFilter[]{new QFilter("id", "in", idList)});
        }
        // When nothing is loaded, arrayToMap returns an empty map, so no entity takes stored
        // values.
        Map<Long, DynamicObject> longDynamicObjectMap = arrayToMap(existData);
        // 将原有数据的属性复制给保存列表里的同id的item
        for (DynamicObject obj : dynamicObjects) {
            // Only entities with a stored copy are overwritten; for entities without one, the
            // submitted values stay as they are.
            if (longDynamicObjectMap.containsKey((obj.getLong("id")))) {
                DynamicObject dynamicObject = longDynamicObjectMap.get(obj.getLong("id"));
                obj.set(TRDLOGO, dynamicObject.get(TRDLOGO));
                obj.set(TAXCATEGORIES, dynamicObject.get(TAXCATEGORIES));
                obj.set(ACCITEM, dynamicObject.get(ACCITEM));
                // The data type is restored before it is read below, so the type rules apply to
                // the stored type, not to an edited one.
                obj.set(DATATYPE, dynamicObject.get(DATATYPE));
            }
            // Ids other than the four handled below leave all format fields unchanged.
            long dataTypeId = obj.getLong(DATATYPEID);
            if (dataTypeId == 1010L) {//数值型
                // 数据长度
                obj.set(DATALENGTH, 0);
                // 币种
                obj.set(CURRENCYID, null);
            } else if (dataTypeId == 1030L) {//长文本型
                // 数据长度
                int dataLength = obj.getInt(DATALENGTH);
                // The length is capped at 200; for example, 350 becomes 200, while 120 stays 120.
                if (dataLength > 200) {
                    // 数据长度
                    obj.set(DATALENGTH, 200);
                }
                // 数据精度
                obj.set(DATAPRECISION, null);
                // 数据进位
                obj.set(DATAROUND, null);
                // 币种
                obj.set(CURRENCYID, null);
                //对应系统项(薪酬)
                obj.set(ACCITEM, 0);
            } else if (dataTypeId == 1050L) {//布尔型
                // 数据精度
                obj.set(DATAPRECISION, null);
                // 数据进位
                obj.set(DATAROUND, null);
                // 数据长度
                obj.set(DATALENGTH, 0);
                // 币种
                obj.set(CURRENCYID, null);
                //对应系统项(薪酬)
                obj.set(ACCITEM, 0);
            } else if (dataTypeId == 1020L) {//资料型
                // 数据长度
                obj.set(DATALENGTH, 0);
                // 数据精度
                obj.set(DATAPRECISION, null);
            }
        }
    }

    /**
     * Builds a map from id to the loaded record and returns an empty map for null or empty input.
     * If two records share an id, the later one replaces the earlier one.
     */
    private  Map<Long,DynamicObject> arrayToMap(DynamicObject[] existData){
        Map<Long,DynamicObject> map = new HashMap<Long,DynamicObject>(16);
        if(existData==null || existData.length==0){
            return map;
        }
        for (DynamicObject obj:existData) {
            map.put(obj.getLong("id"),obj);
        }
        return map;
    }
}
