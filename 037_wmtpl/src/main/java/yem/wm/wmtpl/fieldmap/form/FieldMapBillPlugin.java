/*
 * Maintains a field mapping bill that pairs each field of a target entity with a source field or a
 * conversion formula. Choosing the target entity rebuilds the mapping entry with one row per
 * target field, and a toolbar button re-adds missing rows without clearing the rest. Clicking the
 * source field or formula cell checks that both entities are set, builds a property tree of the
 * source entity and opens a modal picker or formula editor. closedCallBack routes the returned
 * JSON by action id to a setter that writes it to the entry's current row.
 */
package yem.wm.wmtpl.fieldmap.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.plugin.args.LoadFuncTypesEventArgs;
import kd.bos.entity.botp.runtime.ConvertFuncLoader;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.servicehelper.MetadataServiceHelper;

import yem.base.common.utils.YEM;

/**
 * 字段映射插件
 *
 */
public class FieldMapBillPlugin extends AbstractBillPlugIn {

    /**
     * 选择完目标单实体后，给字段映射求情的 目标单字段 设置一下默认值
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is read, so each event is assumed to change one cell; its row
        // index is where the cleanup below writes.
        Object newValue = changeSet[0].getNewValue();
        int rowIndex = changeSet[0].getRowIndex();
        switch (name) {
            case "yem_targetentity":
                setTargetVAlue(true);
                break;
            case "yem_sourcefield":
                if (YEM.isEmpty(newValue)) {
                    // Clearing the displayed source caption also clears its stored key, so the row
                    // keeps no key without a visible field.
                    getModel().setValue("yem_sourcekey", "", rowIndex);

                }
                break;
            case "yem_formulas":
                if (YEM.isEmpty(newValue)) {
                    // The stored formula JSON is dropped when its description is cleared, so the
                    // editor next starts from an empty formula.
                    getModel().setValue("yem_math", "", rowIndex);
                }
                break;
        }
    }

    /**
     * 选择完目标单实体后，给字段映射求情的 目标单字段 设置一下默认值
     *
     * @param isdelete 是否先删除原有分录
     */
    public void setTargetVAlue(boolean isdelete) {
        // With isdelete true every row is removed first, so the key list below is empty and every
        // field of the target entity gets a fresh row.
        if (isdelete) {
            getModel().deleteEntryData("yem_fieldcontrast_e");
        }
        DynamicObjectCollection entryRows = getModel().getEntryEntity("yem_fieldcontrast_e");
        // Keys are collected before any row is added. A field whose key is already in the entry is
        // skipped, which keeps edited mappings when the toolbar refresh calls this with false.
        List<String> targetfield = entryRows.stream().map(x -> x.getString("yem_targetkey")).collect(Collectors.toList());
        DynamicObject targetentity = (DynamicObject) getModel().getValue("yem_targetentity");
        if (targetentity == null) {
            return;
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(targetentity.getString("number"));
        //生成一个默认的字段映射
        for (EntityType entityType : dataEntityType.getAllEntities().values()) {
            for (IDataEntityProperty property : entityType.getFields().values()) {
                // Only properties implementing IFieldHandle, from the header and every entry,
                // become rows; each is cast to DynamicProperty to read its key.
                if (property instanceof IFieldHandle) {
                    DynamicProperty field = (DynamicProperty) property;
                    String targetFieldKey = field.getName();
                    String targetFieldName = buildPropFullCaption(property);
                    //如果意外删除了，进行补充
                    if (!targetfield.contains(targetFieldKey)) {
                        int rowIndex = getModel().createNewEntryRow("yem_fieldcontrast_e");
                        getModel().setValue("yem_targetkey", targetFieldKey, rowIndex);
                        getModel().setValue("yem_targetfield", targetFieldName, rowIndex);
                    }
                }
            }
        }
    }

    /**
     * Joins the owning entity and the field with a dot. A header field shown as Amount gives
     * 单据头.Amount, and one in an entry named Details gives Details.Amount. The MainEntityType test
     * comes first because a main entity type is also an EntityType. A field with no display name
     * falls back to its key, and a parent of neither kind adds no prefix.
     */
    public String buildPropFullCaption(IDataEntityProperty property) {
        List<String> captions = new ArrayList<>();
        IDataEntityType parentType = property.getParent();
        if (parentType instanceof MainEntityType) {
            captions.add("单据头");
        } else if (parentType instanceof EntityType) {
            LocaleString displayCaption = parentType.getDisplayName();
            captions.add(displayCaption == null ? "" : displayCaption.toString());
        }
        if (property instanceof DynamicProperty) {
            LocaleString displayCaption = property.getDisplayName();
            captions.add(displayCaption == null ? property.getName() : displayCaption.toString());
        } else {
            captions.add(property.getName());
        }
        return StringUtils.join(captions.toArray(), ".");
    }


    @Override
    public void registerListener(EventObject e) {
        // Clicks on the two cells go to click, and toolbar item clicks go to itemClick.
        addClickListeners("yem_sourcefield", "yem_formulas");
        addItemClickListeners("yem_advcontoolbarap");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "yem_sourcefield":
                showSourceField();
                break;
            case "yem_formulas":
                showFormula();
                break;
        }
    }

