/*
 * Keeps the company bill's organization picker limited to allowed organization patterns, and keeps
 * default flags unique in the bank and contact entries. When a row's default checkbox is ticked,
 * that flag is cleared on every other row of the same entry and the grid is redrawn. The filter is
 * applied only because registerListener attaches this plugin to the yem_org control.
 */
package yem.wm.wmtpl.company.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

import yem.base.common.de.utils.F7Helper;
import yem.base.common.utils.OrgUtil;

/**
 * <p>
 * 描 述：公司插件 <br>
 */
public class CompanyBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String name = event.getProperty().getName();
		if ("yem_org".equals(name)) {
			List<QFilter> qFilters = new ArrayList<>();
			// Only organizations whose orgpattern is among the values OrgUtil.getOrgPattern()
			// returns can be picked.
			qFilters.add(new QFilter("orgpattern", "in", OrgUtil.getOrgPattern()));
			F7Helper.addF7Filter(event, qFilters);
		}
	}
	
	/**
	 * Without this registration beforeF7Select would not run for yem_org.
	 */
	@Override
	public void registerListener(EventObject e) {
		((BasedataEdit) getControl("yem_org")).addBeforeF7SelectListener(this);
	}
	
	/**
	 * 当属性改变时
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first change in the set is read, taken as the row whose checkbox moved.
		int index =  e.getChangeSet()[0].getRowIndex();
		
		switch (name) {
			// 默认开户银行
			case "yem_isdefaultbank": setDefaultValue("yem_banksentry", name, index); break;
			// 默认联系人
			case "yem_isdefaultlinkman":setDefaultValue("yem_linkmanentry", name, index); break;
			default:break;
		}
	}
	
	/**
	 * 设置默认值字段值
	 * @param entryKey 分录key
	 * @param name 属性name
	 * @param index 索引
	 */
	private void setDefaultValue(String entryKey, String name, int index) {
		Boolean isdefault = (Boolean) getModel().getValue(name, index);
		// Unticking a flag changes nothing else, so an entry may end up with no default row.
		if (isdefault) {
			DynamicObject dataEntity = getModel().getDataEntity(true);
			DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection(entryKey);
			for (int i = 0; i < collection.size(); i++) {
				// Example: ticking row 2 of three rows sets rows 0 and 1 to false and leaves row 2
				// true.
				if (i != index) {
					DynamicObject row = collection.get(i);
					row.set(name, false);
				}
			}
			// The rows are changed on the data entity directly, so the entry grid must be
			// refreshed to show them.
			getView().updateView(entryKey);
		}
	}
	
}
