/*
 * Shows another bill inside this page when the application's data view parameter is on and the
 * model holds both a target bill key and id. After data binding it switches between the embedded
 * container and the page's own panels. Opening sizes the form to the full area, and closing the
 * embedded bill closes this page too.
 */
package yem.wm.wmtpl.fieldmap.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

import yem.base.common.utils.SystemParamUtil;
import yem.base.common.utils.YEM;

/**
 * 数据视图页面插件
 *
 */
public class DataBillPlugin extends AbstractBillPlugIn {

    /**
     * 根据系统参数中“数据视图”是否启用来判断是否显示“数据视图”
     */
    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        initVisible(view);
    }

    private void initVisible(IFormView view) {
        IDataModel model = view.getModel();
        //判断系统参数“数据视图”是否启用
        Boolean appParam = (Boolean) SystemParamUtil.getAppParam("yem_com", "yem_dataview");
        // A missing parameter value counts as disabled, which keeps the unboxing in the boolean
        // test below from failing.
        appParam = appParam == null ? false : appParam;
        Long billid = (Long) model.getValue("yem_billid");
        String billkey = (String) model.getValue("yem_billkey");
        // All three conditions must hold: with the parameter on and a bill id but a blank bill
        // key, the original layout stays.
        boolean isVisible = appParam && YEM.isNotEmpty(billid) && YEM.isNotEmpty(billkey);
        //数据视图是否显示
        view.setVisible(isVisible, "yem_incontainer");
        //如果不显示数据视图，要显示原页面布局
        view.setVisible(!isVisible, "conentpanel", "yem_operatepanel");
        if(isVisible){
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("yem_incontainer");
            //要显示的单据标识
            showParameter.setFormId(billkey);
            //单据pk
            showParameter.setPkId(billid);
            // The action id matches the one checked in closedCallBack, so closing the embedded
            // bill also closes this host page.
            showParameter.setCloseCallBack(new CloseCallBack(this,"yem_incontainer"));
            view.showForm(showParameter);
        }
    }

    /**
     * Sizing depends only on the parameter, so the form fills the full area even when no bill id
     * or key is found later.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        //判断系统参数“数据视图”是否启用
        Boolean appParam = (Boolean) SystemParamUtil.getAppParam("yem_com", "yem_dataview");
        appParam = appParam == null ? false : appParam;
        FormShowParameter formShowParameter = e.getFormShowParameter();
        if(appParam){
            StyleCss css = new StyleCss();
            css.setWidth("100%");
            css.setHeight("100%");
            //容器大小
            formShowParameter.getOpenStyle().setInlineStyleCss(css);
        }
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if("yem_incontainer".equals(actionId)){
            //关闭当前页面
            getView().close();
        }
    }


}
