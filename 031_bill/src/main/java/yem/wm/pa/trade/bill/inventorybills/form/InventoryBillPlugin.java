/*
 * Configures an inventory-matching bill form around the chosen node document (yem_nodedoc), which
 * sets the filter grid's entity, the entries offered in yem_matchentry, and is required before any
 * field can be picked. Eleven clickable field controls open a modal field-selection form, and the
 * row it returns is written back as a display name plus a key field. The filter grid's condition
 * is stored as JSON in yem_filtergird during save or submit and read back after binding and after
 * a successful operation. The chosen group decides which matching-dimension rows are added to
 * yem_pa_cxppdjpz_ppwd.
 */
package yem.wm.pa.trade.bill.inventorybills.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

import yem.base.common.utils.YEM;
import yem.wm.pa.common.utils.MatchInventoryUtils;

/**
 * Implements BeforeF7SelectListener so that this same instance receives the F7 events of both
 * pickers it registers in registerListener.
 */
public class InventoryBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each picker is hooked only when the view returns a control for its key.
        BasedataEdit yem_nodedoc = this.getView().getControl("yem_nodedoc");
        if (yem_nodedoc != null) {
            yem_nodedoc.addBeforeF7SelectListener(this);
        }
        BasedataEdit yem_inventorynode = this.getView().getControl("yem_inventorynode");
        if (yem_inventorynode != null) {
            yem_inventorynode.addBeforeF7SelectListener(this);
        }

        // These eleven keys are the same as the case labels in fieldListAbles and returndata; a
        // key added here must be added in both places as well, or its click and its returned
        // selection are ignored.
        this.addClickListeners("yem_quantityfield", "yem_entityfieldname", "yem_qentityfieldname", "yem_srcfield", "yem_srcidfield", "yem_srcentityidfield",
                "yem_mainbillfield", "yem_mainbillidfield", "yem_maientityidfield", "yem_mainbillnofield", "yem_srcbillnofield");
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The grid's entity number is set before binding so that the condition restored in
        // afterBindData is read against the node document's fields.
        bindFilterGrid();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Order matters: the combo is rebuilt first, which may clear a stale yem_matchentry, then
        // the saved filter condition is restored, then missing matching-dimension rows are added.
        fillEntityCombo();
        bindFilterGridData();
        updateEntry();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The operation key decides the branch; the event source is cast to AbstractOperate to
        // read it.
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (key) {
            case "save":
            case "submit":
                // Only save and submit copy the grid's current condition into yem_filtergird,
                // before the operation runs, so the condition is stored with the bill.
                this.saveFilter(e);
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult operationResult = e.getOperationResult();
        // The grid is reloaded from the stored JSON only when the operation succeeded; after a
        // failure the grid keeps what the user edited.
        if (operationResult != null && operationResult.isSuccess()) {
            this.bindFilterGridData();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lowercased so that it matches the lowercase case labels in fieldListAbles.
        String key = c.getKey().toLowerCase();
        // The node document is read here and passed down; a null value makes
        // openBillFieldListAbles show an error instead of opening the form.
        DynamicObject yemNodedoc = (DynamicObject) this.getView().getModel().getValue("yem_nodedoc");
        this.fieldListAbles(key, yemNodedoc);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        // Only yem_nodedoc and yem_inventorynode register this listener, so these are the two
        // cases that can arrive.
        String key = e.getProperty().getName();
        switch (key) {
            case "yem_nodedoc":
                this.nodedocFilter(e);
                break;
            case "yem_inventorynode":
                this.inventorynodeFilter(e, model, view);
                break;
            default:
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Every property change is forwarded; documentHead acts only on yem_nodedoc and group.
        this.documentHead(name);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The field-selection form is expected to return a DynamicObjectCollection; when it
        // returns nothing, returndata's null check skips the write-back.
        DynamicObjectCollection returnData = (DynamicObjectCollection) e.getReturnData();
        IDataModel model = this.getModel();
        // The action id is the clicked control key that openBillFieldListAbles put into the
        // CloseCallBack, and returndata uses it to pick the target fields.
        this.returndata(model, actionId, returnData);
    }

    /**
     * Adds one row to yem_pa_cxppdjpz_ppwd for each matching field whose key is not yet the number
     * of any row's yem_matchfieldlib. Group number CG queries type "A", XS queries "B", any other
     * group or none queries "". Example: if the query returns keys a, b and c and one row already
     * holds b, two rows are added for a and c.
     */
    private void updateEntry() {
        IFormView view = this.getView();
        IDataModel model = view.getModel();

        DynamicObject group = (DynamicObject) model.getValue("group");
        String filedType = "";
        if (group != null && "CG".equals(group.getString("number"))) {
            filedType = "A";
        }
        if (group != null && "XS".equals(group.getString("number"))) {
            filedType = "B";
        }

        MatchInventoryUtils matchInventoryUtils = new MatchInventoryUtils();
        Map<String, DynamicObject> MatchingFields = matchInventoryUtils.queryMatchingFields(filedType);
        Set<String> fields = MatchingFields.keySet();

        DynamicObjectCollection ppwd = model.getEntryEntity("yem_pa_cxppdjpz_ppwd");
        // Rows without a yem_matchfieldlib value are ignored, so blank rows never stop a field
        // from being added.
        List<DynamicObject> yemMatchfieldlib = ppwd.stream().filter(x -> x.getDynamicObject("yem_matchfieldlib") != null).collect(Collectors.toList());
        List<String> collect = new ArrayList<>();
        if (!yemMatchfieldlib.isEmpty()) {
            collect = yemMatchfieldlib.stream().map(x -> x.getDynamicObject("yem_matchfieldlib").getString("number")).collect(Collectors.toList());
        }

        for (String field : fields) {
            if (collect.contains(field)) {
                continue;
            }

            // createNewEntryRow returns the new row's index, which targets the setValue on the
            // next lines.
            int newEntryRow = model.createNewEntryRow("yem_pa_cxppdjpz_ppwd");
            DynamicObject object = MatchingFields.get(field);
            model.setValue("yem_matchfieldlib", object, newEntryRow);
        }
    }

    /**
     * Every one of the eleven field keys opens the field-selection form; any other clicked control
     * does nothing.
     */
    private void fieldListAbles(String key, DynamicObject yemNodedoc) {
        switch (key) {
            case "yem_quantityfield":
            case "yem_entityfieldname":
            case "yem_qentityfieldname":
            case "yem_srcfield":
            case "yem_srcbillnofield":
            case "yem_srcidfield":
            case "yem_srcentityidfield":
            case "yem_mainbillfield":
            case "yem_mainbillnofield":
            case "yem_mainbillidfield":
            case "yem_maientityidfield":
                this.openBillFieldListAbles(key, yemNodedoc);
                break;
            default:

        }
    }


    private void documentHead(String name) {
        switch (name) {
            case "yem_nodedoc":
                // A new node document rebuilds the entry combo, which may clear yem_matchentry,
                // and resets the filter grid to the new entity with an empty condition.
                this.fillEntityCombo();
                this.updateFiltergridAp();
                break;
            case "group":
                this.groupChangeOp();
                break;
            default:

        }
    }

    private void groupChangeOp() {
        IDataModel model = this.getView().getModel();
        // All rows are deleted first, so a group change drops existing and manually entered rows
        // before the rows for the new group are added.
        model.deleteEntryData("yem_pa_cxppdjpz_ppwd");
        this.updateEntry();
    }

    /**
     * Each returned row carries yem_name, written to the display field, and yem_number, written to
     * its key field. Header fields take no row index; yem_entityfieldname targets the current row
     * of yem_pa_cxppdjpz_ppwd and yem_qentityfieldname the current row of yem_pa_cxppdjpz_cxsjy.
     * If several rows come back, each overwrites the last, so the final row wins.
     */
    private void returndata(IDataModel model, String actionId, DynamicObjectCollection returnData) {
        // Both current row indexes are read before the switch, because either entry may be the
        // target depending on the action id.
        int rowIndexpp = model.getEntryCurrentRowIndex("yem_pa_cxppdjpz_ppwd");
        int rowIndecx = model.getEntryCurrentRowIndex("yem_pa_cxppdjpz_cxsjy");
        switch (actionId) {
            case "yem_quantityfield":
            case "yem_entityfieldname":
            case "yem_qentityfieldname":
            case "yem_srcfield":
            case "yem_srcbillnofield":
            case "yem_srcidfield":
            case "yem_srcentityidfield":
            case "yem_mainbillfield":
            case "yem_mainbillnofield":
            case "yem_mainbillidfield":
            case "yem_maientityidfield":
                if (returnData != null) {
                    for (DynamicObject returnDatum : returnData) {
                        if ("yem_quantityfield".equals(actionId)) {
                            model.setValue("yem_quantityfield", returnDatum.getString("yem_name"));
                            model.setValue("yem_qtyfiledkeys", returnDatum.getString("yem_number"));
                        } else if ("yem_entityfieldname".equals(actionId)) {
                            model.setValue("yem_entityfieldname", returnDatum.getString("yem_name"), rowIndexpp);
                            model.setValue("yem_entityfieldid", returnDatum.getString("yem_number"), rowIndexpp);
                        } else if ("yem_qentityfieldname".equals(actionId)) {
                            model.setValue("yem_qentityfieldname", returnDatum.getString("yem_name"), rowIndecx);
                            model.setValue("yem_qentityfieldid", returnDatum.getString("yem_number"), rowIndecx);
                        } else if ("yem_srcfield".equals(actionId)) {
                            model.setValue("yem_srcfield", returnDatum.getString("yem_name"));
                            model.setValue("yem_srcnum", returnDatum.getString("yem_number"));
                        } else if ("yem_srcidfield".equals(actionId)) {
                            model.setValue("yem_srcidfield", returnDatum.getString("yem_name"));
                            model.setValue("yem_srcidnum", returnDatum.getString("yem_number"));
                        } else if ("yem_srcentityidfield".equals(actionId)) {
                            model.setValue("yem_srcentityidfield", returnDatum.getString("yem_name"));
                            model.setValue("yem_srcentityidnum", returnDatum.getString("yem_number"));
                        } else if ("yem_mainbillfield".equals(actionId)) {
                            model.setValue("yem_mainbillfield", returnDatum.getString("yem_name"));
                            model.setValue("yem_mainbillnum", returnDatum.getString("yem_number"));
                        } else if ("yem_mainbillidfield".equals(actionId)) {
                            model.setValue("yem_mainbillidfield", returnDatum.getString("yem_name"));
                            model.setValue("yem_mainbillidnum", returnDatum.getString("yem_number"));
                        } else if ("yem_maientityidfield".equals(actionId)) {
                            model.setValue("yem_maientityidfield", returnDatum.getString("yem_name"));
                            model.setValue("yem_maientityidnum", returnDatum.getString("yem_number"));
                        } else if ("yem_srcbillnofield".equals(actionId)) {
                            model.setValue("yem_srcbillnofield", returnDatum.getString("yem_name"));
                            model.setValue("yem_srcbillnonum", returnDatum.getString("yem_number"));
                        } else if ("yem_mainbillnofield".equals(actionId)) {
                            model.setValue("yem_mainbillnofield", returnDatum.getString("yem_name"));
                            model.setValue("yem_mainbillnonum", returnDatum.getString("yem_number"));
                        }
                    }
                }
                break;
            default:
        }
    }

    /**
     * Opens yem_pa_fieldselection modally and passes the clicked key as the "field" custom
     * parameter and as the close callback's action id, so closedCallBack routes the selection back
     * to returndata.
     */
    private void openBillFieldListAbles(String Backkey, DynamicObject yemNodedoc) {
        if (null == yemNodedoc) {
            this.getView().showErrorNotification("请先选择节点单据");
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("yem_pa_fieldselection");
        // For any of the eleven field keys an empty yem_matchentry also stops the form from
        // opening, because the field list needs both the node document and an entry.
        if ("yem_entityfieldname".equals(Backkey) || "yem_qentityfieldname".equals(Backkey)
                || "yem_quantityfield".equals(Backkey) || "yem_srcfield".equals(Backkey) || "yem_srcidfield".equals(Backkey)
                || "yem_srcentityidfield".equals(Backkey) || "yem_mainbillfield".equals(Backkey)
                || "yem_mainbillidfield".equals(Backkey) || "yem_maientityidfield".equals(Backkey)
                || "yem_srcbillnofield".equals(Backkey) || "yem_mainbillnofield".equals(Backkey)) {
            DynamicObject yem_nodedoc = (DynamicObject) this.getView().getModel().getValue("yem_nodedoc");
            String yemMatchentry = (String) this.getView().getModel().getValue("yem_matchentry");
            if (yem_nodedoc == null || YEM.isEmpty(yemMatchentry)) {
                this.getView().showTipNotification("业务对象或商品分录为空，请先选择！");
                return;
            }
            fsp.setCustomParam("field", Backkey);
        }
        // Backkey becomes the action id that returndata switches on.
        fsp.setCloseCallBack(new CloseCallBack(this, Backkey));
        this.getView().showForm(fsp);
    }

    /**
     * Rebuilds the yem_matchentry items from the entries of the node document's metadata and keeps
     * the current value only if it is still one of the items. Example: with yem_matchentry holding
     * an entry name the new document lacks, the loop finds no match and the value is set to "".
     * With no node document the items are set to null.
     */
    private void fillEntityCombo() {
        DynamicObject entityObj = (DynamicObject) this.getModel().getValue("yem_nodedoc");
        String entityNumber = "";
        if (entityObj != null) {
            entityNumber = entityObj.getString("number");
        }
        ComboEdit entryEditor = this.getView().getControl("yem_matchentry");
        if (!entityNumber.isEmpty()) {
            // The metadata is cast to MainEntityType; buildEntryComboItems also accepts null and
            // then returns only the blank item.
            MainEntityType mainType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
            List<ComboItem> entryItems = this.buildEntryComboItems(mainType);
            entryEditor.setComboItems(entryItems);
            String yem_matchentry = (String) this.getModel().getValue("yem_matchentry");
            String selectentity = "";
            for (ComboItem comboItem : entryItems) {
                if (comboItem.getValue().equals(yem_matchentry)) {
                    selectentity = yem_matchentry;
                }
            }
            this.getModel().setValue("yem_matchentry", selectentity);
        } else {
            entryEditor.setComboItems(null);
        }
    }


    /**
     * The blank item comes first so the combo can be cleared, and "" is always a valid value for
     * fillEntityCombo to set. Only entity types that are EntryType but neither LinkEntryType nor
     * SubEntryType become items, with the entity name as value and its display name as caption.
     */
    private List<ComboItem> buildEntryComboItems(MainEntityType mainType) {
        ArrayList<ComboItem> entryItems = new ArrayList<>();
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        entryItems.add(blankItem);

        if (mainType != null) {
            Map<String, EntityType> entitys = mainType.getAllEntities();
            for (EntityType entity : entitys.values()) {
                if (!(entity instanceof LinkEntryType) && entity instanceof EntryType
                        && !(entity instanceof SubEntryType)) {
                    ComboItem entryItem = new ComboItem();
                    entryItem.setValue(entity.getName());
                    entryItem.setCaption(entity.getDisplayName());
                    entryItems.add(entryItem);
                }
            }
        }
        return entryItems;
    }

    /**
     * The grid is pointed at the new entity and refreshed, then its condition is replaced by an
     * empty one, since a condition built for the previous entity's fields would not apply.
     */
    private void updateFiltergridAp() {
        this.bindFilterGrid();
        this.getView().updateView("yem_filtergridap");
        FilterGrid filterGrid = this.getView().getControl("yem_filtergridap");
        filterGrid.SetValue(new FilterCondition());
    }


    /**
     * With no node document the entity number is set to an empty string.
     */
    private void bindFilterGrid() {
        FilterGrid filterGrid = this.getView().getControl("yem_filtergridap");
        DynamicObject yem_nodedoc = (DynamicObject) this.getModel().getValue("yem_nodedoc");
        if (yem_nodedoc != null) {
            filterGrid.setEntityNumber(yem_nodedoc.getString("number"));
        } else {
            filterGrid.setEntityNumber("");
        }

    }

    // 从保存的 JSON 恢复过滤条件到过滤控件
    private void bindFilterGridData() {
        // The JSON is read from the data entity; when it is blank, or does not deserialize to a
        // condition, the grid is left as it is.
        String yem_filtergird = this.getModel().getDataEntity().getString("yem_filtergird");
        if (!StringUtils.isBlank(yem_filtergird)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(yem_filtergird, FilterCondition.class);
            if (filterCondition != null) {
                FilterGrid filterGrid = this.getView().getControl("yem_filtergridap");
                filterGrid.SetValue(filterCondition);
            }
        }
    }


    /**
     * 功能描述: 过滤器处理
     */
    private void saveFilter(BeforeDoOperationEventArgs e) {
        IDataModel model = this.getModel();
        // When the grid has no condition an empty string is stored, which bindFilterGridData
        // treats as blank and skips on reload.
        String filterGirdData = this.parseFilterGrid2Json("yem_filtergridap");
        model.setValue("yem_filtergird", filterGirdData);
    }

    /**
     * Returns the grid's current condition as JSON, or "" when the grid state holds no condition.
     */
    public String parseFilterGrid2Json(String filterGridKey) {
        String filter = "";
        FilterGrid filterGrid = this.getView().getControl(filterGridKey);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        if (filterCondition != null) {
            filter = SerializationUtils.toJsonString(filterCondition);
        }
        return filter;
    }

    /**
     * 功能描述: 单据过滤
     */
    private static void nodedocFilter(BeforeF7SelectEvent e) {
        // Limits the node-document picker to metadata whose modeltype is BillFormModel, that is,
        // bill forms.
        QFilter qFilter = new QFilter("modeltype", "=", "BillFormModel");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Requires a group: without one the picker is cancelled with a tip; otherwise the list is
     * limited to records whose group id equals the chosen group's id.
     */
    private static void inventorynodeFilter(BeforeF7SelectEvent e, IDataModel model, IFormView view) {
        Object group = model.getValue("group");
        if (group == null) {
            view.showTipNotification("请填写【匹配端】！");
            e.setCancel(true);
            return;
        }
        QFilter filter = new QFilter("group.id", "=", ((DynamicObject) group).getLong("id"));
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(filter);
    }

}
