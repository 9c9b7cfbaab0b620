/*
 * Edits an archiving template made of a column map entry (yem_colsmap), a relation filter entry
 * (yem_filters), an order-by column and a filter grid, all tied to the chosen relation bill and
 * requirement bill. Before save or submit, the two entries and the grid are serialized into the
 * text fields yem_colmap, yem_relation and yem_filtergird. At data binding, and again after a
 * successful save or submit, yem_relation and yem_filtergird are parsed back into the filter entry
 * and the grid, and display names are rebuilt from the stored column numbers. Clicking a column
 * control opens a field selector, and its result returns through closedCallBack under the clicked
 * control's key. Changing the relation bill repoints the filter grid and clears both entries.
 */
package yem.wm.base.ed.filearchiving.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

import yem.base.common.de.meta.utils.MetaPropertyHelper;
import yem.base.common.de.utils.ShowFormUtil;
import yem.base.common.utils.YEM;

public class FileArchivingTplBillPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/**
	 * These columns are written from each yem_colsmap row into yem_colmap, with each key mapping
	 * to an array of that column's values in row order.
	 */
	private static final String[] BILL_COLS = { "yem_billcol", "yem_billcolno" };
	/**
	 * These keys are copied from each yem_filters row into one JSON object per row in
	 * yem_relation, and batchFilterEntry reads the same keys back.
	 */
	private static final String[] REL_COLS = { "yem_left", "yem_thiscol", "yem_thiscolno", "yem_qcp", "yem_relcol",
			"yem_relcolno", "yem_right", "yem_andor" };

	@Override
	public void beforeBindData(EventObject e) {
		// The grid's entity is set before binding and initSettings rebuilds the order-by name and
		// filter rows. The grid's value itself is applied later, in afterBindData.
		super.beforeBindData(e);
		bindFilterGrid();
		this.initSettings();
	}

	private void initSettings() {
		this.bindOrderbyCol();
		this.bindFilters();
		// Rebuilding the entry and the display names writes to the model, so the flag is reset to
		// keep a freshly loaded form from counting as edited.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		bindFilterGridData();
	}

	private void bindOrderbyCol() {
		IDataModel model = this.getModel();
		String yem_orderbycolno = (String) model.getValue("yem_orderbycolno");
		DynamicObject yem_relationbill = (DynamicObject) model.getValue("yem_relationbill");

		// The display name is derived only when a relation bill and an order-by column number are
		// both present, from the bill's number plus that column number.
		if (yem_relationbill != null && !yem_orderbycolno.isEmpty()) {
			String bill = yem_relationbill.getString("number");
			model.setValue("yem_orderbycol", MetaPropertyHelper.getEntityLangName(bill, yem_orderbycolno));
		}
	}

	/**
	 * 过滤的实体，还要将其转换为可读的内容
	 */
	private void bindFilters() {
		// yem_relation holds the JSON array written by parseRelCol2Json. When it is empty, entry
		// stays null and the filter entry is only cleared.
		String yem_relation = this.getModel().getDataEntity().getString("yem_relation");
		JSONArray entry = null;
		if (StringUtils.isNotEmpty(yem_relation)) {
			entry = JSON.parseArray(yem_relation);
		}
		// 绑定实体到分录
		batchFilterEntry("yem_filters", entry);
	}

	/**
	 * 根批量绑定分类型实体
	 *
	 * @param entryName 分类型实体
	 * @param entry 分录
	 */
	private void batchFilterEntry(String entryName, JSONArray entry) {
		// For each JSON object a new row is created and each key is written to the field of the
		// same name. yem_thiscol and yem_relcol are skipped because their display text is rebuilt
		// from the matching column-number keys. For example,
		// {"yem_relcolno":"billno","yem_left":"("} gives one row with yem_relcolno "billno",
		// yem_relcol set to the name of billno on the relation bill, and yem_left "(".
		IDataModel model = this.getModel();
		// 删除分组型实体中的现有分录
		model.deleteEntryData(entryName);
		// 批量录入分录
		if (entry != null) {
			for (int i = 0; i < entry.size(); i++) {
				JSONObject rowData = entry.getJSONObject(i);
				int index = model.createNewEntryRow(entryName);
				Set<String> keySet = rowData.keySet();
				for (String key : keySet) {
					// bill is reset for every key, so each branch looks up its own bill.
					String bill = "";
					String billKey = rowData.getString(key);
					switch (key) {
						case "yem_thiscol":
						case "yem_relcol":
							break;
						case "yem_thiscolno":
							// The display name is only rebuilt when yem_requirebill is set; the
							// stored column number is kept either way.
							DynamicObject requireBill = (DynamicObject) model.getValue("yem_requirebill");
							if (requireBill != null) {
								bill = requireBill.getString("number");
								model.setValue("yem_thiscol", MetaPropertyHelper.getEntityLangName(bill, billKey), index);
							}
							model.setValue(key, rowData.get(key), index);
							break;
						case "yem_relcolno":
							// The relation bill's number and the stored column number give the
							// display name for yem_relcol.
							bill = ((DynamicObject) model.getValue("yem_relationbill")).getString("number");
							model.setValue("yem_relcol", MetaPropertyHelper.getEntityLangName(bill, billKey), index);
							model.setValue(key, rowData.get(key), index);
							break;
						default:
							model.setValue(key, rowData.get(key), index);
					}
				}
			}
		}
	}

	/**
	 * 实体变换后，直接实例化过滤器的实体
	 */
	private void bindFilterGrid() {
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl("yem_filtergridap");
		DynamicObject yem_relationbill = (DynamicObject) this.getModel().getValue("yem_relationbill");
		// The grid's entity follows the relation bill. Without one, a fixed entity number is set.
		if (yem_relationbill != null) {
			filterGrid.setEntityNumber(yem_relationbill.getString("number"));
		} else {
			filterGrid.setEntityNumber("1122");
		}
	}

	/**
	 * 实例化条件过滤器的数据
	 */
	private void bindFilterGridData() {
		String yem_filtergird = this.getModel().getDataEntity().getString("yem_filtergird");
		// Blank or null text leaves the grid unchanged. Otherwise the JSON written by
		// parseFilterGrid2Json is deserialized and set on the grid.
		if (!StringUtils.isBlank(yem_filtergird)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(yem_filtergird, FilterCondition.class);
			if (filterCondition != null) {
				FilterGrid filterGrid = (FilterGrid) this.getView().getControl("yem_filtergridap");
				filterGrid.SetValue(filterCondition);
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 面板点击事件
		this.addClickListeners("yem_billcol", "yem_thiscol", "yem_relcol", "yem_orderbycol");
		((BasedataEdit) this.getControl("yem_requirebill")).addBeforeF7SelectListener(this);
		((BasedataEdit) this.getControl("yem_relationbill")).addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Each case names the F7 field whose bill supplies the offered fields: yem_billcol,
		// yem_relcol and yem_orderbycol use the relation bill, while yem_thiscol uses the
		// requirement bill.
		switch (key) {
			case "yem_billcol":
				clickBillCol(evt, key, "yem_relationbill", true, true);
				break;
			case "yem_thiscol":
				clickBillCol(evt, key, "yem_requirebill", false, true);
				break;
			case "yem_relcol":
				clickBillCol(evt, key, "yem_relationbill", false, false);
				break;
			case "yem_orderbycol":
				clickBillColAny(evt, key, "yem_relationbill", false);
				break;
		}
	}

	/**
	 * 直接通过单据，显示字段选择列表
	 */
	private void clickBillCol(EventObject evt, String key, String baseCol, boolean isMulti, boolean isAddEntry) {
		// The selector opens only when the named F7 field holds a bill. The clicked key is passed
		// on so closedCallBack can route the chosen field.
		DynamicObject requireBill = MetaPropertyHelper.getAndCheckF7Value(this.getView(), baseCol);
		if (requireBill != null) {
			String formKey = requireBill.getString("number");
			ShowFormUtil.selectField(this, key, formKey);
		}
	}

	/**
	 * 直接通过单据，显示字段选择器，包括普通字段（含下拉等）、基础资料、动态表单元数据属性、单据属性
	 */
	private void clickBillColAny(EventObject evt, String key, String baseCol, boolean isMulti) {
		// Unlike clickBillCol, this goes through showPropertySelect and passes isMulti; the
		// order-by picker passes false.
		DynamicObject requireBill = MetaPropertyHelper.getAndCheckF7Value(this.getView(), baseCol);
		if (requireBill != null) {
			String entityName = requireBill.getString("number");
			MetaPropertyHelper.showPropertySelect(this, key, entityName, isMulti);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		switch (name) {
			case "yem_relationbill":
				relBillChanged(e);
				break;
			default:
				break;
		}
	}

	private void relBillChanged(PropertyChangedArgs e) {
		// The grid is repointed to the new bill and refreshed. Both entries and the grid condition
		// are then cleared, since their column numbers referred to the previous bill.
		bindFilterGrid();
		this.getView().updateView("yem_filtergridap");

		this.getModel().deleteEntryData("yem_colsmap");
		this.getModel().deleteEntryData("yem_filters");

		FilterGrid filterGrid = (FilterGrid) this.getView().getControl("yem_filtergridap");
		filterGrid.SetValue(new FilterCondition());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// The action id is the key of the control that opened the selector, as set in click.
		String key = e.getActionId();
		IDataModel model = this.getModel();
		switch (key){
			case "yem_billcol":
				billColCallBack(e);
				break;
			case "yem_thiscol":
				// Both filter-column callbacks pass true for ableExsist, so a column already used
				// in another filter row can be chosen again.
				callBackEntryData(model, e, "yem_requirebill", "yem_filters","yem_thiscolno", "yem_thiscol",true);
				break;
			case "yem_relcol":
				callBackEntryData(model, e, "yem_relationbill", "yem_filters","yem_relcolno", "yem_relcol",true);
				break;
			case "yem_orderbycol":
				// The order-by selection sets yem_orderbycolno and its display name.
				MetaPropertyHelper.callBackBillData(model, e, "yem_orderbycolno", "yem_orderbycol");
				break;
		}
	}

	/**
	 * The return data is the chosen column number. If any yem_colsmap row already holds it,
	 * nothing is written. Otherwise it goes into the current row as yem_billcolno and
	 * yem_billcolfunc, and yem_billcol gets its display name from the relation bill. For example,
	 * with rows "a" and "b", choosing "b" changes nothing, while choosing "c" fills the current
	 * row.
	 */
	private void billColCallBack(ClosedCallBackEvent e){
		IDataModel model = this.getModel();
		String number = (String) e.getReturnData();
		if (YEM.isNotEmpty(number)){
			Set<String> exsistCols = new HashSet<>();
			DynamicObjectCollection entryEntity = model.getEntryEntity("yem_colsmap");
			for (DynamicObject row : entryEntity){
				exsistCols.add(row.getString("yem_billcolno"));
			}
			if (!exsistCols.contains(number)) {
				int index = model.getEntryCurrentRowIndex("yem_colsmap");
				//选择的字段
				model.setValue("yem_billcolno", number, index);
				model.setValue("yem_billcolfunc", number, index);
				DynamicObject requireBill = MetaPropertyHelper.getAndCheckF7Value(this.getView(), "yem_relationbill");
				if (requireBill != null) {
					String entityName = requireBill.getString("number");
					String langName = MetaPropertyHelper.getEntityLangName(entityName, number);
					model.setValue("yem_billcol", langName, index);
				}
			}
		}
	}

	/**
	 * Works like billColCallBack for any entry, but rejects a duplicate only when ableExsist is
	 * false. The current row gets colNo, and col gets the display name when baseCol holds a bill.
	 */
	private void callBackEntryData(IDataModel model, ClosedCallBackEvent e, String baseCol,
								   String entryKey, String colNo, String col, boolean ableExsist){
		String number = (String) e.getReturnData();
		if (YEM.isNotEmpty(number)){
			Set<String> exsistCols = new HashSet<>();
			DynamicObjectCollection entryEntity = model.getEntryEntity(entryKey);
			for (DynamicObject row : entryEntity){
				exsistCols.add(row.getString(colNo));
			}
			if (ableExsist || !exsistCols.contains(number)) {
				int index = model.getEntryCurrentRowIndex(entryKey);
				//选择的字段
				model.setValue(colNo, number, index);
				DynamicObject requireBill = MetaPropertyHelper.getAndCheckF7Value(this.getView(), baseCol);
				if (requireBill != null) {
					String entityName = requireBill.getString("number");
					String langName = MetaPropertyHelper.getEntityLangName(entityName, number);
					model.setValue(col, langName, index);
				}
			}
		}
	}

	public void beforeF7Select(BeforeF7SelectEvent e) {
		IDataEntityProperty property = e.getProperty();
		String key = property.getName();
		// Only the two bill F7 fields receive the model-type filter.
		switch (key) {
			case "yem_requirebill":
			case "yem_relationbill":
				beforeRequireBill(e);
				break;
		}
	}

	/**
	 * The added QFilter limits the F7 list to entities whose modeltype is BillFormModel or
	 * BaseFormModel.
	 */
	private void beforeRequireBill(BeforeF7SelectEvent e) {
			// 预筛选单据信息
			QFilter qFilter = new QFilter("modeltype", "in", new String[] { "BillFormModel", "BaseFormModel" });
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// Only save and submit serialize the entries and grid; other operations pass through
		// unchanged.
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (key) {
			case "save":
			case "submit":
				beforeSave(e);
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		OperationResult operationResult = e.getOperationResult();
		String opKey = e.getOperateKey();
		// After a successful save or submit, the grid and the filter entry are rebound from the
		// stored text as at load, and the data-changed flag is cleared again.
		if (operationResult != null && operationResult.isSuccess()
				&& ("save".equals(opKey) || "submit".equals(opKey))) {
			// 重新绑定列表框过滤条件
			bindFilterGridData();
			this.initSettings();
		}
	}

	/**
	 * 保存之前，解析分录和过滤器数据
	 */
	private void beforeSave(BeforeDoOperationEventArgs e) {
		// Each serialized string is written into its text field before the operation runs, so the
		// saved record carries it. An empty entry gives null, and a grid without a condition gives
		// an empty string.
		IDataModel model = this.getModel();
		// 解析单据数据
		String yem_colmap = parseBillCol2Json(BILL_COLS, "yem_colsmap");
		model.setValue("yem_colmap", yem_colmap);
		// 解析关联数据
		String yem_filters = parseRelCol2Json(REL_COLS, "yem_filters");
		model.setValue("yem_relation", yem_filters);
		// 解析动态过滤数据
		String yem_filtergird = parseFilterGrid2Json("yem_filtergridap");
		model.setValue("yem_filtergird", yem_filtergird);
	}

	/**
	 * JSON不要内置的“entryRowKey”字段内容
	 */
	private String parseBillCol2Json(String[] colsName, String entryKey) {
		// Builds column-oriented JSON. Two rows give
		// {"yem_billcol":["Name","Date"],"yem_billcolno":["name","date"]}, where row i is the i-th
		// element of every array. Only the listed columns are copied, so the entry's built-in row
		// key is left out.
		DynamicObjectCollection rows = this.getModel().getEntryEntity(entryKey);
		if (rows.isEmpty()) {
			return null;
		}
		JSONObject json = new JSONObject(colsName.length);
		for (String col : colsName) {
			JSONArray values = new JSONArray(rows.size());
			for (DynamicObject row : rows){
				values.add(row.getString(col));
			}
			json.put(col, values);
		}
		return json.toJSONString();
	}

	/**
	 * json转换为数组数据结构，去除entryRowKey数据项
	 */
	private String parseRelCol2Json(String[] relCols, String entryKey) {
		// Builds row-oriented JSON with one object per row holding every REL_COLS key. Two rows
		// give [{"yem_left":"(",...},{...}], which batchFilterEntry turns back into two rows.
		DynamicObjectCollection rows = this.getModel().getEntryEntity(entryKey);
		if (rows.isEmpty()) {
			return null;
		}
		JSONArray json = new JSONArray(rows.size());
		for (DynamicObject row : rows){
			JSONObject values = new JSONObject(relCols.length);
			for (String col : relCols) {
				String value = row.getString(col);
				values.put(col, value);
			}
			json.add(values);
		}
		return json.toJSONString();
	}

	/**
	 * 解析列表过滤器的数据
	 */
	private String parseFilterGrid2Json(String filterGridKey) {
		// Returns an empty string rather than null when the grid has no condition, and
		// bindFilterGridData treats blank text as nothing to restore.
		String filter = "";
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filterGridKey);
		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
		if (filterCondition != null) {
			filter = SerializationUtils.toJsonString(filterCondition);
		}
		return filter;
	}
}