    /**
     * 公式映射
     */
    public void showFormula() {
        DynamicObject sourceentity = (DynamicObject) getModel().getValue("yem_sourceentity");
        // Both entities must be set before the editor opens. The source is checked first, so with
        // both missing only its message shows.
        if (sourceentity == null) {
            getView().showErrorNotification("请先填写源单实体。");
            return;
        }
        DynamicObject targetentity = (DynamicObject) getModel().getValue("yem_targetentity");
        if (targetentity == null) {
            getView().showErrorNotification("请先填写目标单实体。");
            return;
        }
        MainEntityType targeEntityType = MetadataServiceHelper.getDataEntityType(targetentity.getString("number"));
        // The formula belongs to the entry's current row, and setForMulas later writes back to the
        // current row.
        int row = getModel().getEntryCurrentRowIndex("yem_fieldcontrast_e");
        String targetPropName = (String) getModel().getValue("yem_targetkey", row);
        IDataEntityProperty targetProperty = targeEntityType.findProperty(targetPropName);
        // A row with no matching target field, or one whose target is an attachment, opens nothing
        // and shows no message.
        if (targetProperty == null || targetProperty instanceof AttachmentProp) {
            return;
        }
        MainEntityType sourceMainType = MetadataServiceHelper.getDataEntityType(sourceentity.getString("number"));
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setIncludePKField(true);
        TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceMainType, option);
        // Each source entry that appears as a child path in the tree has its node deleted before
        // the tree is serialized for the editor.
        for (EntityType entityType : sourceMainType.getAllEntities().values()) {
            if (!(entityType instanceof MainEntityType)) {
                List<String> childPath = billTreeNode.getChildPath(entityType.getName());
                if (childPath.size() > 0) {
                    billTreeNode = billTreeNode.deleteChildNode(entityType.getName());
                }
            }
        }
        String billNodeJson = SerializationUtils.toJsonString(billTreeNode);
        String formula = (String) getModel().getValue("yem_math", row);
        // A blank stored formula is replaced by a serialized empty CRFormula, so the editor always
        // receives formula JSON.
        if (StringUtils.isBlank(formula)) {
            CRFormula crFormula = new CRFormula();
            formula = SerializationUtils.toJsonString(crFormula);
        }
        // The common function list is extended with the groups and types loaded for the business
        // cloud, then serialized to XML for the editor.
        FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
        FunctionTypes cloudFunc = ConvertFuncLoader.loadBizCloudFuncTypes();
        functionTypes.getFunctionGroups().addAll(cloudFunc.getFunctionGroups());
        functionTypes.getFunctionTypes().addAll(cloudFunc.getFunctionTypes());
        LoadFuncTypesEventArgs args = new LoadFuncTypesEventArgs(functionTypes);
        String funcsXML = FunctionTypes.serializeToXML(args.getFuncTypes());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_formula");
        showParameter.getCustomParams().put("formula", formula);
        showParameter.getCustomParams().put("entitynumber", sourceentity.getString("number"));
        showParameter.getCustomParams().put("treenodes", billNodeJson);
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, "yem_formulas"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 源字段
     */
    public void showSourceField() {
        DynamicObject sourceentity = (DynamicObject) getModel().getValue("yem_sourceentity");
        if (sourceentity == null) {
            getView().showErrorNotification("请先填写源单实体。");
            return;
        }
        DynamicObject targetentity = (DynamicObject) getModel().getValue("yem_targetentity");
        if (targetentity == null) {
            getView().showErrorNotification("请先填写目标单实体。");
            return;
        }
        MainEntityType targeEntityType = MetadataServiceHelper.getDataEntityType(targetentity.getString("number"));
        int row = getModel().getEntryCurrentRowIndex("yem_fieldcontrast_e");
        String targetFieldValue = (String) getModel().getValue("yem_targetkey", row);
        // Unlike the formula editor, an attachment target is not excluded here; only a key missing
        // from the target entity stops the picker.
        IDataEntityProperty targetProperty = targeEntityType.findProperty(targetFieldValue);
        if (targetProperty == null) {
            return;
        }
        MainEntityType sourceMainType = MetadataServiceHelper.getDataEntityType(sourceentity.getString("number"));
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setIncludePKField(true);
        // Entry fields get their entry key as a prefix, and only text and decimal properties are
        // matched. This lets setSourceInfor tell entry fields from header fields by the first
        // dot-separated part.
        option.setIncludeEntryEntityAsKeyPrefix(true);
        option.addMatchedClassTypes(TextProp.class);
        option.addMatchedClassTypes(DecimalProp.class);
        TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceMainType, option);
        // The same entry pruning as in showFormula runs on this filtered tree before it fills the
        // treenodes parameter.
        for (EntityType entityType : sourceMainType.getAllEntities().values()) {
            if (!(entityType instanceof MainEntityType)) {
                List<String> childPath = billTreeNode.getChildPath(entityType.getName());
                if (childPath.size() > 0) {
                    billTreeNode = billTreeNode.deleteChildNode(entityType.getName());
                }
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_variablefieldf7");
        showParameter.setCaption("选择单据字段");
        String nodesJson = SerializationUtils.toJsonString(billTreeNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, "yem_sourcefield"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Return data is cast to String for both actions. A null return reaches the setters, which
     * check for blank or empty input.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case "yem_sourcefield":
                setSourceInfor((String) returnData);
                break;
            case "yem_formulas":
                setForMulas((String) returnData);
                break;
        }
    }

    /**
     * 设置公式映射
     *
     * @param returnData 返回值json
     */
    public void setForMulas(String returnData) {
        if (StringUtils.isNotBlank(returnData)) {
            // The JSON is parsed only to read its expression description. The raw string goes into
            // yem_math, and the description is shown in yem_formulas on the current row.
            CRFormula formula = SerializationUtils.fromJsonString(returnData, CRFormula.class);
            int row = getModel().getEntryCurrentRowIndex("yem_fieldcontrast_e");
            getModel().setValue("yem_math", returnData, row);
            getModel().setValue("yem_formulas", formula.getExprDesc(), row);
        }
    }

    /**
     * 设置源字段信息
     *
     * @param returnData 返回值json
     */
    public void setSourceInfor(String returnData) {
        if (YEM.isEmpty(returnData)) {
            return;
        }
        DynamicObject sourceentity = (DynamicObject) getModel().getValue("yem_sourceentity");
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(sourceentity.getString("number"));
        // The picker's JSON object supplies the caption under text and the field key under id.
        Map<String, Object> fieldInfo = (Map<String, Object>) SerializationUtils.fromJsonString(returnData, Map.class);
        String fieldCaption = (String) fieldInfo.get("text");
        String fieldId = (String) fieldInfo.get("id");
        String[] idParts = fieldId.split("\\.");
        String dsName = "";
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        boolean isBillHead = true;
        // For example, the id detail.qty splits into detail and qty. If detail is an entity of the
        // source, the row counts as an entry field and dsName takes that entry's display name.
        if (allEntities.containsKey(idParts[0])) {
            isBillHead = false;
            dsName = allEntities.get(idParts[0]).getDisplayName().toString();
        } else {
            // Otherwise the first part is taken as a field key. A header field's caption gets 单据头.
            // in front, and an entry field gets its entry's display name.
            Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
            IDataEntityProperty property = allFields.get(idParts[0]);
            IDataEntityType parent = property.getParent();
            if (parent instanceof BillEntityType) {
                fieldCaption = "单据头." + fieldCaption;
            } else if (parent instanceof EntryType) {
                fieldCaption = parent.getDisplayName().toString() + "." + fieldCaption;
            }
        }
        if (YEM.isNotEmpty(fieldId)) {
            if (isBillHead && YEM.isNotEmpty(dsName) && !fieldCaption.contains(dsName)) {
                fieldCaption = dsName + "." + fieldCaption;
            }
            // Both values go to the row that is current when the picker returns: first the key,
            // then the caption shown to the user.
            int rowIndex = getModel().getEntryCurrentRowIndex("yem_fieldcontrast_e");
            getModel().setValue("yem_sourcekey", fieldId, rowIndex);
            getModel().setValue("yem_sourcefield", fieldCaption, rowIndex);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The update button refreshes without deleting. It appends rows only for target fields not
        // yet in the entry, for example after rows were removed by hand.
        if ("yem_update".equals(itemKey)) {
            setTargetVAlue(false);
        }
    }
}
