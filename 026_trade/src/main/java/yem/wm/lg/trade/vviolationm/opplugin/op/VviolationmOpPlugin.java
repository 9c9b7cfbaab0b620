/*
 * On audit, copies each violation record's fields into a new row of its vehicle file's violation
 * entry and saves that vehicle file through the "save" operation. On unaudit, passes the records
 * to VehicleUtils.quashVehicle with the vehicle field, the entry key and the back-reference field
 * that audit writes.
 */
package yem.wm.lg.trade.vviolationm.opplugin.op;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.wm.lg.common.utils.VehicleUtils;

public class VviolationmOpPlugin extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Adds the field keys that DynamicObjectUtil returns for yem_lg_vviolationm, so the values
		// read during audit are loaded into the data entities.
		e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey("yem_lg_vviolationm", true));
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		switch (e.getOperationKey()) {
		case "audit":
			for(DynamicObject entity : e.getDataEntities()) {
				// When no vehicle is found, the record is skipped and no error is raised.
				DynamicObject vehicle = VehicleUtils.getVehicle(entity,"yem_carnumber");
				if (vehicle != null) {
					DynamicObjectCollection wzglEntry = vehicle.getDynamicObjectCollection("yem_lg_cldagl_wzgl");
					DynamicObject wzglRow = wzglEntry.addNew();
					wzglRow.set("yem_ticketno", entity.getString("yem_ticketno"));
					wzglRow.set("yem_carnumber", entity.getDynamicObject("yem_carnumber"));//车牌号
					wzglRow.set("yem_trailernumber", entity.getDynamicObject("yem_trailernumber"));//挂车牌号
					wzglRow.set("yem_violationtype", entity.getDynamicObject("yem_violationtype"));//违章类型
					wzglRow.set("yem_violationdate", entity.getDate("yem_violationdate"));//违章时间
					wzglRow.set("yem_violationplace", entity.getString("yem_violationplace"));//违章地点
					wzglRow.set("yem_processprogress", entity.getDynamicObject("yem_processprogress"));//处理进度
					wzglRow.set("yem_processdate", entity.getDate("yem_processdate"));//处理时间
					wzglRow.set("yem_violationbasis", entity.getString("yem_violationbasis"));//违章依据
					// The record's id is stored on the row as the back-reference key that the
					// unaudit call below uses.
					wzglRow.set("yem_vviolationmid", entity.getLong("id"));//违章登记
					// The save runs once per record, so two records for the same vehicle save that
					// vehicle twice.
					OperationResult result = OperationServiceHelper.executeOperate("save", "yem_lg_vehiclefile", new DynamicObject[] {vehicle}, OperateOption.create());
					if (!result.isSuccess()) {
						// Throwing here aborts the audit operation.
						throw new KDBizException("反写车辆档案信息失败！");
					}
				}
			}
			break;
		case "unaudit":
			VehicleUtils.quashVehicle(e.getDataEntities(), "yem_carnumber","yem_lg_cldagl_wzgl","yem_vviolationmid");
			break;
		default:
				break;
		}
		
	}
	
}
