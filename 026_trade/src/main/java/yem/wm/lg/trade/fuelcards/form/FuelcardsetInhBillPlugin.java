package yem.wm.lg.trade.fuelcards.form;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Fuel card setting bill plugin that keeps the remaining amount in step with the entered amount.
 */
public class FuelcardsetInhBillPlugin extends AbstractBillPlugIn {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 1、获取表单对象
		IFormView view = this.getView();

		// 2、获取模型对象
		IDataModel model = view.getModel();

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 1、获取表单对象
		IFormView view = this.getView();

		// 2、获取模型对象
		IDataModel model = view.getModel();

		String name = e.getProperty().getName();

		switch (name) {
		// Only a change of yem_amt recalculates the balance; other fields are ignored.
		case "yem_amt":
			CalculateAmount(e, model);
			break;
		default:
			break;
		}

	}

	/**
	 * New balance = stored remaining amount + entered amount, e.g. 300 stored and 50 entered gives
	 * 350. The stored value is reloaded by billno each time, so repeated edits of yem_amt do not
	 * add up on the form. A bill number with no saved record, or an empty amount, counts as zero.
	 */
	private void CalculateAmount(PropertyChangedArgs e, IDataModel model) {
		Object billno =  model.getValue("billno");
		DynamicObject fuelcardset = BusinessDataServiceHelper.loadSingle("yem_lg_fuelcardset", new QFilter[] { new QFilter("billno", "=", billno) });
		BigDecimal oldremainingamt = fuelcardset == null ? BigDecimal.ZERO : fuelcardset.getBigDecimal("yem_remainingamt");
		BigDecimal amt = (BigDecimal) model.getValue("yem_amt");
		if (amt == null) {
			amt = BigDecimal.ZERO;
		}
		// 更新余额
		model.setValue("yem_remainingamt",oldremainingamt.add(amt));
	}
 

}
