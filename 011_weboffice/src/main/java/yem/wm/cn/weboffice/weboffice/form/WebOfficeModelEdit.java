/*
 * Plugin for the WebOffice template bill "yem_webofficemodel". A new record takes its yem_bill
 * value from the "yem_bill" custom parameter that WebOfficeBillEdit.open supplies, and its use and
 * business orgs from the creating org. The "deletenew" operation deletes the stored record unless
 * its status is B or C. It then returns an empty map to the opener and closes.
 */
package yem.wm.cn.weboffice.weboffice.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
* @desc 处理WebOffice配置表单
*/
public class WebOfficeModelEdit extends AbstractBillPlugIn {
	/**
	 * 创建数据后填充字段
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String yem_bill = this.getView().getFormShowParameter().getCustomParam("yem_bill");
		this.getModel().setValue("yem_bill", yem_bill);
		IDataModel model = this.getModel();
		// 创建组织作为使用组织和业务组织
		DynamicObject createorg = (DynamicObject) model.getValue("createorg");
		// Both fields get the same org object, so a new template starts scoped to the org that
		// created it.
		model.setValue("useorg", createorg);
		model.setValue("org", createorg);
	}
	/**
	 * 绑定数据
	 */
	@Override
	public void afterBindData(EventObject e) {

		super.afterBindData(e);
	}
	/**
	 * 操作函数，处理其操作后逻辑
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		boolean isSuccess = false;
		if (null != e.getOperationResult()) {
			isSuccess = e.getOperationResult().isSuccess();
		}
		String operateKey = e.getOperateKey();
		if("deletenew".equals(operateKey)){
			this.doDelete();
		}
	}
	/**
	 * 删除当前模板，已提交和已审核的单据不允许删除
	 */
	private void doDelete() {
		// Unboxing needs a non-null id, so the record must already have one when delete is
		// triggered.
		long yem_billid=(Long)this.getModel().getValue("id");
		DynamicObject webofficemodel = BusinessDataServiceHelper.loadSingle(yem_billid,"yem_webofficemodel");
		String status=webofficemodel.getString("status");
		// Submitted (B) and audited (C) templates are kept; only other statuses reach the delete
		// below.
		if("B".equals(status)) {
			this.getView().showErrorNotification(ResManager.loadKDString("单据已提交，不允许删除！", "WebOfficeModelEdit_0", "yem-base", new Object[0]));
			return;
		}
		if("C".equals(status)) {
			this.getView().showErrorNotification(ResManager.loadKDString("单据已审核，不允许删除！", "WebOfficeModelEdit_1", "yem-base", new Object[0]));
			return;
		}
		QFilter qFilter1 = new QFilter("id", "=", webofficemodel.getPkValue());
		// Deletion is by the primary key of the reloaded record, so only this one template is
		// removed.
		DeleteServiceHelper.delete("yem_webofficemodel", new QFilter[] { qFilter1 });
		Map map = new HashMap();
		this.getView().returnDataToParent(map);
		this.getView().showMessage(ResManager.loadKDString("删除成功!", "WebOfficeModelEdit_2", "yem-base", new Object[0]));
		this.getView().close();
	}

}
