/*
 * Static helpers that look up bill types for a form id. checkBillType, getDefaultBillType and
 * getAllBillTypes read the map from BillTypeServiceHelper.getBillTypeObject. getBillTypeParameter
 * reads one property from a bill-type-level system parameter. getBillTypesByEntity queries
 * bos_billtype through the cache for audited, enabled types of the form, and getBillTypeByEntity
 * takes the first of those. Most methods return null on a null or empty input or an empty lookup,
 * while checkBillType returns false instead.
 */
package yem.wm.base.com.change.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import yem.wm.base.com.change.common.enums.BillStatusEnum;
import yem.wm.base.com.change.common.enums.EnableStatusEnum;

/**
 * <code>单据类型操作</code>
 *
 */
public class BillTypeHelper {

    /*
     * 判断单据类型与对应单据模型是否匹配
     */
    public static boolean checkBillType(String formId, Long billtypeId) {
        // A null billtypeId is false without a lookup; a null or empty formId also ends in false,
        // because getAllBillTypes then returns null.
        if (ChangsUtils.isNull(billtypeId)) {
            return false;
        }
        List<Long> billTypeList = getAllBillTypes(formId);
        return billTypeList != null && billTypeList.contains(billtypeId);
    }

    /**
     * 获取单据模型下的默认单据类型ID
     */
    public static Long getDefaultBillType(String formId) {
        if (ChangsUtils.isNull(formId))
            return null;

        Long billType = null;
        Map<Object, DynamicObject> map = BillTypeServiceHelper.getBillTypeObject(formId);
        if (ChangsUtils.isNull(map)) {
            return null;
        }

        // Takes the first type flagged isdefault in the map's iteration order; if none is flagged,
        // billType stays null.
        for (DynamicObject dym : map.values()) {
            if (dym.getBoolean("isdefault")) {
                billType = (Long) dym.getPkValue();
                break;
            }
        }
        return billType;
    }

    /**
     * 获取单据模型下所有单据类型的id
     */
    public static List<Long> getAllBillTypes(String formId) {
        if (ChangsUtils.isNull(formId)) {
            return null;
        }

        List<Long> billTypeList = new ArrayList<>();
        Map<Object, DynamicObject> map = BillTypeServiceHelper.getBillTypeObject(formId);
        if (ChangsUtils.isNull(map)) {
            return null;
        }

        // The map is non-empty here, so the list holds one id per bill type, in the map's value
        // order.
        billTypeList = map.values().stream().map(dym -> dym.getLong("id"))
            .collect(Collectors.toList());

        return billTypeList;
    }

    /**
     * 返回参数计算结果
     *
     * @param formId 单据类型表单id
     * @param billTypeId 单据类型id
     * @param paramFormId 参数所在表单id
     * @param propertyName 参数key
     */
    public static Object getBillTypeParameter(String formId, long billTypeId, String paramFormId,
        String propertyName) {
        // Any null or empty string argument returns null without calling the parameter service.
        if (ChangsUtils.isNull(formId) || ChangsUtils.isNull(billTypeId)
            || ChangsUtils.isNull(paramFormId) || ChangsUtils.isNull(propertyName)) {
            return null;
        }
        // The service result is cast to DynamicObject, and the named property is read from it; an
        // absent parameter object gives null.
        DynamicObject billTypeParam =
            (DynamicObject) (SystemParamServiceHelper.getBillTypeParameter(formId, paramFormId, billTypeId));
        return !ChangsUtils.isNull(billTypeParam) ? billTypeParam.get(propertyName) : null;
    }

    /**
     * 根据单据模型获取启用的单据类型
     */
    public static Map<Object, DynamicObject> getBillTypesByEntity(String formid) {
        // The three filters are applied together: audited status, matching form id and enabled
        // state; the query sorts by isdefault descending so default types come first.
        QFilter qFilter1 = new QFilter("status", "=", BillStatusEnum.AUDIT.getValue());
        QFilter qFilter2 = new QFilter("billformid", "=", formid);
        QFilter qFilter3 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());

        Map<Object, DynamicObject> billTypes =
            BusinessDataServiceHelper.loadFromCache("bos_billtype",
                "billformid,number,name", new QFilter[] {qFilter1, qFilter2, qFilter3}, "isdefault desc");

        // An empty result is turned into null, so callers need only a null check.
        if (ChangsUtils.isNull(billTypes)) {
            return null;
        }
        return billTypes;
    }

    /**
     * 根据单据模型获取第一个启用的单据类型
     */
    public static DynamicObject getBillTypeByEntity(String formid) {
        Map<Object, DynamicObject> billTypes = getBillTypesByEntity(formid);

        // Takes the first value of the map, so which type is returned depends on the map's
        // iteration order; null when no enabled type exists.
        return billTypes != null && !billTypes.isEmpty()
            ? (DynamicObject) billTypes.values().toArray()[0]
            : null;
    }
}
