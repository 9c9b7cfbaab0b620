/*
 * Offers a QR-code login to the tax service. When the form opens, checkIsLogin asks ApiCall
 * whether a recent login exists. If so, the relogin panel is shown instead of the QR picture;
 * otherwise refreshQrCode fetches a new image into the yem_picture field. Button operations then
 * confirm the login status, reload the code, or switch from the relogin panel back to a fresh QR
 * code. Any failure of an ApiCall method becomes a KDBizException with a fixed message, so the
 * cause's message is not shown to the user.
 */
package yem.wm.ts.taxrefund.bill.taxdeclare.dynamic;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import yem.wm.ts.taxrefund.webapi.ApiCall;

/**
 * @Description：税务二维码登录
 */

public class ChinaTaxQrCodeLoginFormPlugin extends AbstractFormPlugin {
    private final static Log log = LogFactory.getLog(ChinaTaxQrCodeLoginFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();

        //检查近期是否登录过
        if(!checkIsLogin()){
             this.refreshQrCode();
        }else {
            view.setVisible(true, new String[]{"yem_reloginflex"});
            view.setVisible(false, new String[]{"yem_picture"});
        }

    }

    /**
     * @Description: 加载二维码
     */

    private void refreshQrCode() {

        IDataModel model = this.getModel();
        IFormView view = this.getView();

        String image = null;
        try {
            image = ApiCall.chinaTaxQrCodeLogin();
        } catch (Exception ex) {
            throw new KDBizException("获取登录二维码失败！");
        }
        // Storing the image in the model field alone does not repaint it; updateView pushes the
        // new value to the client.
        model.setValue("yem_picture", image);
        view.setVisible(false, new String[]{"yem_reloginflex"});
        view.setVisible(true, new String[]{"yem_picture"});
        view.updateView("yem_picture");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        IFormView view = this.getView();

        String operateKey = e.getOperateKey();

        //确认登录状态
        if ("btnok".equals(operateKey)) {
            boolean isLogin;
            try {
                // This is a live status check, separate from queryLoginStatus used on opening, and
                // it runs only when the user confirms.
                isLogin = ApiCall.checkLoginStatus();
            } catch (Exception ex) {
                throw new KDBizException("接口调用异常");
            }
            if (isLogin) {
                view.showSuccessNotification("登录成功！");
                view.close();
            } else {
                view.showErrorNotification("未登录！");
            }
        }
        //刷新
        if ("refresh".equals(operateKey)) {
            // Each refresh asks the server for a new code, so a code already shown may no longer
            // be the one to scan.
            this.refreshQrCode();
            view.showSuccessNotification("二维码已刷新！");
        }
        //再次登录
        if ("yem_relogin".equals(operateKey)) {

            view.setVisible(false, new String[]{"yem_reloginflex"});
            view.setVisible(true, new String[]{"yem_picture"});

            this.refreshQrCode();
        }
    }

    /**
     * @Description: 查看最近是否登录过
     */

    private boolean checkIsLogin() {
        JSONObject response = null;
        try {
            response = ApiCall.queryLoginStatus();
        } catch (Exception ex) {
            throw new KDBizException("接口调用异常");
        }
        // A reply counts as a recent login when its code is "0000" or when it carries a login_type
        // key, whatever its code is.
        if (response.containsKey("code") && "0000".equals(response.getString("code"))) {
            return true;
        }
        if(response.containsKey("login_type")){
            return true;
        }
        return false;
    }

}
