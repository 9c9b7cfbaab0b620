/*
 * Configures a change scheme, which pairs a source bill ("srcbill") with a change bill ("xbill").
 * From xbill's entity metadata it builds a field-mapping entry and a change-entry info entry, and
 * it also keeps validation rules, registered plugins and an area filter condition. Selecting
 * srcbill resets xbill and re-points the "areafilter" grid. Selecting xbill rebuilds both entries,
 * dropping or locking fields listed in enabled "yem_changerestricted" records keyed by
 * "defaultBill" or by the source bill's primary key. Modal pickers and editors return through
 * closedCallBack by action id. The filter condition is serialized into "areaconditionjson_tag" on
 * save and pushed back into the grid after data binding.
 */
package yem.wm.base.com.change.from;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import yem.wm.base.com.change.business.MetaDataHelper;
import yem.wm.base.com.change.common.enums.EnableStatusEnum;
import yem.wm.base.com.change.common.enums.StatusEnum;
import yem.wm.base.com.change.utils.ChangsUtils;

/**
 * 变更基础数据插件-创建自动带出数据
 */
public class ChangeModelBillPlugIn extends AbstractFormPlugin
        implements BeforeF7SelectListener, ItemClickListener, HyperLinkClickListener, RowClickEventListener {

    /**
     * Refuses to open the form when the enabled "defaultBill" restriction records yield no field
     * flagged undisplay. An empty list, whether no record matches or no row is flagged, cancels
     * the open with the localized message, so every opened form has at least one default hidden
     * field.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 查询默认的不显示字段，未配置则不允许打开
        List<String> defaultUnMappingEntity = getRestrictedAttributeMap_UnMappingEntity("defaultBill");
        if (defaultUnMappingEntity.size() == 0) {
            e.setCancelMessage(ResManager.loadKDString("未找到默认的变更受限属性,变更方案不允许操作！请联系管理员。",
                    "ChangeModelBillPlugIn_2", "yem-yc-changemodel"));
            e.setCancel(true);
        }
    }

    /**
     * Gives the filter grid its entity and columns from srcbill before binding. afterBindData can
     * then load the stored condition into a grid that already knows its columns.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置权限范围条件
        this.setFilterGrid();
    }

    /**
     * Runs four steps after binding: restore the area condition, rebuild the expression
     * MetaContext from xbill, refill the derived validation columns, then reapply the restriction
     * rules to the mapping rows.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 初始化权限范围条件
        this.initAreaConditionToFilterGrid();

        if (getModel().getValue("xbill") != null) {
            // 构建字段上下文（表达式公式用到）
            buildMetaContext(getModel().getValue("xbill"));
        }

        // "isenable" and "desc" in each validentity row are display copies of the rule JSON held
        // in "validconditionjson_tag". They are rebuilt from that JSON on every bind.
        int validrowcount;
        if ((validrowcount = getModel().getEntryEntity("validentity").getRowCount()) > 0) {
            IDataModel model = this.getModel();
            for (int i = 0; i < validrowcount; i++) {
                String validjson = model.getValue("validconditionjson_tag", i).toString();
                // 未启用的可能没有填充值
                if (!StringUtils.isBlank(validjson)) {
                    Map rule = SerializationUtils.fromJsonString(validjson, Map.class);
                    model.setValue("isenable", (Boolean) rule.get("Enabled"), i);
                    // Description is either a per-language map, read by the current language's
                    // string form, or a single value that is used as it is.
                    if (rule.get("Description") instanceof Map) {
                        model.setValue("desc", ((Map) rule.get("Description")).get(Lang.get().toString()), i);
                    } else {
                        model.setValue("desc", rule.get("Description").toString(), i);
                    }
                }
            }
            // Clears the dirty flag so that values written during binding do not count as user
            // edits; otherwise the form would read as modified right after opening.
            this.getModel().setDataChanged(false);
        }

        // 限制字段不能启用和回写，不显示的字段删除
        if (getModel().getValue("srcbill") != null) {
            Object srcBill = getModel().getValue("srcbill");
            String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();

            // Fields that cannot be enabled combine the source-bill record with the "defaultBill"
            // record. Duplicates do no harm because the list is only searched with contains.
            List<String> DefaultBillUncanenableMap = getRestrictedAttributeMap("defaultBill");
            List<String> BillUncanenableMap = getRestrictedAttributeMap(srcBillId);
            BillUncanenableMap.addAll(DefaultBillUncanenableMap);

            // Only the default undisplay list is applied here; source-specific undisplay fields
            // are filtered when rows are created in createMappingEntity.
            List<String> defaultUnMappingEntity = getRestrictedAttributeMap_UnMappingEntity("defaultBill");
            DynamicObjectCollection doc = this.getModel().getEntryEntity("mappingentity");

            // Walks from the last row down because deleteEntryRow shifts the later rows up. With
            // five rows, deleting index 2 moves the old index 3 to index 2, which a forward loop
            // would then skip.
            for (int i = doc.size() - 1; i >= 0; i--) {
                DynamicObject obj = doc.get(i);
                String targetfield = (String) obj.get("targetfield");
                // The undisplay check comes first, so a field on both lists is deleted rather than
                // locked.
                if (defaultUnMappingEntity.contains(targetfield)) {
                    this.getModel().deleteEntryRow("mappingentity", i);
                } else if (BillUncanenableMap.contains(targetfield)) {
                    // Locks only the "canenable" and "canwriteback" cells of this row. This is
                    // view state, which is why it is applied again on every bind as well as when
                    // rows are created.
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"canenable"});
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"canwriteback"});
                }
            }
        }

    }

    /**
     * Reads only the first entry of the change set, as the comment notes. Changes that
     * ChangsUtils.isRealChanged rejects end the handler before any branch runs.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        // 单值字段只有一个
        ChangeData changeData = e.getChangeSet()[0];
        if (!ChangsUtils.isRealChanged(changeData)) {
            return;
        }
        Object newValue = changeData.getNewValue();
        IDataModel model = this.getView().getModel();
        switch (fieldName) {
            // Changing xbill rebuilds everything derived from it. The three dependent entries are
            // emptied first so that rows from the previous change bill do not survive.
            case "xbill":// 变更单修改后，重建字段映射和分录信息

                // 1.如果编辑变更单，先清理各页签
                getModel().deleteEntryData("mappingentity");
                getModel().deleteEntryData("validentity");
                getModel().deleteEntryData("changeentryinfo");

                // 2.其他的处理（首先清理全部行不合适。悬浮的行还没有赋值到模型中，清空之后新增也会把其他行的数据带过来）
                int entryRowCount = model.getEntryRowCount("billtypeentity");
                // The xbilltype picker is filtered by the selected xbill (see beforeF7Select), so
                // each row with a source bill type has its change bill type cleared. Rows are
                // cleared one value at a time rather than emptied wholesale, for the reason the
                // comment above gives.
                for (int j = 0; j < entryRowCount; j++) {
                    DynamicObject srcBillType = (DynamicObject) model.getValue("srcbilltype", j);
                    if (srcBillType != null) {
                        // 如果选择的变更单发生变化，则清除变更单类型
                        model.setValue("xbilltype", null, j);
                    }
                }

                // Clearing xbill stops here: the entries stay empty and the MetaContext built for
                // the previous xbill is not replaced.
                if (newValue == null) {
                    return;
                }
                Object srcBill = model.getValue("srcbill");
                if (ChangsUtils.isNull(srcBill)) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("选择变更单前，请先选择源单。", "ChangeModelPlugin_0", "yem-changemodel"));
                }

                // 根据选中的变更单，构造字段映射表
                createMappingEntity((String) ((DynamicObject) newValue).getPkValue());
                // 根据选中的变更单，构造单据行分录信息表
                createChangeentryInfo((String) ((DynamicObject) newValue).getPkValue());

                // 构建字段上下文（表达式公式需要）
                buildMetaContext(newValue);

                break;
            // A new source bill invalidates xbill, the area description and condition, the plugin
            // rows and the bill-type rows, because all of them were chosen relative to the old
            // source bill.
            case "srcbill":// 如果源单修改了，则直接清理源单以下的字段值，且清理各页签
                model.setValue("xbill", null);
                model.setValue("mul_areaconditiondesc", "");
                model.setValue("areaconditionjson_tag", null);
                getModel().deleteEntryData("pluginentity");
                getModel().deleteEntryData("billtypeentity");

                // Empties the grid's condition before swapping its columns, so conditions on the
                // old bill's fields do not carry over.
                FilterGrid filterGrid = this.getView().getControl("areafilter");
                FilterCondition condition = new FilterCondition();
                filterGrid.SetValue(condition);

                // With no source bill, the grid gets no entity and no columns and is redrawn
                // empty.
                if (newValue == null) {
                    filterGrid.setEntityNumber(null);
                    filterGrid.setFilterColumns(Collections.emptyList());
                    this.getView().updateView("areafilter");
                    return;
                }

                // Same column set-up as setFilterGrid: the entity number is first set to the
                // primary key, then to the runtime type's name. It stops early if that name is
                // blank.
                String srcbill = (String) ((DynamicObject) newValue).getPkValue();
                filterGrid.setEntityNumber(srcbill);
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(srcbill);
                String entityNumber = dataEntityType.getName();
                if (!StringUtils.isNotBlank(entityNumber)) {
                    return;
                }
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                EntityTypeUtil helper = new EntityTypeUtil();
                List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
                filterGrid.setFilterColumns(cols);
                filterGrid.setEntityNumber(entityNumber);
                this.getView().updateView("areafilter");
                break;

            // Keeps the "Enabled" flag in the row's rule JSON in step with the checkbox, because
            // afterBindData rebuilds the checkbox from that JSON. For example, unchecking a row
            // rewrites its stored rule with Enabled set to false and leaves the other keys
            // unchanged.
            case "isenable":
                if (newValue instanceof Boolean
                        && getModel().getValue("validconditionjson_tag", changeData.getRowIndex()) != null) {
                    String validjson = (String) getModel().getValue("validconditionjson_tag", changeData.getRowIndex());
                    Map rule = SerializationUtils.fromJsonString(validjson, Map.class);
                    rule.put("Enabled", newValue);
                    getModel().setValue("validconditionjson_tag", SerializationUtils.toJsonString(rule),
                            changeData.getRowIndex());
                }

            default:
                break;
        }
    }

    /**
     * Registers this plugin for F7 filtering on "xbill", "srcbilltype" and "xbilltype", for clicks
     * on "sourcefieldname", for five toolbars, for hyperlinks in the mapping grid and for row
     * clicks in the validation grid. Each control is null-checked, so a form without one of them
     * still opens.
     */
    @Override
    public void registerListener(EventObject e) {
        // 变更单选择基础资料改变事件
        BasedataEdit xBillEdit = (BasedataEdit) this.getView().getControl("xbill");
        if (xBillEdit != null) {
            xBillEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit srcBillTypeEdit;
        if ((srcBillTypeEdit = (BasedataEdit) this.getView().getControl("srcbilltype")) != null) {
            srcBillTypeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit xBillTypeEdit;
        if ((xBillTypeEdit = (BasedataEdit) this.getView().getControl("xbilltype")) != null) {
            xBillTypeEdit.addBeforeF7SelectListener(this);
        }

        // 监听源字段按钮
        this.addClickListeners("sourcefieldname");
        // 自动带出字段功能事件
        this.addItemClickListeners("tbar_mappingentity", "tbar_plugin", "tbar_validcondition", "toobarap",
                "tbar_mappingentity4");

        EntryGrid entryGrid;
        if ((entryGrid = (EntryGrid) this.getView().getControl("mappingentity")) != null) {
            entryGrid.addHyperClickListener(this);
        }

        EntryGrid validentryGrid;
        if ((validentryGrid = (EntryGrid) this.getView().getControl("validentity")) != null) {
            validentryGrid.addRowClickListener(this);
        }

    }

    /**
     * The control key is lowercased before matching, so only the lowercase "sourcefieldname" opens
     * the source-field picker.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key;
        switch (key = c.getKey().toLowerCase()) {
            case "sourcefieldname":
                openSrcFieldList();
                break;
            default:
                break;
        }

    }

    /**
     * Enable and disable are blocked only while the form is in ADDNEW status, that is, before the
     * record has been saved once. In any other status the click passes through.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String barItemKey = evt.getItemKey();
        // 判断是否保存数据
        switch (barItemKey) {
            case "barenable":
            case "bardisable":
                // 获取查看页面的参数
                OperationStatus ostatus = this.getView().getFormShowParameter().getStatus();
                if (ostatus != OperationStatus.ADDNEW) {
                    break;
                }
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先保存数据。", "ChangeModelPlugin_8", "yem-yc-changemodel"));
                evt.setCancel(true);
                break;
            default:
                break;
        }

        super.beforeItemClick(evt);

    }

    /**
     * Reads the validation grid's focus row first, for every toolbar item. Only "btnedit" uses it;
     * a value of -1 or less means no row has focus.
     */
    public void itemClick(ItemClickEvent evt) {
        String barItemKey = evt.getItemKey();
        AbstractGrid grid = this.getView().getControl("validentity");
        int rowKey = grid.getEntryState().getFocusRow();

        switch (barItemKey) {
            case "btn_automatchfield":
                this.autoMatchFields();
                break;

            // "btn_update" rebuilds the mapping while keeping the existing per-field settings,
            // then rebuilds the change-entry info from scratch.
            case "btn_update":
                this.updateMappingentityData();
                this.updateChangeentryInfoData();
                break;
            case "btn_updatechangeentryinfo":
                this.updateChangeentryInfoData();
                break;
            case "baraddplugin":
                showAddPlugForm();
                break;
            case "baraddjsplugin":
                showAddJSPlugForm();
                break;
            case "barmodifyplugin":
                showModifyPlugForm();
                break;
            // A new rule needs xbill because the rule editor receives "MetaContext": a one-element
            // list holding xbill's design items from buildDesignContext. The dialog returns
            // through "newValidCallBack".
            case "btnadd":

                if (getModel().getValue("xbill") == null) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择变更单。", "ChangeModelPlugin_10", "yem-yc-changemodel"));
                    return;
                }

                FormShowParameter addValidRulePara = new FormShowParameter();
                addValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
                addValidRulePara.setFormId("yem_validationedit");
                ArrayList<List<Map<String, Object>>> formContext = new ArrayList<>();
                formContext.add(buildDesignContext((DynamicObject) getModel().getValue("xbill")));
                addValidRulePara.setCustomParam("MetaContext", formContext);
                addValidRulePara.setCloseCallBack(new CloseCallBack(this, "newValidCallBack"));
                this.getView().showForm(addValidRulePara);
                break;
            // Editing passes the focused row's rule JSON as "Rule" together with the same
            // MetaContext. The result comes back through "editValidCallBack".
            case "btnedit":
                if (getModel().getValue("xbill") == null) {
                    return;
                }
                FormShowParameter editValidRulePara = new FormShowParameter();
                editValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
                editValidRulePara.setFormId("yem_validationedit");
                if (rowKey <= -1) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择一行。", "ChangeModelPlugin_6", "yem-yc-changemodel"));
                    return;
                }
                if (rowKey >= 0) {
                    editValidRulePara.setCustomParam("Rule", getModel().getValue("validconditionjson_tag", rowKey));
                }
                ArrayList<List<Map<String, Object>>> editFormContext = new ArrayList<>();
                editFormContext.add(buildDesignContext((DynamicObject) getModel().getValue("xbill")));
                editValidRulePara.setCustomParam("MetaContext", editFormContext);
                editValidRulePara.setCloseCallBack(new CloseCallBack(this, "editValidCallBack"));
                this.getView().showForm(editValidRulePara);

                break;
        }
    }

    /**
     * Double-clicking a validentity row opens the same editor as "btnedit", but for the clicked
     * row. editValidCallBack writes its result to whatever row has grid focus when the dialog
     * closes.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent e) {
        RowClickEventListener.super.entryRowDoubleClick(e);

        EntryGrid entry = (EntryGrid) e.getSource();
        String entrykey = entry.getEntryKey();
        int row = e.getRow();

        switch (entrykey) {
            case "validentity":
                if (getModel().getValue("xbill") == null) {
                    return;
                }
                FormShowParameter editValidRulePara = new FormShowParameter();
                editValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
                editValidRulePara.setFormId("yem_validationedit");
                if (row <= -1) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择一行。", "ChangeModelPlugin_6", "yem-yc-changemodel"));
                    return;
                }
                if (row >= 0) {
                    editValidRulePara.setCustomParam("Rule", getModel().getValue("validconditionjson_tag", row));
                }
                ArrayList<List<Map<String, Object>>> editFormContext = new ArrayList<>();
                editFormContext.add(buildDesignContext((DynamicObject) getModel().getValue("xbill")));
                editValidRulePara.setCustomParam("MetaContext", editFormContext);
                editValidRulePara.setCloseCallBack(new CloseCallBack(this, "editValidCallBack"));
                this.getView().showForm(editValidRulePara);
                break;
            default:
                break;
        }

    }

    /**
     * 基础资料字段选择前事件，对于"xbill"基础资料时，变更单只能是继承自源单的非模板单据
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The picker's parameter is cast to ListShowParameter for every key. The xbill case
        // appends a filter to the list's filters, while the two type cases replace them.
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        Object srcBill = model.getValue("srcbill");
        Object xBill = model.getValue("xbill");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        switch (key) {
            case "xbill":// 变更单
                // 如果没有选择源单，则变更单不能选择；反之，根据选择的源单过滤变更单
                if (ChangsUtils.isNull(srcBill)) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("选择变更单前，请先选择源单。", "ChangeModelPlugin_0", "yem-yc-changemodel"));
                    e.setCancel(true);
                    return;
                }

                // 获取源单单据id
                String srcBillId = MetadataDao.getIdByNumber(((DynamicObject) srcBill).getPkValue().toString(),
                        MetaCategory.Entity);

                // 通过元数据bos_formmeta，表单描述元数据的inheritpath
                QFilter qf1 = new QFilter("inheritpath", "ftlike", srcBillId);
                // Non-template forms whose "inheritpath" matches the source bill's metadata id
                // through "ftlike" are taken to be the candidate change bills.
                QFilter qf2 = new QFilter("istemplate", "=", false);// bos_formmeta过滤掉istemplate为true的数据

                // Only "number" is fetched. Those numbers become the allowed ids of the xbill
                // list.
                DynamicObjectCollection dyos = QueryServiceHelper.query("bos_formmeta", "number",
                        new QFilter[]{qf1.and(qf2)});

                // 查询到继承自源单的单据时，用其标识过滤变更单；否则不允许选择变更单
                if (!ChangsUtils.isNull(dyos)) {

                    // The numbers are collected into a set. If forms A and B inherit from the
                    // source bill, the xbill list is limited to id in {A, B}; with no match, the
                    // picker is cancelled instead.
                    HashSet<String> ids = new HashSet<>();
                    for (DynamicObject dyo : dyos) {
                        ids.add(dyo.getString("number"));
                    }

                    // Appends to the list's existing filters, so any filters it already carries
                    // still apply.
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                } else {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("没有可用的变更单，请先选择正确的源单。", "ChangeModelPlugin_1", "yem-yc-changemodel"));
                    e.setCancel(true);
                    return;
                }
                break;
            // Source bill types are limited to audited, enabled records whose "billformid" equals
            // the source bill's primary key. setQFilters replaces any earlier filters.
            case "srcbilltype":// 根据选择的源单单据过滤
                if (ChangsUtils.isNull(srcBill)) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择源单。", "ChangeModelPlugin_9", "yem-yc-changemodel"));
                    e.setCancel(true);
                    return;
                }
                String srcBillIDTwo = (String) ((DynamicObject) srcBill).getPkValue();
                QFilter qFilter1 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                QFilter qFilter2 = new QFilter("billformid", "=", srcBillIDTwo);
                QFilter qFilter3 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter1, qFilter2, qFilter3));
                break;
            // Same rule as "srcbilltype", but keyed on the selected xbill. With no xbill, the
            // picker is cancelled with a tip.
            case "xbilltype":// 根据选择的变更单单据过滤
                if (ChangsUtils.isNull(xBill)) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择变更单。", "ChangeModelPlugin_10", "yem-yc-changemodel"));
                    e.setCancel(true);
                    return;
                }
                String xBillID = (String) ((DynamicObject) xBill).getPkValue();
                QFilter qFilter4 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                QFilter qFilter5 = new QFilter("billformid", "=", xBillID);
                QFilter qFilter6 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter4, qFilter5, qFilter6));
                break;

            default:
                break;
        }

    }

    /**
     * Dispatches dialog results by action id. A return value that ChangsUtils.isNull treats as
     * empty, such as a cancelled dialog, is ignored for every action.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // 获取页面关闭返回参数
        Object returnData = e.getReturnData();
        if (ChangsUtils.isNull(returnData)) {
            return;
        }
        switch (actionId) {
            case "sourcefieldcallback":// 选择源字段
                // The picker returns a dot-separated property path in the source bill. The target
                // row is the mapping entry's current row, the one whose "sourcefieldname" was
                // clicked.
                String fieldId = returnData.toString();
                // 获取选择事件触发处的行数
                int row = this.getModel().getEntryCurrentRowIndex("mappingentity");
                Object srcBill = this.getModel().getValue("srcbill");
                String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();
                MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
                // Caption and sign are built from the path as returned, before any entry-name
                // prefix is added below.
                String fieldCaption = MetaDataHelper.buildPropFullCaption(srcbillMainType, fieldId);
                String fieldSign = MetaDataHelper.buildPropFullSign(srcbillMainType, fieldId);
                // 判断源字段的上下文取值相关参数
                String[] sourceItems = fieldId.split("\\.");

                // Paths of three or more segments are refused. With two segments, the first is
                // looked up; if its parent entity is not the bill itself, the parent's name is
                // prepended. For example, "material.name", where material belongs to entry
                // "entryentity", is stored as "entryentity.material.name". Header references keep
                // their two-segment form.
                if (sourceItems.length > 2) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("选择的属性层级不能超过3级。", "ChangeModelPlugin_3", "yem-yc-changemodel"));
                    return;
                } else if (sourceItems.length > 1) {
                    // 判断id是属于单据头的还是有子实体引用的
                    IDataEntityProperty findProperty = srcbillMainType.findProperty(sourceItems[0]);
                    String parentName = findProperty.getParent().getName();
                    if (!srcBillId.equals(parentName)) {
                        // 父实体标识加上字段标识
                        fieldId = parentName.concat(".")
                                .concat(sourceItems[0]).concat(".").concat(sourceItems[1]);
                    }
                } else {
                    // 一级属性找不到字段定义时不回填
                    IDataEntityProperty findProperty = srcbillMainType.findProperty(fieldId);
                    // A single-segment path whose property is not found in the source bill is
                    // dropped, and the row keeps its earlier values.
                    if (findProperty == null) {
                        break;
                    }
                }

                // Key, caption and sign are written together so that the three source columns
                // always describe the same field.
                this.getModel().setValue("sourcefield", fieldId, row);
                this.getModel().setValue("sourcefieldname", fieldCaption, row);
                this.getModel().setValue("sourcefieldsign", fieldSign, row);

                break;
            // The plugin registration dialog returns a map with "ClassName", "Enabled" and
            // "Description", which convertToPlugin reads.
            case "addplugincallback":
                if (!(returnData instanceof Map)) {
                    break;
                }
                receiveNewPlug((Map<String, Object>) returnData);
                break;
            case "modifyplugincallback":
                if (!(returnData instanceof Map)) {
                    break;
                }
                receiveModifyPlug((Map<String, Object>) returnData);
                break;
            // A new rule is always stored enabled and goes into a newly appended validentity row.
            // "desc" takes the description text for the current language.
            case "newValidCallBack":
                if (!(returnData instanceof ConditionValidation)) {
                    break;
                }

                // 获取要保存的条件校验规则
                ConditionValidation validnew = (ConditionValidation) returnData;
                // 默认启用
                validnew.setEnabled(true);

                int rowKey = this.getModel().createNewEntryRow("validentity");

                // A negative row index means the model created no row, so nothing is written.
                if (rowKey < 0) {
                    break;
                }

                this.getModel().setValue("desc", validnew.getDescription().getItem(Lang.get().toString()), rowKey);
                // Both rule callbacks serialize with the same DcJsonSerializer settings, so every
                // tag has one format, which afterBindData and the "isenable" handler parse as a
                // Map.
                DcJsonSerializer ds = new DcJsonSerializer(new ListDcxmlBinder(false, new ArrayList<>()));
                ds.setIsLocaleValueFull(true);
                this.getModel().setValue("validconditionjson_tag", ds.serializeToString(validnew, null), rowKey);
                break;
            case "editValidCallBack":
                if (!(returnData instanceof ConditionValidation)) {
                    break;
                }

                // 获取要保存的条件校验规则
                ConditionValidation validedit = (ConditionValidation) returnData;
                // The edited rule goes back to the grid's focus row at callback time. With no
                // focus row, the result is discarded.
                AbstractGrid grid = this.getView().getControl("validentity");
                int selrowkey = grid.getEntryState().getFocusRow();
                if (selrowkey < 0) {
                    break;
                }

                // The rule's enabled state is copied from the model's "isenable" value, so editing
                // a rule does not change whether it is enabled.
                validedit.setEnabled((boolean) this.getModel().getValue("isenable"));
                this.getModel().setValue("desc", validedit.getDescription().getItem(Lang.get().toString()), selrowkey);
                DcJsonSerializer ds1 = new DcJsonSerializer(new ListDcxmlBinder(false, new ArrayList<>()));
                ds1.setIsLocaleValueFull(true);
                this.getModel().setValue("validconditionjson_tag", ds1.serializeToString(validedit, null), selrowkey);
                break;
            default:
                break;
        }

    }

    /**
     * 打开源字段列表
     */
    private void openSrcFieldList() {

        // Works on the mapping entry's current row. The source bill and that row's "targetfield"
        // must be set, or a tip is shown and nothing opens.
        int row = getModel().getEntryCurrentRowIndex("mappingentity");
        String convertType = (String) this.getModel().getValue("converttype", row);
        Object srcBill = getModel().getValue("srcbill");
        Object xBill = getModel().getValue("xbill");

        String targetFieldValue = (String) this.getModel().getValue("targetfield", row);

        if (ChangsUtils.isNull(srcBill) || ChangsUtils.isNull(targetFieldValue)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择源单、变更单和变更单字段。", "ChangeModelPlugin_4", "yem-yc-changemodel"));
            return;
        }
        String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();
        String xBillId = (String) ((DynamicObject) xBill).getPkValue();
        MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
        MainEntityType xBillMainType = MetadataServiceHelper.getDataEntityType(xBillId);

        // 获取到源单中，与变更单字段相匹配的字段节点，使用树节点记录
        IDataEntityProperty targetProperty = xBillMainType.findProperty(targetFieldValue);
        TreeNode srcBillNode = new TreeNode();

        // 如果是大整数类型，可以映射到的源字段为大整数或者长整数，需要特殊处理
        if (targetProperty instanceof BigIntProp) {
            PropTreeBuildOption optionid = new PropTreeBuildOption(null, BigIntProp.class);
            // Parent entities, child entities and primary keys are included in both trees, so
            // entry fields and ids can be chosen.
            optionid.setIncludeParentEntity(true);// 设置包含父实体
            optionid.setIncludeChildEntity(true);// 设置包含子实体属性
            optionid.setIncludePKField(true);// 设置包含主键属性
            optionid.addMatchedClassTypes(LongProp.class);
            // 构造树节点（需要特殊构造）
            srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(srcbillMainType, optionid);
        } else {
            // 构造树节点
            PropTreeBuildOption option = new PropTreeBuildOption(null, targetProperty);
            option.setIncludeParentEntity(true);
            option.setIncludeChildEntity(true);
            option.setIncludePKField(true);
            // 构造树节点（基础框架常用构造方式）
            srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(srcbillMainType, option);
        }
        // 弹出表单树选择页面
        showSrcFieldForm(srcBillNode);
    }

    /**
     * 打开源字段选择页面
     *
     * @param srcBillNode 树节点
     */
    private void showSrcFieldForm(TreeNode srcBillNode) {
        // The tree is passed to "botp_selectfield" as JSON in the "treenodes" parameter. The
        // chosen path comes back as "sourcefieldcallback" and is handled in closedCallBack.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        final String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        // 设置回调函数
        showParameter.setCloseCallBack(new CloseCallBack(this, "sourcefieldcallback"));
        // 设置打开方式：阻塞模式
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 自动匹配字段
     */
    public void autoMatchFields() {

        // Refreshes every mapping row against the current metadata of both bills. Both bills must
        // be selected.
        Object srcBill = this.getModel().getValue("srcbill");
        Object xBill = this.getModel().getValue("xbill");
        if (ChangsUtils.isNull(srcBill) || ChangsUtils.isNull(xBill)) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请先选择源单和变更单。", "ChangeModelPlugin_5", "yem-yc-changemodel"));
            return;
        }

        String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();
        String xBillId = (String) ((DynamicObject) xBill).getPkValue();
        MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
        MainEntityType xBillMainType = MetadataServiceHelper.getDataEntityType(xBillId);

        // 记录无效字段的行
        // 无效的目标字段key 与行数
        HashMap<String, Integer> delFieldMap = new HashMap<>();
        // 有效的目标字段key
        HashSet<String> stayFieldSet = new HashSet<>();

        // For each row: a target key missing from xbill is only recorded. Otherwise its display
        // name is refreshed, and the source side is refreshed or auto-filled.
        int rowCount = this.getModel().getEntryRowCount("mappingentity");
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {

            String targetFieldKey = (String) this.getModel().getValue("targetfield", rowIndex);
            DynamicProperty targetField = (DynamicProperty) xBillMainType.findProperty(targetFieldKey);
            if (targetField == null) {
                // 变更单中已不存在的字段
                delFieldMap.put(targetFieldKey, rowIndex);
            } else {
                // 变更单中存在的字段
                stayFieldSet.add(targetFieldKey);
                // 配置数据
                String targetFieldName = MetaDataHelper.buildPropFullCaption(targetField);
                this.getModel().setValue("targetfieldname", targetFieldName, rowIndex);

                String sourceOldFieldKey = (String) this.getModel().getValue("sourcefield", rowIndex);

                // An existing source key is kept. Its caption and sign are rebuilt only if the key
                // still resolves in the source bill; otherwise the old text stays.
                if (!ChangsUtils.isNull(sourceOldFieldKey)) {

                    // 源字段中有值
                    DynamicProperty sourceOldField = (DynamicProperty) srcbillMainType
                            .findProperty(sourceOldFieldKey);
                    if (sourceOldField != null) {
                        String sourceOldFieldNewName = MetaDataHelper.buildPropFullCaption(sourceOldField);
                        // The sign is built from the source field.
                        String sourceOldFieldNewSign = MetaDataHelper.buildPropFullSign(sourceOldField);
                        this.getModel().setValue("sourcefieldname", sourceOldFieldNewName, rowIndex);
                        this.getModel().setValue("sourcefieldsign", sourceOldFieldNewSign, rowIndex);
                    }
                } else {
                    // 源字段没值
                    DynamicProperty sourceNewField = (DynamicProperty) srcbillMainType
                            .findProperty(targetFieldKey);
                    if (sourceNewField != null) {
                        String sourceNewFieldName = MetaDataHelper.buildPropFullCaption(sourceNewField);
                        String sourceNewFieldSign = MetaDataHelper.buildPropFullSign(sourceNewField);
                        this.getModel().setValue("sourcefield", sourceNewField.getName(), rowIndex);
                        this.getModel().setValue("sourcefieldname", sourceNewFieldName, rowIndex);
                        this.getModel().setValue("sourcefieldsign", sourceNewFieldSign, rowIndex);
                    }
                }
            }

        }

    }

    private void showAddPlugForm() {
        // Opens the registration dialog with no parameters; its result arrives as
        // "addplugincallback".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ide_registerplugin");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "addplugincallback"));
        this.getView().showForm(showParameter);
    }

    /**
     * Script plugins are not supported; this only shows a tip and opens nothing.
     */
    private void showAddJSPlugForm() {
        // 暂时不支持脚本插件
        this.getView()
                .showTipNotification(
                        ResManager.loadKDString("暂时没有支持脚本插件，请留步...", "ChangeModelPlugin_7", "yem-yc-changemodel"));
    }

    /**
     * Reads the current plugin row's stored JSON and takes the enabled flag from the row's
     * checkbox, so the dialog shows the grid's current state. A blank row does nothing.
     */
    private void showModifyPlugForm() {
        IDataModel model = this.getView().getModel();
        int row = model.getEntryCurrentRowIndex("pluginentity");
        String pluginJson = (String) model.getValue("pluginjson", row);

        if (StringUtils.isBlank(pluginJson)) {
            return;
        }

        CRPlugin crPlugin = SerializationUtils.fromJsonString(pluginJson, CRPlugin.class);
        boolean enabled = (boolean) model.getValue("pluginenable", row);
        crPlugin.setEnabled(enabled);

        // Only type 0 plugins are opened for editing; for other types nothing happens.
        if (crPlugin.getType() == 0) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("ide_registerplugin");
            // The row index is passed as "rowKey", but receiveModifyPlug writes to whichever
            // plugin row is current when the dialog closes.
            Map<String, Object> crPluginMap = convertToParams(crPlugin);
            parameter.setCustomParam("rowKey", row);
            parameter.setCustomParam("plugin", crPluginMap);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "modifyplugincallback"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Uses the same three keys that convertToPlugin reads, so a round trip through the dialog
     * keeps the class name, enabled flag and description.
     */
    private Map<String, Object> convertToParams(CRPlugin crPlugin) {
        Map<String, Object> plugParams = new HashMap<>();
        plugParams.put("ClassName", crPlugin.getClassName());
        plugParams.put("Enabled", crPlugin.isEnabled());
        plugParams.put("Description", crPlugin.getDescription());
        return plugParams;
    }

    @SuppressWarnings("unchecked")
    private void receiveNewPlug(Map<String, Object> plugParams) {
        // The new plugin is appended as a row. "plugintype" is stored as the string form of the
        // type, always "0" because convertToPlugin fixes it.
        CRPlugin crPlugin = convertToPlugin(plugParams);
        String pluginJson = SerializationUtils.toJsonString(crPlugin);

        IDataModel model = this.getView().getModel();
        // 加载插件内容
        int row = model.createNewEntryRow("pluginentity");
        model.setValue("pluginenable", Boolean.valueOf(crPlugin.isEnabled()), row);
        model.setValue("classname", crPlugin.getClassName(), row);
        model.setValue("pluginjson", pluginJson, row);
        model.setValue("plugintype", String.valueOf(crPlugin.getType()), row);
    }

    @SuppressWarnings("unchecked")
    private void receiveModifyPlug(Map<String, Object> plugParams) {
        if (plugParams != null) {

            CRPlugin crPlugin = convertToPlugin(plugParams);
            String pluginJson = SerializationUtils.toJsonString(crPlugin);

            IDataModel model = this.getView().getModel();
            int row = model.getEntryCurrentRowIndex("pluginentity");

            model.setValue("pluginenable", Boolean.valueOf(crPlugin.isEnabled()), row);
            model.setValue("classname", crPlugin.getClassName(), row);
            model.setValue("pluginjson", pluginJson, row);
        }
    }

    private CRPlugin convertToPlugin(Map<String, Object> plugParams) {
        CRPlugin crPlugin = new CRPlugin();
        crPlugin.setClassName((String) plugParams.get("ClassName"));
        crPlugin.setEnabled((Boolean) plugParams.get("Enabled"));
        // Every plugin built here gets type 0, which is also the only type showModifyPlugForm will
        // edit.
        crPlugin.setType(0);
        crPlugin.setDescription((String) plugParams.get("Description"));
        return crPlugin;
    }

    /**
     * Each mapping row's "clearsourcefield" cell holds the text "clear", set when the row is
     * created. Clicking it empties that row's three source columns and leaves the target columns
     * as they are.
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldKey = e.getFieldName();
        // 获取当前操作行
        int row = e.getRowIndex();
        switch (fieldKey) {
            case "clearsourcefield":
                // 清除数据
                this.getModel().setValue("sourcefield", "", row);
                this.getModel().setValue("sourcefieldname", "", row);
                this.getModel().setValue("sourcefieldsign", "", row);
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // Only on save: the grid's live condition is serialized into "areaconditionjson_tag"
        // before the operation runs, so the saved record holds what the user sees. Other
        // operations leave the tag as it was.
        if ("save".equals(key)) {
            FilterGrid filterGrid = this.getView().getControl("areafilter");
            FilterCondition areaCondition = filterGrid.getFilterGridState().getFilterCondition();
            String areaConditionJsonStr = SerializationUtils.toJsonString(areaCondition);
            this.getModel().setValue("areaconditionjson_tag", areaConditionJsonStr);
        }
    }

    /**
     * 设置权限范围条件（公式条件）
     */
    public void setFilterGrid() {
        // 获取过滤条件控件
        FilterGrid filterGrid = this.getView().getControl("areafilter");
        // 获取模型中的源单字段
        Object srcbillObj = this.getModel().getValue("srcbill");
        // With no source bill, the grid is left without entity or columns and is not redrawn here.
        if (srcbillObj == null) {
            filterGrid.setEntityNumber(null);
            filterGrid.setFilterColumns(Collections.emptyList());
            return;
        }
        DynamicObject sourceBill = (DynamicObject) srcbillObj;
        // The source bill's primary key is set as the grid entity first, then replaced by the
        // runtime type's name when that name is not blank.
        String srcbill = (String) sourceBill.getPkValue();
        // 设置“源单”字段对应的单据标识
        filterGrid.setEntityNumber(srcbill);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(srcbill);
        // 源单对应实体的标识
        String entityNumber = dataEntityType.getName();
        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
            filterGrid.setFilterColumns(cols);
            filterGrid.setEntityNumber(entityNumber);
            this.getView().updateView("areafilter");
        }
    }

    /**
     * 初始化权限范围条件
     */
    private void initAreaConditionToFilterGrid() {
        // 如果存在权限范围条件，则重新加载赋值到控件
        String areaCondition = (String) this.getModel().getValue("areaconditionjson_tag");

        // A blank tag yields an empty condition, so the grid is always given a value. A non-blank
        // tag is parsed back from the JSON that beforeDoOperation wrote.
        FilterCondition condition = null;
        if (StringUtils.isBlank(areaCondition)) {
            // 1.条件为空时使用空的过滤条件
            condition = new FilterCondition();
        } else {
            // 2.如果条件表达式不为空，则解析到单据界面
            condition = SerializationUtils.fromJsonString(areaCondition, FilterCondition.class);
        }

        FilterGrid areaFilter = getControl("areafilter");
        areaFilter.SetValue(condition);
    }

    /**
     * 根据选择的变更单元数据id，创建带入的字段映射表
     *
     * @param xBillId 变更单元数据id
     */
    private void createMappingEntity(String xBillId) {

        // Builds header rows first, then rows for each entry's fields, all appended to
        // "mappingentity". Callers empty the entry first.
        MainEntityType xBillEntity = MetadataServiceHelper.getDataEntityType(xBillId);
        // The bill-type field's name is added to the default undisplay list below, so that field
        // never gets a mapping row.
        String BillType = ((BillEntityType) xBillEntity).getBillType();

        // 遍历目标实体下的字段
        Map<String, IDataEntityProperty> fields = xBillEntity.getFields();

        // 查询源单对应的受限字段和不显示字段
        Object srcBill = getModel().getValue("srcbill");
        String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();

        List<String> DefaultBillUncanenableMap = getRestrictedAttributeMap("defaultBill");
        List<String> BillUncanenableMap = getRestrictedAttributeMap(srcBillId);
        BillUncanenableMap.addAll(DefaultBillUncanenableMap);

        // Each call to getRestrictedAttributeMap_UnMappingEntity returns a new list, so adding the
        // bill type here affects only this build.
        List<String> defaultUnMappingEntity = getRestrictedAttributeMap_UnMappingEntity("defaultBill");

        defaultUnMappingEntity.add(BillType);

        List<String> BillUnMappingEntity = getRestrictedAttributeMap_UnMappingEntity(srcBillId);

        int rowIndex = 0;
        for (Map.Entry<String, IDataEntityProperty> field : fields.entrySet()) {
            String fieldKey = field.getKey();

            // Header fields are matched against both undisplay lists by bare key.
            if (defaultUnMappingEntity.contains(fieldKey) || BillUnMappingEntity.contains(fieldKey)) {
                continue;
            }

            DynamicProperty findProperty = (DynamicProperty) xBillEntity.findProperty(fieldKey);
            // 单据头字段生成报表字段标识
            rowIndex = getModel().createNewEntryRow("mappingentity");
            getModel().setValue("targetfield", fieldKey, rowIndex);
            getModel().setValue("targetfieldname", String.format(ResManager.loadKDString("单据头.%s", "ChangeModelPlugin_2",
                    "yem-yc-changemodel"), findProperty.getDisplayName()), rowIndex);
            getModel().setValue("targetfieldsign", "header." + fieldKey, rowIndex);
            getModel().setValue("clearsourcefield", "clear", rowIndex);

            // For header fields the restriction list is searched by bare key, while entry fields
            // below are searched by full sign. Restriction records must therefore store header
            // fields by key and entry fields by sign.
            if (BillUncanenableMap.contains(fieldKey)) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"canenable"});
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"canwriteback"});
            }
        }

        // 遍历变更单中，单据所有实体，生成报表字段标识
        Map<String, EntityType> entityTypes = xBillEntity.getAllEntities();
        // Only entry entities whose name does not end in "_lk" get rows. Each field is resolved
        // through the bill-level type by its key.
        for (EntityType entityType : entityTypes.values()) {

            // 只处理单据体分录
            if (entityType instanceof EntryType && !entityType.getName().endsWith("_lk")) {

                // 遍历实体属性
                fields = entityType.getFields();

                // 遍历实体下的字段
                for (Map.Entry<String, IDataEntityProperty> entity : fields.entrySet()) {

                    String fieldKey = entity.getKey();
                    DynamicProperty findProperty = (DynamicProperty) xBillEntity.findProperty(fieldKey);
                    String targetFieldName = MetaDataHelper.buildPropFullCaption(findProperty);// 目标字段名称
                    String sourceOldFieldNewSign = MetaDataHelper.buildPropFullSign(findProperty);// 目标字段标识

                    // An entry field is skipped if its sign is on either undisplay list or if its
                    // display name is one of the four fixed labels: change method, adjustment
                    // method, change source entry ID or adjustment source entry ID. The entry-ID
                    // fields are recorded by createChangeentryInfo instead.
                    if (defaultUnMappingEntity.contains(sourceOldFieldNewSign)
                            || BillUnMappingEntity.contains(sourceOldFieldNewSign)
                            || (findProperty.getDisplayName() != null
                            && ("变更方式".equals(findProperty.getDisplayName().toString())
                            || "调整方式".equals(findProperty.getDisplayName().toString())))
                            || (findProperty.getDisplayName() != null
                            && ("变更源单分录ID".equals(findProperty.getDisplayName().toString())
                            || "调整源单分录ID".equals(findProperty.getDisplayName().toString())))) {
                        continue;
                    }

                    rowIndex = getModel().createNewEntryRow("mappingentity");
                    getModel().setValue("targetfield", fieldKey, rowIndex);// 目标字段标识
                    getModel().setValue("targetfieldname", targetFieldName, rowIndex);// 目标字段名称
                    getModel().setValue("targetfieldsign", sourceOldFieldNewSign, rowIndex);
                    getModel().setValue("clearsourcefield", "clear", rowIndex);

                    // 大文本字段额外生成一行详情字段
                    if (entity.getValue() instanceof LargeTextProp) {
                        rowIndex = getModel().createNewEntryRow("mappingentity");
                        getModel().setValue("targetfield", fieldKey + "_tag", rowIndex);
                        getModel().setValue("targetfieldname", targetFieldName + "详情", rowIndex);
                        getModel().setValue("targetfieldsign", sourceOldFieldNewSign + "_tag",
                                rowIndex);
                        getModel().setValue("clearsourcefield", "clear", rowIndex);

                        // 限制字段不能启用和回写
                        if (BillUncanenableMap.contains(sourceOldFieldNewSign)) {
                            // Both rows are locked when the field is restricted. rowIndex - 1 is
                            // the first row because the two rows were just appended in sequence.
                            this.getView().setEnable(Boolean.FALSE, rowIndex - 1, new String[]{"canenable"});
                            this.getView().setEnable(Boolean.FALSE, rowIndex - 1, new String[]{"canwriteback"});
                            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"canenable"});
                            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"canwriteback"});
                        }
                        // Skips the single-row restriction check below, which the pair has already
                        // had.
                        continue;
                    }

                    // 限制字段不能启用和回写
                    if (BillUncanenableMap.contains(sourceOldFieldNewSign)) {
                        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"canenable"});
                        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"canwriteback"});
                    }
                }
            }
        }
    }

    /**
     * 源单作为键，查询出源单对应的受限制字段
     */
    public List<String> getRestrictedAttributeMap(String billtype) {

        // Builds the list of fields that cannot be enabled, taken from rows flagged "uncanenable"
        // in enabled "yem_changerestricted" records whose number equals the argument. Each call
        // returns a new list, empty when nothing matches, so callers may add to it.
        List<String> RESTRICTED_ATTRIBUTE_MAP = new ArrayList<String>();

        QFilter qf1 = new QFilter("number", "=", billtype);
        QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        Map<Object, DynamicObject> map =
                BusinessDataServiceHelper.loadFromCache("yem_changerestricted", new QFilter[]{qf1, qf2});
        // Every matching record contributes, each through the "field" value of its flagged rows.
        if (!ChangsUtils.isNull(map)) {
            for (Object key : map.keySet()) {
                DynamicObject yem_changemodel = map.get(key);
                DynamicObjectCollection mappingentityCol = yem_changemodel.getDynamicObjectCollection("mappingentity");
                for (DynamicObject mappingentity : mappingentityCol) {
                    boolean uncanenable = mappingentity.getBoolean("uncanenable");
                    if (uncanenable) {
                        String field = mappingentity.getString("field");
                        RESTRICTED_ATTRIBUTE_MAP.add(field);
                    }
                }
            }
        }

        return RESTRICTED_ATTRIBUTE_MAP;
    }

    /**
     * 源单作为键，查询出源单对应的不能在字段映射中显示的字段
     */
    public List<String> getRestrictedAttributeMap_UnMappingEntity(String billtype) {

        // Same lookup as getRestrictedAttributeMap, but collects rows flagged "undisplay": fields
        // that get no mapping row. A new, possibly empty, list is returned on each call.
        List<String> Un_Mapping_Entity = new ArrayList<>();

        QFilter qf1 = new QFilter("number", "=", billtype);
        QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        Map<Object, DynamicObject> map =
                BusinessDataServiceHelper.loadFromCache("yem_changerestricted", new QFilter[]{qf1, qf2});
        if (!ChangsUtils.isNull(map)) {
            for (Object key : map.keySet()) {
                DynamicObject yem_changemodel = map.get(key);
                DynamicObjectCollection mappingentityCol = yem_changemodel.getDynamicObjectCollection("mappingentity");
                for (DynamicObject mappingentity : mappingentityCol) {
                    boolean undisplay = mappingentity.getBoolean("undisplay");
                    if (undisplay) {
                        String field = mappingentity.getString("field");
                        Un_Mapping_Entity.add(field);
                    }
                }
            }
        }

        return Un_Mapping_Entity;
    }

    @SuppressWarnings("unchecked")
    private void buildMetaContext(Object entityBill) {
        // 表达式需要字段上下文
        if (entityBill instanceof DynamicObject) {
            // Stores a one-element list of xbill's design items under "MetaContext" in the form's
            // own show parameter. Anything other than a DynamicObject leaves the parameter
            // unchanged.
            ArrayList<List<Map<String, Object>>> formContext = new ArrayList<>();
            formContext.add(buildDesignContext((DynamicObject) entityBill));
            this.getView().getFormShowParameter().getCustomParams().put("MetaContext", formContext);
        }
    }

    private List<Map<String, Object>> buildDesignContext(DynamicObject entityBill) {

        // Resolves the bill number to its metadata id and reads the runtime entity metadata. Each
        // item becomes a map with "_Type_" (simple class name), "Id", "ParentId", "Key" and
        // "Name", in item order.
        ArrayList<Map<String, Object>> metaItems = new ArrayList<>(10);
        String entityBillId = MetadataDao.getIdByNumber(entityBill.getPkValue().toString(), MetaCategory.Entity);
        EntityMetadata entityMetadata =
                (EntityMetadata) MetadataDao.readRuntimeMeta(entityBillId, MetaCategory.Entity);
        for (EntityItem item : entityMetadata.getItems()) {
            Map<String, Object> entityItem = new HashMap<>(16);
            entityItem.put("_Type_", item.getClass().getSimpleName());
            entityItem.put("Id", item.getId());
            entityItem.put("ParentId", item.getParentId());
            entityItem.put("Key", item.getKey());
            entityItem.put("Name", item.getName().toString());
            metaItems.add(entityItem);
        }

        return metaItems;
    }

    /**
     * 手动更新字段时调用
     */
    private void updateMappingentityData() {
        // 根据变更方案选择的变更单重建字段映射，并保留原有的映射配置
        Map<String, DynamicObject> date = new HashMap<String, DynamicObject>();

        // Snapshots the existing rows by "targetfield", rebuilds the entry from xbill's metadata,
        // then copies the saved settings back onto rows whose key still exists. Rows for vanished
        // fields are dropped, and new fields arrive with no source. If two old rows share a key,
        // the later one wins.
        DynamicObject dataEntity = getModel().getDataEntity(true);

        // Both bills must be selected; otherwise an error notification is shown and nothing
        // changes.
        if (dataEntity.getDynamicObject("xbill") == null || dataEntity.getDynamicObject("srcbill") == null) {
            getView().showErrorNotification("请先选择原单据与变更单");
            return;
        } else {
            DynamicObject xbill = dataEntity.getDynamicObject("xbill");

            DynamicObjectCollection mappingentitys = dataEntity.getDynamicObjectCollection("mappingentity");
            for (DynamicObject mappingentity : mappingentitys) {
                String targetfield = mappingentity.getString("targetfield");
                date.put(targetfield, mappingentity);
            }

            getView().getModel().deleteEntryData("mappingentity");

            createMappingEntity((String) xbill.getPkValue());

            DynamicObject newDataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection newMappingentitys = newDataEntity.getDynamicObjectCollection("mappingentity");
            // The counter follows the new collection's order, which is the entry's row order, so
            // it matches the row index that setValue expects.
            int i = 0;
            for (DynamicObject newMappingentity : newMappingentitys) {
                String targetfield = newMappingentity.getString("targetfield");
                if (date.get(targetfield) != null) {
                    DynamicObject mappingentity = date.get(targetfield);
                    // For example, an old "qty" row with source "qty2" and write-back on gives the
                    // rebuilt "qty" row the same source key, caption, sign, enable, write-back and
                    // log flags.
                    getModel().setValue("sourcefield", mappingentity.getString("sourcefield"), i);
                    getModel().setValue("sourcefieldname", mappingentity.getString("sourcefieldname"), i);
                    getModel().setValue("sourcefieldsign", mappingentity.getString("sourcefieldsign"), i);
                    getModel().setValue("canenable", (boolean) Boolean.valueOf(mappingentity.getBoolean("canenable")),
                            i);
                    getModel().setValue("canwriteback",
                            (boolean) Boolean.valueOf(mappingentity.getBoolean("canwriteback")), i);
                    getModel().setValue("canlog", (boolean) Boolean.valueOf(mappingentity.getBoolean("canlog")), i);
                }
                i++;
            }
        }
    }

    /**
     * 根据选择的变更单元数据id，创建单据行信息映射表
     *
     * @param xBillId 变更单元数据id
     */
    private void createChangeentryInfo(String xBillId) {

        // Adds one "changeentryinfo" row for each non-"_lk" entry that has a field labelled as the
        // change or adjustment source entry ID.
        MainEntityType xBillEntity = MetadataServiceHelper.getDataEntityType(xBillId);

        // 遍历变更单中，单据所有实体，取出变更源单分录ID
        Map<String, EntityType> entityTypes = xBillEntity.getAllEntities();
        for (EntityType entityType : entityTypes.values()) {

            // 遍历“单据体”的分录，取出变更源单分录ID
            if (entityType instanceof EntryType && !entityType.getName().endsWith("_lk")) {

                String billentrysrcid = null;

                // 遍历实体属性
                Map<String, IDataEntityProperty> fields = entityType.getFields();

                // 遍历分录实体下的字段
                for (Map.Entry<String, IDataEntityProperty> entity : fields.entrySet()) {

                    String fieldKey = entity.getKey();
                    DynamicProperty findProperty = (DynamicProperty) xBillEntity.findProperty(fieldKey);
                    // 通过“变更源单分录ID”的名称确定单据体分录的源ID字段
                    if (findProperty.getDisplayName() != null
                            && ("变更源单分录ID".equals(findProperty.getDisplayName().toString())
                            || "调整源单分录ID".equals(findProperty.getDisplayName().toString()))) {
                        // If an entry has several such fields, the last one seen is kept.
                        billentrysrcid = fieldKey;
                    }
                }

                // Entries without such a field get no row.
                if (StringUtils.isNotEmpty(billentrysrcid)) {
                    int rowIndex = getModel().createNewEntryRow("changeentryinfo");
                    getModel().setValue("entrysign", entityType.getName(), rowIndex);// 分录标识
                    getModel().setValue("entryname", entityType.getDisplayName(), rowIndex);// 分录名称
                    getModel().setValue("billentrysrcid", billentrysrcid, rowIndex);// 变更源单分录ID

                }
            }
        }
    }

    /**
     * 手动更新分录信息时调用
     */
    private void updateChangeentryInfoData() {

        // Unlike the mapping update, nothing is kept: the entry is emptied and rebuilt from
        // xbill's metadata. Both bills must be selected.
        DynamicObject dataEntity = getModel().getDataEntity(true);

        if (dataEntity.getDynamicObject("xbill") == null || dataEntity.getDynamicObject("srcbill") == null) {
            getView().showErrorNotification("请先选择原单据与变更单");
            return;
        } else {
            DynamicObject xbill = dataEntity.getDynamicObject("xbill");
            getView().getModel().deleteEntryData("changeentryinfo");// 删除分录实体上的数据
            createChangeentryInfo((String) xbill.getPkValue());

        }
    }
}
