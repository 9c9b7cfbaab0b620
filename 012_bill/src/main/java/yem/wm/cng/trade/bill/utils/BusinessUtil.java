/*
 * Static helpers shared by bill plug-ins. getScale finds a decimal precision for an amount field.
 * setDiscountAmt fills the header yem_discountamt from header fields or from row discounts.
 * setSubValue copies one yem_materialentry row's value into every row of that row's
 * yem_cng_recdelplan sub-entry.
 */
package yem.wm.cng.trade.bill.utils;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.form.field.AmountEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;

public class BusinessUtil {
	/**
	 * Defaults to 2 when isAmount is true, else 4, unless the amount field names a control field
	 * holding a value.
	 */
	public static int getScale(AbstractBillPlugIn plugIn, boolean isAmount, String fieldKey) {
		IDataModel model = plugIn.getView().getModel();
		AmountEdit edit = plugIn.getControl(fieldKey);
		AmountProp property = (AmountProp) edit.getProperty();
		String name = property.getControlPropName();
		int scale = isAmount ? 2 : 4;
		if (YEM.isEmpty(name))
			return scale;
		DynamicObject obj = (DynamicObject) model.getValue(name);
		if (obj == null)
			return scale;
		// The field holds only a reference, so the full record is loaded from cache by id and type
		// to read amtprecision. Once a record is referenced, that precision replaces the default.
		obj = BusinessDataServiceHelper.loadSingleFromCache(obj.getLong("id"), obj.getDynamicObjectType().getName());
		return obj.getInt("amtprecision");

	}

	public static void setDiscountAmt(IDataModel model) {
		// When discounting is off, or no way is chosen, yem_discountamt is left untouched, so an
		// earlier value stays.
		if (!(boolean) model.getValue("yem_enablediscount"))
			return;
		String discountway = (String) model.getValue("yem_discountway");
		BigDecimal amt = BigDecimal.ZERO;
		if (discountway == null)
			return;
		// Way A is header amount times rate, e.g. 2000 × 0.05 = 100. Way B sums each row's
		// yem_disamount, e.g. 10 + 15 = 25, and an empty entry gives zero. Any other code writes
		// zero.
		switch (discountway) {
			case "A":
				BigDecimal amount = (BigDecimal) model.getValue("yem_amount");
				BigDecimal discountrate = (BigDecimal) model.getValue("yem_discountrate");
				amt = amount.multiply(discountrate);
				break;
			case "B":
				DynamicObjectCollection cn_spxx = model.getEntryEntity("yem_materialentry");// 所需要求和的分录
				for (DynamicObject cnSpxx : cn_spxx) {
					amt = amt.add(cnSpxx.getBigDecimal("yem_disamount"));
				}
				break;
			default:
				break;
		}
		model.setValue("yem_discountamt", amt);
	}

	/**
	 * 设置子分录值
	 *
	 * @param model    数据模型
	 * @param index    行号
	 * @param srcFieldKey  源字段key
	 * @param tagFieldKey  目标字段key
	 */
	public static void setSubValue(IDataModel model, int index, String srcFieldKey, String tagFieldKey) {
		// The value is read from the parent row, then written with the sub-entry overload (key,
		// value, sub-row, parent row). An empty sub-entry gets nothing written.
		DynamicObject rowEntity = model.getEntryRowEntity("yem_materialentry", index);
		DynamicObjectCollection collection = rowEntity.getDynamicObjectCollection("yem_cng_recdelplan");
		Object srcValue = model.getValue(srcFieldKey, index);
		for (int i = 0; i < collection.size(); i++) {
			model.setValue(tagFieldKey, srcValue, i, index);
		}
	}
}
