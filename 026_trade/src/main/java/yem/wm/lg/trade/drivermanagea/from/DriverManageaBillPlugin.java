/*
 * On a driver bill form, opens the modal yem_lg_blacklist dialog after a successful yem_blacklist
 * or yem_cancelblack operation and, when it closes, writes the returned values into the current
 * bill model. The operation key doubles as the callback action id, which closedCallBack uses to
 * pick the status: B with the record fields, or C with the cancel fields. Changes go to the model
 * only; nothing here saves them.
 */
package yem.wm.lg.trade.drivermanagea.from;

import java.util.HashMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

public class DriverManageaBillPlugin extends AbstractBillPlugIn {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        //当前操作标识
        String operateKey = e.getOperateKey();
        //获取当前单据数据包
        getModel().getDataEntity();
        OperationResult operationResult = e.getOperationResult();
        // Without an operation result there is nothing to react to.
        if(operationResult == null){
            return ;
        }
        //成功
        boolean success = operationResult.isSuccess();
        // The dialog opens only when the operation succeeded; a failed operation leaves the form
        // unchanged.
        if(success){
        switch (operateKey){
            case "yem_blacklist"://记录黑名单
                dialogbox("yem_lg_blacklist","yem_blacklist","黑名单");
                break;
            case "yem_cancelblack"://取消黑名单
                dialogbox("yem_lg_blacklist","yem_cancelblack","取消黑名单");

                break;
            default:
                break;
        }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        IDataModel model = getModel();
        Object returnData = closedCallBackEvent.getReturnData();
        // The return data is expected to be a HashMap whose keys match the bill fields written
        // below.
        HashMap<String,Object> values = (HashMap<String,Object>)returnData;
        String actionId = closedCallBackEvent.getActionId();
        // When the dialog returns no data, neither branch runs and the bill stays unchanged.
        if("yem_blacklist".equals(actionId) && null != closedCallBackEvent.getReturnData()){
            model.setValue("yem_status","B");
            model.setValue("yem_recordblacklist",values.get("yem_recordblacklist"));
            model.setValue("yem_recordblackdate",values.get("yem_recordblackdate"));
        }else if("yem_cancelblack".equals(actionId) && null != closedCallBackEvent.getReturnData()) {
            model.setValue("yem_status","C");
            model.setValue("yem_cancelblacklist",values.get("yem_cancelblacklist"));
            model.setValue("yem_cancelblackdate",values.get("yem_cancelblackdate"));
        }
    }

    /**
     * 弹窗
     * @param dynamicform 生成的弹窗映射
     * @param button 传的值
     * @param dynamicname 弹窗名称
     */
    private void dialogbox(String dynamicform,String button,String dynamicname) {
        //声明一个form表单的显示页面属性对象
        FormShowParameter showParameter = new FormShowParameter();

        //设置页面的标题
        showParameter.setCaption(dynamicname);
        //设置页面的状态 新增
        showParameter.setStatus(OperationStatus.ADDNEW);
        //设置页面打开的方式 模式窗口
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(new HashMap<String, Object>(){
            {
                // button tells the dialog which mode to work in; data is passed as 0L here,
                // whereas the list plugin passes the ids of the rows to update.
                put("button",button);
                put("data",0L);
            }
        });
        //设置页面的标志
        showParameter.setFormId(dynamicform);
        //设置页面的返回监听
        showParameter.setCloseCallBack(new CloseCallBack(this,button));
        getView().showForm(showParameter);
    }

}
