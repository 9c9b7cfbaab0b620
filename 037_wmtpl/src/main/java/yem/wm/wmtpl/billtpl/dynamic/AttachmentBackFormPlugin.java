/*
 * A dialog that gathers uploaded files in its attachment panel and, on OK, passes them to the
 * parent bill's attachment panel. upload appends each uploaded file descriptor to a JSON list kept
 * in the page cache under "attach". When btnok is clicked, that list is read back and each file's
 * name is replaced by the name currently shown in the panel, matched by uid. A map from attachment
 * id to attachment type is built from the yem_attachmentinfo_e rows, and both are handed to
 * AccessoryToolsUtil.uploadAttachments for the parent. The parent is then notified and refreshed,
 * and the dialog closes.
 */
package yem.wm.wmtpl.billtpl.dynamic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.module.attach.util.AccessoryToolsUtil;
import yem.base.common.utils.YEM;

/**
 * @描述: 附件回填窗口插件
 */
public class AttachmentBackFormPlugin extends AbstractFormPlugin implements UploadListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations, neither the OK click nor the panel's uploads would reach
        // this plugin.
        String[] controlName = {"btnok"};
        this.addClickListeners(controlName);

        // 附件控件注册监听事件
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("yem_attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    /**
     * @param evt 按钮点击参数
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IFormView view = this.getView();
        switch (key) {
            case "btnok":
                // 用附件面板中的名称更新缓存的附件，再回填到父单据的附件控件中
                IPageCache cache = this.getPageCache();
                // The cache holds every file uploaded since the dialog opened, and is an empty
                // list if nothing was uploaded.
                List<Map<String, Object>> addAttachmentData = this.getCache(cache);

                AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("yem_attachmentpanelap");
                List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();

                // This maps uid to the name shown in the panel, so renames made in the panel
                // override the cached names. With duplicate uids, the last one wins.
                Map<String, String> uidNameMap = new HashMap<>();
                for (Map<String, Object> attachmentDatum : attachmentData) {
                    uidNameMap.put((String) attachmentDatum.get("uid"), (String) attachmentDatum.get("name"));
                }
                for (Map<String, Object> addAttachmentDatum : addAttachmentData) {
                    String uid = (String) addAttachmentDatum.get("uid");
                    // Cached files whose uid is not in the panel keep their cached name and are
                    // still passed on.
                    if (uidNameMap.containsKey(uid)) {
                        addAttachmentDatum.put("name", uidNameMap.get(uid));
                    }
                }
                try {
                    IDataModel model = this.getModel();
                    DynamicObject yemDefultattachtype = (DynamicObject) model.getValue("yem_defultattachtype");
                    String attachKey = yemDefultattachtype == null ? "FJLX-001" : yemDefultattachtype.getString("number");
                    IFormView parentView = view.getParentView();
                    // Without a parent view nothing is uploaded and the dialog stays open.
                    if (parentView != null) {
                        Map<String, DynamicObject> attachMaping = this.getAttachType();
                        IDataModel parmodel = parentView.getModel();
                        String appId = parmodel.getDataEntityType().getAppId();
                        // The files go to the parent's "attachmentpanel" together with the
                        // parent's data entity, its app id and the id-to-type mapping.
                        AccessoryToolsUtil.uploadAttachments(addAttachmentData, appId, parmodel.getDataEntity(true), "attachmentpanel", attachMaping, true);
                        parentView.showSuccessNotification("附件回填完成");
                        // The parent is refreshed first. sendFormAction then pushes the parent's
                        // pending client updates, and only after that does the dialog close.
                        parentView.invokeOperation("refresh");
                        view.sendFormAction(parentView);
                        view.invokeOperation("close");
                    }
                } catch (IOException e) {
                    // When the upload throws IOException, the error text is shown and the dialog
                    // stays open so the user can try again.
                    view.showTipNotification(String.format("回填附件失败，原因是：%s", YEM.exceptionToStr(e)));
                }
                break;
        }
    }

    /**
     * Builds one mapping per entry row, keyed by attachment id. If two rows share an id the later
     * row wins, and the type may be null.
     */
    private Map<String, DynamicObject> getAttachType() {
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("yem_attachmentinfo_e");
        Map<String, DynamicObject> mapping = new HashMap<>();
        for (int i = 0; i < entryRowCount; i++) {
            String yemAttachedid = (String) model.getValue("yem_attachedid", i);
            DynamicObject yemAttachmenttype = (DynamicObject) model.getValue("yem_attachmenttype", i);
            mapping.put(yemAttachedid, yemAttachmenttype);
        }
        return mapping;
    }

    /**
     * Returns a mutable list. It is empty when the "attach" key has never been written.
     */
    private List<Map<String, Object>> getCache(IPageCache cache) {
        String attach = cache.get("attach");
        List<Map<String, Object>> addAttachmentData = null;
        if (attach != null) {
            addAttachmentData = getJson(attach) == null ? new ArrayList<>() : getJson(attach);
        } else {
            addAttachmentData = new ArrayList<>();
        }
        return addAttachmentData;
    }

    private List<Map<String, Object>> getJson(String attach) {
        // The cached string is parsed as a JSON array, and each element is treated as a map
        // describing one file.
        List<Object> parseArray = JSONArray.parseObject(attach, List.class);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object parse : parseArray) {
            Map<String, Object> map = (Map<String, Object>) parse;
            result.add(map);
        }
        return result;
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        IPageCache pageCache = this.getView().getPageCache();
        // After each upload finishes, the "falg" cache key is cleared.
        pageCache.put("falg", null);
    }


    /**
     * 说明：在附件加载时，把附件放到一个缓存中
     */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        IPageCache cache = this.getPageCache();
        //获取到之前添加过的附件
        List<Map<String, Object>> addAttachmentData = getCache(cache);
        // Each URL object is a map describing one file. New files are appended after earlier ones,
        // so the list keeps upload order.
        for (Object url : urls) {
            Map<String, Object> att = (Map<String, Object>) url;
            addAttachmentData.add(att);
        }
        // The page cache stores strings, so the whole list is saved again as JSON for the next
        // upload or the OK click.
        cache.put("attach", JSONObject.toJSONString(addAttachmentData));
    }
}
