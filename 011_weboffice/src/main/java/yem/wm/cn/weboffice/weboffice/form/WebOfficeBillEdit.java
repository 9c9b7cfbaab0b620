/*
 * Bill plugin that opens the WebOffice template chooser and refreshes the bill afterwards. The
 * "webofficeconfig" and "webofficeprint" operations both open the modal "yem_webofficemodelchoice"
 * form, with the bill's id and entity name, and differ only in the isEdit flag. Closing that form
 * triggers a refresh of this bill. The nested plugin serves a template bill. On creation it fills
 * tp_bill from a custom parameter and copies the creating org into the use and business org
 * fields. Its "deletenew" operation deletes the stored template unless the status is B or C.
 */
package yem.wm.cn.weboffice.weboffice.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
* @desc 处理对接web office的生成页面
*/
public class WebOfficeBillEdit  extends AbstractBillPlugIn {
	/**
	 * 点击按钮
	 *
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		// Any other operation key is ignored.
		switch (key) {
		case "webofficeconfig":
			open(true);
			break;
		case "webofficeprint":
			open(false);
			break;
		default:
			break;
		}
	}
	/**
	 * 根据是否在线编辑，获取配置模板或者模板
	 * @param isEidt 是否在线编辑
	 *
	 */
	private void open(boolean isEidt) {
		// 当前表单数据
		DynamicObject bill = this.getModel().getDataEntity(true);
		// 配置模板控件
		FormShowParameter fsp = new FormShowParameter();
		// Opened in add-new mode, so the chooser starts from a new record, with the custom params
		// below to go on.
		fsp.setStatus(OperationStatus.ADDNEW);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		// 自定义参数表，将单据id、标识、编辑标志、附件控件存入
		Map<String, Object> entryInfo = new HashMap<String, Object>();
		entryInfo.put("yem_billId", bill.getLong("id"));
		entryInfo.put("yem_bill", bill.getDynamicObjectType().getName());
		entryInfo.put("isEdit", isEidt);
		entryInfo.put("attachmentpanel", "attachmentpanel");
		// 如果有材料表Id，也存入
		if (bill.containsProperty("yem_materialcomtable")) {
			entryInfo.put("yem_ismaterialcomtableid", true);
			// Passes 0 when the material table field is empty, otherwise the id of the referenced
			// record.
			entryInfo.put("yem_materialcomtableid",
					bill.getDynamicObject("yem_materialcomtable") == null ? 0
							: bill.getDynamicObject("yem_materialcomtable").getLong("id"));
		}
		fsp.setCustomParams(entryInfo);
		// 增加关闭回调
		CloseCallBack callBack = new CloseCallBack(this, "yem_webofficemodelchoice");
		// The action id equals the form id; closedCallBack matches on it to recognise that the
		// chooser was closed.
		fsp.setCloseCallBack(callBack);
		fsp.setFormId("yem_webofficemodelchoice");
		IFormView view = this.getView();
		view.showForm(fsp);
	}
	/**
	 *
	 * 关闭子页面回调.刷新单据
	 *
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();// 弹出页面的标识
		if ("yem_webofficemodelchoice".equals(actionId)) {
			// Reloads the bill so that changes saved while the chooser was open show up.
			this.getView().invokeOperation("refresh");// 关闭页面刷新
			return;
		}
	}

	/**
	 *子界面模板选择表单
	 *
	 */
	public static class WebOfficeModelEdit extends AbstractBillPlugIn {
		/**
		 * 创建数据后填充字段
		 */
		@Override
		public void afterCreateNewData(EventObject e) {
			super.afterCreateNewData(e);
			String tp_bill = this.getView().getFormShowParameter().getCustomParam("tp_bill");
			this.getModel().setValue("tp_bill", tp_bill);
			IDataModel model = this.getModel();
			DynamicObject createorg = (DynamicObject) model.getValue("createorg");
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
			long tp_billid=(Long)this.getModel().getValue("id");
			// Status is read from the stored record rather than the form model, so unsaved edits
			// on the form don't affect the decision.
			DynamicObject webofficemodel = BusinessDataServiceHelper.loadSingle(tp_billid,"tp_webofficemodel");
			String status=webofficemodel.getString("status");
			// B (submitted) and C (audited) block deletion; any other status goes on to delete.
			if("B".equals(status)) {
				this.getView().showErrorNotification(ResManager.loadKDString("单据已提交，不允许删除！", "WebOfficeBillEdit_0", "yem-base", new Object[0]));
				return;
			}
			if("C".equals(status)) {
				this.getView().showErrorNotification(ResManager.loadKDString("单据已审核，不允许删除！", "WebOfficeBillEdit_1", "yem-base", new Object[0]));
				return;
			}
			QFilter qFilter1 = new QFilter("id", "=", webofficemodel.getPkValue());
			DeleteServiceHelper.delete("tp_webofficemodel", new QFilter[] { qFilter1 });
			Map map = new HashMap();
			// An empty map is handed back to the opening form; close() then ends this view.
			this.getView().returnDataToParent(map);
			this.getView().showMessage(ResManager.loadKDString("删除成功!", "WebOfficeBillEdit_2", "yem-base", new Object[0]));
			this.getView().close();
		}

	}
}
