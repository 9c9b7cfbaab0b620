/*
 * Adjusts a bill template list according to the change model of its bill form, reacts to two list
 * operations and narrows the owner filter. Before the list opens, preOpenForm resolves the bill
 * form id through ChangeModelHelper.getViewEntity and adds the source-bill and X-bill change list
 * plugins that the form config does not already contain. After binding, afterBindData repeats the
 * same helper checks to show or hide the change-related controls. After a successful
 * yem_bizcanceledit or yem_recognition operation, the selected rows' primary keys are passed to a
 * modal form as custom parameters. The filter container drops owner org choices that the current
 * user has no changeable-org permission for.
 */
package yem.wm.wmtpl.billtpl.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import yem.base.common.utils.StringUtils;
import yem.base.common.utils.YEM;
import yem.wm.base.com.change.business.ChangeModelHelper;

/**
 * 单据模板列表插件：根据指定表单自动新增变更操作插件
 */
public class BillTplListPlugin extends AbstractListPlugin {

    /**
     * The configured plugins are scanned first so that neither change list plugin is added a
     * second time when the form config already lists it.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 列表配置参数
        ListShowParameter fsp = (ListShowParameter) e.getFormShowParameter();
        // 单据标识
        String billtype = fsp.getBillFormId();
        // 插件
        List<Plugin> Plugins = fsp.getFormConfig().getPlugins();
        // 是否存在原单插件
        boolean isSrcBillChangeListPlugin = false;
        // Set only on an exact match of the fully qualified class name, so a subclass or a renamed
        // copy of the plugin is not detected.
        boolean isXBillChangeListPlugin = false;

        for (Plugin plg : Plugins) {
            // 插件类名
            String ClassName = plg.getClassName();
            // 判断是否存在原单插件
            if ("yem.wm.base.com.change.list.SrcBillChangeListPlugin".equals(ClassName)) {
                isSrcBillChangeListPlugin = true;
            }
            if ("yem.wm.base.com.change.list.XBillChangeListPlugin".equals(ClassName)) {
                isXBillChangeListPlugin = true;
            }
        }
        // 如果单据标识为空，直接退出
        if (StringUtils.isNotEmpty(billtype)) {
            // 获取实体标识
            billtype = ChangeModelHelper.getViewEntity(billtype);
            // Each plugin is added only when the helper reports that change model for the resolved
            // entity and the plugin was not found in the config. An empty bill form id skips both
            // checks, so no plugin is added.
            if (ChangeModelHelper.getChangeModel4SrcBill(billtype) && (!isSrcBillChangeListPlugin)) {
                fsp.addCustPlugin("yem.wm.base.com.change.list.SrcBillChangeListPlugin");
            }
            if (ChangeModelHelper.getChangeModel4XBill(billtype) && (!isXBillChangeListPlugin)) {
                fsp.addCustPlugin("yem.wm.base.com.change.list.XBillChangeListPlugin");
            }
        }

    }

    // 根据参数设置控制界面变更字段的显隐
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

        // Resolves the same entity as preOpenForm, from the view's own show parameter.
        String billtype = listShowParameter.getBillFormId();
        billtype = ChangeModelHelper.getViewEntity(billtype);
        // yem_changeope and yem_bizchangeresume are shown when either change model applies,
        // yem_change only for the source-bill model, and yem_bizvalid only for the X-bill model.
        this.getView().setVisible((ChangeModelHelper.getChangeModel4SrcBill(billtype)
                || ChangeModelHelper.getChangeModel4XBill(billtype)), "yem_changeope");

        this.getView().setVisible(ChangeModelHelper.getChangeModel4SrcBill(billtype), "yem_change");
        this.getView().setVisible(ChangeModelHelper.getChangeModel4XBill(billtype), "yem_bizvalid");

        this.getView().setVisible((ChangeModelHelper.getChangeModel4SrcBill(billtype)
                || ChangeModelHelper.getChangeModel4XBill(billtype)), "yem_bizchangeresume");
        // For the X-bill model the tblnew control is also hidden. Otherwise its visibility is left
        // as the form defines it.
        if (ChangeModelHelper.getChangeModel4XBill(billtype)) {
            this.getView().setVisible(false, "tblnew");
        }

    }

    /**
     * 执行操作后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Dispatches on the operation key, and any other key reaches the empty default. Each
        // handler checks the operation result itself before it opens a form.
        switch (operateKey) {
            case "yem_bizcanceledit":
                showCancelReasonEditForm(afterDoOperationEventArgs);
                break;
            case "yem_recognition":
                showrRecognition(afterDoOperationEventArgs);
                break;
            default:
        }
    }

    /**
     * 取消原因弹窗
     */
    private void showCancelReasonEditForm(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        //操作结果
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // 不为空、并且是成功的时候
        if (YEM.isNotEmpty(operationResult) && operationResult.isSuccess()) {
            IFormView view = this.getView();
            //选中的行
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            String fmorkey = ((IListView) this.getView()).getBillFormId();
            List<String> formids = new ArrayList<String>();
            // This runs only after a successful operation. With no selected rows a tip is shown
            // and no form opens.
            if (selectedRows.size() > 0) {
                for (ListSelectedRow row : selectedRows) {
                    //主键ID
                    Object primaryKeyValue = row.getPrimaryKeyValue();
                    formids.add(String.valueOf(primaryKeyValue));
                }
            } else {
                view.showTipNotification("请选择数据后再点击");
                return;
            }

            // The cancel-reason form receives the selected primary keys joined with commas, plus
            // the list's bill form id as formkey. For example, rows with keys 101 and 102 give
            // formids "101,102".
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("yem_wmtpl_cancelreason");
            formShowParameter.setCustomParam("formids", String.join(",", formids));
            formShowParameter.setCustomParam("formkey", fmorkey);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(formShowParameter);
        }
    }

