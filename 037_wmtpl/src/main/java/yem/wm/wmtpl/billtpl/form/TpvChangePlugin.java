/*
 * Implements a quick-modify mode for submitted or audited bills. Operation tpv_changetem takes a
 * mutex on the bill and remembers its status and identity in the page cache. It sets billstatus to
 * A both on screen and in the database, and hides every main-toolbar button except save and close.
 * Every other operation is tagged with whether this mode is active. Closing via bar_close,
 * beforeClosed or page release calls restoreData, which writes the remembered status back and
 * clears the cache keys so the restore happens only once.
 */
package yem.wm.wmtpl.billtpl.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import yem.base.common.utils.YEM;

public class TpvChangePlugin extends AbstractBillPlugIn {

    private static final Log log = LogFactory.getLog(TpvChangePlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Runs for every operation, before the branch, to record copy and new identifiers in the
        // page cache.
        pageCacheSetValue(this.getModel(), this.getPageCache(), operate);
        if ("tpv_changetem".equals(operateKey)) {
            doChange(args, getModel(), getView(), getPageCache());
        } else {
            // For all other operations, the option variable tpv_changetem carries "true" while the
            // cached change flag is "true", and "false" otherwise.
            String param = getPageCache().get("change");
            if (StringUtils.isNotEmpty(param) && Boolean.parseBoolean(param)) {
                operate.getOption().setVariableValue("tpv_changetem", String.valueOf(true));
            } else {
                operate.getOption().setVariableValue("tpv_changetem", String.valueOf(false));
            }
        }
    }

    public static void doChange(BeforeDoOperationEventArgs args, IDataModel model, IFormView view, IPageCache pageCache) {
        DynamicObject data = model.getDataEntity();
        // 防止多人使用同一个单据，同时修改单据状态
        boolean lock = MutexHelper.require(view, data.getDynamicObjectType().getName(),
                data.getPkValue(), "tpv_changetem", false, new StringBuilder());
        // Work happens only when the mutex for this bill and operation key is granted; otherwise
        // the operation is neither cancelled nor handled here. When the mutex is granted, the
        // operation itself is always cancelled, because the change is applied directly below.
        if (lock) {
            args.setCancel(true);
            String billstatus = data.getString("billstatus");
            // Only statuses C and B may enter quick-modify; any other status gets an error
            // notification.
            if ("C".equals(billstatus) || "B".equals(billstatus)) {
                // 设置pageCache缓存
                pageCache.put("change", "true");
                pageCache.put("billstatus", data.getString("billstatus"));
                // The id is stored as the entity name, a dash and the bill id, e.g.
                // "entityname-1001", which restoreData splits back into a type and a primary key.
                pageCache.put("id", data.getDataEntityType().getName() + "-" + data.getString("id"));
                // 更新界面状态
                data.set("billstatus", "A");

                // Hides every main-toolbar item except save and close, so only saving or leaving
                // remains available.
                List<String> itemkeys = recoverVisible(view);
                if (null != itemkeys && itemkeys.size() > 0) {
                    view.setVisible(Boolean.FALSE, itemkeys.toArray(new String[0]));
                }

                view.updateView();
                // 更新数据库状态
                DynamicObject object = BusinessDataServiceHelper.loadSingle(data.getPkValue(), data.getDynamicObjectType().getName());
                object.set("billstatus", "A");
                SaveServiceHelper.update(object);
            } else {
                // 检查单据状态
                view.showErrorNotification(ResManager.loadKDString("必须是已审核或已提交的数据才可以快速修改。", "MasterDataHelper_0",
                        "bd-master-business", new Object[0]));

                args.setCancel(true);
            }
        }
    }

