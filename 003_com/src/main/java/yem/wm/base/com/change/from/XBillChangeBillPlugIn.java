/*
 * Drives the form for a bill being changed or adjusted: it stops the form opening when no change
 * model is enabled, sets which header and entry fields can be edited, and colours changed fields
 * and rows from JSON in the show parameters. A map from each controlled entry key to its operation
 * keys is built once by getXBillEntryAndOp and cached in the custom params under "EntryAndOp";
 * every listener reads it from there. Listeners are attached in initialize and registerListener.
 * afterBindData applies edit states and colours, and the bind-data, row-click and add-row handlers
 * reapply the row-level states. beforeDoOperation checks that a change model exists and passes on
 * the change-resume flag, and afterDoOperation runs bizvalid after a successful audit on an "auto"
 * model.
 */
package yem.wm.base.com.change.from;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.AdvConToolbarAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.StringUtils;
import yem.wm.base.com.change.business.ChangeModelHelper;
import yem.wm.base.com.change.common.consts.ChangeResumeFormConst;
import yem.wm.base.com.change.common.consts.LabelMappingFieldsMap;
import yem.wm.base.com.change.utils.ChangsUtils;

/**
 * description: 业务单据变更可视化表单插件
 */
public class XBillChangeBillPlugIn extends AbstractBillPlugIn implements RowClickEventListener, EntryGridBindDataListener {
    /**
     * Shared logger; it only receives the BizChangePerformance timing lines written by
     * afterCreateNewData and ViewSetEnable.
     */
    public static Log logger = LogFactory.getLog(XBillChangeBillPlugIn.class);

    /**
     * Background colours are passed to the view as the "bc" property. This one marks a modified
     * field or cell (flag "*"); the next two mark entry rows flagged "+" (added) and "-"
     * (deleted).
     */
    private final String UpdateBackColor = "#ecf6ff";
    private final String addNewBackColor = "#d5fbe2";
    private final String deleteBackColor = "#fef1d0";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The open is cancelled for every status except ADDNEW, and only when the form config has
        // a non-null entity type id and ChangeModelHelper reports no enabled change model for that
        // id.
        super.preOpenForm(e);
        FormShowParameter formShowPar = e.getFormShowParameter();
        OperationStatus operationStatus = formShowPar.getStatus();
        // The message wording switches from 变更 to 调整 for entity types listed in
        // ChangsUtils.ChangsadjustBilltype; beforeDoOperation makes the same choice.
        String ChangString = "变更";

