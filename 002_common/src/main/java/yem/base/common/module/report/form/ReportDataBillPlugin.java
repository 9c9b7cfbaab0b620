/*
 * Edits a data-report configuration bill. Clicking the basis or merge name field opens the
 * yem_com_entryinfor form as a modal multi-select. Clicking the field name opens a property
 * selector for the chosen data-source bill. closedCallBack routes the returned rows by action id.
 * Basis and merge rows go into the sub-entries of the current dimension row, and field rows go
 * into the display entry. propertyChanged clears a display row's key, type and base data key when
 * its field name is cleared.
 */
package yem.base.common.module.report.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;

import yem.base.common.de.meta.utils.MetaPropertyHelper;
import yem.base.common.utils.YEM;

public class ReportDataBillPlugin extends AbstractBillPlugIn {
	@Override
	public void registerListener(EventObject e) {
		// Without these listeners the text fields would not raise click.
		TextEdit basisname = getControl("yem_basisname");
		basisname.addClickListener(this);
		TextEdit mergename = getControl("yem_mergename");
		mergename.addClickListener(this);
		TextEdit fieldname = getControl("yem_fieldname");
		fieldname.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "yem_basisname":
		case "yem_mergename":
			showFormEntry(key);
			break;
		case "yem_fieldname":
			// Field selection needs the data-source bill. Its number is both the form key and the
			// only entity key offered.
			DynamicObject bill = (DynamicObject) this.getModel().getValue("yem_bill");
			if (bill != null) {
				String formKey = bill.getString("number");
				List<String> entityKeys = new ArrayList<>();
				entityKeys.add(formKey);
				// The clicked key is the action id, which closedCallBack uses to route the result.
				MetaPropertyHelper.showPropertySelect(this, key, formKey, true, entityKeys);
			} else {
				this.getView().showTipNotification("请先选择数据源对象！");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Show form entry.
	 *
	 * @param key
	 *            the key
	 */
	public void showFormEntry(String key) {
		IFormView view = this.getView();
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setFormId("yem_com_entryinfor");
		fsp.setCustomParam("isMulti", true);
		// The action id of the callback is the clicked field key, either yem_basisname or
		// yem_mergename.
		fsp.setCloseCallBack(new CloseCallBack(this, key));
		view.showForm(fsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		switch (actionId) {
		case "yem_basisname":
			colsedEntryValue(e.getReturnData(), "yem_com_basisentry", "yem_basisname", "yem_basiskey");
			break;
		case "yem_mergename":
			colsedEntryValue(e.getReturnData(), "yem_com_mergeentry", "yem_mergename", "yem_mergekey");
			break;
		case "yem_fieldname":
			callBackEntryDataSample(this.getModel(), e);
			break;
		default:
			break;
		}
	}

	/**
	 * 回调样例分录.
	 *
	 * @param model
	 *            the model
	 * @param e
	 *            the e
	 */
	public void callBackEntryDataSample(IDataModel model, ClosedCallBackEvent e) {
		DynamicObjectCollection data = (DynamicObjectCollection) e.getReturnData();
		if (YEM.isNotEmpty(data)) {
			// Field keys already in the display entry are collected, and returned fields with
			// those keys are skipped.
			Set<String> exsistCols = new HashSet<>();
			for (DynamicObject row : model.getEntryEntity("yem_com_displayentry")) {
				exsistCols.add(row.getString("yem_fieldkey"));
			}
			for (int i = 0; i < data.size(); i++) {
				DynamicObject info = data.get(i);
				String fullnumber = info.getString("yem_fullnumber");
				String fullname = info.getString("yem_fullname");
				String datatype = info.getString("yem_datatype");
				String basedatakey = info.getString("yem_basedatakey");
				if (!exsistCols.contains(fullnumber)) {
					int index;
					// The first returned field fills the current row and each later one gets a new
					// row. For three new fields, the current row is filled and two rows are
					// appended. If the first field is skipped, the current row stays as it was.
					if (i == 0) {
						index = model.getEntryCurrentRowIndex("yem_com_displayentry");
					} else {
						index = model.createNewEntryRow("yem_com_displayentry");
					}
					model.setValue("yem_fieldkey", fullnumber, index);
					model.setValue("yem_fieldname", fullname, index);
					model.setValue("yem_fieldtype", datatype, index);
					model.setValue("yem_basedatakey", basedatakey, index);
				}
			}
		}
	}

	/**
	 * 回调设置值.
	 *
	 * @param returnData
	 *            the return data
	 */
	public void colsedEntryValue(Object returnData, String entryKey, String fieldName, String fieldKey) {
		IDataModel model = this.getModel();
		// All values are written into sub-entry rows under this dimension row.
		int parentIndex = model.getEntryCurrentRowIndex("yem_com_dimensionentry");
		DynamicObjectCollection data = (DynamicObjectCollection) returnData;
		if (YEM.isNotEmpty(data)) {
			// Numbers already in the target sub-entry of this dimension row are collected so they
			// are not added twice.
			Set<String> exsistCols = new HashSet<>();
			for (DynamicObject row : model.getEntryRowEntity("yem_com_dimensionentry", parentIndex)
					.getDynamicObjectCollection(entryKey)) {
				exsistCols.add(row.getString(fieldKey));
			}
			for (int i = 0; i < data.size(); i++) {
				DynamicObject info = data.get(i);
				String number = info.getString("yem_number");
				String name = info.getString("yem_name");
				if (!exsistCols.contains(number)) {
					int index;
					// As in callBackEntryDataSample, the first returned row fills the current
					// sub-entry row and later rows are appended.
					if (i == 0) {
						index = model.getEntryCurrentRowIndex(entryKey);
					} else {
						index = model.createNewEntryRow(entryKey);
					}
					model.setValue(fieldKey, number, index, parentIndex);
					model.setValue(fieldName, name, index, parentIndex);
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first change in the change set is read.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		if ("yem_fieldname".equals(name)) {
			String fieldname = (String) this.getModel().getValue("yem_fieldname", rowIndex);
			// Clearing the name also clears the dependent values, so the row does not keep a key
			// for a field that is no longer shown.
			if (YEM.isEmpty(fieldname)) {
				this.getModel().setValue("yem_fieldkey", null, rowIndex);
				this.getModel().setValue("yem_fieldtype", null, rowIndex);
				this.getModel().setValue("yem_basedatakey", null, rowIndex);
			}
		}
	}
}
