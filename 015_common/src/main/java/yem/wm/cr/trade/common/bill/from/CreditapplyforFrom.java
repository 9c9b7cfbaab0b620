package yem.wm.cr.trade.common.bill.from;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Form logic for a credit application bill. It fills in a trader's grade when the trader changes,
 * limits the validity end date to at most one year after the start date, and narrows the
 * uav6_transap lookup list. propertyChanged handles the two field changes. registerListener
 * attaches beforeF7Select to uav6_transap, but only when that control exists on the form.
 */
public class CreditapplyforFrom extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IFormView view = this.getView();

		IDataModel model = view.getModel();
		// 获取改变的值
		ChangeData[] changeData = e.getChangeSet();
		// Only the first change in the set is handled, and its row index selects the row of the
		// yem_cr_caf_traderinfor entry.
		Object newValue = changeData[0].getNewValue();
		// 获取改变行
		int row = changeData[0].getRowIndex();
		// 获取改变字段的标识
		String name = e.getProperty().getName();

		DynamicObject bill = this.getModel().getDataEntity(true);
		switch (name) {
		case "yem_tradername_n":
			// 当交易方为客户或供应商对象并且对象中具有uav6_level字段则给交易方等级字段付值
			String yem_level = "";
			DynamicObjectCollection yem_cr_caf_traderinfor = bill.getDynamicObjectCollection("yem_cr_caf_traderinfor");
			// yem_cusorsupn_n holds an entity number, used directly as a metadata key, so the
			// lookup is skipped when it is empty.
			String yem_cusorsupn_n = yem_cr_caf_traderinfor.get(row).getString("yem_cusorsupn_n");
			DynamicObject yem_tradername_n = yem_cr_caf_traderinfor.get(row).getDynamicObject("yem_tradername_n");
			// The grade is looked up only when the entity type named in the row has a uav6_level
			// field and a trader is chosen. Otherwise yem_level is set to an empty string, which
			// clears any earlier grade.
			boolean b = yem_cusorsupn_n != null && !yem_cusorsupn_n.isEmpty()
					&& MetadataServiceHelper.getDataEntityType(yem_cusorsupn_n).getAllFields()
					.containsKey("uav6_level");
			if (b && yem_tradername_n != null) {
				String uav6_level = "";
				long id = yem_tradername_n.getLong("id");
				// Only bd_customer and bd_supplier are queried; for any other entity uav6_level
				// stays empty, and so does yem_level.
				if ("bd_customer".equals(yem_cusorsupn_n)) {
					DynamicObject[] bd_customer = BusinessDataServiceHelper.load("bd_customer", "uav6_level",
							new QFilter[] {new QFilter("id", "=", id)});
					if (bd_customer.length > 0) {
						uav6_level = bd_customer[0].getString("uav6_level");
					}
				}
				if ("bd_supplier".equals(yem_cusorsupn_n)) {
					DynamicObject[] bd_supplier = BusinessDataServiceHelper.load("bd_supplier", "uav6_level",
							new QFilter[] {new QFilter("id", "=", id)});
					if (bd_supplier.length > 0) {
						uav6_level = bd_supplier[0].getString("uav6_level");
					}
				}
				// Grades A, B and C map to pyramid1, pyramid2 and pyramid3; any other value,
				// including a trader with no grade, gives an empty yem_level.
				if ("A".equals(uav6_level)) {
					yem_level = "pyramid1";
				}
				if ("B".equals(uav6_level)) {
					yem_level = "pyramid2";
				}
				if ("C".equals(uav6_level)) {
					yem_level = "pyramid3";
				}
			}
			model.setValue("yem_level", yem_level, row);
			break;
		case "yem_termofvalidity_s":
			// Clearing the start date, or setting a value that is not a Date, also clears the end
			// date and refreshes it.
			if (newValue == null || !(newValue instanceof Date)) {
				this.getModel().setValue("yem_termofvalidity_e", null);
				this.getView().updateView("yem_termofvalidity_e");
				break;
			}
			Date date = (Date)newValue;
			DateEdit dateRangeEdit = this.getView().getControl("yem_termofvalidity_e");
			// 使用Calendar类设置结束日期为开始日期的一年后
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.add(Calendar.YEAR, 1);
			Date targetDate = calendar.getTime();
			// Only the end date picker's range changes, from the start date to the same day one
			// year later; an end date already entered is left as it is.
			dateRangeEdit.setMaxDate(targetDate);
			dateRangeEdit.setMinDate(date);
			break;
		default:
			break;
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		RefBillEdit uav6_transap = this.getView().getControl("uav6_transap");
		if (uav6_transap != null) {
			uav6_transap.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		switch (key) {
		case "uav6_transap":
			List<Long> transaps = new ArrayList<>();
			// Collects uav6_transap from every yem_cr_creditapplyfor bill whose billstatus is "C"
			// and excludes those ids from the lookup list, so an item already used by such a bill
			// cannot be picked again. Bills with no uav6_transap are skipped.
			DynamicObject[] creditapplyfor = BusinessDataServiceHelper.load("yem_cr_creditapplyfor", "uav6_transap",
					new QFilter[] {new QFilter("billstatus", "=", "C")});
			for (DynamicObject dynamicObject1 : creditapplyfor) {
				DynamicObject uav6_transap = dynamicObject1.getDynamicObject("uav6_transap");
				if (uav6_transap != null) {
					transaps.add(uav6_transap.getLong("id"));
				}
			}
			ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", transaps));
			break;
		default:
			break;
		}
	}
}
