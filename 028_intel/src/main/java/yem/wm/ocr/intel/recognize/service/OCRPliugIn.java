/*
 * Applies a recognition result that is held as JSON text in the record's yem_json_tag field,
 * copying its customs-number entry into a yem_entryid field. setModelValue writes the value into a
 * child page that is already open. setDateValue instead builds a new record of the entity type the
 * record names and saves it.
 */
package yem.wm.ocr.intel.recognize.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.YEM;

public class OCRPliugIn implements IOCRExtPlugIn {


    @Override
    public void setModelValue(IFormView view, IDataModel model, String pageId, DynamicObject dataEntity) {
        // The interface defaults are empty, so this call adds no behaviour.
        IOCRExtPlugIn.super.setModelValue(view, model, pageId, dataEntity);
        IFormView pageview = view.getView(pageId);
        IDataModel pageModel = pageview.getModel();

        String yem_json = dataEntity.getString("yem_json_tag");
        JSONObject obj = JSON.parseObject(yem_json);
        //海关编号
        String customsNo = obj.getString("海关编号");

        pageModel.setValue("yem_entryid", customsNo);


        // Sends the child page's pending changes through the parent view so the new value reaches
        // the client.
        view.sendFormAction(pageview);
    }

    /**
     * 处理识别结果
     */
    @Override
    public void setDateValue(IFormView view, DynamicObject dataEntity) {
        IOCRExtPlugIn.super.setDateValue(view, dataEntity);

        String yem_json = dataEntity.getString("yem_json_tag");
        JSONObject obj = JSON.parseObject(yem_json);
        //通过配置的单据标识，进行动态加载模型数据
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(dataEntity.getString("yem_associated.number"));

        String customsNo = obj.getString("海关编号");

        dynamicObject.set("yem_entryid", customsNo);


        OperationResult operateResult = OperationServiceHelper.executeOperate("save", dynamicObject.getDynamicObjectType().getName(), new DynamicObject[]{dynamicObject}, OperateOption.create());

        // On failure the operation's messages are shown as an error notification; success shows
        // nothing.
        if (!operateResult.isSuccess()) {
            String opMsg = YEM.getOpMsg(operateResult);
            view.showErrorNotification(opMsg);
            return;
        }
    }
}
