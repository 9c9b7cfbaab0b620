// Stand-in for the host platform: a form's view (controls, messages, opened forms, operations).
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    String getPageId();

    String getEntityId();

    String getFormId();

    <T extends FormShowParameter> T getFormShowParameter();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IPageCache getPageCache();

    <T> T getService(Class<T> clazz);

    void setVisible(Boolean visible, String... keys);

    void setVisible(Boolean visible, int row, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(kd.bos.bill.OperationStatus status);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer delay);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer delay);

    void showErrMessage(String msg, String title);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> btnNames);

    void showOperationResult(OperationResult result);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    Object getReturnData();

    void close();

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateView(String key, int row, int parentRow);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    OperationResult invokeOperation(String opKey);

    OperationResult invokeOperation(String opKey, OperateOption option);

    void sendFormAction(IFormView view);

    void addClientCallBack(String name);

    void addClientCallBack(String name, int milliseconds);

    void openUrl(String url);

    void setFormTitle(LocaleString title);

    void download(String url);

    void activate();

    void cacheFormShowParameter();
}
