/*
 * Adds a confirm step and change-model selection to the "bizchange" operation on a source bill
 * list, then opens the resulting draft change bill; the "bizchangeresume" operation opens the
 * change record form. A first bizchange is cancelled in beforeDoOperation while a Yes/No
 * confirmation is shown. On Yes, confirmCallBack either re-invokes bizchange with the
 * "afterconfirm" option set, or first opens a model chooser whose result reaches closedCallBack
 * and re-invokes from there. The ENABLE_CHANGERESUME page cache value is carried from the first
 * click into the operation options and the opened change bill. Messages say "调整" instead of "变更"
 * when the list's entity is in ChangsUtils.ChangsadjustBilltype.
 */
package yem.wm.base.com.change.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import yem.wm.base.com.change.business.ChangeModelHelper;
import yem.wm.base.com.change.common.consts.ChangeResumeFormConst;
import yem.wm.base.com.change.common.enums.StatusEnum;
import yem.wm.base.com.change.utils.ChangsUtils;

public class SrcBillChangeListPlugin extends AbstractListPlugin {
    /**
     * Option variable that marks a re-invoked bizchange, so beforeDoOperation does not prompt a
     * second time.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IListView listview = (IListView) this.getView();
        String billDyType = listview.getListModel().getDataEntityType().getName();
        String ChangString ="变更";
        if(ChangsUtils.ChangsadjustBilltype.contains(billDyType)) {
            ChangString ="调整";
        }
        // With nothing selected the method returns without cancelling, so any operation then
        // proceeds unchanged.
        if (args.getListSelectedData() == null || args.getListSelectedData().size() == 0) {
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        if (operate.getOperateKey().equals("bizchange")) {
            //仅支持单张单据变更
            if (args.getListSelectedData().getPrimaryKeyValues().length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持单张单据"+ChangString+"，请选择1张单据。", "SrcBillChangeListPlugin_1", "yem-yc-changemodel", new Object[0]));
                args.setCancel(true);
                return;
            }
            RefObject<String> afterConfirm = new RefObject<>();
            // tryGetVariableValue returns false only on the first invocation; if the variable is
            // present at all, whatever its value, the prompt is skipped and the operation runs.
            if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                //放入状态标识，记录用户点击的按钮是“变更”还是“变更履历”
                this.getPageCache().put(ChangeResumeFormConst.ENABLE_CHANGERESUME, "true");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizchange", this);
                String confirmTip = ResManager.loadKDString("是否确认要对当前单据进行"+ChangString+"?","SrcBillChangeListPlugin_0","yem-yc-changemodel", new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                // The first invocation is always cancelled here, so the operation only runs
                // through the re-invocation in confirmCallBack or closedCallBack.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        //确认后执行变更操作
        if (evt.getCallBackId().equals("bizchange") && evt.getResult() == MessageBoxResult.Yes) {
            IListView listview = (IListView) this.getView();
            String  billDyType = listview.getListModel().getDataEntityType().getName();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            operateOption.setVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, this.getPageCache().get(ChangeResumeFormConst.ENABLE_CHANGERESUME));
            ArrayList<DynamicObject>  ChangeModellist =  ChangeModelHelper.getChangeModelListSrcBill(billDyType);
            // With more than one change model, a modal chooser for this source entity opens, and
            // its result returns through closedCallBack under action "convertop".
            if(ChangeModellist != null && ChangeModellist.size()>1) {
                //如果变更模型存在多个，弹框显示用户选择
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("yem_change_convertop");
                showParameter.setCloseCallBack(new CloseCallBack(this, "convertop"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("srcbill",billDyType);
                this.getView().showForm(showParameter);
            } else {
                String changemodeid=null;
                // With exactly one model its ID is used; with none, changemode is set to null.
                if(ChangeModellist != null && ChangeModellist.size() == 1) {
                    changemodeid = ChangeModellist.get(0).getPkValue().toString();
                }
                operateOption.setVariableValue("changemode", changemodeid);
                this.getView().invokeOperation("bizchange", operateOption);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        this.getModel().getDataEntity(true);
        // Only a non-empty result from the model chooser re-invokes bizchange, with the chosen
        // value as changemode; closing it without a result does nothing.
        if ( StringUtils.isNotEmpty(actionId) && "convertop".equals(actionId) && !ChangsUtils.isNull(returnData)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            operateOption.setVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, this.getPageCache().get(ChangeResumeFormConst.ENABLE_CHANGERESUME));
            operateOption.setVariableValue("changemode", returnData.toString());
            this.getView().invokeOperation("bizchange",operateOption);
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IListView listview = (IListView) this.getView();
        String billDyType = listview.getListModel().getDataEntityType().getName();
        String ChangString ="变更";
        if(ChangsUtils.ChangsadjustBilltype.contains(billDyType)) {
            ChangString ="调整";
        }
        FormOperate operate = (FormOperate) args.getSource();
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if (args.getOperateKey().equals("bizchange")) {
                OperationResult opRes = args.getOperationResult();
                List<Object> billPks = opRes.getSuccessPkIds();
                // Defaults to "" when the option lacks xBillEntityID. The target entity is then
                // taken from the chosen change model's "xbill" reference, e.g. model X with xbill
                // ID "yem_xorder" yields "yem_xorder".
                String xBillEntityID = operate.getOption().getVariableValue("xBillEntityID", "");
                if (!billPks.isEmpty()){
                    if (StringUtils.isEmpty(xBillEntityID)) {
                        String changemodeid= operate.getOption().getVariableValue("changemode", null);
                        DynamicObject changeModel = null;
                        if (!ChangsUtils.isNull(changemodeid)){
                            changeModel = ChangeModelHelper.getChangeModel(changemodeid);
                        }
                        if (changeModel !=null && changeModel.getDynamicObject("xbill")!=null){
                            xBillEntityID = changeModel.getDynamicObject("xbill").getString("id");
                        }
                    }
                    // For each successful source bill, finds the draft change bill created from it
                    // (SAVE status, yem_changstate not "D") and opens it in a new main tab for
                    // editing.
                    for ( Object billPk : billPks){
                        QFilter q1 = new QFilter("yem_xsourcebillid", QCP.equals, billPk);
                        QFilter q2 = new QFilter("billstatus", QCP.equals, StatusEnum.SAVE.getValue());
                        QFilter q3 = new QFilter("yem_changstate", QCP.not_equals, "D");
                        //查询源单对应的暂存状态变更单
                        DynamicObject xbill = QueryServiceHelper.queryOne(xBillEntityID, "id", new QFilter[]{q1, q2, q3});
                        BillShowParameter fsp = new BillShowParameter();
                        fsp.setFormId(xBillEntityID);
                        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        fsp.setStatus(OperationStatus.EDIT);
                        fsp.setPkId(xbill.get("id"));
                        // Passes the page cache value along so the opened change bill sees which
                        // action started it.
                        fsp.setCustomParam(ChangeResumeFormConst.ENABLE_CHANGERESUME, this.getPageCache().get(ChangeResumeFormConst.ENABLE_CHANGERESUME));
                        this.getView().showForm(fsp);
                    }

                }
            }else if (args.getOperateKey().equals("bizchangeresume")) {
                //查看变更履历
                List<Object> successbillids = args.getOperationResult().getSuccessPkIds();
                // Several successes only produce a tip; zero successes do nothing.
                if (successbillids.size() >1) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅支持单张单据查看"+ChangString+"履历，请选择1张单据。", "SrcBillChangeListPlugin_3", "yem-yc-changemodel", new Object[0]));
                } else if (successbillids.size()==1) {
                    long srcbillid= (long)successbillids.get(0);
                    QFilter qFilter1 = new QFilter("srcbillid", QCP.equals, srcbillid);
                    // Change number 0 records are excluded, so the form opens only when at least
                    // one real change was recorded.
                    QFilter qFilter2 = new QFilter("currentchangenumber", QCP.not_equals, 0);
                    DynamicObject changerecord= BusinessDataServiceHelper.loadSingleFromCache("yem_changeresume",  new QFilter[]{qFilter1, qFilter2});
                    if(changerecord !=null) {
                        FormShowParameter changeResume = new FormShowParameter();
                        changeResume.setFormId("yem_changeresumeform");
                        changeResume.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        changeResume.setStatus(OperationStatus.EDIT);
                        // Passed under the same "srcbillid" key that the change record list's
                        // setFilter reads.
                        changeResume.setCustomParam("srcbillid", srcbillid);
                        changeResume.setCustomParam("srcbillno", changerecord.get("srcbillno"));
                        this.getView().showForm(changeResume);
                    } else {
                         this.getView().showTipNotification(ResManager.loadKDString("没有实际录入"+ChangString+"数据，暂未记录变更履历信息。", "XBillChangeListPlugin_2", "yem-yc-changemodel", new Object[0]));
                    }

                }
            }
        }
    }
}
