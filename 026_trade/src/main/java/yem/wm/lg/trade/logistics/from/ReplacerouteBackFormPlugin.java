/*
 * Backs the replace-route dialog, which the logistics bill opens with the core bill's primary key
 * in custom param 'corelogistics'. On creation it copies the core bill's mileage rows into the
 * yem_lg_thlx_yslx entry and locks every row up to the last completed sub-route. On 'btnok' it
 * writes each row's replace flag back to the core bill by row position, saves that bill, and puts
 * the chosen stretch into the parent's replace-route fields. Both steps run only when the parent
 * view is a yem_lg_logistics bill, and both rely on the two entries having the same rows in the
 * same order.
 */
package yem.wm.lg.trade.logistics.from;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.lg.trade.logistics.convert.LogisticsConvertPlugin;

/**
 *
 * 功能说明：更换路线 返回页插件
 */
public class ReplacerouteBackFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.formInitialization(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IDataModel model = view.getModel();
        IDataModel parentModel = parentView.getModel();

        if (!"yem_lg_logistics".equals(parentView.getEntityId())) {
            // 父页面不是物流单 则不进行回填操作
            return;
        }

        FormShowParameter formShowParameter = view.getFormShowParameter();
        // The core bill is loaded by the key the parent passed, so backFillData edits and saves
        // this loaded copy, not the parent's model.
        Object corelogisticsPK = formShowParameter.getCustomParam("corelogistics");
        DynamicObject corelogistics = BusinessDataServiceHelper.loadSingle(corelogisticsPK, "yem_lg_logistics");
        switch (operateKey) {
            case "btnok":
                // 回填路线判断是否打钩更改子路线
                this.backFillData(model, parentModel, corelogistics);
                // 更新视图
                parentView.updateView("yem_replaceroutes");
                // 关闭当前页面
                view.close();
                break;
        }
    }

    /**
     * Row i of the dialog is paired with row i of the core bill's mileage entry, so both entries
     * need the same length and order, as formInitialization builds them. Ticked rows define the
     * new stretch: the start comes from the first ticked row's origin, and the end and routeid
     * come from the last ticked row. For ticked rows 2 and 3, the parent gets 'origin of
     * 2-destination of 3' and row 3's routeid.
     */
    private void backFillData(IDataModel model, IDataModel parentModel, DynamicObject corelogistics) {
        DynamicObjectCollection yslxEntry = model.getEntryEntity("yem_lg_thlx_yslx");
        DynamicObjectCollection lxEntry = corelogistics.getDynamicObjectCollection("yem_lg_wlwt_lx");
        String startPlace = "";
        String endPlace = "";
        Long routeid = 0L;
        for (DynamicObject yslxRow : yslxEntry) {
            boolean isreplace = yslxRow.getBoolean("yem_isreplace");
            DynamicObject lxRow = lxEntry.get(yslxEntry.indexOf(yslxRow));
            //将返回页页面数据回填到路线页面上
            lxRow.set("yem_isreplace", isreplace);
            if (isreplace) {
                if (YEM.isEmpty(startPlace)) {
                    startPlace = yslxRow.getString("yem_originlocats");
                }
                endPlace = yslxRow.getString("yem_destinations");
                routeid = yslxRow.getLong("yem_routeid");
            }
        }

        // Every row's flag, ticked or not, is saved on the core bill. A failed save throws
        // KDBizException with the result message, so the parent is not updated and
        // afterDoOperation never reaches view.close.
        OperationResult saveResult = SaveServiceHelper.saveOperate("yem_lg_logistics", new DynamicObject[]{corelogistics}, OperateOption.create());
        if (!saveResult.isSuccess()) {
            throw new KDBizException(saveResult.getMessage());
        }

        // If no row is ticked, the parent's replace-route fields keep their previous values.
        if (!YEM.isEmpty(startPlace) && !YEM.isEmpty(endPlace)) {
            parentModel.setValue("yem_replaceroutesid", routeid);
            parentModel.setValue("yem_replaceroutes", startPlace + "-" + endPlace);
        }
    }

    private void formInitialization(EventObject e) {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IDataModel model = view.getModel();
        IDataModel parentModel = parentView.getModel();

        if (!"yem_lg_logistics".equals(parentView.getEntityId())) {
            // 父页面不是物流单 则不进行初始化
            return;
        }

        Long corelogisticsid = (Long) parentModel.getValue("yem_corelogisticsid");
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object corelogisticsPK = formShowParameter.getCustomParam("corelogistics");
        DynamicObject corelogistics = BusinessDataServiceHelper.loadSingle(corelogisticsPK, "yem_lg_logistics");

        EntryGrid yslxControl = view.getControl("yem_lg_thlx_yslx");
        List<FieldEdit> fieldEdits = yslxControl.getFieldEdits();
        // Only the grid's column keys are copied, so each key must exist as a property on the core
        // bill's mileage rows.
        String[] fields = fieldEdits.stream().map(Control::getKey).toArray(String[]::new);
        DynamicObjectCollection yslxEntry = model.getEntryEntity("yem_lg_thlx_yslx");
        // Clearing first leaves the entry holding only the copied rows.
        yslxEntry.clear();

        DynamicObjectCollection lxEntry = corelogistics.getDynamicObjectCollection("yem_lg_wlwt_lx");
        // 将原始物流数据更改路线分录数据赋值
        for (DynamicObject lxRow : lxEntry) {
            int rowIndex = model.createNewEntryRow("yem_lg_thlx_yslx");
            for (String field : fields) {
                model.setValue(field, lxRow.get(field), rowIndex);
            }
        }
        // getCompletedRouteId yields logistics bill ids. Each bill is loaded for its
        // yem_headrouteid, which builds the set of completed sub-route ids.
        Set<Long> completedIds = LogisticsConvertPlugin.getCompletedRouteId(corelogisticsid);
        Set<Long> completedRouteIds = new HashSet<>();
        for (Long completedId : completedIds) {
            DynamicObject completed = BusinessDataServiceHelper.loadSingle(completedId, "yem_lg_logistics", "yem_headrouteid");
            long routeid = completed.getLong("yem_headrouteid");
            completedRouteIds.add(routeid);
        }

        // 最后一条已完成子路线及其之前的行不可编辑
        boolean sign = false;
        // The scan runs from the last row upward. The first row found in the completed set, and
        // every row above it, is disabled for all copied fields. With four rows where rows 0 and 2
        // are completed, rows 2, 1 and 0 are locked and row 3 stays editable; indexOf(yslxRow)
        // equals i here.
        for (int i = yslxEntry.size() - 1; i >= 0; i--) {
            DynamicObject yslxRow = yslxEntry.get(i);
            long routeid = yslxRow.getLong("yem_routeid");
            if (sign) {
                view.setEnable(false, yslxEntry.indexOf(yslxRow), fields);
            } else if (completedRouteIds.contains(routeid)) {
                sign = true;
                view.setEnable(false, yslxEntry.indexOf(yslxRow), fields);
            }
        }
    }
}
