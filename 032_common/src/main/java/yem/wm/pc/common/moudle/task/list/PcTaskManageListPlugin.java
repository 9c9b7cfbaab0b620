/*
 * Drives a task list form that serves four list entities, filtering rows by the selected tab and
 * by the entity id of the billlistap control. registerListener hooks tabSelected to the tabap
 * control. On each tab switch, tabSelected picks a list view, sets which buttons are enabled, then
 * invokes refresh, which runs setFilter again with the new tab. setFilter reads the task
 * administrators from the business parameter record, maps tab and entity to demand states and an
 * optional extra QFilter, and hands both to the private setFilter, which appends the final
 * conditions. beforeBindData hides the tabs that have no filter defined for the current entity.
 */
package yem.wm.pc.common.moudle.task.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.YEM;
import yem.wm.pc.common.utils.Enum.PcDemandStateEnum;

/**
 * 任务管理列表：按页签和需求状态过滤数据，并控制页签、按钮和列表视图。
 */
public class PcTaskManageListPlugin extends AbstractListPlugin implements Plugin, TabSelectListener{
    /**
     * Entity ids of the four list forms this plugin serves; beforeBindData, setFilter and
     * changeListView all switch on the billlistap entity id against these constants.
     */
    private static final String MINE_REQUIRE_TASK = "yem_pc_myrequiretask";

    private static final String REQUIRE_TASK_MANAGER = "yem_pc_requirtaskbill";

    private static final String PUR_TASK_MANAGER = "yem_pc_taskmanage";

    private static final String MINE_PUR_TASK_MANAGER = "yem_pc_mypurtask";

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding, so on the pending tab the initial load starts with these sourcing,
        // contract and push buttons disabled, a subset of what tabSelected disables when the user
        // switches to that tab.
        super.afterBindData(e);
        IListView view = (IListView) this.getView();
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if ("yem_pending".equals(currentTab)) {
            // 若处于待办未处理
            view.setEnable(false,"yem_sources","yem_reqpoolcontract","push_project","push_mall","yem_pushmallel");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        Tab tab = this.getView().getControl("tabap");
        // Registers this plugin on tabap; without it tabSelected is never called, so switching
        // tabs would not change the view or button states, or trigger the refresh.
        tab.addTabSelectListener(this);
    }

