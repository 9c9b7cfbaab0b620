/*
 * Customises the change-bill list: it hides change-state "D" rows, checks operations before they
 * run, and reacts to their results afterwards. Before submit, unsubmit, audit, unaudit or bizvalid
 * on a non-empty selection, the operation is cancelled if the bill's entity has no enabled change
 * model. Otherwise it resolves the enable-change-resume flag from the form's custom parameter,
 * then the page cache, then a default of "true", and passes it to the operation. A successful
 * audit triggers bizvalid, and a single successful bizchangeresume opens that bill's change
 * history in a new tab.
 */
package yem.wm.base.com.change.list;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.wm.base.com.change.business.ChangeModelHelper;
import yem.wm.base.com.change.common.consts.ChangeResumeFormConst;
import yem.wm.base.com.change.utils.ChangsUtils;

public class XBillChangeListPlugin  extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> listFilter =e.getQFilters();
        // The source-bill operation plugin saves its version-zero snapshot bill with change state
        // "D", so this filter keeps those snapshots out of the list.
        QFilter f = new QFilter("yem_changstate","!=", "D");
        listFilter.add(f);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String ChangString = "变更";
        // The label word inserted into every message below switches when the entity name is listed
        // in ChangsUtils.ChangsadjustBilltype.
        if(ChangsUtils.ChangsadjustBilltype.contains(this.getModel().getDataEntity().getDynamicObjectType().getName()))
        {
            ChangString = "调整";
        }
        FormOperate operate = (FormOperate) args.getSource();
        ListSelectedRowCollection listSelectRows = args.getListSelectedData();
        // An empty or null selection returns here, so the multi-row audit check further down is
        // skipped as well.
        if (this.isListSelectedDataNull(listSelectRows)) {
            return;
        }
        int selectedRows = listSelectRows.size();
        if (selectedRows > 0) {
            switch (operate.getOperateKey()) {
                case "submit":
                case "unsubmit":
                case "audit":
                case "unaudit":
                case "bizvalid":
                    // Without an enabled change model for the bill, the operation is cancelled and
                    // the enable-change-resume flag is not passed on.
                    if (!ChangsUtils.isNull(operate.getEntityId()) && !ChangeModelHelper.getChangeModel4XBill(operate.getEntityId())) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前单据没有启用的"+ChangString+"模型，请联系开发服务人员维护"+ChangString+"模型数据。", "SrcBillBizChangeOpValidator_2", "yem-yc-changemodel"));
                        args.setCancel(true);
                        // This break only leaves the switch, so the audit row-count check below
                        // still runs and may show a second tip.
                        break;
                    }
                    FormShowParameter showParameter = this.getView().getFormShowParameter();
                    // Lookup order is custom parameter, then page cache, then default; the default
                    // is written to the cache so later operations on this page reuse the same
                    // value.
                    String enableChangeResume = (String) showParameter.getCustomParam(ChangeResumeFormConst.ENABLE_CHANGERESUME);
                    if (ChangsUtils.isNull(enableChangeResume)) {
                        enableChangeResume = this.getPageCache().get(ChangeResumeFormConst.ENABLE_CHANGERESUME);
                        if (ChangsUtils.isNull(enableChangeResume)) {
                            enableChangeResume = "true";
                            this.getPageCache().put(ChangeResumeFormConst.ENABLE_CHANGERESUME, enableChangeResume);
                        }
                    }
                    // The flag travels as an operation option variable, so server-side code of the
                    // same operation can read it.
                    operate.getOption().setVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, enableChangeResume);
            }
        }
        // Counts primary keys rather than rows, for example two selected bills give two keys,
        // which cancels the audit.
        if (operate.getOperateKey().equals("audit") && !this.isListSelectedDataNull(listSelectRows) && listSelectRows.getPrimaryKeyValues().length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("当前变更单据使用的"+ChangString+"模型设置为“审核即生效”，只能选择一条记录进行审核，请重新选择。", "XBillChangeListPlugin_0", "yem-yc-changemodel"));
            args.setCancel(true);
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String ChangString = "变更";
        if(ChangsUtils.ChangsadjustBilltype.contains(this.getModel().getDataEntity().getDynamicObjectType().getName()))
        {
            ChangString = "调整";
        }
        FormOperate operate =(FormOperate)args.getSource();
        if (args.getOperationResult() != null) {
            List<Object> successbillids = args.getOperationResult().getSuccessPkIds();
            // Only a fully successful audit chains into bizvalid; a partial failure skips it.
            if ("audit".equalsIgnoreCase(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("bizvalid");
            } else if (operate.getOperateKey().equals("bizchangeresume")) {
                // More than one successful id shows a tip; zero successful ids do nothing at all.
                if (successbillids.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅支持单张单据查看"+ChangString+"履历，请选择1张单据。", "SrcBillChangeListPlugin_3", "yem-yc-changemodel"));
                } else if (successbillids.size() == 1) {
                    // The cast relies on the list's primary keys being Long values.
                    long xBillID = (Long) successbillids.get(0);
                    QFilter qFilter = new QFilter("xbillid", "=", xBillID);
                    // A change number of 0 marks the baseline resume record written by the
                    // source-bill plugin, so that record cannot open the history form.
                    QFilter qFilter2 = new QFilter("currentchangenumber","!=", 0);
                    DynamicObject changerecord = BusinessDataServiceHelper.loadSingleFromCache("yem_changeresume", new QFilter[]{qFilter,qFilter2});
                    if (changerecord != null) {
                        FormShowParameter changeResume = new FormShowParameter();
                        changeResume.setFormId("yem_changeresumeform");
                        changeResume.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        changeResume.setStatus(OperationStatus.EDIT);
                        changeResume.setCustomParam("srcbillid", changerecord.get("srcbillid"));
                        changeResume.setCustomParam("srcbillno", changerecord.get("srcbillno"));
                        changeResume.setCustomParam("xbillid", xBillID);
                        this.getView().showForm(changeResume);
                    } else {
                        // Reached when the bill has only the baseline record or no resume record
                        // at all.
                        this.getView().showTipNotification(ResManager.loadKDString("没有实际录入"+ChangString+"数据，暂未记录变更履历信息。", "XBillChangeListPlugin_2", "yem-yc-changemodel"));
                    }
                }
            }
        }
    }
    private boolean isListSelectedDataNull(ListSelectedRowCollection listSelectRows) {
        // Treats both null and an empty collection as "nothing selected".
        return listSelectRows == null || listSelectRows.size() < 1;
    }
}
