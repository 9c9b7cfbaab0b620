/*
 * Bill form plugin that sets yem_localamount to billing amount times exchange rate whenever the
 * billing currency, local currency, exchange rate or billing amount changes.
 */
package yem.wm.lg.trade.linemanagement.from;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class linemanagement extends AbstractBillPlugIn {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		switch(name) {
		//结算币别
		case "yem_billingcurrency":
		//本位币
		case "yem_localcurrency":
		//汇率
		case "yem_exchangerate":
		//结算金额
		case "yem_billingamount":	
			// All four fields share one recalculation, so editing any of them refreshes the local
			// amount.
			calculateAmount();
			break;
		}
	}
	
	
	/**
	 * 计算本位币金额
	 */
	private void calculateAmount() {
		//结算币别
		Object billingcurrency = getModel().getValue("yem_billingcurrency");
		//本位币
		Object localcurrency = getModel().getValue("yem_localcurrency");
		//结算金额
		String billingamount = getModel().getValue("yem_billingamount").toString();
		//汇率
		String exchangerate = getModel().getValue("yem_exchangerate").toString();
		// The amount and rate are checked through their string form; "0E-10" is how a zero
		// BigDecimal with scale 10 prints, so a zero amount or rate skips the update and the
		// previous local amount stays.
		if(billingcurrency != null && localcurrency != null && !billingamount.equals("0E-10") && !exchangerate.equals("0E-10")) {
			BigDecimal principal = new BigDecimal(billingamount);
			BigDecimal exchange = new BigDecimal(exchangerate);
			// For example, an amount of 100 at a rate of 7.1 gives 710.
			getModel().setValue("yem_localamount", principal.multiply(exchange));
		}
	}
}