        if (ChangsUtils.ChangsadjustBilltype.contains(formShowPar.getFormConfig().getEntityTypeId() )) {

            ChangString = "调整";
        }
        if (OperationStatus.ADDNEW.getValue() != operationStatus.getValue() && formShowPar.getFormConfig() != null&&!ChangsUtils.isNull(formShowPar.getFormConfig().getEntityTypeId())&&
                !ChangeModelHelper.getChangeModel4XBill(formShowPar.getFormConfig().getEntityTypeId())) {
            // The same resource key is reused by beforeDoOperation when a save or audit-type
            // operation finds no change model on the bill.
            e.setCancelMessage(ResManager.loadKDString("当前单据没有启用的" + ChangString + "模型，请联系开发服务人员维护" + ChangString + "模型数据。",
                    "SrcBillBizChangeOpValidator_2", "yem-yc-changemodel", new Object[0]));
            e.setCancel(true);
        }
    }

    /**
     * 获取受控分录与小按钮
     */
    protected Map<String, Map<String, String>> getXBillEntryAndOp() {
        // Maps each controlled entry key to its operation-key map, which contains "srcid" (the
        // source-row field that is always locked) and "btn_modify" (the edit button checked in
        // beforeItemClick).
        Map<String, Map<String, String>> result = new HashMap<>();
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // On the first call the map is built and cached in the custom params. Later calls return
        // the cached map, so the change model lookup runs once per form even when the map is
        // empty.
        if (customParams.get("EntryAndOp") == null) {
            ArrayList<DynamicObject> changeModelListXBill = ChangeModelHelper.getChangeModelListXBill(getModel().getDataEntityType().getName());
            if (changeModelListXBill != null) {
                for (DynamicObject changeModel : changeModelListXBill) {
                    // Each change model replaces the previous result instead of merging with it,
                    // so when several models come back only the last one's entries and buttons
                    // count.
                    result = ChangeModelHelper.getXBillEntryAndOp(changeModel);
                }
            }
            getView().getFormShowParameter().getCustomParams().put("EntryAndOp", result);
        } else {
            Object EntryAndOp = customParams.get("EntryAndOp");
            // If something other than a Map is stored under "EntryAndOp", an empty map is returned
            // and the cache is left unchanged.
            if (EntryAndOp instanceof Map) result = (Map<String, Map<String, String>>) EntryAndOp;
        }
        return result;
    }

    @Override
    public void initialize() {
        // Both initialize and registerListener call setListener, so the grid and toolbar listeners
        // are in place before data binding and user actions.
        super.initialize();
        setListener();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        setListener();
    }

    /**
     * 设置Listener
     */
    public void setListener() {
        // Only controlled entries whose control is an EntryGrid get the bind-data and row-click
        // listeners, so entryGridBindData and entryRowClick fire only for those grids. Keys
        // without a matching grid are skipped.
        Map<String, Map<String, String>> xBillEntrys = getXBillEntryAndOp();
        // 遍历分录设置Listener
        for (Map.Entry<String, Map<String, String>> entry : xBillEntrys.entrySet()) {
            String entryEntity = entry.getKey();
            Control entryGrid = getView().getControl(entryEntity);
            if (!(entryGrid instanceof EntryGrid)) continue;
            ((EntryGrid) entryGrid).addDataBindListener(this);
            ((EntryGrid) entryGrid).addRowClickListener(this);
        }
        // The runtime form metadata is read by the entity name to find every advanced container
        // toolbar. Each one gets item-click listeners so that beforeItemClick can check its
        // buttons.
        String id = MetadataDao.getIdByNumber(getModel().getDataEntityType().getName(), MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        List<ControlAp<?>> items = formMeta.getItems();
        for (ControlAp<?> item : items) {
            if (item instanceof AdvConToolbarAp) {
                String name = item.getKey();
                addItemClickListeners(name);
            }
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        // Sets the bill-number field of the entity type to yem_changebillno. Non-bill entity types
        // are left unchanged.
        MainEntityType entityType = getModel().getDataEntityType();
        if (entityType instanceof BillEntityType) {
            ((BillEntityType) entityType).setBillNo("yem_changebillno");
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        DynamicObject Bill = getModel().getDataEntity();
        DynamicObject ChangeModel = Bill.getDynamicObject("yem_changemodel");
        // Edit states go first, so the colouring below never depends on them.
        ViewSetEnable();
        //设置容器缩进隐藏标题栏
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        if (customParams != null) {
            // Any non-null "InContainer" value hides the title panel, for when the form is shown
            // inside another container.
            if (customParams.get("InContainer") != null){
                getView().setVisible(false, "titlepanel");
            }
            // crdheadjson is a JSON object keyed by header field, where each value carries its
            // change flag under "e". crdentryjson is keyed by entry name, and each value is an
            // array of row objects.
            Object crdheadjson = customParams.get("crdheadjson");
            Object crdentryjson = customParams.get("crdentryjson");
            if (crdheadjson != null && StringUtils.isNotEmpty(crdheadjson.toString())) {
                // Only the fields the change model lists as loggable are checked; other keys in
                // the JSON are ignored.
                String[] billfields = ChangeModelHelper.getCanLogProperty(ChangeModel);
                LinkedHashMap<String, Object> xbillJsonMap = JSON.parseObject((String) crdheadjson,
                        new TypeReference<LinkedHashMap<String, Object>>() {
                        });
                if (billfields != null) {
                    for (String billfield : billfields) {
                        JSONObject fieljsonObject = (JSONObject) xbillJsonMap.get(billfield);
                        if (fieljsonObject != null) {
                            String fielChangeType = (String) fieljsonObject.get("e");
                            Map<String, Object> map = new HashMap<>();
                            if (fielChangeType.equals("*")) {
                                map.put("bc", UpdateBackColor);
                                getView().updateControlMetadata(billfield, map);
                                // Range fields are also coloured under their base key; for example
                                // "yem_period_startdate" becomes "yem_period", which gets the same
                                // colour.
                                if (billfield.contains("_startdate") || billfield.contains("_enddate")) {
                                    billfield = billfield.replace("_startdate", "");
                                    billfield = billfield.replace("_enddate", "");
                                    getView().updateControlMetadata(billfield, map);
                                }
                                // Every occurrence of "_s" and "_e" is then removed from the
                                // already-trimmed key and that control is coloured too; for
                                // example "yem_qty_s" becomes "yem_qty".
                                if (billfield.contains("_s") || billfield.contains("_e")) {
                                    billfield = billfield.replace("_s", "");
                                    billfield = billfield.replace("_e", "");
                                    getView().updateControlMetadata(billfield, map);
                                }
                                // The label lookup uses the key after any suffix stripping, not
                                // the key as it appears in the JSON.
                                SetLabelMappingFieldsColor(Bill.getDynamicObjectType().getName(), billfield);
                            }
                        }
                    }
                }
            }
            if (crdentryjson != null && StringUtils.isNotEmpty(crdentryjson.toString())) {
                // Each top-level entry is coloured from its own array. Passing row -1 makes child
                // entries read the first element of that array; a missing array colours nothing.
                List<EntityType> entryEntities = ChangeModelHelper.getChildEntities(Bill.getDataEntityType());
                LinkedHashMap<String, Object> xbillEntryJsonMap = JSON.parseObject((String) crdentryjson,
                        new TypeReference<LinkedHashMap<String, Object>>() {
                        });
                for (EntityType entryEntitie : entryEntities) {
                    JSONArray entryArray = (JSONArray) xbillEntryJsonMap.get(entryEntitie.getName());
                    SetEntryBackColor(Bill, entryEntitie, entryArray, -1);
                }
            }

        }
        // 进场自动更新模型隐藏业务确认按钮
        if ((ChangeModel != null) && ("auto".equals(ChangeModel.getString("updatetype")))) {
            // Models with the "auto" update type hide the manual business-confirm button, because
            // afterDoOperation invokes bizvalid itself after a successful audit.
            getView().setVisible(false, "yem_bizvalid");
        }
        IFormView view = getView();
        view.getModel();

        FormShowParameter fsp = view.getFormShowParameter();
        OperationStatus status = fsp.getStatus();
        if (OperationStatus.ADDNEW == status) {
        }
    }

    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Runs while rows of a grid are bound. It only acts on grids listed in the
        // controlled-entry map, and only when some rows are being bound.
        List<RowDataEntity> rows = e.getRows();

        if (rows != null && rows.size() != 0) {
            // 获取受控分录
            Map<String, Map<String, String>> xBillEntrys = getXBillEntryAndOp();
            if (xBillEntrys == null || xBillEntrys.isEmpty()) return;

            EntryGrid entryGrid = (EntryGrid) e.getSource();
            String entryEntity = entryGrid.getKey();

            // 标记受控分录行为不可新增/删除/修改
            if (!xBillEntrys.containsKey(entryEntity)) return;
            Map<String, String> xBillEntry = xBillEntrys.get(entryEntity);
            IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
            DynamicObject ChangeModel = getModel().getDataEntity().getDynamicObject("yem_changemodel");
            String[] unEnableEntryPropertys = ChangeModelHelper.getUnEnableProperty(dt,ChangeModel, entryEntity);
            String[] enableEntryProperrtys = ChangeModelHelper.getEnableProperty(dt,ChangeModel, entryEntity);
            for (RowDataEntity row : rows) {
                int index = row.getRowIndex();
                // 恢复受控分录行 包括不可编辑字段
                getView().setEnable(Boolean.FALSE, index, new String[]{xBillEntry.get("srcid")});
                getView().setEnable(Boolean.FALSE, index, unEnableEntryPropertys);
                getView().setEnable(Boolean.TRUE, index, enableEntryProperrtys);
            }

        }
    }

    //递归设置分录背景色
    private void SetEntryBackColor(DynamicObject bill, EntityType entryEntitie, JSONArray entryArray, int row) {
        // Each array element describes one row. "f" is its flag, and "l" is its 1-based line
        // number, so "l":"3" means row index 2. A null array does nothing, including no recursion
        // into child entries.
        if (entryArray != null) {
            DynamicObject ChangeModel = bill.getDynamicObject("yem_changemodel");
            EntryGrid entry = (EntryGrid) getView().getControl(entryEntitie.getName());
            for (int i = 0; i < entryArray.size(); i++) {
                JSONObject jsonObject = entryArray.getJSONObject(i);
                String lineChangeType = (String) jsonObject.get("f");
                int lineRow = Integer.parseInt((String) jsonObject.get("l")) - 1;

                // Flags other than "+", "-" and "*" leave the row uncoloured.
                switch (lineChangeType) {
                    case "+":
                        // A card entry is coloured field by field through custom properties, while
                        // a grid entry takes a single row background.
                        if (entry instanceof CardEntry) {
                            SetCardEntryRowBackColor(addNewBackColor, entryEntitie, lineRow);
                        } else
                            entry.setRowBackcolor(addNewBackColor, new int[]{lineRow});
                        break;
                    case "-":
                        if (entry instanceof CardEntry) {
                            SetCardEntryRowBackColor(deleteBackColor, entryEntitie, lineRow);
                        } else
                            entry.setRowBackcolor(deleteBackColor, new int[]{lineRow});

                        break;
                    case "*":
                        // For a modified row, only the entry's loggable fields whose own "e" flag
                        // is "*" are coloured, not the whole row.
                        String[] billfields = ChangeModelHelper.getCanLogProperty(bill.getDynamicObjectType(),ChangeModel,entryEntitie.getName());
                        if (billfields != null) {
                            if (entry instanceof CardEntry) {
                                CardEntry cardEntry = (CardEntry) getView().getControl(entryEntitie.getName());
                                Map<String, Object> map_textfield = new HashMap<>();
                                Map<String, Object> prop_textfield = new HashMap<>();
                                prop_textfield.put("bc", UpdateBackColor);
                                for (String billfield : billfields) {
                                    JSONObject fieljsonObject = (JSONObject) jsonObject.get(billfield);
                                    if (fieljsonObject != null) {
                                        String fielChangeType = (String) fieljsonObject.get("e");
                                        if (fielChangeType.equals("*")) {
                                            map_textfield.put(billfield, prop_textfield);
                                        }
                                    }
                                }
                                // One call per modified card row sends all of that row's changed
                                // fields, and they share a single "bc" map.
                                cardEntry.setCustomProperties(cardEntry.getKey(), lineRow, map_textfield);
                            } else {
                                List<CellStyle> cellStyle = new ArrayList<>();
                                for (String billfield : billfields) {
                                    JSONObject fieljsonObject = (JSONObject) jsonObject.get(billfield);
                                    if (fieljsonObject != null) {
                                        String fielChangeType = (String) fieljsonObject.get("e");
                                        if (fielChangeType.equals("*")) {
                                            CellStyle cs = new CellStyle();
                                            cs.setFieldKey(billfield);
                                            cs.setRow(lineRow);
                                            cs.setBackColor(UpdateBackColor);
                                            cellStyle.add(cs);
                                        }
                                    }
                                }
                                // setCellStyle is called once per modified row, with only that
                                // row's cells.
                                entry.setCellStyle(cellStyle);
                            }
                        }
                        break;
                }
            }
            //获取子分录
            List<EntityType> ChildentryEntities = ChangeModelHelper.getChildEntities(entryEntitie);
            // 递归
            for (EntityType ChildentryEntitie : ChildentryEntities) {
                // At the top level, child entries are read from the first element of entryArray.
                // From a row click, they are read from the element whose line number matches the
                // clicked row; when there is none, no child changes are shown.
                int lineIndex = row == -1 ? 0 : findLineIndex(entryArray, row); //第一层默认索引为0
                // Example: a click on row 4 with array elements whose "l" values are "2" and "5"
                // matches "5" (5 - 1 = 4), so index 1 supplies the child arrays. Children are
                // always recursed with -1, so deeper levels fall back to their first element.
                JSONArray ChildentryentryArray = lineIndex == -1 ? null : entryArray.getJSONObject(lineIndex).getJSONArray(ChildentryEntitie.getName());
                SetEntryBackColor(bill, ChildentryEntitie, ChildentryentryArray, -1);
            }
        }

    }

    private int findLineIndex(JSONArray entryArray, int row) {
        // Returns the first position whose 1-based "l" minus one equals row, or -1 when no element
        // matches.
        for (int i = 0; i < entryArray.size(); i++) {
            if (Integer.parseInt((String) entryArray.getJSONObject(i).get("l")) - 1 == row) return i;
        }
        return -1;
    }

    private void SetCardEntryRowBackColor(String BackColor, EntityType entryEntitie, int lineRow) {
        // Every field of the entry type gets the same background on the given row, which makes the
        // whole card row look coloured.
        CardEntry cardEntry = (CardEntry) getView().getControl(entryEntitie.getName());
        Map<String, Object> map_textfield = new HashMap<>();
        Map<String, Object> prop_textfield = new HashMap<>();
        Map<String, IDataEntityProperty> PropertyMap = entryEntitie.getFields();
        prop_textfield.put("bc", BackColor);
        for (String key : PropertyMap.keySet()) {
            map_textfield.put(key, prop_textfield);
        }
        cardEntry.setCustomProperties(cardEntry.getKey(), lineRow, map_textfield);
    }

    /***
     * 设置标签——字段映射表颜色
     */
    private void SetLabelMappingFieldsColor(String billtype, String billfield) {
        // When the bill type has no entry in the label map, the "defaultBill" mapping is used
        // instead. Only a field that maps to a label control changes that label's colour.
        Map<String, Map<String, String>> filedmap = LabelMappingFieldsMap.Bill_Label_Fields_Map;
        Map<String, String> Label_Fields_Map = new HashMap<>();
        if (filedmap.get(billtype) != null)
            Label_Fields_Map = filedmap.get(billtype);
        else
            Label_Fields_Map = filedmap.get("defaultBill");
        if (Label_Fields_Map.containsKey(billfield)) {
            Map<String, Object> map = new HashMap<>();
            map.put("bc", UpdateBackColor);
            getView().updateControlMetadata(Label_Fields_Map.get(billfield), map);
        }
    }

    //将分录及子分录标记为已变更
    public void afterCreateNewData(EventObject e) {
        // Marks every top-level entry row and each of its sub-entry rows as dirty and
        // business-changed, copying the dirty flags into the biz-change flags. It then applies the
        // change model's header edit states, as ViewSetEnable does.
        IDataModel bill = getModel();

        long afterCreateNewDataTime = System.currentTimeMillis();
        logger.info("BizChangePerformance----Function(afterCreateNewData)BeginTime:" + new Date(afterCreateNewDataTime));

        for (IDataEntityProperty entityProperty : bill.getDataEntityType().getProperties()) {
            // Sub-entry properties are skipped at this level; their rows are reached through each
            // entry row in the inner loop.
            if (entityProperty instanceof SubEntryProp) continue;
            if (!(entityProperty instanceof EntryProp)) continue;
            DynamicObjectCollection entrys = (DynamicObjectCollection) bill.getValue(entityProperty.getName());
            for (DynamicObject entry : entrys) {
                entry.getDataEntityState().setDirty(true);
                entry.getDataEntityState().setBizChanged(true);
                // The biz-change flags are copied after setDirty(true), so they hold the dirty
                // flags as they stand at that point.
                entry.getDataEntityState().setBizChangeFlags(entry.getDataEntityState().getDirtyFlags());
                for (IDataEntityProperty subEntityProperty : entry.getDataEntityType().getProperties()) {
                    if (!(subEntityProperty instanceof SubEntryProp)) continue;
                    DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection(subEntityProperty.getName());
                    for (DynamicObject subEntry : subEntrys) {
                        subEntry.getDataEntityState().setDirty(true);
                        subEntry.getDataEntityState().setBizChanged(true);
                        subEntry.getDataEntityState().setBizChangeFlags(subEntry.getDataEntityState().getDirtyFlags());

                    }
                }
            }
        }
        //字段状态设置
        long seteditbegintime = System.currentTimeMillis();
        logger.info("BizChangePerformance----Function(afterCreateNewData)BillEditedSetBegin：" + new Date(seteditbegintime));
        // The header edit states come from the change model alone; entry rows are handled by
        // ViewSetEnable and the row listeners.
        getModel().getDataEntity().getDataEntityType();
        DynamicObject ChangeModel = getModel().getDataEntity().getDynamicObject("yem_changemodel");
        String[] unEnablePropertys = ChangeModelHelper.getUnEnableProperty(ChangeModel);
        String[] enablePropertys = ChangeModelHelper.getEnableProperty(ChangeModel);
        // An empty or null list is skipped, so setEnable is only called with fields to change.
        if (!ChangsUtils.isNull(unEnablePropertys)) {
            getView().setEnable(Boolean.FALSE, unEnablePropertys);
        }
        if (!ChangsUtils.isNull(enablePropertys)) {
            getView().setEnable(Boolean.TRUE, enablePropertys);
        }
        long seteditendtime = System.currentTimeMillis();
        logger.info("BizChangePerformance----Function(afterCreateNewData)BillEditedSetEnd" + new Date(seteditendtime));
        logger.info("BizChangePerformance----Function(afterCreateNewData)BillEditedSetUseTime ：" + (seteditendtime - seteditbegintime) + " ms");

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // A click on a controlled grid row reapplies that row's edit states, then recolours the
        // entry so its child entries show the changes of the clicked row. A row of -1 (no row) is
        // ignored.
        DynamicObject ChangeModel = getModel().getDataEntity().getDynamicObject("yem_changemodel");
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
        int row = evt.getRow();
        if (evt.getSource() instanceof EntryGrid && row != -1) {
            String key = ((EntryGrid) evt.getSource()).getKey();
            Map<String, Map<String, String>> xBillEntrys = getXBillEntryAndOp();
            if (!xBillEntrys.containsKey(key)) return;
            Map<String, String> xBillEntry = xBillEntrys.get(key);
            String[] unEnableEntryPropertys = ChangeModelHelper.getUnEnableProperty(dt,ChangeModel, key);
            String[] enableEntryProperrtys = ChangeModelHelper.getEnableProperty(dt,ChangeModel, key);
            getView().setEnable(Boolean.FALSE, row, new String[]{xBillEntry.get("srcid")});
            getView().setEnable(Boolean.FALSE, row, unEnableEntryPropertys);
            getView().setEnable(Boolean.TRUE, row, enableEntryProperrtys);

            FormShowParameter showParameter = getView().getFormShowParameter();
            Map<String, Object> customParams = showParameter.getCustomParams();
            DynamicObject Bill = getModel().getDataEntity();
            if (!ChangsUtils.isNull(customParams)) {
                Object crdentryjson = customParams.get("crdentryjson");
                if (crdentryjson != null) {
                    List<EntityType> entryEntities = ChangeModelHelper.getChildEntities(Bill.getDataEntityType());
                    // The entity type is found by the grid key among the bill's top-level child
                    // entities, and then passed with the clicked row to SetEntryBackColor.
                    EntityType entryEntitie = ChangeModelHelper.getChildEntitiesByName(entryEntities,key);
                    LinkedHashMap<String, Object> xbillEntryJsonMap = JSON.parseObject((String) crdentryjson,
                            new TypeReference<LinkedHashMap<String, Object>>() {
                            });
                    JSONArray entryArray = (JSONArray) xbillEntryJsonMap.get(key);
                    SetEntryBackColor(Bill, entryEntitie, entryArray, row);
                }

            }

        }

    }

    public void afterAddRow(AfterAddRowEventArgs evt) {
        // Edit states are reapplied to every row of the entry after an add, not just to the new
        // rows.
        evt.getRowDataEntities();
        DynamicObject ChangeModel = getModel().getDataEntity().getDynamicObject("yem_changemodel");
        String entryEntity = evt.getEntryProp().getName();
        Map<String, Map<String, String>> xBillEntrys = getXBillEntryAndOp();
        // 标记受控分录行为不可新增/删除/修改
        if (!xBillEntrys.containsKey(entryEntity)) return;
        Map<String, String> xBillEntry = getXBillEntryAndOp().get(entryEntity);
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
        String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt,ChangeModel, entryEntity);
        String[] enableProperty = ChangeModelHelper.getEnableProperty(dt,ChangeModel, entryEntity);
        int rowCount = getModel().getEntryRowCount(entryEntity);
        for (int i = 0; i < rowCount; i++) {
            if (!ChangsUtils.isNull(unEnableProperty)) {
                getView().setEnable(Boolean.FALSE, i, unEnableProperty);
            }
            if (!ChangsUtils.isNull(enableProperty)) {
                getView().setEnable(Boolean.TRUE, i, enableProperty);
                // srcid is locked only when the enabled list is non-empty, unlike
                // entryGridBindData, which always locks it.
                getView().setEnable(Boolean.FALSE, i, new String[]{xBillEntry.get("srcid")});
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        super.beforeItemClick(evt);
        // A controlled entry matches when its "btn_modify" key equals the clicked item. If that
        // entry's grid has no selected row, the click is cancelled with a tip.
        String evtItemKey = evt.getItemKey();
        //获取受控分录与操作按钮
        Map<String, Map<String, String>> result = getXBillEntryAndOp();
        //把操作按钮和分录进行类的匹配绑定，进行下一步分录选择判断
        for (Map.Entry<String, Map<String, String>> entry : result.entrySet()) {
            if (!evtItemKey.equals(entry.getValue().get("btn_modify"))) continue;
            String entryEntity = entry.getKey();
            Control entryGrid = getView().getControl(entryEntity);
            if ((entryGrid instanceof EntryGrid)) {
                //选择分录行后才能编辑
                if (((EntryGrid) entryGrid).getSelectRows().length <= 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择分录行。", "XBillChangePlugin_0", "yem-yc-changemodel", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Some operations need a change model and receive the change-resume flag; the
        // bizchangeresume operation opens the resume form for a saved bill.
        FormOperate operate = (FormOperate) args.getSource();
        getModel().getDataEntityType().getName();
        String ChangString = "变更";
        if (ChangsUtils.ChangsadjustBilltype.contains(getModel().getDataEntity().getDynamicObjectType().getName())) {

            ChangString = "调整";
        }

        switch (operate.getOperateKey()) {

            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "bizvalid":
                DynamicObject changeModel = getModel().getDataEntity().getDynamicObject("yem_changemodel");
                if (changeModel == null) {
                    getView().showTipNotification(ResManager.loadKDString("当前单据没有启用的" + ChangString + "模型，请联系开发服务人员维护" + ChangString + "模型数据。",
                            "SrcBillBizChangeOpValidator_2", "yem-yc-changemodel", new Object[0]));
                    args.setCancel(true);
                    break;
                }

                FormShowParameter showParameter = getView().getFormShowParameter();
                // The flag is taken from the custom params first, then from the page cache, and
                // defaults to "true". The default is written to the page cache so later operations
                // on the same page read the same value.
                String enableChangeResume = (String)showParameter.getCustomParam(ChangeResumeFormConst.ENABLE_CHANGERESUME);
                if (ChangsUtils.isNull(enableChangeResume)) {
                    enableChangeResume = getPageCache().get(ChangeResumeFormConst.ENABLE_CHANGERESUME);
                    if (ChangsUtils.isNull(enableChangeResume)) {
                        enableChangeResume = "true";
                        getPageCache().put(ChangeResumeFormConst.ENABLE_CHANGERESUME, enableChangeResume);
                    }
                }
                // The resolved value is passed to the operation as an option variable under
                // ENABLE_CHANGERESUME.
                operate.getOption().setVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, enableChangeResume);
                break;
        }
        Long xBillID = (Long) getModel().getValue("id");
        // A bill without an id skips the resume lookup entirely.
        if (xBillID != null) {
            if ("bizchangeresume".equals(operate.getOperateKey())) {
                QFilter qFilter = new QFilter("xbillid", "=", xBillID);
                // Only a resume record for this bill with a non-zero currentchangenumber counts.
                // Without one, a tip is shown and the operation is cancelled.
                QFilter qFilter2 = new QFilter("currentchangenumber", "!=", 0);
                DynamicObject changerecord = BusinessDataServiceHelper.loadSingleFromCache("yem_changeresume", new QFilter[]{qFilter, qFilter2});
                if (changerecord != null) {
                    // The resume form opens in edit status in a new main tab, with the source bill
                    // id and number from the record and this bill's id.
                    FormShowParameter changeResume = new FormShowParameter();
                    changeResume.setFormId("yem_changeresumeform");
                    changeResume.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    changeResume.setStatus(OperationStatus.EDIT);
                    changeResume.setCustomParam("srcbillid", changerecord.get("srcbillid"));
                    changeResume.setCustomParam("srcbillno", changerecord.get("srcbillno"));
                    changeResume.setCustomParam("xbillid", xBillID);
                    getView().showForm(changeResume);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("没有实际录入" + ChangString + "数据，暂未记录" + ChangString + "履历信息。",
                            "XBillChangeListPlugin_2", "yem-yc-changemodel", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // The change model is read before the base handler runs.
        DynamicObject changeModel = getModel().getDataEntity().getDynamicObject("yem_changemodel");
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // 进场自动更新模型自动业务确认
        if ( ("audit".equalsIgnoreCase(args.getOperateKey())) && args.getOperationResult().isSuccess()
                && (changeModel != null) && ("auto".equals(changeModel.getString("updatetype"))) ) {
            // This bizvalid call goes through beforeDoOperation's bizvalid branch, so it still
            // needs a change model and receives the change-resume flag.
            getView().invokeOperation("bizvalid");
        }
    }

    public void ViewSetEnable() {
        // Applies the header edit states from the change model, then the row states of each
        // controlled entry. The start time is logged for the BizChangePerformance timing lines.
        long begintime = System.currentTimeMillis();
        logger.info("BizChangePerformance----Function(afterBindData)EntryEditedSetBegin：" + new Date(begintime));

        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
        DynamicObject changeModel = getModel().getDataEntity().getDynamicObject("yem_changemodel");
        String[] unEnablePropertys = ChangeModelHelper.getUnEnableProperty(changeModel);
        String[] enablePropertys = ChangeModelHelper.getEnableProperty(changeModel);
        if (!ChangsUtils.isNull(unEnablePropertys)) {
            getView().setEnable(Boolean.FALSE, unEnablePropertys);
        }
        if (!ChangsUtils.isNull(enablePropertys)) {
            getView().setEnable(Boolean.TRUE, enablePropertys);
        }
        Map<String, Map<String, String>> result = getXBillEntryAndOp();
        //设置受控分录行字段可编辑状态
        for (Map.Entry<String, Map<String, String>> entry : result.entrySet()) {
            String entryEntity = entry.getKey();
            Map<String, String> xBillEntry = result.get(entryEntity);
            String[] unEnableEntryPropertys = ChangeModelHelper.getUnEnableProperty(dt,changeModel, entryEntity);
            String[] enableEntryProperrtys = ChangeModelHelper.getEnableProperty(dt,changeModel, entryEntity);
            // Entries with no control, or with no entry data yet, are skipped.
            EntryGrid entrygrid = (EntryGrid) getControl(entryEntity);
            if (entrygrid == null || entrygrid.getEntryData() == null) continue;
            EntryData entrydata = entrygrid.getEntryData();
            boolean blon = entrygrid.isSplitPage();
            int pageCount = entrydata.getPageCount();
            //分页处理
            if (blon) {
                // A paged grid only updates rows from the start index up to, but not including,
                // the end index of the current page, and locks srcid on those rows. A page count
                // of zero does nothing.
                if (pageCount > 0) {
                    int startIdx = entrydata.getStartIndex();
                    int endIdx = entrydata.getEndIndex();
                    for (int i = startIdx; i < endIdx; i++)
                    {
                        getView().setEnable(Boolean.FALSE, i, new String[]{xBillEntry.get("srcid")});
                        getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
                        getView().setEnable(Boolean.TRUE, i, enableEntryProperrtys);
                    }
                }
            } else {
                DynamicObject[] dynamicObjects;
                // A grid without paging updates rows 0 to length-1 of its data entities, but srcid
                // is not locked here; entryGridBindData and entryRowClick lock it.
                if (entrydata.getDataEntitys() != null && (dynamicObjects = entrydata.getDataEntitys()).length > 0) {
                    for (int i = 0; i < dynamicObjects.length; i++) {
                        getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
                        getView().setEnable(Boolean.TRUE, i, enableEntryProperrtys);
                    }
                }
            }
        }
    }

}
