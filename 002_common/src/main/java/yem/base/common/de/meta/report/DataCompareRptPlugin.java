/*
 * Query-form plugin of the comparison report. Clicking yem_fdata opens a list of the entity picked
 * in yem_fentityobj, and the rows picked there are written into yem_entryentity, one bill per row.
 * Before each query, verifyQuery passes the ids of these rows to the report as a filter item,
 * which DataCompareRptListPlugin.query reads to load the bills.
 */
package yem.base.common.de.meta.report;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

import yem.base.common.utils.YEM;

/**
 * @Desc 数据字典对比报表-查询界面插件
 */
public class DataCompareRptPlugin extends AbstractReportFormPlugin {

    /** 分录KEY */
    private static final String entryKey = "yem_entryentity";

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObjectCollection yem_entryentity = this.getModel().getEntryEntity(entryKey);
        // Collects one id per entry row, in row order, under a filter key equal to the entry key,
        // which the list plugin reads back.
        Object[] pkArray = yem_entryentity.stream().map(x -> x.get("yem_fdataid")).toArray();
        FilterInfo filterInfo = queryParam.getFilter();
        filterInfo.addFilterItem(entryKey, pkArray);
        return super.verifyQuery(queryParam);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("yem_fdata");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("yem_fdata".equals(key)) {
            dataClick(key);
        }
    }

    private void dataClick(String key) {
        DynamicObject yem_fentityobj = (DynamicObject)this.getModel().getValue("yem_fentityobj");
        if (yem_fentityobj != null) {
            ListShowParameter createShowListForm = ShowFormHelper.createShowListForm(yem_fentityobj.getString("id"), true, 0);
            // The callback id is the control key, which closedCallBack checks to send the result
            // to listCallBack.
            createShowListForm.setCloseCallBack(new CloseCallBack(this, key));
            this.getView().showForm(createShowListForm);
        } else {
            this.getView().showTipNotification("请先选择主实体。");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (actionId != null && "yem_fdata".equals(actionId)) {
            listCallBack(event);
        }
    }

    private void listCallBack(ClosedCallBackEvent event) {
        IDataModel model = this.getModel();
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)event.getReturnData();
        // Closing the list without returning rows gives null return data and leaves the entry as
        // it is.
        if (selectedRows != null) {
            int index;
            for(int i = 0; i < selectedRows.size(); i++) {
                ListSelectedRow info = selectedRows.get(i);
                String billNo = info.getBillNo();
                String number = info.getNumber();
                Object primaryKeyValue = info.getPrimaryKeyValue();
                // The first picked row fills the entry's current row and each further one appends
                // a new row, so picking three bills fills the current row and adds two.
                if(i == 0) {
                    index = model.getEntryCurrentRowIndex(entryKey);
                } else {
                    index = model.createNewEntryRow(entryKey);
                }
                // The visible cell shows the bill number, or the number when the bill has none,
                // and the primary key goes to yem_fdataid for verifyQuery.
                model.setValue("yem_fdata", YEM.isNotEmpty(billNo) ? billNo : number, index);
                model.setValue("yem_fdataid", primaryKeyValue, index);
            }
        }
    }
}
