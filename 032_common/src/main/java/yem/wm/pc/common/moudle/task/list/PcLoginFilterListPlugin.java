/*
 * Restricts each task list to the records assigned to the current user and offers an operation
 * that fills in missing source bill type names on task-manage records. setFilter adds no filter
 * when the list was opened with a "srcpopo" parameter, when no single-record service parameter
 * exists, when the user is a configured task manager, or on the forwarded and rejected tabs. In
 * every other case it picks the user field that matches the list's entity id. afterDoOperation
 * handles only the "srcbilltypename" key. It finds records whose source bill type is set but whose
 * name is blank, looks up the bill type, and saves the localized name back.
 */
package yem.wm.pc.common.moudle.task.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.container.Tab;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 采购公共插件请求任务单-列表插件
 */
public class PcLoginFilterListPlugin extends AbstractListPlugin implements Plugin {
    /**
     * 单据实体标识常量
     */
    private static final String MINE_REQUIRE_TASK = "yem_pc_myrequiretask";
    private static final String REQUIRE_TASK_MANAGER = "yem_pc_requirtaskbill";
    private static final String PUR_TASK_MANAGER = "yem_pc_taskmanage";
    private static final String MINE_PUR_TASK_MANAGER = "yem_pc_mypurtask";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // 内部单据跳转的不进行过滤
        ListView view = (ListView)this.getView();
        // A "srcpopo" custom parameter marks a list opened from another bill. Such lists skip all
        // user filtering.
        ListShowParameter showParameter = (ListShowParameter)view.getFormShowParameter();
        Object srcpopo = showParameter.getCustomParam("srcpopo");
        if(srcpopo != null) {
            return;
        }

        // 获取列表对应的单据实体标识
        BillList billlist = this.getControl("billlistap");
        String entityId = billlist.getEntityId();

        long currentUserId = UserServiceHelper.getCurrentUserId();

        // 若当前用户为任务管理员，则无需进行过滤
        QFilter settingFilter = new QFilter("yem_issingle", "=", true);
        // The single record flagged yem_issingle holds the task-manager list. If that record is
        // missing, the whole block is skipped and the list stays unfiltered.
        DynamicObject reqSet = BusinessDataServiceHelper.loadSingle("yem_pc_servicepara", "yem_reqtaskmanager", new QFilter[]{settingFilter});
        if(reqSet != null) {
            DynamicObjectCollection yemReqtaskmanager = reqSet.getDynamicObjectCollection("yem_reqtaskmanager");
            for(DynamicObject manager : yemReqtaskmanager) {
                DynamicObject fbasedataid = manager.getDynamicObject("fbasedataid");
                long operatorId = fbasedataid.getLong("id");
                // Only the "id" of each manager entry's base data is compared with the current
                // user id. A match returns without adding any filter.
                if(currentUserId == operatorId) {
                    return;
                }
            }

            // 已转发、已驳回页签不进行过滤
            Tab tab = this.getView().getControl("tabap");
            if(tab != null) {
                String currentTab = tab.getCurrentTab();
                if("yem_alfforward".equals(currentTab) || "yem_alreject".equals(currentTab)) {
                    return;
                }
            }

            QFilter filter = null;
            // Each list entity filters on a different multi-user field, matched through the
            // operator id against the current user. Other entity ids leave filter null.
            switch(entityId) {
                case REQUIRE_TASK_MANAGER:
                    filter = new QFilter("yem_overallcontroln.fbasedataid.operatorid.id", "=", currentUserId);

                    break;
                case MINE_REQUIRE_TASK:
                    filter = new QFilter("yem_planusern.fbasedataid.operatorid.id", "=", currentUserId);

                    break;
                case PUR_TASK_MANAGER:
                    filter = new QFilter("yem_purteamleadern.fbasedataid.operatorid.id", "=", currentUserId);

                    break;
                case MINE_PUR_TASK_MANAGER:
                    filter = new QFilter("yem_entryoperatorn.fbasedataid.operatorid.id", "=", currentUserId);

                    break;
                default:

            }

            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();
        if(!"srcbilltypename".equals(operateKey)) {
            return;
        }

        // 更新源单据类型名称
        QFilter filter = new QFilter("yem_srcbilltype", "!=", null)
                .or(new QFilter("yem_srcbilltype", "!=", " "));
        filter.and(new QFilter("yem_srcbilltypename", "=", null)
                .or(new QFilter("yem_srcbilltypename", "=", " ")));
        DynamicObjectCollection yem_pc_taskmanage = QueryServiceHelper.query("yem_pc_taskmanage", "id,number,name,yem_srcbilltype,yem_srcbilltypename",
                new QFilter[]{filter}, null);
        if(yem_pc_taskmanage.size() > 0) {
            for(DynamicObject taskmanage : yem_pc_taskmanage) {
                // Each hit is reloaded as a full entity because the query rows are read-only. That
                // record's source bill type is then looked up among the bill types by name or by
                // number.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(taskmanage.getLong("id"), "yem_pc_taskmanage");
                if(dynamicObject != null) {
                    String yem_srcbilltype = dynamicObject.getString("yem_srcbilltype");
                    if(yem_srcbilltype.length() > 0) {
                        QFilter billTypeFilter = new QFilter("name" ,"=", yem_srcbilltype)
                                .or(new QFilter("number", "=", yem_srcbilltype));
                        DynamicObject billType = BusinessDataServiceHelper.loadSingle("bos_billtype", "id,name,number",
                                new QFilter[]{billTypeFilter});
                        if(billType != null) {
                            ILocaleString name = billType.getLocaleString("name");
                            ILocaleString yemSrcbilltypename = dynamicObject.getLocaleString("yem_srcbilltypename");
                            // Only the Chinese and English values of the bill type name are
                            // copied. Each record is saved on its own inside the loop.
                            yemSrcbilltypename.setLocaleValue_zh_CN(name.getLocaleValue_zh_CN());
                            yemSrcbilltypename.setLocaleValue_en(name.getLocaleValue_en());
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        }
                    }
                }
            }
        }

        // The list refreshes and the success message shows after the loop, whether or not any
        // record was updated.
        this.getView().invokeOperation("refresh");
        this.getView().showSuccessNotification("更新成功！");
    }
}
