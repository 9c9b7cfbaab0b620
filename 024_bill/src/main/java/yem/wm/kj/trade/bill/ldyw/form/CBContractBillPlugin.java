/*
 * Gives this bill two ways to open the yem_kj_linkedbusiness form after an operation runs. The
 * initiateldyw operation opens it at once. The initiateldywdd operation first shows a modal
 * single-select lookup of linked-business bills, and on close passes the chosen key into the same
 * opener. The opener shows the bill already referenced in yem_linked read-only, or a new bill
 * otherwise, and hands over this bill's entity type, its key and the chosen key as custom
 * parameters.
 */
package yem.wm.kj.trade.bill.ldyw.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

public class CBContractBillPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch (key) {
            // Passing 0 marks that no bill was picked from the lookup.
            case "initiateldyw":
                initiateldyw(0);
                break;
            case "initiateldywdd":
                initiateldywdd();
                break;
        }
    }

    public void initiateldyw(long ywldid) {
        IDataModel model =getModel();
        DynamicObject bill = model.getDataEntity(true);
        String bill_type = bill.getDynamicObjectType().getName();

        DynamicObject yem_linked =null;
        // Bills of entity type xgl_internalpricing never read yem_linked, so they always open a
        // new linked-business form.
        if(!"xgl_internalpricing".equals(bill_type)) {
            yem_linked =bill.getDynamicObject("yem_linked");
        }
        IFormView view = this.getView();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("yem_kj_linkedbusiness");
        // With a reference, the existing record opens in view mode by its primary key; otherwise a
        // blank bill opens for entry.
        if(null!=yem_linked) {
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(yem_linked.getPkValue());
        }else {
            showParameter.setStatus(OperationStatus.ADDNEW);
        }


        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        Map<String, Object> customParams = new HashMap<>();
        customParams.put("bill_type",bill_type);
        customParams.put("bill_id",bill.getPkValue());

        // The value is 0 from the direct operation, or the primary key of the row picked in the
        // lookup.
        customParams.put("ywldid",ywldid);

        showParameter.setCustomParams(customParams);
        view.showForm(showParameter);
    }

    public void initiateldywdd() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("yem_kj_linkedbusiness");
        showParameter.setFormId("bos_listf7");
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);

        // Both filters must hold: billstatus equal to C and bill type number
        // yem_kj_linkedbusiness_HT.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("billstatus","=","C"));
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("yem_billtype.number","=","yem_kj_linkedbusiness_HT"));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // This action id matches the case in closedCallBack, which routes the lookup's selection
        // back to initiateldyw.
        showParameter.setCloseCallBack(new CloseCallBack(this,"initiateldywdd"));
        // 修改f7选框大小
        StyleCss css= new StyleCss();
        css.setHeight("600");
        css.setWidth("800");
        showParameter.getOpenStyle().setInlineStyleCss(css);

        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        getModel().getDataEntity(true);
        switch (key) {
            case "initiateldywdd":
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
                // A cancelled or empty selection opens nothing. Multi-select is off, so only the
                // first row is read, and its key is cast to long before being passed on.
                if (null != returnData && returnData.size() > 0) {
                    long id = (long) returnData.get(0).getPrimaryKeyValue();
                    initiateldyw(id);
                }
                break;

        }
    }
}
