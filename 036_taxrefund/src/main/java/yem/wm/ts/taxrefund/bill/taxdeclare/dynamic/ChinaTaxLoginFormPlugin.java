/*
 * Leads a user through a multi-step tax account login whose current step lives in the form's page
 * cache under "step". A null step means the first screen with account and password, "1" adds the
 * SMS code, "2" asks for a role, and "0" means the login succeeded. Each "exec" or "send_code"
 * operation sends the form fields and the current step to ApiCall.chinaTaxLogin. The stepCode in
 * the reply is stored through updateStep, which sets the label and then calls hiddenByStep to
 * change which fields are required, shown or locked. SMS sending is blocked for one minute per
 * page by a flag in a distributed cache.
 */
package yem.wm.ts.taxrefund.bill.taxdeclare.dynamic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.utils.YEM;
import yem.wm.customs.common.utils.ComboItemUtils;
import yem.wm.ts.conmmon.webapi.constant.ChinaTaxLoginRoleEnum;
import yem.wm.ts.taxrefund.webapi.ApiCall;
import yem.wm.ts.taxrefund.webapi.declaration.taxlogin.ChinaTaxLoginReqVO;

/**
 * @Description：税务账号登录
 */

public class ChinaTaxLoginFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 初次登录
        Label label = (Label)this.getControl("yem_step");//操作步骤

        label.setText("登录");
        // The first "exec" call therefore goes out with a null step, which stands for the initial
        // password login.
        this.setStep(null);

        hiddenByStep();
    }
    /**
     * @Description： 按步骤控制字段显示
     */

    private void hiddenByStep() {
        IFormView view = this.getView();

        TextEdit account = (TextEdit)this.getControl("yem_account");//纳税人识别号、手机号

        TextEdit password = (TextEdit)this.getControl("yem_password");//密码

        TextEdit smscode = (TextEdit)this.getControl("yem_smscode");//短信验证码

        ComboEdit role = (ComboEdit)this.getControl("yem_role");//温馨提示：多个身份请选择其中一个

        Container sms = (Container)this.getControl("yem_smsflex");//短信验证码容器

        Button sendcodeBtn = (Button)this.getControl("yem_sendcode");//短信验证码

        // Each branch only adds restrictions. Fields hidden or locked in an earlier step stay that
        // way, because nothing here shows or enables them again, except the SMS container, which
        // step "1" makes visible.
        if (this.getStep() == null) {
            account.setMustInput(true);
            password.setMustInput(true);
            view.setVisible(false, new String[]{sms.getKey(),role.getKey()});
        } else if ("1".equals(this.getStep())) {
            smscode.setMustInput(true);
            // Once an SMS code is expected, account and password are locked so the code is checked
            // against the same credentials.
            view.setEnable(false, new String[]{account.getKey(),password.getKey()});
            view.setVisible(true, new String[]{sms.getKey()});
        } else if ("2".equals(this.getStep())) {
            role.setMustInput(true);
            view.setVisible(true, new String[]{role.getKey()});
            view.setEnable(false, new String[]{sms.getKey(),sendcodeBtn.getKey()});
        }
    }

    /**
     * @Description： 更新步骤
     */

    private void updateStep(String step) {
        Label label = (Label)this.getControl("yem_step");//操作步骤

        // A step outside "0" to "2", such as "3", leaves the label text unchanged but is still
        // stored, and hiddenByStep then changes no fields.
        switch (step) {
            case "0":
                label.setText("登录成功！");
                break;
            case "1":
                label.setText("请输入短信验证码！");
                break;
            case "2":
                label.setText("请选择责任人！");
                break;
        }
        this.setStep(step);
        hiddenByStep();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // This cache is distributed and sessionless, so the "sent" flag is keyed by this form's page.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("tr_sendsms");//短信发送缓存
        String operateKey = e.getOperateKey();

        IFormView view = this.getView();

        //登录、短信验证码验证
        if ("exec".equals(operateKey)) {
            JSONObject response = null;

            try {
                // The step read here is the one stored before this call, so the server sees which
                // stage the user is answering.
                response = ApiCall.chinaTaxLogin(this.collectFormData(),this.getStep());
            } catch (Exception ex) {
                throw new KDBizException("接口调用异常：" + ex.getMessage());
            }
            //步骤更新
            if (response.containsKey("stepCode")){
                updateStep(response.getString("stepCode"));
            }else if (response.containsKey("code")){
                String code = response.getString("code");
                if (response.containsKey("message")) {
                    String message = response.getString("message");
                    view.showErrorNotification("登录失败：" +code+" "+ message);
                    return;
                }
            }
            //登录成功提示
            if("0".equals(this.getStep())){
                view.showSuccessNotification("登录成功！");
                view.close();
            }
            if("2".equals(this.getStep()) && response.containsKey("relation")){
                String relationStr = response.getString("relation");
                Set<String> codeSet = new HashSet<>();
                // relation is a JSON array string. Each element's zrrlx value is collected into a
                // set, so a repeated role such as two entries with the same value counts once.
                JSONArray jsonArray = JSON.parseArray(relationStr);
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String role = jsonObject.getString("zrrlx");
                    if(role!=null){
                        codeSet.add(role);
                    }
                }

                Map<String, String> map = ChinaTaxLoginRoleEnum.map();
                // The role enum map is cut down to the returned codes and then inverted, so the
                // combo map is keyed by the enum's value; two kept entries with the same value
                // would make toMap throw IllegalStateException.
                map = map.entrySet().stream()
                        .filter(entry -> codeSet.contains(entry.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

                ComboEdit role = (ComboEdit)this.getControl("yem_role");//温馨提示：多个身份请选择其中一个
                role.setComboItems(ComboItemUtils.buildEntryComboItems(map));
                view.showSuccessNotification("请选择身份类型！");
            }

        }
        //发送短信验证码
        if ("send_code".equals(operateKey)) {
            // Because the cache is shared, the page id keeps one open login form's throttle from
            // blocking another.
            String sentKey = "sent_" + view.getPageId();
            String sent = cache.get(sentKey);
            if(YEM.isNotEmpty(sent) && "1".equals(sent)){
                view.showSuccessNotification("已发送，60秒之后可重新发送！");
                return;
            }
            // The step is set to "1" before the call, so the request asks for an SMS and the code
            // field appears even if the call then fails.
            updateStep("1");
            JSONObject response;
            try {
                response = ApiCall.chinaTaxLogin(collectFormData(),this.getStep());
            } catch (Exception ex) {
                throw new KDBizException("接口调用异常：" + ex.getMessage());
            }
            //步骤更新
            if (response.containsKey("stepCode")){
                updateStep(response.getString("stepCode"));
            }
            // The one-minute flag is written only when the server answers with stepCode "3", so a
            // failed send can be retried at once.
            if("3".equals(this.getStep())){
                view.showSuccessNotification("已发送验证码！");
                cache.put(sentKey,"1",1, TimeUnit.MINUTES);
            }
        }

    }

    private ChinaTaxLoginReqVO collectFormData() {
        IDataModel model = this.getModel();
        String account = (String)model.getValue("yem_account");
        String password = (String)model.getValue("yem_password");
        String smscode = (String)model.getValue("yem_smscode");
        String role = (String)model.getValue("yem_role");

        // Only the four form fields are filled in; the first and last constructor arguments are
        // passed as null.
        return new ChinaTaxLoginReqVO(null, account, password, smscode, role, null);
    }

    /**
     * @Description：缓存当前步骤
     */

    private void setStep(String step){
        // The page cache is bound to this view, so the step survives between operations on the
        // same open form.
        IFormView view = this.getView();
        IPageCache cache = view.getPageCache();
        cache.put("step", step);
    }

    private String getStep(){
        IFormView view = this.getView();
        IPageCache cache = view.getPageCache();
        return cache.get("step");
    }
}
