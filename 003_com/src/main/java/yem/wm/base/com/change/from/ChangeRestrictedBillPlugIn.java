/*
 * Backs a restricted-change settings bill made up of a header bill reference "bill", a flag
 * "isdefault", and an entry "mappingentity" of fields. propertyChanged keeps number, name and the
 * entry consistent whenever "bill" or "isdefault" changes. Clicking "fieldname" opens a property
 * picker for the selected bill, and closedCallBack writes the chosen fields into entry rows,
 * skipping fields already present. The enable and disable toolbar items are blocked while the form
 * is in add-new status.
 */
package yem.wm.base.com.change.from;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.de.meta.utils.MetaPropertyHelper;
import yem.base.common.utils.YEM;
import yem.wm.base.com.change.utils.ChangsUtils;

public class ChangeRestrictedBillPlugIn extends AbstractFormPlugin {
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		for (ChangeData changeData : valueSet) {
			// Changes that ChangsUtils.isRealChanged rejects are ignored.
			if (!ChangsUtils.isRealChanged(changeData))
				continue;
			Object newValue = changeData.getNewValue();
			IDataModel model = this.getView().getModel();
			DynamicObject data = model.getDataEntity(true);
			switch (fieldName) {
				case "bill":
					// Clearing the bill on a non-default record also clears number and name, and
					// any bill change on such a record empties the mapping entry.
					if (newValue == null && !data.getBoolean("isdefault")) {
						this.getModel().setValue("number", null);
						this.getModel().setValue("name", null);
					}
					if (!data.getBoolean("isdefault")) {
						this.getModel().deleteEntryData("mappingentity");
					}
				break;
				case "isdefault":
					// Switching "isdefault" either way empties the entry and clears bill, number
					// and name. Switching it on then sets the fixed number "defaultBill" and name
					// "默认受限".
					this.getModel().deleteEntryData("mappingentity");
					this.getModel().setValue("bill", null);
					this.getModel().setValue("number", null);
					this.getModel().setValue("name", null);
					if (data.getBoolean("isdefault")) {
						this.getModel().setValue("number", "defaultBill");
						this.getModel().setValue("name", "默认受限");
					}
				break;
				case "fieldname":
					int RowIndex = changeData.getRowIndex();
					// Clearing the shown field name also clears "field" on the same row, which
					// holds the full field number written by closedCallBack.
					if (YEM.isEmpty(newValue)) {
						this.getModel().setValue("field", null, RowIndex);
					}
				break;
			}
		}
	}

	/*
	 * （非 Javadoc）
	 * 
	 * @see kd.bos.form.plugin.AbstractFormPlugin#registerListener(java.util.EventObject)
	 */
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { "fieldname" });
	}

	/*
	 * （非 Javadoc）
	 * 
	 * @see kd.bos.form.plugin.AbstractFormPlugin#click(java.util.EventObject)
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// The key is lowercased before matching, so the case of the control key does not matter.
		String key = c.getKey().toLowerCase();
		switch (key) {
			case "fieldname":
				Object Bill = this.getModel().getValue("bill");
				if (ChangsUtils.isNull(Bill)) {
					this.getView().showTipNotification(ResManager.loadKDString(
							"请先选择单据字段。",
							"changerestricted_2",
							"yem_changerestricted",
							new Object[0]));
					return;
				}
				// The bill's primary key is cast to String.
				String srcBillId = (String) ((DynamicObject) Bill).getPkValue();
				// closedCallBack handles the action id "fieldname", which matches the key passed
				// here.
				MetaPropertyHelper.showPropertySelect(this, key, srcBillId, true);
			break;
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String barItemKey = evt.getItemKey();
		switch (barItemKey) {
			case "bar_enable":// 启用
			case "bar_disable":// 禁用
				OperationStatus ostatus = this.getView().getFormShowParameter().getStatus();
				// Only the add-new status of the show parameter blocks enable and disable; the
				// item click is cancelled.
				if (ostatus == OperationStatus.ADDNEW) {
					this.getView().showTipNotification(ResManager.loadKDString(
							"请先保存数据。",
							"changerestricted_1",
							"yem_changerestricted",
							new Object[0]));
					evt.setCancel(true);
				}
			break;
		}
		// super runs even when the click was cancelled above.
		super.beforeItemClick(evt);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		if (ChangsUtils.isNull(returnData)) {
			return;
		}
		switch (actionId) {
			case "fieldname":
				DynamicObjectCollection data = (DynamicObjectCollection) e.getReturnData();
				DynamicObjectCollection mappingentityCol = this.getModel().getEntryEntity("mappingentity");
				// Field numbers already in the entry; picked fields whose full number is already
				// here are skipped.
				Set<String> fieldSet = new HashSet();
				for (DynamicObject mappingentity : mappingentityCol) {
					String field = mappingentity.getString("field");
					fieldSet.add(field);
				}
				int CurrentRowIndex = this.getModel().getEntryCurrentRowIndex("mappingentity");
				if (YEM.isNotEmpty(data)) {
					for (int i = 0; i < data.size(); i++) {
						DynamicObject info = data.get(i);
						String fullnumber = info.getString("yem_fullnumber");
						String fullname = info.getString("yem_fullname");
						if (!fieldSet.contains(fullnumber)) {
							int index;
							// The first picked field fills the current row, and each later one is
							// inserted at CurrentRowIndex + i. For example, with current row 2 and
							// picks A (already present), B and C, row 2 is left as it is, B goes
							// in at 3 and C at 4.
							if (i == 0) {
								index = CurrentRowIndex;
							} else {
								index = this.getModel().insertEntryRow("mappingentity", CurrentRowIndex + i);
							}
							this.getModel().setValue("field", fullnumber, index);
							this.getModel().setValue("fieldname", fullname, index);
						}
					}
				}
			break;
		}
	}

}
