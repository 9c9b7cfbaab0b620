/*
 * Hosts a tab control whose pages embed the dynamic chat panel form. On "afterShowSlideBill" it
 * opens yem_pc_dynamicflex in the first tab with the event's params and caches those params as
 * JSON in the page cache. Selecting a tab reopens that form in the chosen tab from the cached
 * params, and the second tab adds "istrue". On "sideslippingFlex" it puts a blank form in the
 * first tab and refreshes the page named by pageId.
 */
package yem.wm.pc.common.moudle.require.form;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.YEM;

/**
 * @description 采购申请聊天窗口
 */
public class PcPlantChatFormPlugin extends AbstractFormPlugin implements Plugin, TabSelectListener {
    /**
     * 子表单标识符
     */
    private static final String TAB_CLAER = "yem_tabpageap";
    /**
     * Tab page keys also serve as target keys for the forms embedded in them.
     */
    private static final String TAB_IMPORTANT = "yem_tabpageap1";
    private static final String PAGE_PSSCDYNAMIC = "yem_pc_dynamicflex";
    private static final String PAGE_BLANKFLEX = "yem_pc_blankflex";

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //给当前的tabap类 主要用户重选
        Tab tab = this.getView().getControl("yem_tabap");
        // Without this registration tabSelected would never be called for "yem_tabap".
        tab.addTabSelectListener(this);
    }


    /**
     * 自定义事件
     *
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String evtParams = e.getEventArgs();

        IPageCache pageCache = this.getView().getPageCache();

        if (null != evtParams && "afterShowSlideBill".equals(e.getKey())) {

            // /转换成map
            Map<String, Object> evtParamsMap = SerializationUtils.fromJsonString(evtParams, Map.class);
            Map<String, Object> params = (Map<String, Object>) evtParamsMap.get("params");

            Object billnoValue = params.get("billno");
            String pkId = billnoValue == null ? null : String.valueOf(billnoValue);
            // Only billno is required; without it nothing is shown or cached, so a later tab
            // switch reuses whatever params were cached before.
            if (null == pkId) {
                return;
            }

            showForm(params, PAGE_PSSCDYNAMIC, TAB_CLAER);
            String jsonString = JSON.toJSONString(params);
            // Cached so that tabSelected can reopen the panel form with the same params.
            pageCache.put("params", jsonString);
        } else if (null != evtParams && "sideslippingFlex".equals(e.getKey())) {
            // The first tab is cleared by embedding a blank form with empty params.
            showForm(new HashMap<>(16), PAGE_BLANKFLEX, TAB_CLAER);
            Map<String, Object> evtParamsMap = SerializationUtils.fromJsonString(evtParams, Map.class);
            Map<String, Object> params = (Map<String, Object>) evtParamsMap.get("params");
            String pageId = (String) params.get("pageId");
            if (YEM.isNotEmpty(pageId)) {
                // pageId names another page in the session; its "refresh" operation runs, and
                // sendFormAction pushes the resulting actions to the client.
                IFormView view = this.getView().getView(pageId);
                view.invokeOperation("refresh");
                this.getView().sendFormAction(view);

            }
        }
    }

    /**
     * Always view status, embedded in the container whose key is tarkKey.
     */
    private void showForm(Map<String, Object> map, String showFormKey, String tarkKey) {
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setFormId(showFormKey);
        showParameter.getOpenStyle().setTargetKey(tarkKey);
        showParameter.setCustomParams(map);
        view.showForm(showParameter);
    }

    /**
     * 前端返回结果
     *
     * @param e
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String name = e.getName();
        switch (name) {
            // The "yem_focus" callback is accepted and ignored.
            case "yem_focus": {

                return;
            }
        }

    }

    /**
     * 标签页切换事件
     *
     * @param tabSelectEvent TabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        IPageCache pageCache = this.getView().getPageCache();
        String params = pageCache.get("params");
        Map<String, Object> mapParams = (Map<String, Object>) SerializationUtils.fromJsonString(params, Map.class);
        // When the cache yields no map, an empty one is used, so the panel form opens without a
        // bill list.
        if (mapParams == null) {
            mapParams = new HashMap<>(16);
        }
        switch (tabKey) {
            case TAB_CLAER:
                showForm(mapParams, PAGE_PSSCDYNAMIC, TAB_CLAER);
                break;
            case TAB_IMPORTANT:
                // Set only on this in-memory map, not in the cache, so returning to the first tab
                // shows the normal, unflagged query.
                mapParams.put("istrue", true);
                showForm(mapParams, PAGE_PSSCDYNAMIC, TAB_IMPORTANT);
                break;
            default:

        }
    }
}
