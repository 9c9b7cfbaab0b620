/*
 * Lists archiving templates on a home form and opens a report filtered by the template the user
 * picks. When new data is created it loads the enabled level-1 records of yem_ed_filearchivetpl,
 * clears the entry grid and writes one row per template with its name, modifier, modify time and a
 * reference to the template itself. Clicking the yem_view control reads the template on the
 * entry's current row and opens the yem_ed_filearchivingquery report in a new main tab with that
 * template preset as a filter.
 */
package yem.wm.base.ed.filearchiving.dynamic;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.de.utils.F7Helper;
import yem.base.common.utils.DynamicObjectUtil;

public class FileArchivingHomeFormPlugin extends AbstractFormPlugin {

	private static final String KEY_ENTRY = "yem_entryentity";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("yem_view");
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();

		// The shared enable filter is narrowed to level 1, so only enabled top-level templates are
		// listed.
		QFilter qFilter = F7Helper.getEnableFilter();
		qFilter.and("level","=",1);
		String selectFields = DynamicObjectUtil.getSelectfields("yem_ed_filearchivetpl");
		DynamicObject[] bills = BusinessDataServiceHelper.load("yem_ed_filearchivetpl", selectFields, qFilter.toArray());
		// 删除分组型实体中的现有分录
		model.deleteEntryData(KEY_ENTRY);
		// 批量录入分录
		for (DynamicObject rowData: bills){
			// Each template gets its own new row, and the returned index addresses that row for
			// the four setValue calls below.
			int index = model.createNewEntryRow(KEY_ENTRY);
			model.setValue("yem_tplname", rowData.get("name"), index);
			model.setValue("yem_user", rowData.get("modifier"), index);
			model.setValue("yem_updatetime", rowData.get("modifytime"), index);
			// Storing the primary key fills yem_archivingtpl with a template reference, which
			// clickView later reads back as a DynamicObject.
			model.setValue("yem_archivingtpl", rowData.getPkValue(), index);
		}
	}

	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case "yem_view":
				this.clickView();
				break;
		}
	}

	private void clickView() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// Works on the entry's current row. When that row's template value is null, no report is
		// opened.
		int rowIndex = model.getEntryCurrentRowIndex(KEY_ENTRY);
		DynamicObject archivingTpl = (DynamicObject)model.getValue("yem_archivingtpl", rowIndex);
		if (archivingTpl != null){

			ReportShowParameter showParameter = new ReportShowParameter();
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setFormId("yem_ed_filearchivingquery");

			ReportQueryParam reportQueryParam = new ReportQueryParam();
			FilterInfo filterInfo = new FilterInfo();
			// The template is passed as the value of the yem_archivingtpl filter item in the
			// report's query parameters.
			filterInfo.addFilterItem("yem_archivingtpl", archivingTpl);
			reportQueryParam.setFilter(filterInfo);
			showParameter.setQueryParam(reportQueryParam);

			view.showForm(showParameter);
		}

	}
}
