/*
 * Embeds chat panels into a container while the form binds its data. For each bill number in the
 * custom parameter "billno", it loads the matching chat detail records oldest first. Each record
 * gets a new flex panel in the "yem_dataembed" container, and a "yem_pc_chat" form opens in view
 * mode inside that panel. The "istrue" parameter switches the query from a chat-type filter to
 * imported records only. When at most one bill number was passed, the parent view is asked to run
 * the "yem_focus" client callback with its "yem_timespent" value.
 */
package yem.wm.pc.common.moudle.require.form;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.YEM;

public class PcDynamicFlexFormPlugin extends AbstractFormPlugin  implements Plugin {
    /**
     * Entity queried for chat records; every loaded row becomes one embedded panel.
     */
    public static final String CHATDETAILS = "yem_pc_chatdetails";
    /**
     * Key of the container control on this form that receives the generated panels.
     */
    public static final String FLEXNAME = "yem_dataembed";

    /**
     * 绑定数据前事件
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParas = showParameter.getCustomParams();
        Container dataflex = this.getView().getControl(FLEXNAME);

        //来源单据id集合
        JSONArray idSet = (JSONArray) customParas.get("billno");
        //先根据单号获取聊天记录 构建聊天面板
        //获取高级FlexPanelAp
        //拼皮container  循环创建聊天面板并放入到这个容器中
        Boolean istrue = false;
        // Any non-empty "istrue" value switches to imported-only mode, not only true; the chat
        // window plugin puts true here when its second tab is selected.
        if (YEM.isNotEmpty(customParas.get("istrue"))) {
            istrue = true;
        }
        // One pass per bill number, appending to the same container, so panels follow bill order
        // and, within a bill, creation order.
        for (int i = 0; i < idSet.size(); i++) {
            String billno = idSet.getString(i);
            // Records are matched on yem_purchasecode equal to the bill number string.
            QFilter filter = new QFilter("yem_purchasecode", "=", billno);
            //默认查询 不是全部显示
            DynamicObject[] load = null;
            if (!istrue) {
                //获取是在计划标识查询还是在项目
                Object chatDetailType = customParas.get("yem_chatdetailtype");
                // A passed chat detail type restricts results to that type; without one, every
                // type except "B" is shown.
                if (YEM.isNotEmpty(chatDetailType)) {
                    filter.and("yem_chatdetailtype", "=", chatDetailType.toString());
                } else {
                    filter.and("yem_chatdetailtype", "!=", "B");
                }
                // Only the three fields are loaded, sorted by creation time ascending, so index 0
                // is the oldest record of this bill.
                load = BusinessDataServiceHelper.load(CHATDETAILS, "yem_specifics,creator,createtime", filter.toArray(),
                        "createtime asc");
            } else {
                // Imported-only mode ignores the chat detail type and keeps only records whose
                // yem_isimport is true.
                filter.and("yem_isimport", "=", true);
                load = BusinessDataServiceHelper.load(CHATDETAILS, "yem_specifics,creator,createtime", filter.toArray(),
                        "createtime asc");

            }

            ArrayList<String> objects = new ArrayList<>();
            for (int j = 0; j < load.length; j++) {
                Map<String, Object> maps = new HashMap<>(16);
                maps.put("id", load[j].getPkValue());
                // j restarts at 0 for each bill, so flag is false only for each bill's first
                // record; three records give false, true, true. The map goes to the chat form as
                // its custom parameters.
                if (j != 0) {
                    maps.put("flag", true);
                } else {
                    maps.put("flag", false);
                }

                //把flexpanel 的id设置为行id;
                String flexKey = "flex" + load[j].getPkValue().toString();
                // Grow and shrink of 0 keep each panel at its own size instead of stretching or
                // squeezing within the container.
                FlexPanelAp flex = new FlexPanelAp();
                flex.setGrow(0);
                flex.setShrink(0);
                // "flex" plus the primary key gives one key per record, and the chat form is later
                // opened into that key, so the panel must be added first.
                flex.setKey(flexKey);
                //放入到控件中
                dataflex.addControls(Arrays.asList(flex.createControl()));
                objects.add(flexKey);
                //创建完回话后 打开聊天子表单
                openTargetInContainerBill(this.getView(), "yem_pc_chat", flexKey, maps);
            }
        }
        //单据数不超过1时 回调父页面
        if (idSet.size() <= 1) {
            // Runs once after all panels exist. With zero or one bill it reads yem_timespent from
            // the parent model, which must hold an Integer or null for the cast.
            IFormView parentView = this.getView().getParentView();
            Integer timeSpent = (Integer) parentView.getModel().getValue("yem_timespent");
            parentView.addClientCallBack("yem_focus", timeSpent);
            // The callback was queued on the parent view, so its actions have to be pushed to the
            // client from this request.
            this.getView().sendFormAction(parentView);

        }
    }

    /**
     * 建立新数据后事件线程
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * container 中打开页面
     *
     * @param view
     * @param formId
     * @param targetKey
     * @param maps
     */
    public static void openTargetInContainerBill(IFormView view, String formId, String targetKey, Map<String, Object> maps) {
        // Always view status, shown inside the container named by targetKey, with no inline style.
        openTargetBill(view, maps, formId, targetKey, OperationStatus.VIEW, ShowType.InContainer, null);
    }

    /**
     * 打开窗体
     *
     * @param view
     * @param formId
     * @param maps
     * @param targetKey
     * @param status
     * @param showType
     * @param styleCss
     */
    public static void openTargetBill(IFormView view, Map<String, Object> maps, String formId, String targetKey,
                                       OperationStatus status, ShowType showType, StyleCss styleCss) {
        // Status, show type and form id are always set; target key, custom params and style are
        // set only when given, so empty values keep the parameter's defaults.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(status);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setFormId(formId);
        if (YEM.isNotEmpty(targetKey)) {
            showParameter.getOpenStyle().setTargetKey(targetKey);
        }
        if (YEM.isNotEmpty(maps)) {
            showParameter.setCustomParams(maps);
        }
        if (styleCss != null) {
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        }
        // Shown through the given view, so the new form opens as that view's child.
        view.showForm(showParameter);
    }

}
