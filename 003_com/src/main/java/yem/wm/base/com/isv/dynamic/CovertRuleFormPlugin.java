/*
 * Guards conversion rules that have an enabled yem_com_wmtranrule record whose number is the
 * rule's fid, and keeps that table in step with the rule tree. registerListener wires the rule
 * tree and both toolbars. checkYemIsv runs after data binding and again on every tree node click,
 * because the model then shows another rule. Toolbar clicks on btnsave or btndelete sync or delete
 * the table records from the cached rule tree, but only when the yem_isvcreate parameter is on.
 */
package yem.wm.base.com.isv.dynamic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.designer.ctbotp.CtRuleCacheHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.ctbotp.CtRuleTreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.SystemParamUtil;

/**
 * 转换规则插件：限制编辑【外贸标准产品】发布的规则，并在保存、删除规则时同步外贸转换规则数据
 */
public class CovertRuleFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    @Override
    public void afterBindData(EventObject e) {
        checkYemIsv(getModel());
    }

    /**
     * Does nothing unless yem_isvcheck is on. For a matching rule it shows the lblisv warning,
     * forces the client form status to edit, unlocks the fclearsourcefield column and enables
     * fautosave and fbillpush; it does not lock any field.
     */
    private void checkYemIsv(IDataModel model) {
        boolean isvCheck = (boolean) SystemParamUtil.getAppParam("yem_com", "yem_isvcheck");
        if (isvCheck) {
            String fid = (String) model.getValue("fid");
            //获取外贸标准产品引擎
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("number", "=", fid));
            qFilters.add(new QFilter("enable", "=", "1"));
            DynamicObject wmtranrule = BusinessDataServiceHelper.loadSingle("yem_com_wmtranrule", "id", qFilters.toArray(new QFilter[0]));
            if (wmtranrule != null) {
                Label label = this.getView().getControl("lblisv");
                label.setText("本规则由【外贸标准产品】发布，请勿直接改动；可以扩展一个新分支后修改");
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                //重设前台表单状态为编辑
                clientViewProxy.removeAction("setFormStatus");
                clientViewProxy.addAction("setFormStatus", BillOperationStatus.EDIT.getValue());

                //解锁字段映射中的“清空源字段”列
                EntryGrid entryGrid = this.getView().getControl("fieldmappolicy");
                // Setting the column's "ln" property to false is what unlocks the
                // clear-source-field column in the field mapping grid.
                entryGrid.setColumnProperty("fclearsourcefield", "ln", false);

                this.getView().setVisible(true, "lblisv");
                this.getView().setEnable(true, "fautosave");
                this.getView().setEnable(true, "fbillpush");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        tView.addTreeNodeClickListener(this);
        // Both toolbars send their item clicks to itemClick, which acts only on the btnsave and
        // btndelete keys.
        addItemClickListeners("tbar_treeview", "tbar_main");
    }

    public void treeNodeClick(TreeNodeEvent evt) {
        checkYemIsv(this.getModel());
    }

    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // isvcreate
        boolean isvCheck = (boolean) SystemParamUtil.getAppParam("yem_com", "yem_isvcreate");
        if (isvCheck) {
            switch (itemKey) {
                //保存规则时同步引擎，删除规则时删除引擎
                case "btnsave":
                    createTable();
                    break;
                case "btndelete":
                    deleteTable();
                    break;
            }
        }
    }

    private void deleteTable() {
        CtRuleTreeNode rootRuleNode = CtRuleCacheHelper.getRootRuleNode(this);
        List<CtRuleTreeNode> ctRuleTreeNodes = rootRuleNode.mergeAllChildren();
        // Only nodes flagged as deleted in the cached tree are collected; with none flagged,
        // nothing is deleted.
        List<String> deleteRuleIds = ctRuleTreeNodes.stream().
                filter(CtRuleTreeNode::isDeleted).
                map(CtRuleTreeNode::getId).
                collect(Collectors.toList());
        if (deleteRuleIds.size() > 0) {
            DeleteServiceHelper.delete("yem_com_wmtranrule", new QFilter[]{
                    new QFilter("number", "in", deleteRuleIds.toArray(new String[]{}))});
        }
    }

    private void createTable() {
        CtRuleTreeNode rootRuleNode = CtRuleCacheHelper.getRootRuleNode(this);
        // The tree is flattened and mapped from rule id to rule name. Two nodes with the same id
        // would make toMap throw IllegalStateException.
        List<CtRuleTreeNode> ctRuleTreeNodes = rootRuleNode.mergeAllChildren();
        // id = number
        Map<String, String> ruleId = ctRuleTreeNodes.stream().collect(
                Collectors.toMap(CtRuleTreeNode::getId, CtRuleTreeNode::getName));
        if (ruleId.size() > 0) {
            List<DynamicObject> saveList=new ArrayList<>();
            // Existing records are found by number, since each record's number holds a rule id.
            DynamicObject[] com_wmtranrule = BusinessDataServiceHelper.load("yem_com_wmtranrule",
                    "id,number,name,enable,status,yem_issys", new QFilter[]{
                            new QFilter("number", "in", ruleId.keySet())
                    });
            List<String> rulenumber = Arrays.stream(com_wmtranrule).map(x -> x.getString("number")).
                    collect(Collectors.toList());
            for (DynamicObject wmtranrule : com_wmtranrule) {
                String number = wmtranrule.getString("number");
                //名称不同时只更新名称
                if (!wmtranrule.getString("name").equals(ruleId.get(number))){
                    wmtranrule.set("name",ruleId.get(number));
                    saveList.add(wmtranrule);
                }
            }

            // Ids without a record get a new one that is audited (status C), enabled and marked as
            // system (yem_issys).
            for (String rule : ruleId.keySet()) {
                if (!rulenumber.contains(rule)) {
                    DynamicObject addNew = BusinessDataServiceHelper.newDynamicObject("yem_com_wmtranrule");
                    addNew.set("number", rule);
                    addNew.set("name", ruleId.get(rule));
                    addNew.set("status", "C");
                    addNew.set("enable", "1");
                    addNew.set("yem_issys", true);
                    saveList.add(addNew);
                }
            }
            // A single save operation writes both the renamed and the new records; nothing is
            // saved when no name changed and no id is new.
            if (saveList.size()>0){
                OperationServiceHelper.executeOperate("save", "yem_com_wmtranrule", saveList.toArray(new DynamicObject[]{}), OperateOption.create());
            }
        }
    }
}
