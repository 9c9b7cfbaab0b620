/*
 * For the yem_hbyj_add operation, a modal multi-select list of yem_cd_mergerelation opens. It is
 * limited to the relation chosen in the header, to its entry rows flagged yem_isbasic, and to
 * entry ids not already in yem_cd_hbfa_hbyj. When that list closes with mergerelation_callback,
 * the picked entry ids are collected and the relation is reloaded with its entry. One
 * yem_cd_hbfa_hbyj row is appended per picked entry, copying its before-side number, name, data
 * type, base-data key and entry id. Because the stored entry ids feed the next exclusion filter,
 * an entry already added is not offered again.
 */
package yem.wm.cd.common.bd.mergeschema.form;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

/**
 * 合并方案-基础数据关联信息表单插件
 */
public class MergeSchemaBasePlugin extends AbstractBillPlugIn {
    /**
     * 日志对象
     */
    private final Log log = LogFactory.getLog(this.getClass());


    /*┌──────────────────────────────────────────────────────────────────────────────────┐
      │      标准方法                                                                     │
      └──────────────────────────────────────────────────────────────────────────────────┘ */

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("yem_before_name", "yem_after_name");
    }


    /**
     * 操作之前事件监听器
     *
     * @param e 事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        String operateKey = source.getOperateKey();
        // 数据模型
        IDataModel model = this.getModel();
        // 界面
        IFormView view = this.getView();
        if ("yem_hbyj_add".equals(operateKey)) {
            // 映射关系
            Long mergerelationid = (Long) model.getValue("yem_mergerelationid");
            // Without a chosen relation only a notification is shown and no list opens.
            if (YEM.isEmpty(mergerelationid)) {
                view.showErrorNotification("请选择单据！");
                return;
            }
            // list value对象
            ListShowParameter lsp = new ListShowParameter();
            // 设置多选
            lsp.setMultiSelect(true);
            // 设置父页面标识
            lsp.setParentPageId(view.getPageId());
            // 设置当前状态为查看状态
            lsp.setStatus(OperationStatus.VIEW);
            // 设置打开方式为模态窗口
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            // 设置标识
            lsp.getOpenStyle().setCacheId(lsp.getPageId());
            // 表示当前是页面选择控件
            lsp.setLookUp(true);
            // Fixed pixel size for the modal list window.
            StyleCss css = new StyleCss();
            css.setHeight("580");
            css.setWidth("960");
            lsp.getOpenStyle().setInlineStyleCss(css);
            // 设置对应List页面标识
            lsp.setBillFormId("yem_cd_mergerelation");
            // 表示当前是绑定的页面标识
            lsp.setFormId("bos_listf7");
            // listF7关闭回调监听函数
            lsp.setCloseCallBack(new CloseCallBack(this, "mergerelation_callback"));
            // 过滤器设置
            ListFilterParameter lfp = new ListFilterParameter();
            // 根据以选携带的基础数据来进行过滤
            // 反查已存在
            Set<Long> ids = new LinkedHashSet<>();
            // Collects the entry ids already added; the set drops repeats, so each id appears once
            // in the "not in" filter.
            int rowCount = model.getEntryRowCount("yem_cd_hbfa_hbyj");
            for (int i = 0; i < rowCount; i++) {
                ids.add((Long) model.getValue("yem_fieldentryid", i));
            }
            // 过滤当前已存在字段
            QFilter qFilter = new QFilter("yem_cd_hbfaziysb_zdgx.yem_isbasic", "=", true);
            // The prefixed field names apply these conditions to the relation's entry rows:
            // basic-flagged rows only, minus those already added.
            qFilter.and("yem_cd_hbfaziysb_zdgx.id", "not in", ids);
            // Restricts the list to the single relation chosen in the header.
            qFilter.and(new QFilter("id", "=", mergerelationid));
            lfp.setFilter(qFilter);
            lsp.setListFilterParameter(lfp);
            // 界面显示
            view.showForm(lsp);
        }
    }

    /**
     * 关闭回调
     *
     * @param e 事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // 数据模型
        IDataModel model = this.getModel();
        // 映射关系
        Long mergerelationid = (Long) model.getValue("yem_mergerelationid");
        // 元数据对象
        DynamicObject bill = (DynamicObject) model.getValue("yem_bill");
        // 标识当前为映射关系的F7
        // 这里通过id对源对象的id进行累计
        if ("mergerelation_callback".equals(actionId)) {
            // The callback needs the header relation, yem_bill and return data; if any is empty it
            // returns without adding rows.
            if (YEM.isEmpty(mergerelationid) || YEM.isEmpty(bill) || YEM.isEmpty(returnData)) {
                return;
            }
            ListSelectedRowCollection select = (ListSelectedRowCollection) returnData;
            if (YEM.isEmpty(select)) {
                return;
            }
            // 点击的值 ,集合对象实体id
            Set<Long> ids = new LinkedHashSet<>();
            // Each map in this list is read only for its values, and every value is cast to Long
            // as an entry id.
            List<Map<Object, Object>> values = select.getPKEntryIdValues();
            for (Map<Object, Object> value : values) {
                // 它的k是index, value是id
                for (Map.Entry<Object, Object> entry : value.entrySet()) {
                    // 这里由于是单据体,存储id
                    ids.add((Long) entry.getValue());
                }
            }
            // 获取字段属性
            String selectfields = DynamicObjectUtil.getSelectfields("yem_cd_mergerelation", false);
            // The select list covers the header fields plus the yem_cd_hbfaziysb_zdgx entry, so
            // the loaded object carries the entry rows filtered below.
            selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_cd_mergerelation", "yem_cd_hbfaziysb_zdgx", false);
            // 按映射关系id加载
            DynamicObject[] load = BusinessDataServiceHelper.load("yem_cd_mergerelation", selectfields, new QFilter[]{new QFilter("id", "=", mergerelationid)});
            // If no relation with the header's id can be loaded, a business exception stops the
            // callback.
            if (load.length < 1) {
                throw new KDBizException("未找到字段对应关系！");
            }
            DynamicObject relation = load[0];
            // 获取到字段对应关系的单据体
            DynamicObjectCollection collection = relation.getDynamicObjectCollection("yem_cd_hbfaziysb_zdgx");
            // id过滤
            // 过滤关系
            for (DynamicObject d : collection.stream().filter(obg -> ids.contains(obg.getLong("id"))).collect(Collectors.toList())) {
                // Rows are appended in the entry's stored order, not the order of selection.
                // Example: entry ids 11, 12 and 13 with 13 and 11 picked adds a row for 11, then
                // one for 13.
                int idx = model.createNewEntryRow("yem_cd_hbfa_hbyj");
                // 字段对应关系就是摘要字段对应,上游
                model.setValue("yem_fieldid", d.getString("yem_before_number"), idx);
                model.setValue("yem_fieldname", d.getString("yem_before_name"), idx);
                model.setValue("yem_fidletype", d.getString("yem_before_datatype"), idx);
                model.setValue("yem_fieldbdtype", d.getString("yem_before_bdkey"), idx);
                // This entry id is what the next yem_hbyj_add gathers into its "not in" filter.
                model.setValue("yem_fieldentryid", d.getLong("id"), idx);
            }
        }
    }
}
