/*
 * List version of the blacklist flow for driver records. After a successful yem_blacklist or
 * yem_cancelblack operation it opens yem_lg_blacklist as a modal dialog, passing the ids that
 * succeeded. On close it loads those records, stamps status and the returned values, saves them
 * and refreshes the list. The dialog must send back the ids under data together with the field
 * values; the CloseCallBack action id chooses the branch.
 */
package yem.wm.lg.trade.drivermanagea.list;

import java.util.HashMap;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

public class DriverManageaListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // Without an operation result there is nothing to react to.
        if (operationResult == null) {
            return;
        }
        boolean success = operationResult.isSuccess();
        if (success) {
            // Only ids that passed the operation go to the dialog; with three rows selected and
            // one failing, two ids are passed.
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            switch (operateKey) {
                case "yem_blacklist"://记录黑名单
                    dialogbox("yem_lg_blacklist", "yem_blacklist", successPkIds, "黑名单");
                    break;
                case "yem_cancelblack"://取消黑名单
                    dialogbox("yem_lg_blacklist", "yem_cancelblack", successPkIds, "取消黑名单");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        Object returnData = closedCallBackEvent.getReturnData();
        HashMap<String,Object> values=(HashMap<String,Object>)returnData;
        // A null return ends the callback with no load, save or refresh.
        if (null == values){
            return;
        }
        // Reads back the ids under data and casts them to List<Long>, so the dialog must return
        // the list it was given.
        List<Long> data = (List<Long>)values.get("data");
        // Builds the select field list for yem_lg_drivermanagea so the loaded records carry the
        // fields needed for saving.
        String selectfields = DynamicObjectUtil.getSelectfields("yem_lg_drivermanagea", false);
        QFilter qFilter = new QFilter("id", "in", data);

        DynamicObject[] yemLgDrivermanageas = BusinessDataServiceHelper.load("yem_lg_drivermanagea",selectfields,qFilter.toArray());

        for (DynamicObject yemLgDrivermanagea : yemLgDrivermanageas) {
        // Every loaded record receives the same returned values, and a success notification is
        // shown once for each record.
        if("yem_blacklist".equals(actionId) && null != closedCallBackEvent.getReturnData()){
            yemLgDrivermanagea.set("yem_status","B");
            yemLgDrivermanagea.set("yem_recordblacklist",values.get("yem_recordblacklist"));
            yemLgDrivermanagea.set("yem_recordblackdate",values.get("yem_recordblackdate"));
            getView().showSuccessNotification("记录黑名单成功！");
        }else if("yem_cancelblack".equals(actionId) && null != closedCallBackEvent.getReturnData()){
                // Cancelling sets status C and fills the cancel fields instead of the record
                // fields.
                yemLgDrivermanagea.set("yem_status","C");
                yemLgDrivermanagea.set("yem_cancelblacklist",values.get("yem_cancelblacklist"));
                yemLgDrivermanagea.set("yem_cancelblackdate",values.get("yem_cancelblackdate"));
                getView().showSuccessNotification("取消黑名单成功！");
        }
        }
        // Saves all loaded records in one call, whichever branch ran.
        SaveServiceHelper.save(yemLgDrivermanageas);
        // Runs the refresh operation with the options from YEM.getOptionNoMsg so the list shows
        // the saved status.
        getView().invokeOperation("refresh", YEM.getOptionNoMsg());
    }



    /**
     * 弹窗
     *
     * @param dynamicform 生成的弹窗映射
     * @param button      传的值
     * @param dynamicname 弹窗名称
     */
    private void dialogbox(String dynamicform, String button, List<Object> successPkIds, String dynamicname) {
        //声明一个form表单的显示页面属性对象
        FormShowParameter showParameter = new FormShowParameter();
        //设置页面的标题
        showParameter.setCaption(dynamicname);
        //设置页面的状态 新增
        showParameter.setStatus(OperationStatus.ADDNEW);
        //设置页面打开的方式 模式窗口
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(new HashMap<String, Object>() {
            {
                put("button", button);
                // data carries the successful ids, which closedCallBack expects back in the return
                // data.
                put("data", successPkIds);
            }
        });
        //设置页面的标志
        showParameter.setFormId(dynamicform);
        //设置页面的返回监听
        showParameter.setCloseCallBack(new CloseCallBack(this, button));
        getView().showForm(showParameter);
    }
}