    /**
     * 智能识别
     */
    private void showrRecognition(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        //操作结果
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // 不为空、并且是成功的时候
        if (YEM.isNotEmpty(operationResult) && operationResult.isSuccess()) {
            //视图对象
            IFormView view = this.getView();
            //自定义参数
            Map<String, Object> map = new HashMap<String, Object>();
            //参数
            Map<String, Object> params = new HashMap<String, Object>();
            //选中的行
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            //单据标识
            String fmorkey = ((IListView) this.getView()).getBillFormId();
            // Every selected row writes the same "id" key, so params ends up holding the last
            // row's primary key. With no selection, no id is set.
            if (selectedRows.size() > 0) {
                for (ListSelectedRow row : selectedRows) {
                    //主键ID
                    Object primaryKeyValue = row.getPrimaryKeyValue();
                    params.put("id", primaryKeyValue);
                }
            }

            if (selectedRows.size() > 1) {
                view.showTipNotification("请选择一条数据后再点击");
                return;
            }

            this.getModel().getDataEntity(true);

            // Looks up recognition templates whose yem_associated number equals the list's bill
            // form id, with enable "1" and status "C". Only whether any row comes back is used.
            QFilter filter = new QFilter("yem_associated.number", "=", fmorkey);
            filter.and(new QFilter("enable", "=", "1"));
            filter.and(new QFilter("status", "=", "C"));
            DynamicObjectCollection yemOcrRecognize = QueryServiceHelper.query("yem_ocr_recognize", "id,number,name", filter.toArray());

            // With no template, an error notification is shown. Otherwise the intelligent
            // recognition form opens modally, with params nested under the "params" key and
            // carrying the bill form id as fromid and ShowType "list".
            if (yemOcrRecognize.size() == 0) {
                this.getView().showErrorNotification("未获取到当前单据对应的《识别模板》，请前往外贸服务云》智能识别》识别模板列表，维护后重试！");
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("yem_ocr_intelligent");
                params.put("fromid", fmorkey);
                params.put("ShowType", "list");
                map.put("params", params);
                formShowParameter.setCustomParams(map);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                view.showForm(formShowParameter);
            }
        }
    }


    /**
     * Called while the list's filter container is initialised. Only the owner org column is
     * altered here.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 货主过滤器仅保留有权限的货主
        delEnableOrgFilterColumn(args);
    }

    /**
     * 删除【货主】过滤器中当前用户无权限的货主
     */
    private void delEnableOrgFilterColumn(FilterContainerInitArgs args) {
        // When the list has no org.id common filter column, nothing changes. Otherwise, the
        // default value is cleared after pruning, so the filter does not start on an org that may
        // have just been removed.
        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn("org.id");
        if (filterColumn != null) {
            // 当前用户有权限的货主
            HasPermOrgResult hasPermOrgResult = UserServiceHelper.getUserChangeAbleOrg(YEM.getCurrentUserId(), true);
            // The permitted org ids come from the orgs the current user may change to, and the
            // list serves only as a membership check.
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            // 有权限的货主才进行显示
            List<ComboItem> comboItems = filterColumn.getComboItems();
            // Walks from the end so that removing index i does not shift the items still to be
            // visited. For example, with three items, removing index 2 leaves indexes 0 and 1 in
            // place. Item values are parsed as Long org ids, and items with a null value are kept.
            for (int i = comboItems.size() - 1; i >= 0; i--) {
                ComboItem comboItem = comboItems.get(i);
                final String s = comboItem.getValue();
                if (s != null && !hasPermOrgs.contains(Long.valueOf(s))) {
                    comboItems.remove(i);
                }
            }
            // 清空默认值
            filterColumn.setDefaultValue(null);
        }
    }
}
