/*
 * Bill plugin for the vehicle file that drives its toolbar. It opens the information-return and
 * deregistration dialogs and manages the certificate entry yem_lg_clda_clzjjl. Dialogs open
 * through VehicleUtils.dialogBox with this plugin as the callback target. Both certificate dialogs
 * use action id clzjjl_xzzj, and closing them triggers a refresh in closedCallBack. Deleting
 * certificates disables each referenced yem_lg_vehicleqms record, removes its row and then saves
 * this bill. New bills get the current user's organization as useorg.
 */
package yem.wm.lg.trade.vehiclefile.form;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.lg.common.utils.VehicleUtils;

/**
 * <p>
 * Description: 车辆档案单据插件
 * </p>
 */
public class VehiclefileBillPlugin extends AbstractBillPlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 将当前用户所属组织赋值为 使用组织
        this.getModel().setValue("useorg", YEM.getCurrentOrgId());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册工具栏
        addItemClickListeners("yem_clzjjltool");
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "yem_infoback":
                Map<String, Object> infoMap = new HashMap<>();
                // 当前表单 number
                Object number = this.getModel().getValue("number");
                infoMap.put("number", number);
                // The return dialog receives this bill's number in its parameter map.
                VehicleUtils.dialogBox("yem_lg_vehicleinfoback", "yem_infoback", infoMap, new FormShowParameter(), this);
                break;
            case "yem_logout":
                // 获取车辆状态
                DynamicObject vehiclestatus = (DynamicObject) this.getModel().getValue("yem_vehiclestatus");
                // 判断车辆状态是否是注销状态
                if (vehiclestatus != null && "注销".equals(vehiclestatus.getString("name"))) {
                    // Deregistration is blocked only when the status's name is already 注销; a null
                    // status lets the dialog open.
                    this.getView().showTipNotification("车辆已注销！");
                    break;
                }
                VehicleUtils.dialogBox("yem_lg_vehiclecancel", "yem_logout", null, new FormShowParameter(), this);
                break;
            case "yem_clzjjl_ckzj":
                // 查看证件
                viewCertificate();
                break;
            case "yem_clzjjl_xzzj":
                // 新增证件
                addCertificate();
                break;
            case "yem_clzjjl_sczj":
                //删除证件
                deleteCertificate();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        switch (closedCallBackEvent.getActionId()) {
            case "clzjjl_xzzj":
                // 刷新列表实体
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }


    /**
     * @MethodName viewCertificate
     * @Description 查看证件
     * @Param []
     * @Return void
     **/
    private void viewCertificate() {
        // 获取控件
        Control clzjjlEntry = this.getView().getControl("yem_lg_clda_clzjjl");
        // 判断控件是否为 EntryGrid 类型
        if (clzjjlEntry instanceof EntryGrid) {
            // 将控件强制转化为 EntryGrid 类型
            EntryGrid entry = (EntryGrid) clzjjlEntry;
            //获取 分录 选中行 的 行号 索引数组
            int[] selectRows = entry.getSelectRows();
            //判断选中项是否为空
            if (selectRows.length == 0) {
                // Viewing needs exactly one selected row; zero or several selections only show a
                // tip.
                this.getView().showTipNotification("请选择一条分录数据！");
                return;
            }
            if (selectRows.length > 1) {
                this.getView().showTipNotification("只能选择一条分录数据！");
                return;
            }
            // 获取选择项 行号 第 0 行 的 分录实体类
            DynamicObject selectRow = this.getModel().getEntryRowEntity("yem_lg_clda_clzjjl", selectRows[0]);
            // 获取 相应证件引用
            DynamicObject certificatenum = selectRow.getDynamicObject("yem_certificatenum");
            // 判断是否为空
            if (YEM.isEmpty(certificatenum)) {
                // The tip shows a 1-based row number: a selected index of 2 is reported as row 3.
                this.getView().showTipNotification(String.format("分录第%s行，车辆档案信息为空！", selectRows[0] + 1));
                return;
            }
            BaseShowParameter showParameter = new BaseShowParameter();
            // Setting the primary key opens the existing certificate instead of a blank one.
            showParameter.setPkId(certificatenum.getPkValue());
            VehicleUtils.dialogBox("yem_lg_vehicleqms", "clzjjl_xzzj", null, showParameter, this);
        }
    }


    /**
     * @MethodName deleteCertificate
     * @Description 删除证件
     * @Param []
     * @Return void
     **/
    private void deleteCertificate() {
        // 获取控件
        Control clzjjlEntry = this.getView().getControl("yem_lg_clda_clzjjl");
        // 判断控件是否为 EntryGrid 类型
        if (clzjjlEntry instanceof EntryGrid) {
            // 将控件强制转化为 EntryGrid 类型
            EntryGrid entry = (EntryGrid) clzjjlEntry;
            //获取分录 选中行 的 行号 索引数组
            int[] selectRows = entry.getSelectRows();
            //判断选中项是否为空
            if (selectRows.length == 0) {
                // Unlike viewing, deletion accepts several selected rows.
                this.getView().showTipNotification("请至少选择一条分录数据！");
                return;
            }
            //将选中的分录行号 保存至集合
            List<Integer> list = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
            // 获取 分录实体类集合
            DynamicObjectCollection clzjEntry = this.getModel().getEntryEntity("yem_lg_clda_clzjjl");
            // 遍历集合，删除分录
            for (int i = list.size() - 1; i >= 0; i--) {
                // 获取 集合下标为 i 的 分录实体类 数据实体
                DynamicObject selectRow = clzjEntry.get(list.get(i));
                // 获取 相应证件引用
                DynamicObject certificatenum = selectRow.getDynamicObject("yem_certificatenum");
                // 判断是否为空
                if (YEM.isEmpty(certificatenum)) {
                    // The loop walks from the last selected index down, so deleting a row cannot
                    // shift rows still to be visited, provided getSelectRows returns indices in
                    // ascending order. A row with no certificate is skipped with a tip and is not
                    // deleted.
                    this.getView().showTipNotification(String.format("分录第%s行，车辆档案信息为空！", list.get(i) + 1));
                    // list.get(i) is an Integer, so this removes that index by value. Only
                    // positions at or above i change, and the walk has already passed them. The
                    // list therefore ends up holding only the rows that were actually deleted.
                    list.remove(list.get(i));
                } else {
                    // 加载当前证件实体类
                    DynamicObject vehicleqms = BusinessDataServiceHelper.loadSingle(certificatenum.getPkValue(), "yem_lg_vehicleqms");
                    // 将当前证件置为禁用
                    vehicleqms.set("enable", "0");
                    // 保存当前实体类
                    SaveServiceHelper.save(new DynamicObject[]{vehicleqms});
                    // 删除分录
                    this.getModel().deleteEntryRow("yem_lg_clda_clzjjl", list.get(i));
                }
            }
            // Example: rows 1 and 3 are selected and row 3 has no certificate. At i=1 the tip
            // reports row 4 and 3 is removed; at i=0 row 1 is deleted, leaving [1], so success is
            // shown. If no selected row had a certificate, the list would be empty and failure
            // would be shown.
            if (!list.isEmpty()) {
                this.getView().showSuccessNotification("删除成功");
            } else {
                this.getView().showTipNotification("删除失败");
            }
        }
        // The bill is saved with the option from YEM.getOptionNoMsg so the removed rows persist
        // alongside the disabled certificates. This runs even when the control is not an
        // EntryGrid, but not after an empty selection, which returns earlier.
        this.getView().invokeOperation("save", YEM.getOptionNoMsg());
    }


    /**
     * @MethodName addCertificate
     * @Description 新增证件
     * @Param []
     * @Return void
     **/
    private void addCertificate() {
        // 获取该表数据实体
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Certificates can be added only to a bill whose status is C, which the tip calls audited.
        if (!"C".equals(dataEntity.getString("status"))) {
            this.getView().showTipNotification("请先审核车辆档案信息");
            return;
        }
        Map<String, Object> xzzjMap = new HashMap<>();
        // 当前表单 number
        Object number = this.getModel().getValue("number");
        xzzjMap.put("number", number);
        // 当前车辆档案 id
        xzzjMap.put("vehiclefile", dataEntity.getPkValue());
        // 当前车辆档案创建组织
        xzzjMap.put("org", dataEntity.getDynamicObject("createorg"));
        // The map passes this bill's number, its primary key under vehiclefile and its creating
        // organization under org to the new-certificate dialog.
        VehicleUtils.dialogBox("yem_lg_vehicleqms", "clzjjl_xzzj", xzzjMap, new BaseShowParameter(), this);
    }
}
