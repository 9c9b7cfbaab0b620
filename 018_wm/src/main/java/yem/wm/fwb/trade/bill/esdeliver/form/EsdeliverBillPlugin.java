/*
 * Form plugin for a bill whose overridden event hooks pass each event straight to the base plugin.
 * Its private helpers react to field changes: the product-entry helper checks whether the changed
 * field is a dimension, quantity or length field and, if so, builds a map from calculation names
 * to the form's field keys.
 */
package yem.wm.fwb.trade.bill.esdeliver.form;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;

public class EsdeliverBillPlugin extends AbstractBillPlugIn{
	/**
	 * 数据绑定到界面后执行
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	/**
	 * 注册监听事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	/**
	 * itemclick事件
	 * 
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	/**
	 * propertychanged事件
	 * 
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}

	/**
	 * Deleting line event
	 * 
	 * @param e
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
	}

	/**
	 * 商品信息修改后执行
	 *
	 * @param e
	 */
	private void propertyChangedSpxxEntry(PropertyChangedArgs e) {
		// The changed field's key decides whether the mapping below is built; any other key leaves
		// the method with nothing more to do.
		String key = e.getProperty().getName();
		this.getModel().getDataEntity().getDynamicObjectCollection("yem_materialentry");
		this.getModel();
		if ("yem_long".equals(key) || "yem_wide".equals(key) || "yem_high".equals(key) || "yem_qty".equals(key)
				|| "yem_length".equals(key)) {
			// 计算用字段映射
			final HashMap<String, String> fieldValue = new HashMap<>();
			fieldValue.put("qty", "yem_qty");
			fieldValue.put("long", "yem_long");
			fieldValue.put("weide", "yem_wide");
			fieldValue.put("high", "yem_high");
			fieldValue.put("lenghtunitid", "yem_length");
			fieldValue.put("material", "yem_material");
			fieldValue.put("vol", "yem_vol");
			fieldValue.put("volm3", "yem_volm3");
			// The total-volume name is stored with a null value, so looking it up returns null
			// just as an absent key would.
			fieldValue.put("totalvolm3", null);
		}
	}

	/**
	 * 采购信息修改后执行
	 *
	 * @param e
	 */
	private void propertyChangedCgxxEntry(PropertyChangedArgs e, DynamicObject dataEntity) {
		// Unlike the product-entry helper, this one takes the data entity as a parameter instead
		// of reading it from the model.
		dataEntity.getDynamicObjectCollection("yem_fwg_cytd_cgxx");
	}

	/**
	 * 分录修改后执行
	 *
	 * @param e
	 */
	private void propertyChangedZxxxEntry(PropertyChangedArgs e, DynamicObject dataEntity) {

	}

}