    /**
     * 按列表实体隐藏或显示页签。
     * @param e EventObject value
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billlist = this.getControl("billlistap");
        String entityId = billlist.getEntityId();
        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        IFormView view = this.getView();

        // Each entity hides the tabs whose filters are not defined for it. For example, setFilter
        // adds no condition on the rejected tab for REQUIRE_TASK_MANAGER, only
        // MINE_PUR_TASK_MANAGER gets states on the to-allocate tab, and only the two requirement
        // entities get states on the partly-ordered tab.
        switch (entityId){
            case REQUIRE_TASK_MANAGER:
                // 隐藏不必要页签
                view.setVisible(false,"yem_alreject");
                view.setVisible(false,"yem_toallocate");
                break;
            case MINE_REQUIRE_TASK:
                view.setVisible(false,"yem_toallocate");
                break;
            case PUR_TASK_MANAGER:
                view.setVisible(false,"yem_toallocate");
                view.setVisible(false,"yem_partorder");
                break;
            case MINE_PUR_TASK_MANAGER:
                view.setVisible(true,"yem_toallocate");
                view.setVisible(false,"yem_partorder");
                break;
            default:
                break;
        }
    }

    /**
     * 设置数据过滤，处理逻辑
     * @param e Set Filter event value
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 列表实体标识
        BillList billlist = this.getControl("billlistap");
        String entityId = billlist.getEntityId();
        // 已有的过滤
        List<QFilter> qFilters = e.getQFilters();
        // 获取当前标签页，未取到时默认待处理
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // A missing or empty tab key falls back to the pending tab, so a load with no selected tab
        // is filtered as pending.
        currentTab = (null == currentTab || currentTab.isEmpty()) ? "yem_pending" : currentTab;
        List<PcDemandStateEnum> states = new ArrayList<>();
        long currentUserId = YEM.getCurrentUserId();
        // 管理人员会看到所有人的任务。否则只有登录人的任务。
        List<Long> administrators = new ArrayList<>();
        // 读取业务参数中配置的任务管理员
        QFilter settingFilter = new QFilter("yem_issingle", "=", true);
        // Loads the parameter record marked yem_issingle = true, reading only yem_reqtaskmanager.
        // Each entry's fbasedataid id is collected and later compared with the login user id. If
        // no record exists, the list stays empty and every user gets the personal filters below.
        DynamicObject reqSet = BusinessDataServiceHelper.loadSingle("yem_pc_servicepara", "yem_reqtaskmanager", new QFilter[]{settingFilter});
        if (null != reqSet) {
            DynamicObjectCollection yemReqtaskmanager = reqSet.getDynamicObjectCollection("yem_reqtaskmanager");
            for (DynamicObject manager:yemReqtaskmanager){
                DynamicObject fbasedataid = manager.getDynamicObject("fbasedataid");
                if (null != fbasedataid){
                    administrators.add(fbasedataid.getLong("id"));
                }
            }
        }
        // filter holds at most one extra condition for the chosen tab and entity; it stays null
        // where none applies.
        QFilter filter = null;
        // 待处理
        if ("yem_pending".equals(currentTab)) {
            // Pending uses exactly one state per entity; an entity outside these four keeps the
            // empty states list.
            switch (entityId){
                case REQUIRE_TASK_MANAGER:
                    states = Collections.singletonList(PcDemandStateEnum.REQ_WAIT_DISTRIBUTED);
                    break;
                case MINE_REQUIRE_TASK:
                    states = Collections.singletonList(PcDemandStateEnum.PLANNER_WAIT_DIS_PUR);
                    break;
                case PUR_TASK_MANAGER:
                    states = Collections.singletonList(PcDemandStateEnum.PUR_WAIT_DIS_BUYER);
                    break;
                case MINE_PUR_TASK_MANAGER:
                    states = Collections.singletonList(PcDemandStateEnum.PUR_WAIT_EXECU);
                    break;
                default:
                    break;
            }
        }
        // 已处理
        if ("yem_processed".equals(currentTab)) {
            switch (entityId){
                case REQUIRE_TASK_MANAGER:
                    // Each processed list begins with the pending state of the next entity in this
                    // switch and then contains that entity's whole processed list. For example,
                    // REQUIRE_TASK_MANAGER's list is PLANNER_WAIT_DIS_PUR followed by all seven
                    // states of MINE_REQUIRE_TASK. MINE_PUR_TASK_MANAGER uses only the last two
                    // states.
                    states = Arrays.asList(PcDemandStateEnum.PLANNER_WAIT_DIS_PUR,
                            PcDemandStateEnum.PUR_WAIT_DIS_BUYER,
                            PcDemandStateEnum.PUR_WAIT_EXECU,
                            PcDemandStateEnum.PUR_WAIT_HANDLE,
                            PcDemandStateEnum.PUR_TASK_CANCEL_SCENE,
                            PcDemandStateEnum.PUR_TASK_CANCEL_PLAN,
                            PcDemandStateEnum.SRC_PENDING_TENDER,
                            PcDemandStateEnum.SRC_CALIBRATION);
                    break;
                case MINE_REQUIRE_TASK:
                    states = Arrays.asList(PcDemandStateEnum.PUR_WAIT_DIS_BUYER,
                            PcDemandStateEnum.PUR_WAIT_EXECU,
                            PcDemandStateEnum.PUR_WAIT_HANDLE,
                            PcDemandStateEnum.PUR_TASK_CANCEL_SCENE,
                            PcDemandStateEnum.PUR_TASK_CANCEL_PLAN,
                            PcDemandStateEnum.SRC_PENDING_TENDER,
                            PcDemandStateEnum.SRC_CALIBRATION);
                    break;
                case PUR_TASK_MANAGER:
                    states = Arrays.asList(PcDemandStateEnum.PUR_WAIT_EXECU,
                            PcDemandStateEnum.PUR_WAIT_HANDLE,
                            PcDemandStateEnum.PUR_TASK_CANCEL_SCENE,
                            PcDemandStateEnum.PUR_TASK_CANCEL_PLAN,
                            PcDemandStateEnum.SRC_PENDING_TENDER,
                            PcDemandStateEnum.SRC_CALIBRATION);
                    break;
                case MINE_PUR_TASK_MANAGER:
                    // 采购处理，已完成过的。
                    states = Arrays.asList(PcDemandStateEnum.SRC_PENDING_TENDER,
                            PcDemandStateEnum.SRC_CALIBRATION);
                    // The processed tab of MINE_PUR_TASK_MANAGER also requires a zero remaining
                    // quantity, the opposite of the to-allocate tab's greater-than-zero condition.
                    filter = new QFilter("yem_surplusqty", "=", BigDecimal.ZERO);
                    break;
                default:
                    break;
            }
        }

        // 待分配：仅我的采购任务，剩余数量大于零
        if ("yem_toallocate".equals(currentTab)) {
            switch (entityId) {
                case MINE_PUR_TASK_MANAGER:
                    // Example: MINE_PUR_TASK_MANAGER on this tab gives the state PUR_WAIT_HANDLE
                    // and surplusqty > 0. The helper then adds "newdemandstate in that status and
                    // taskclose = false", followed by "surplusqty > 0". There is no default
                    // branch, so other entities keep empty states and a null filter.
                    states = Collections.singletonList(PcDemandStateEnum.PUR_WAIT_HANDLE);
                    filter = new QFilter("yem_surplusqty", ">", BigDecimal.ZERO);
                    break;
            }
        }

        // 部分下单
        if ("yem_partorder".equals(currentTab)) {
            switch (entityId) {
                case REQUIRE_TASK_MANAGER:
                case MINE_REQUIRE_TASK:
                    // REQUIRE_TASK_MANAGER falls through into the MINE_REQUIRE_TASK case, so both
                    // use the same single state; the purchase entities hide this tab in
                    // beforeBindData.
                    states = Collections.singletonList(PcDemandStateEnum.PUR_TASK_CANCEL_PLAN);
            }
        }
        // 已转发、已驳回：通过与单据上的人员字段进行比较。
        if ("yem_alfforward".equals(currentTab)) {
            switch (entityId){
                case REQUIRE_TASK_MANAGER:
                    // Administrators see every row whose transfer field is set; other users see
                    // only rows where the transfer target's operatorid equals the login user id.
                    // Each entity checks its own transfer field, and the rejected tab below
                    // follows the same pattern with reject fields.
                    if (administrators.contains(currentUserId)){
                        filter = new QFilter("yem_controltransfer.fbasedataid", "!=", null);
                    }else{
                        filter = new QFilter("yem_controltransfer.fbasedataid.operatorid.id", "=", currentUserId);
                    }
                    break;
                case MINE_REQUIRE_TASK:
                    if (administrators.contains(currentUserId)){
                        filter = new QFilter("yem_plannertransfer.fbasedataid", "!=", null);
                    }else{
                        filter = new QFilter("yem_plannertransfer.fbasedataid.operatorid.id", "=", currentUserId);
                    }

                    break;
                case PUR_TASK_MANAGER:
                    if (administrators.contains(currentUserId)){
                        filter = new QFilter("yem_purleadertransfer.fbasedataid", "!=", null);
                    }else{
                        filter = new QFilter("yem_purleadertransfer.fbasedataid.operatorid.id", "=", currentUserId);
                    }
                    break;
                case MINE_PUR_TASK_MANAGER:
                    if (administrators.contains(currentUserId)){
                        filter = new QFilter("yem_purusertransfer.fbasedataid", "!=", null);
                    }else{
                        filter = new QFilter("yem_purusertransfer.fbasedataid.operatorid.id", "=", currentUserId);
                    }
                    break;
                default:
                    break;
            }
        }
        if ("yem_alreject".equals(currentTab)) {
            switch (entityId){
                case REQUIRE_TASK_MANAGER:
                    // No condition is built for this entity; beforeBindData hides the rejected tab
                    // for it, and the helper adds nothing when filter is null.
                    break;
                case MINE_REQUIRE_TASK:
                    if (administrators.contains(currentUserId)){
                        filter = new QFilter("yem_plannerreject.fbasedataid", "!=", null);
                    }else{
                        filter = new QFilter("yem_plannerreject.fbasedataid.operatorid.id", "=", currentUserId);
                    }
                    break;
                case PUR_TASK_MANAGER:
                    if (administrators.contains(currentUserId)){
                        filter = new QFilter("yem_purleaderreject.fbasedataid", "!=", null);
                    }else{
                        filter = new QFilter("yem_purleaderreject.fbasedataid.operatorid.id", "=", currentUserId);
                    }
                    break;
                case MINE_PUR_TASK_MANAGER:
                    // 管理员能看到所有人的，其他人只看到自己的。
                    if (administrators.contains(currentUserId)){
                        filter = new QFilter("yem_puruserreject.fbasedataid", "!=", null);
                    }else{
                        filter = new QFilter("yem_puruserreject.fbasedataid.operatorid.id", "=", currentUserId);
                    }
                    break;
                default:
                    break;
            }
        }
        // 已转发、已驳回只按人员过滤，其他页签按状态过滤。
        setFilter(states, qFilters, currentTab, filter);
    }

    // 已转发、已驳回页签只加人员过滤，其余页签按状态过滤并附加额外条件。
    private void setFilter(List<PcDemandStateEnum> states, List<QFilter> qFilters, String currentTab, QFilter filter) {
        // On the forwarded and rejected tabs, states are ignored and only the person filter is
        // added. When that filter is null, this plugin does not narrow the list.
        if ("yem_alfforward".equals(currentTab) || "yem_alreject".equals(currentTab)){
            if (null != filter){
                qFilters.add(filter);
            }
        }else{
            // 过滤状态，待处理、待分配还需排除已关闭任务。
            List<String> strings = states.stream().map(PcDemandStateEnum::getStatus).collect(Collectors.toList());
            if ("yem_pending".equals(currentTab)){
                qFilters.add(new QFilter("yem_newdemandstate", "in", strings).and(new QFilter("yem_taskclose", "=", false)));
            }
            if ("yem_processed".equals(currentTab)){
                qFilters.add(new QFilter("yem_newdemandstate", "in", strings));
            }
            if ("yem_toallocate".equals(currentTab)){
                qFilters.add(new QFilter("yem_newdemandstate", "in", strings).and(new QFilter("yem_taskclose", "=", false)));
            }
            if ("yem_partorder".equals(currentTab)){
                qFilters.add(new QFilter("yem_newdemandstate", "in", strings));
            }
            // The extra condition is appended separately from the state condition. For a tab key
            // that matches none of the branches above, no state condition is added and filter is
            // null, so nothing is appended.
            if (null != filter){
                qFilters.add(filter);
            }
        }

    }

    /**
     * 切换页签，切换列表视图，控制按钮状态，并刷新列表。
     * @param tabSelectEvent switch TabSelect Event Trigger tag pages
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // 根据页签切换视图
        String tabKey = tabSelectEvent.getTabKey();
        BillList billlist = this.getControl("billlistap");
        String entityId = billlist.getEntityId();
        // The view is switched first; the refresh at the end of this method reloads the rows under
        // the new tab through setFilter.
        this.changeListView(entityId, tabKey);
        IListView listView = (IListView)this.getView();
        // 仅待处理页签可用的按钮
        listView.setEnable("yem_pending".equals(tabKey), "yem_merge", "yem_split", "yem_rejectop", "yem_oversplit", "yem_oversplitclose",
                "yem_sources","yem_reqpoolcontract","yem_confirmexe","yem_change","yem_planadjusturgency","push_mall","yem_pushmallel",
                "push_project","yem_reqordercontract");

        // Distribution and forward buttons are disabled on the forwarded, rejected and
        // partly-ordered tabs and enabled on every other tab.
        listView.setEnable(!"yem_alfforward".equals(tabKey) && !"yem_alreject".equals(tabKey) && !"yem_partorder".equals(tabKey),"yem_distribution","yem_newdistribution","yem_forward");
        // 待分配页签启用执行、拆分、转发、驳回及下推类按钮
        if ("yem_toallocate".equals(tabKey)){
            // Calls run in order and later ones win: on this tab the pending-only call above has
            // just disabled these buttons, and this call enables them again.
            listView.setEnable(true,"yem_sources","yem_reqpoolcontract","yem_confirmexe","yem_split","yem_forward","yem_rejectop","push_mall","yem_pushmallel",
                    "push_project","yem_reqordercontract");
        }
        // 我的需求任务已处理页签允许调整紧急程度
        if (MINE_REQUIRE_TASK.equals(entityId) && "yem_processed".equals(tabKey)){
            // This overrides the pending-only call above for this single button, on this entity
            // and tab only.
            listView.setEnable(true,"yem_planadjusturgency");
        }
        // 待处理页签禁用下推类按钮
        if ("yem_pending".equals(tabKey)){
            // This comes after the pending-only enable call, so on pending these push buttons end
            // up disabled while merge, split, reject and the rest stay enabled.
            listView.setEnable(false,"yem_sources","yem_reqpoolcontract","push_mall","yem_pushmallel","push_project","yem_reqordercontract");
        }
        // yem_pushtaskcg follows the same tab rule as the distribution buttons above.
        if ("yem_alfforward".equals(tabKey) || "yem_alreject".equals(tabKey) || "yem_partorder".equals(tabKey)){
            listView.setEnable(false,"yem_pushtaskcg");
        }else{
            listView.setEnable(true,"yem_pushtaskcg");
        }
        // 刷新一下
        this.getView().invokeOperation("refresh");

    }

    /**
     * Chooses a view id from the tab and entity. Pending uses the entity id itself, processed uses
     * the entity's _fin view, and to-allocate uses the _han view for MINE_PUR_TASK_MANAGER only.
     * For any other tab or entity viewId stays empty, the isNotEmpty check skips the switch, and
     * the current view is kept.
     */
    private void changeListView(String entityId, String tabKey) {
        IListView listView = (IListView)this.getView();
        String viewId = "";
        // 按页签和实体选择列表视图
        if ("yem_pending".equals(tabKey)){
            viewId = entityId;
        }
        if ("yem_processed".equals(tabKey)){
            switch (entityId){
                case REQUIRE_TASK_MANAGER:
                    viewId = "yem_pc_requirtask_fin";
                    break;
                case MINE_REQUIRE_TASK:
                    viewId = "yem_pc_myrequiret_fin";
                    break;
                case PUR_TASK_MANAGER:
                    viewId = "yem_pc_taskmanage_fin";
                    break;
                case MINE_PUR_TASK_MANAGER:
                    viewId = "yem_pc_mypurtask_fin";
                    break;
                default:
                    break;
            }
        }
        if ("yem_toallocate".equals(tabKey)){
            switch (entityId){
                case MINE_PUR_TASK_MANAGER:
                    viewId = "yem_pc_mypurtask_han";
                    break;
                default:
                    break;
            }
        }
        if(YEM.isNotEmpty(viewId)){
            listView.changeListView(viewId);
        }
    }

}
