package yem.wm.cr.trade.common.bill.from;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * Form logic for a mapping bill whose yem_cr_ysxx entry pairs credit fields with fields of a
 * chosen business object. A new bill gets seven fixed rows, and beforeDeleteRow blocks their
 * deletion. Clicking a name field opens the yem_cr_fieldselection picker with the entity to list,
 * and closedCallBack writes the picked name and key into the current row. propertyChanged clears a
 * key whenever its name is emptied, keeping each pair in step.
 */
public class MerchantcrDisFrom extends AbstractBillPlugIn {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getView().getModel();
		DynamicObjectCollection yemCrYsxx = model.getEntryEntity("yem_cr_ysxx");
		// Rows are seeded only when the entry is empty. Each of the seven rows gets a label in
		// yem_creditfieldname and the matching field key in yem_creditfieldlogo, addressed by the
		// indexes that batchCreateNewEntryRow returns.
		if (yemCrYsxx.isEmpty()) {
			int[] yemCrYsxxes = model.batchCreateNewEntryRow("yem_cr_ysxx", 7);
			model.setValue("yem_creditfieldname", "公司", yemCrYsxxes[0]);
			model.setValue("yem_creditfieldname", "客户", yemCrYsxxes[1]);
			model.setValue("yem_creditfieldname", "供应商", yemCrYsxxes[2]);
			model.setValue("yem_creditfieldname", "业务单号", yemCrYsxxes[3]);
			model.setValue("yem_creditfieldname", "业务日期", yemCrYsxxes[4]);
			model.setValue("yem_creditfieldname", "业务币别", yemCrYsxxes[5]);
			model.setValue("yem_creditfieldname", "业务金额", yemCrYsxxes[6]);
			model.setValue("yem_creditfieldlogo", "org", yemCrYsxxes[0]);
			model.setValue("yem_creditfieldlogo", "yem_customer", yemCrYsxxes[1]);
			model.setValue("yem_creditfieldlogo", "yem_supplier", yemCrYsxxes[2]);
			model.setValue("yem_creditfieldlogo", "yem_billname", yemCrYsxxes[3]);
			model.setValue("yem_creditfieldlogo", "yem_bizdate", yemCrYsxxes[4]);
			model.setValue("yem_creditfieldlogo", "yem_businesscurrency", yemCrYsxxes[5]);
			model.setValue("yem_creditfieldlogo", "yem_businessamount", yemCrYsxxes[6]);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering both name fields as click targets routes clicks on them to click below.
		this.addClickListeners("yem_creditfieldname", "yem_billfieldname");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key;
		Control c = (Control)evt.getSource();
		// Lower-casing the control key lets it match the lower-case case labels.
		key = c.getKey().toLowerCase();
		switch (key) {
		case "yem_creditfieldname":
			this.openBillFieldListAbles("yem_creditfieldname");
			break;
		case "yem_billfieldname":
			this.openBillFieldListAbles("yem_billfieldname");
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		String name = e.getEntryProp().getName();
		if ("yem_cr_ysxx".equals(name)) {
			int[] rowIndexs = e.getRowIndexs();
			for (int rowIndex : rowIndexs) {
				// Rows 0 to 6 are the seeded rows. If any selected row is among them, the whole
				// deletion is cancelled; for example, deleting rows 5 and 8 together removes
				// neither. The tip is shown once for each protected row.
				if (rowIndex < 7) {
					e.setCancel(true);
					this.getView().showTipNotification("映射信息前7行不能删除！");
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 获取值改变的字段
		String key = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		switch (key) {
		case "yem_creditfieldname":
			String yem_creditfieldname = (String)this.getView().getModel().getValue("yem_creditfieldname", rowIndex);
			// Emptying a name also empties its key, so no key is left without a label.
			if (StringUtils.isEmpty(yem_creditfieldname)) {
				this.getView().getModel().setValue("yem_creditfieldlogo", null, rowIndex);
			}
			break;
		case "yem_billfieldname":
			String yem_billfieldname = (String)this.getView().getModel().getValue("yem_billfieldname", rowIndex);
			if (StringUtils.isEmpty(yem_billfieldname)) {
				this.getView().getModel().setValue("yem_billfieldlogo", null, rowIndex);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 打开单据字段列表界面
	 * 
	 * @param Backkey 回调唯一标识
	 */
	private void openBillFieldListAbles(String Backkey) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setFormId("yem_cr_fieldselection");
		// The callback key is also the close-callback action id that closedCallBack switches on.
		// Credit fields are picked from yem_cr_merchantcrtables. Bill fields are picked from the
		// entity whose number is stored on the selected yem_billtype; when none is selected, the
		// picker is not opened.
		if ("yem_creditfieldname".equals(Backkey)) {
			fsp.setCustomParam("entityKey", "yem_cr_merchantcrtables");
		}
		if ("yem_billfieldname".equals(Backkey)) {
			DynamicObject yem_billtype = (DynamicObject)this.getView().getModel().getValue("yem_billtype");
			if (yem_billtype == null) {
				this.getView().showTipNotification("业务对象为空，请先选择业务对象！");
				return;
			} else {
				String billtype = yem_billtype.getString("number");
				fsp.setCustomParam("entityKey", billtype);
			}
		}
		fsp.setCloseCallBack(new CloseCallBack(this, Backkey));
		this.getView().showForm(fsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		DynamicObjectCollection returnData = (DynamicObjectCollection)e.getReturnData();
		IDataModel model = this.getModel();
		// The values go to the entry row that is current when the picker closes.
		int rowIndex = model.getEntryCurrentRowIndex("yem_cr_ysxx");
		switch (actionId) {
		case "yem_creditfieldname":
		case "yem_billfieldname":
			if (returnData != null) {
				// Every returned row is written to that same row, so when several rows were
				// picked, the name and key of the last one remain. Nothing is written when no data
				// comes back.
				for (DynamicObject returnDatum : returnData) {
					if ("yem_creditfieldname".equals(actionId)) {
						this.getView().getModel().setValue("yem_creditfieldname", returnDatum.getString("yem_name"),
								rowIndex);
						this.getView().getModel().setValue("yem_creditfieldlogo", returnDatum.getString("yem_number"),
								rowIndex);
					} else {
						this.getView().getModel().setValue("yem_billfieldname", returnDatum.getString("yem_name"),
								rowIndex);
						this.getView().getModel().setValue("yem_billfieldlogo", returnDatum.getString("yem_number"),
								rowIndex);
					}
				}
			}
			break;
		default:
			break;
		}
	}
}
