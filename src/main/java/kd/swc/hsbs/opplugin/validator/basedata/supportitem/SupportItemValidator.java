/*
 * Checks each saved support item the way the salary and standard item validators check the same
 * fields: a text item (data type 1030) needs a data length other than 0, a numeric item (1010) a
 * data precision, a numeric or amount item (1010, 1020) a rounding rule; an item of the general
 * area type (1) has no country and any other item has one.
 */
package kd.swc.hsbs.opplugin.validator.basedata.supportitem;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 辅助项目保存校验器
 */
public class SupportItemValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject item = dataEntity.getDataEntity();
            long dataTypeId = item.getLong("datatype.id");
            if (1030L == dataTypeId && item.getInt("datalength") == 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("数据类型为文本时，数据长度不能为空且不能为0。", "SupportItemValidator_0", "swc-hsbs-opplugin", new Object[0]));
            } else if (1010L == dataTypeId || 1020L == dataTypeId) {
                String typeName = 1010L == dataTypeId
                        ? ResManager.loadKDString("数值", "SupportItemValidator_1", "swc-hsbs-opplugin", new Object[0])
                        : ResManager.loadKDString("金额", "SupportItemValidator_2", "swc-hsbs-opplugin", new Object[0]);
                if (1010L == dataTypeId && item.getDynamicObject("dataprecision") == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("数据类型为{0}时，数据精度不能为空。", "SupportItemValidator_3", "swc-hsbs-opplugin", new Object[] {typeName}));
                }
                if (item.getDynamicObject("dataround") == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("数据类型为{0}时，精度尾差处理不能为空。", "SupportItemValidator_4", "swc-hsbs-opplugin", new Object[] {typeName}));
                }
            }
            //区域类型为“通用”时不允许填写国家/地区，否则国家/地区必录
            if ("1".equals(item.getString("areatype")) == (item.getLong("country.id") != 0L)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请正确填写国家/地区内容。", "SupportItemValidator_5", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }
}
