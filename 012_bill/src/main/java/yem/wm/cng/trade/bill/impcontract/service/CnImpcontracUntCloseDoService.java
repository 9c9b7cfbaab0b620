/*
 * Reopens closed import contracts by clearing the closer and close date on each given bill, then
 * saving all of them in one SaveServiceHelper call.
 */
package yem.wm.cng.trade.bill.impcontract.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.wm.wmtpl.billtpl.extpoint.IBillTplCloseOpService;

/**
 * <p>Description:反关闭操作
 *
 */
public class CnImpcontracUntCloseDoService implements IBillTplCloseOpService {
	@Override
	public void doUnCloseOp(DynamicObject[] dynamicObjects) {
		for (DynamicObject dynamicObject : dynamicObjects) {
			dynamicObject.set("yem_closer",null);
			dynamicObject.set("yem_closedate",null);
		}
		SaveServiceHelper.save(dynamicObjects);
	}
}
