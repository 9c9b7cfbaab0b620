/*
 * Closes import contracts by stamping each given bill with the current user as closer and the
 * current time as close date. It then saves them together in one call.
 */
package yem.wm.cng.trade.bill.impcontract.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.wmtpl.billtpl.extpoint.IBillTplCloseOpService;

/**
 * <p>Description:关闭操作
 *
 */
public class CnImpcontractCloseDoService implements IBillTplCloseOpService {
	@Override
	public void doCloseOp(DynamicObject[] dynamicObjects) {
		for (DynamicObject dynamicObject : dynamicObjects) {
			dynamicObject.set("yem_closer",YEM.getCurrentUserId());
			dynamicObject.set("yem_closedate",new Date());
		}
		SaveServiceHelper.save(dynamicObjects);
	}
}
