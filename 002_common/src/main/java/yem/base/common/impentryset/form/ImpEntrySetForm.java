/*
 * Edits an import template that maps fields of a chosen bill or basedata form into the entry
 * yem_colsmap. On binding, the JSON stored in yem_colmap is expanded into entry rows, and the
 * combo yem_selectentity is filled with the plain entries of the chosen form. Clicking yem_billcol
 * opens a field picker, and its closed callback writes the chosen fields into the entry. Save and
 * submit serialize the rows back into yem_colmap. After a successful operation the entry is
 * rebuilt and the model is marked unchanged. Changing yem_requirebill clears the mapping rows.
 */
package yem.base.common.impentryset.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

import yem.base.common.de.meta.utils.MetaPropertyHelper;

/**
 * 实体、单据导入模板设置。
 */
public class ImpEntrySetForm extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/**
	 * These are the entry columns serialized into yem_colmap. Each one becomes a JSON key whose
	 * array holds one value per row, in row order.
	 */
	private static final String BILL_COLS[] = { "yem_billcol", "yem_billcolno" };

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 初始化配置。
		initSettings();
	}

	private void initSettings() {
		bindColsMap();
		// Rebuilding the entry marks the model dirty. Clearing the flag keeps a freshly loaded or
		// saved record from showing as modified.
		getModel().setDataChanged(false);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject entityObj = (DynamicObject) this.getModel().getValue("yem_requirebill");
		String entityNumber = "";
		if (entityObj != null) {
			entityNumber = entityObj.getString("number");
		}
		// When no bill is chosen, "" is passed and the combo's options are cleared.
		fillEntityCombo(entityNumber);
	}

	/**
	 * 将yem_colmap中保存的JSON（字段名：值数组）绑定到字段映射分录。
	 */
	private void bindColsMap() {
		String yem_colmap = getModel().getDataEntity().getString("yem_colmap");
		JSONObject entry = null;
		if (StringUtils.isNotEmpty(yem_colmap)) {
			entry = JSON.parseObject(yem_colmap);
		}
		batchSetEntry("yem_colsmap", entry);
	}

	private void batchSetEntry(String entryName, JSONObject entry) {
		IDataModel model = this.getModel();
		// The entry is always emptied first, so with no stored JSON or no chosen bill the grid
		// ends up empty.
		model.deleteEntryData(entryName);
		// 读取基准单据基本信息
		DynamicObject yem_requirebill = (DynamicObject) model.getValue("yem_requirebill");
		if (entry == null || yem_requirebill == null) {
			return;
		}
		Set<String> cols = entry.keySet();
		JSONArray colValues = null;
		int indexs[] = null;
		Iterator<String> iterator = cols.iterator();
		while (iterator.hasNext()) {
			String col = iterator.next();
			// The stored yem_billcol text is ignored, because each row's display text is
			// regenerated below from its field key.
			if ("yem_billcol".equals(col)) {
				continue;
			}
			colValues = entry.getJSONArray(col);
			int index = colValues.size();
			// Rows are created once, sized by the first array that is not skipped. Later arrays
			// write into the same rows by index, so none may be longer than the first. For
			// example, {"yem_billcolno":["f1","f2"]} gives 2 rows holding f1 and f2, each labelled
			// with its display name.
			if (indexs == null) {
				indexs = model.batchCreateNewEntryRow(entryName, index);
			}
			for (int i = 0; i < index; i++) {
				String key = String.valueOf(colValues.get(i));
				model.setValue(col, key, indexs[i]);
				// 设置可读描述。
				String bill = yem_requirebill.getString("number");
				model.setValue("yem_billcol", MetaPropertyHelper.getEntityLangName(bill, key), indexs[i]);
			}
		}
	}

	/**
	 * 填充实体设置字段的下拉选择框。
	 * 
	 * @param entityNumber
	 *            实体标识。
	 */
	private void fillEntityCombo(String entityNumber) {
		ComboEdit entryEditor = (ComboEdit) this.getView().getControl("yem_selectentity");
		// Here entityNumber is never null, because afterBindData passes "" when no bill is set.
		if (!entityNumber.isEmpty()) {
			// 根据单据类型获取MainEntity
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
			// 填充实体下拉框
			List<ComboItem> entryItems = buildEntryComboItems(mainType);
			entryEditor.setComboItems(entryItems);
			// 设置Model
			String yem_selectentity = (String) this.getModel().getValue("yem_selectentity");
			String selectentity = "";
			// The current value is kept only if it is still one of the options. Otherwise it
			// resets to "", the blank item.
			for (ComboItem comboItem : entryItems) {
				if (comboItem.getValue().equals(yem_selectentity)) {
					selectentity = yem_selectentity;
				}
			}
			this.getModel().setValue("yem_selectentity", selectentity);
		} else {
			entryEditor.setComboItems(null);
		}
	}

	/**
	 * 构建实体下拉选择框选项。
	 * 
	 * @param mainType
	 *            主实体。
	 * @return 下拉选项列表。
	 */
	private List<ComboItem> buildEntryComboItems(MainEntityType mainType) {
		// EntryEntity
		ArrayList<ComboItem> entryItems = new ArrayList<ComboItem>();
		ComboItem blankItem = new ComboItem();
		blankItem.setValue("");
		blankItem.setCaption(new LocaleString());
		// The blank first option lets the selection be empty, matching the reset in
		// fillEntityCombo.
		entryItems.add(blankItem);
		if (mainType != null) {
			// 获取分录
			Map<String, EntityType> entitys = mainType.getAllEntities();
			// 添加分录
			for (EntityType entity : entitys.values()) {
				// 过滤分录类型
				if (entity instanceof LinkEntryType || !(entity instanceof EntryType)
						|| entity instanceof SubEntryType) {
					// Only plain entries become options. Link entries, sub-entries and every
					// entity that is not an EntryType are skipped.
					continue;
				}
				// 添加下拉选项
				ComboItem entryItem = new ComboItem();
				entryItem.setValue(entity.getName());
				entryItem.setCaption(entity.getDisplayName());
				entryItems.add(entryItem);
			}
		}

		return entryItems;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        // 添加点击事件，用于点击按钮打开字段设置窗口。
        addClickListeners("yem_billcol");
		// F7选择事件。
		BasedataEdit formF7 = (BasedataEdit) this.getControl("yem_requirebill");
		// This form is its own listener, so beforeF7Select receives the opening of the
		// yem_requirebill selector.
		formF7.addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "yem_billcol":
			// The click opens a multi-select picker that includes the entry chosen in
			// yem_selectentity.
			clickBillCol(evt, key, "yem_requirebill", true, true);
			break;
		default:
			break;
		}
	}

	private void clickBillCol(EventObject evt, String key, String baseCol, boolean isMulti, boolean isAddEntry) {
		// 读取基准单据基本信息
		DynamicObject requireBill = MetaPropertyHelper.getAndCheckF7Value(this.getView(), baseCol);
		// With no chosen bill, nothing opens.
		if (requireBill == null) {
			return;
		}
		String formKey = requireBill.getString("number");
		// 弹出分录选择
		String yem_selectentity = (String) this.getModel().getValue("yem_selectentity");
		List<String> entityKeys = new ArrayList<>();
		if (isAddEntry) {
			// The selected entry name is passed even when it is "", meaning no entry was chosen.
			entityKeys.add(yem_selectentity);
		}
		// The control key is passed on. closedCallBack handles the action id "yem_billcol".
		MetaPropertyHelper.showPropertySelect(this, key, formKey, isMulti, entityKeys);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		switch (name) {
		case "yem_requirebill":
			requireBillChanged(e);
			break;
		default:
			break;
		}
	}

	/**
	 * The existing mapping rows refer to fields of the previously chosen bill, so they are deleted
	 * once the view is refreshed.
	 */
	private void requireBillChanged(PropertyChangedArgs e) {
		// 重绘
		getView().updateView();
		// 删除原分录数据
		this.getModel().deleteEntryData("yem_colsmap");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String key = e.getActionId();
		IDataModel model = this.getModel();
		switch (key) {
		case "yem_billcol":
			// The picked fields go into yem_colsmap, using yem_billcolno and yem_billcol as its
			// two columns.
			MetaPropertyHelper.callBackEntryDataSample(model, e, "yem_colsmap", "yem_billcolno", "yem_billcol", false);
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		IDataEntityProperty p = e.getProperty();
		String key = p.getName();
		switch (key) {
		case "yem_requirebill":
			beforeRequireBill(e);
			break;
		default:
			break;
		}
	}

	/**
	 * The model-type condition is added to the list's existing QFilters, so any filters already
	 * there stay in place.
	 */
	private void beforeRequireBill(BeforeF7SelectEvent e) {
		// 只有单据和基础资料才可以作为基准单据
		QFilter qFilter = new QFilter("modeltype", "in", new String[] { "BillFormModel", "BaseFormModel" });
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (key) {
		case "save":
		case "submit":
			// Both operations serialize the entry into yem_colmap before they run.
			beforeSave(e);
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		OperationResult operationResult = e.getOperationResult();
		if (operationResult != null && operationResult.isSuccess()) {
			// Only a successful result rebuilds the entry from the saved JSON and clears the dirty
			// flag.
			initSettings();
		}
	}

	private void beforeSave(BeforeDoOperationEventArgs e) {
		IDataModel model = this.getModel();
		String yem_colmap = parseBillCol2Json(BILL_COLS, "yem_colsmap");
		// yem_colmap becomes null when the entry has no rows.
		model.setValue("yem_colmap", yem_colmap);
	}

	private String parseBillCol2Json(String[] colsName, String entryKey) {
		DynamicObjectCollection rows = this.getModel().getEntryEntity(entryKey);
		if (rows.isEmpty()) {
			return null;
		}

		JSONObject json = new JSONObject(colsName.length);
		JSONArray values = null;
		for (int i = 0; i < colsName.length; i++) {
			String col = colsName[i];
			// Rows (A,f1) and (B,f2) give {"yem_billcol":["A","B"],"yem_billcolno":["f1","f2"]}.
			// Each column array has exactly one value per row.
			values = new JSONArray(rows.size());
			for (DynamicObject row : rows) {
				// 获取选择字段的值。
				values.add(row.getString(col));
			}
			json.put(col, values);
		}
		return json.toJSONString();
	}
}
