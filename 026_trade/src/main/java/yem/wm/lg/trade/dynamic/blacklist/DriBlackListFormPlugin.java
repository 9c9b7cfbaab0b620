/*
 * A dialog either records or cancels a blacklist entry and returns the result to the view that
 * opened it. The custom parameter "button" picks the mode. In record mode the cancel fields are
 * hidden and the record date defaults to now; cancel mode does the reverse. OK builds a map with a
 * status code, the reason, the date and the caller's "data" parameter, sends it back to the parent
 * view and closes. A missing reason shows an error and keeps the dialog open.
 */
package yem.wm.lg.trade.dynamic.blacklist;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.utils.YEM;

public class DriBlackListFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both button keys must be registered here, or click is never called for them.
        super.addClickListeners("btncancel","btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> map = showParameter.getCustomParams();
        // Any value other than the two mode keys leaves every field visible and sets no default
        // date.
        String button = (String)map.get("button");
        if("yem_blacklist".equals(button)) {
            //只显示记录黑名单信息
            this.getView().setVisible(false, new String[]{"yem_cancelblacklist"});
            this.getView().setVisible(false, new String[]{"yem_cancelblacklistdate"});
            // Stamps the current date and time as a default the user can still change.
            getView().getModel().setValue("yem_recordblacklistdate",new Date());
        }else if("yem_cancelblack".equals(button)){
            this.getView().setVisible(false, new String[]{"yem_recordblacklist"});
            this.getView().setVisible(false, new String[]{"yem_recordblacklistdate"});
            getView().getModel().setValue("yem_cancelblacklistdate",new Date());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        getView().getParentView().getModel();
        IDataModel model = getView().getModel();
        Button bt = (Button)evt.getSource();
        switch (bt.getKey()){
            case "btnok":
                HashMap<String, Object> hashMap = new HashMap<>();
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                Map<String, Object> map = showParameter.getCustomParams();
                // The mode is read again from the same parameters, so OK returns the fields that
                // afterCreateNewData left visible.
                String button = (String)map.get("button");
                Object data = map.get("data");
                Object value = null;
                if("yem_blacklist".equals(button)) {
                    // Status "B" marks a record request and "C" a cancel request.
                    hashMap.put("yem_status","B");
                    // The caller's "data" parameter goes back under the same key.
                    hashMap.put("data",data);
                    value = model.getValue("yem_recordblacklist");
                    hashMap.put("yem_recordblacklist",value);
                    hashMap.put("yem_recordblackdate",model.getValue("yem_recordblacklistdate"));
                }else if("yem_cancelblack".equals(button)){
                    hashMap.put("yem_status","C");
                    hashMap.put("data",data);
                    value = model.getValue("yem_cancelblacklist");
                    hashMap.put("yem_cancelblacklist",value);
                    hashMap.put("yem_cancelblackdate",model.getValue("yem_cancelblacklistdate"));
                }
                // value stays null when the mode matches neither key, so that case also returns
                // here without closing.
                if(YEM.isEmpty(value)){
                    if("yem_blacklist".equals(button)){
                        this.getView().showErrorNotification("请先填写记录黑名单原因");
                        return;
                   }else if("yem_cancelblack".equals(button)){
                        this.getView().showErrorNotification("请先填写取消黑名单原因");
                        return;
                    }
                    return;
                }
                // Only reached once a reason has been entered.
                this.getView().returnDataToParent(hashMap);
                this.getView().close();
                break;
            case "btncancel":
                // Closes without returning any data to the parent.
                this.getView().close();
                break;
        }
    }

}