    /**
     * Reads the form's runtime metadata by entity name and walks titlepanelflex, then titlepanel,
     * then toolbar tbmain. It collects every toolbar item key except bar_save and bar_close. The
     * list is empty when that nesting is not found.
     */
    public static List<String> recoverVisible(IFormView view) {

        String id = MetadataDao.getIdByNumber(view.getModel().getDataEntityType().getName(), MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);

        List<ControlAp<?>> items = formMeta.getItems();

        List<String> itemkeys = new ArrayList<>();
        for (ControlAp<?> item : items) {
            item.getName().getLocaleValue();
            String key = item.getKey();
            if ("titlepanelflex".equals(key)) {
                for (ControlAp<?> itemDown : ((FlexPanelAp) item).getItems()) {
                    String keyDowm = itemDown.getKey();
                    if ("titlepanel".equals(keyDowm)) {
                        for (ControlAp<?> itemDownDowm : ((FlexPanelAp) itemDown).getItems()) {
                            String keyDowmDowm = itemDownDowm.getKey();
                            if ("tbmain".equals(keyDowmDowm)) {
                                for (ControlAp<?> itemDownDowmDowm : ((ToolbarAp) itemDownDowm).getItems()) {
                                    String keyDowmDowmDowm = itemDownDowmDowm.getKey();
                                    if (!"bar_save".equals(keyDowmDowmDowm)
                                            && !"bar_close".equals(keyDowmDowmDowm)) {
                                        itemkeys.add(keyDowmDowmDowm);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return itemkeys;
    }

    /**
     * Closing through bar_close while quick-modify is active restores the saved status.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String param = getPageCache().get("change");
        if ("bar_close".equals(key) && StringUtils.isNotEmpty(param) && Boolean.parseBoolean(param)) {
            restoreData(getView(), getPageCache());
        }
    }


    /**
     * beforeClosed and pageRelease repeat the same check. Because restoreData clears the change
     * key, only the first of these paths writes the status back.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String param = getPageCache().get("change");
        if (StringUtils.isNotEmpty(param) && Boolean.parseBoolean(param)) {
            restoreData(getView(), getPageCache());
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        //释放缓存数据
        String param = getPageCache().get("change");
        if (StringUtils.isNotEmpty(param) && Boolean.parseBoolean(param)) {
            restoreData(getView(), getPageCache());
        }
    }

    /**
     * 恢复单据状态
     *
     * @param view
     * @param pageCache
     */
    public static void restoreData(IFormView view, IPageCache pageCache) {
        Long pk = 0L;
        String dynamicObjectType = "";
        String id = pageCache.get("id");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(id)) {
            // The part before the dash is the entity type and the part after it is the primary
            // key. With no id cached, pk stays 0 and no database write happens.
            String[] object = id.split("-");
            if (object != null && object.length >= 1) {
                dynamicObjectType = object[0];
                pk = Long.parseLong(object[1]);
            }
        }

        if (pk != 0L) {
            try {
                //更新单据状态
                DynamicObject objectS = BusinessDataServiceHelper.loadSingle(pk, dynamicObjectType);
                //缓存单据状态
                String billstatus = pageCache.get("billstatus");
                if (YEM.isNotEmpty(billstatus)) {
                    objectS.set("billstatus", billstatus);
                }
                SaveServiceHelper.update(objectS);
            } catch (Exception ex) {
                log.error(ex.getLocalizedMessage());
            }
        }
        //释放缓存数据
        pageCache.remove("id");
        pageCache.remove("billstatus");
        pageCache.remove("change");
    }

    /**
     * For copy, the source primary key is kept as copyMatId unless the bill is unsaved (pk 0). For
     * new, dataid is written only when pk is 0, so its value is then always "0". The primary key
     * must be a Long for the cast to succeed.
     */
    public static void pageCacheSetValue(IDataModel model, IPageCache pageCache, FormOperate oper) {
        Long pkId = (Long) model.getDataEntity().getPkValue();
        if (oper.getOperateKey().equals("copy")) {
            if (pkId == 0L) {
                return;
            }
            pageCache.put("copyMatId", String.valueOf(pkId));
        } else if (oper.getOperateKey().equals("new")) {
            if (pkId == 0L) {
                pageCache.put("dataid", String.valueOf(pkId));
            }
        }
    }

}
