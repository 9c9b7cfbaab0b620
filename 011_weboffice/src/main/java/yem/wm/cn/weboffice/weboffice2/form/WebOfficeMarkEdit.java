/*
 * Form plugin for a child dialog that edits the settings of one bookmark. It is opened from a
 * parent form, and its "entryKey" custom param names the parent's entry grid. On creation it
 * copies the current parent row's suffixed fields into its own model, unpacks the config fields
 * stored in the mark JSON, and sets the mark type from the grid and the row's pid. After binding
 * it fills the field combo from the bill entity given in the "yem_param" JSON. On every property
 * change it rebuilds the mark object, unless the changed field is one of that object's outputs,
 * and then copies the changed field back to the parent row, so the parent stays in step while the
 * dialog is open.
 */
package yem.wm.cn.weboffice.weboffice2.form;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

import yem.base.common.utils.YEM;
import yem.wm.cn.weboffice.weboffice2.common.WebOfficeConstant;
import yem.wm.cn.weboffice.weboffice2.common.WebOfficeParam;
import yem.wm.cn.weboffice.weboffice2.common.wo.BasedataWO;
import yem.wm.cn.weboffice.weboffice2.common.wo.EntityWO;
import yem.wm.cn.weboffice.weboffice2.utils.WebOfficeUtil;

/**
 * description: Office标签设置;
 **/
public class WebOfficeMarkEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "yem_fieldinput");
        BasedataEdit baseDataEdit = this.getControl("yem_relbasedata_d");
        // Lets beforeF7Select narrow the list shown for the related-basedata field.
        baseDataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        switch (name) {
            case "yem_relbasedata_d":
                relBasedataF7(event);
                break;
            default:
                break;
        }
    }

    /**
     * Narrows the related basedata F7 list to one group. The current parent row's pid points to
     * another row in the same entry. That row's stored mark JSON, if it parses to a BasedataWO,
     * supplies the base data type. If no row matches, or the mark is not basedata, baseDataType
     * stays "" and a group.number = "" filter is still added.
     */
    private void relBasedataF7(BeforeF7SelectEvent event) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        Map<String, Object> cusMap = showParameter.getCustomParams();
        String entryKey = (String) cusMap.get("entryKey");

        IFormView parentView = this.getView().getParentView();
        if (parentView == null || StringUtils.isEmpty(entryKey)) {
            return;
        }

        String baseDataType = "";
        IDataModel parentModel = parentView.getModel();
        int rowIndex = parentModel.getEntryCurrentRowIndex(entryKey);
        DynamicObjectCollection entry = parentModel.getEntryEntity(entryKey);
        DynamicObject parentRow = entry.get(rowIndex);
        long pid = parentRow.getLong("pid");

        // Linear scan for the row whose id equals pid; the loop stops at the first match.
        for (DynamicObject row : entry) {
            long entryId = row.getLong("id");
            if (entryId != pid) {
                continue;
            }
            String markJson = row.getString("yem_markjson_d_tag");
            EntityWO entityWO = EntityWO.get(markJson);
            if (entityWO instanceof BasedataWO) {
                BasedataWO basedataWO = (BasedataWO) entityWO;
                baseDataType = basedataWO.getBaseDataType();
            }
            break;
        }

        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        QFilter qFilter = new QFilter("group.number", "=", baseDataType);

        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        Map<String, Object> cusMap = showParameter.getCustomParams();
        String entryKey = (String) cusMap.get("entryKey");

        IFormView parentView = this.getView().getParentView();
        if (parentView == null || StringUtils.isEmpty(entryKey)) {
            return;
        }

        IDataModel parentModel = parentView.getModel();
        IDataModel model = this.getModel();

        // key_s is the suffix this grid's columns carry in the parent row. For a suffix s, a name
        // containing "_tag" gets s inserted before each "_tag", so yem_markjson_tag maps to
        // yem_markjson + s + "_tag". Other names get s appended, so yem_fieldkey maps to
        // yem_fieldkey + s.
        String key_s = WebOfficeConstant.getKey_s(entryKey);
        int rowIndex = parentModel.getEntryCurrentRowIndex(entryKey);
        DynamicObjectCollection entry = parentModel.getEntryEntity(entryKey);
        DynamicObject parentRow = entry.get(rowIndex);
        DataEntityPropertyCollection properties2 = model.getDataEntityType().getProperties();

        if (parentRow != null) {
            DataEntityPropertyCollection properties = parentRow.getDynamicObjectType().getProperties();

            // Only dialog properties that have a matching column in the parent row are copied; the
            // rest keep their defaults.
            for (IDataEntityProperty property : properties2) {
                String key = property.getName();
                String fieldKey;
                if (key.contains("_tag")) {
                    fieldKey = key.replace("_tag", key_s + "_tag");
                } else {
                    fieldKey = key + key_s;
                }

                if (!properties.containsKey(fieldKey)) {
                    continue;
                }

                Object value = parentRow.get(fieldKey);

                model.setValue(key, value);
            }

            // After the plain copy, the config fields kept inside the mark JSON are set into the
            // dialog's own fields by key. Examples are yem_splittype for a multi-valued basedata
            // mark or yem_langtype for a multilingual text mark.
            String yem_markjson_tag = (String) model.getValue("yem_markjson_tag");
            if (StringUtils.isNotEmpty(yem_markjson_tag)) {
                EntityWO entityWO = EntityWO.get(yem_markjson_tag);
                if (entityWO != null) {
                    Map<String, Object> configFields = entityWO.prepareConfigFields();

                    for (Map.Entry<String, Object> objectEntry : configFields.entrySet()) {
                        model.setValue(objectEntry.getKey(), objectEntry.getValue());
                    }
                }
            }

            // The mark type follows the grid. yem_entryentity gives "A". yem_entryentity1 gives
            // "B" for a top-level row (pid 0) and "C" for a child row. yem_webofficedyfields gives
            // "D" at top level and "E" for a child row, or "F" when the row named by pid holds a
            // basedata mark.
            if ("yem_entryentity".equals(entryKey)) {
                model.setValue("yem_marktype", "A");
            } else if ("yem_entryentity1".equals(entryKey)) {
                long pid = parentRow.getLong("pid");
                if (pid == 0L) {
                    model.setValue("yem_marktype", "B");
                } else {
                    model.setValue("yem_marktype", "C");
                }
            } else if ("yem_webofficedyfields".equals(entryKey)) {
                long pid = parentRow.getLong("pid");
                if (pid != 0L) {
                    model.setValue("yem_marktype", "E");

                    for (DynamicObject row : entry) {
                        long entryId = row.getLong("id");
                        if (entryId != pid) {
                            continue;
                        }

                        String markJson = row.getString("yem_markjson_d_tag");

                        EntityWO entityWO = EntityWO.get(markJson);
                        if (entityWO instanceof BasedataWO) {
                            model.setValue("yem_marktype", "F");
                        }

                        break;
                    }

                } else {
                    model.setValue("yem_marktype", "D");
                }
            }

        }

        // The parent records this dialog's page id. sendFormAction then pushes the parent's
        // changes, made from this view, to its client.
        parentModel.setValue("yem_markpageid", this.getView().getPageId());

        this.getView().sendFormAction(parentView);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initMarkField();
    }

    /**
     * Sets the yem_fieldkey combo items from the bill entity named in yem_param. The true flag is
     * passed only for top-level rows of yem_entryentity1. Child rows of that grid instead pass the
     * field key stored on the row named by pid. If that key is empty, the combo is left unchanged.
     */
    private void initMarkField() {
        WebOfficeParam webOfficeParam = getWebOfficeParam();

        FormShowParameter showParameter = this.getView().getFormShowParameter();

        Map<String, Object> cusMap = showParameter.getCustomParams();
        String entryKey = (String) cusMap.get("entryKey");

        IFormView parentView = this.getView().getParentView();
        if (parentView == null || StringUtils.isEmpty(entryKey)) {
            return;
        }

        IDataModel parentModel = parentView.getModel();
        int rowIndex = parentModel.getEntryCurrentRowIndex(entryKey);
        DynamicObjectCollection entry = parentModel.getEntryEntity(entryKey);
        DynamicObject parentRow = entry.get(rowIndex);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(webOfficeParam.getBillKey());

        String key_s = WebOfficeConstant.getKey_s(entryKey);
        if ("yem_entryentity".equals(entryKey)) {
            List<ComboItem> data = WebOfficeUtil.getEntityComboItems(entityType, false, "");
            ComboEdit comboEdit = this.getControl("yem_fieldkey");
            comboEdit.setComboItems(data);
        } else if ("yem_entryentity1".equals(entryKey)) {
            long pid = parentRow.getLong("pid");
            if (pid == 0L) {
                List<ComboItem> data = WebOfficeUtil.getEntityComboItems(entityType, true, "");
                ComboEdit comboEdit = this.getControl("yem_fieldkey");
                comboEdit.setComboItems(data);
            } else {
                for (DynamicObject row : entry) {
                    long entryId = row.getLong("id");
                    if (entryId != pid) {
                        continue;
                    }

                    String fieldKey = row.getString("yem_fieldkey" + key_s);
                    if (StringUtils.isNotEmpty(fieldKey)) {
                        List<ComboItem> data = WebOfficeUtil.getEntityComboItems(entityType, false, fieldKey);
                        ComboEdit comboEdit = this.getControl("yem_fieldkey");
                        comboEdit.setComboItems(data);
                    }

                    break;
                }
            }
        } else if ("yem_webofficedyfields".equals(entryKey)) {
            List<ComboItem> data = WebOfficeUtil.getEntityComboItems(entityType, false, "");
            ComboEdit comboEdit = this.getControl("yem_fieldkey");
            comboEdit.setComboItems(data);
        }
    }

    /**
     * The keys listed are the values setMarkWO writes itself, so a change to one of them does not
     * start another rebuild. yem_fieldname is listed only when the data source is not "B". In "B"
     * mode the user types the name, so editing it does rebuild the mark.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        IDataModel model = this.getModel();

        String dataSource = (String) model.getValue("yem_datasource");

        List<String> keys = new ArrayList<>();
        keys.add("yem_markjson");
        keys.add("yem_markjson_tag");
        keys.add("yem_datatype");
        keys.add("yem_entitywo");
        keys.add("yem_status");
        if (!"B".equals(dataSource)) {
            keys.add("yem_fieldname");
        }

        if (!keys.contains(key)) {
            setMarkWO();
        }

        // Every change, including the rebuilt outputs, is mirrored to the parent row.
        updateParent(key);
    }

    /**
     * Does nothing without a bill key. Data source "B" builds a dynamic mark of the class chosen
     * in yem_datatype_d and names it after yem_fieldname, or after the "bookmark" custom param
     * when the name is empty. Other sources look up the bill field in yem_fieldkey through
     * WebOfficeUtil.getEntityWO. Either result is stored as yem_markjson (toString) and
     * yem_markjson_tag (toJSONString), together with its type, its class and the checkConfig
     * status. When no mark can be built, these fields are cleared and the status is reset to "A".
     */
    private void setMarkWO() {
        WebOfficeParam webOfficeParam = getWebOfficeParam();

        IFormView view = this.getView();

        FormShowParameter showParameter = view.getFormShowParameter();

        Map<String, Object> cusMap = showParameter.getCustomParams();
        String bookmark = (String) cusMap.get("bookmark");

        if (StringUtils.isNotEmpty(webOfficeParam.getBillKey())) {
            IDataModel model = getModel();
            String dataSource = (String) model.getValue("yem_datasource");
            String fieldKey = (String) model.getValue("yem_fieldkey");
            String markType = (String) model.getValue("yem_marktype");

            if ("B".equals(dataSource)) {
                String dataType = (String) model.getValue("yem_datatype_d");
                String fieldName = (String) model.getValue("yem_fieldname");

                if (StringUtils.isNotEmpty(dataType)) {
                    if (StringUtils.isEmpty(fieldName)) {
                        fieldName = bookmark;

                        model.setValue("yem_fieldname", fieldName);
                    }
                    EntityWO entityWO = EntityWO.getByClassName(dataType);
                    DynamicObject dataEntity = model.getDataEntity(true);
                    // The mark reads its config fields from the dialog's own row, so settings such
                    // as the split or language type travel with it.
                    entityWO.dataEntity(dataEntity);
                    entityWO.setFullName(fieldName);
                    entityWO.setName(fieldName);
                    entityWO.setDataTypeNumber(dataType);
                    entityWO.setDataTypeName(WebOfficeUtil.getDataTypeName(dataType));
                    entityWO.setDynamic(true);

                    // For basedata marks whose value came from the field input picker, the
                    // previous mark's real value is carried over. This happens only when the old
                    // and new base data types are equal and non-null; switching the type drops it.
                    if (entityWO instanceof BasedataWO) {
                        String markJson = (String) model.getValue("yem_markjson_tag");
                        String fieldInput = (String) model.getValue("yem_fieldinput");
                        if (YEM.isNotEmpty(markJson) && YEM.isNotEmpty(fieldInput)) {
                            EntityWO entityWO1 = EntityWO.get(markJson);
                            if (entityWO1 instanceof BasedataWO) {
                                BasedataWO basedataWO = (BasedataWO) entityWO;
                                BasedataWO basedataWO1 = (BasedataWO) entityWO1;

                                if (basedataWO1.getBaseDataType() != null && basedataWO1.getBaseDataType().equals(basedataWO.getBaseDataType())) {
                                    basedataWO.setRealValue(basedataWO1.getRealValue());
                                }
                            }
                        }
                    }

                    model.setValue("yem_markjson", entityWO.toString());
                    model.setValue("yem_markjson_tag", entityWO.toJSONString());
                    model.setValue("yem_datatype", entityWO.getDataTypeNumber());
                    model.setValue("yem_entitywo", entityWO.getClassName());
                    model.setValue("yem_status", entityWO.checkConfig());
                } else {
                    model.setValue("yem_markjson", null);
                    model.setValue("yem_markjson_tag", null);
                    model.setValue("yem_datatype", null);
                    model.setValue("yem_entitywo", null);
                    model.setValue("yem_status", "A");
                }
            } else {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(webOfficeParam.getBillKey());

                // The flag passed is whether the mark type is "B", that is, a top-level row of
                // yem_entryentity1.
                EntityWO entityWO = WebOfficeUtil.getEntityWO(entityType, "B".equals(markType), fieldKey);
                if (StringUtils.isNotEmpty(fieldKey) && entityWO != null) {
                    DynamicObject dataEntity = model.getDataEntity(true);
                    entityWO.dataEntity(dataEntity);

                    model.setValue("yem_markjson", entityWO.toString());
                    model.setValue("yem_markjson_tag", entityWO.toJSONString());
                    model.setValue("yem_datatype", entityWO.getDataTypeNumber());
                    model.setValue("yem_fieldname", entityWO.getFullName());
                    model.setValue("yem_entitywo", entityWO.getClassName());
                    model.setValue("yem_status", entityWO.checkConfig());
                } else {
                    model.setValue("yem_markjson", null);
                    model.setValue("yem_markjson_tag", null);
                    model.setValue("yem_datatype", null);
                    model.setValue("yem_fieldname", null);
                    model.setValue("yem_entitywo", null);
                    model.setValue("yem_status", "A");
                }

            }
        }
    }

    /**
     * Copies one changed dialog field into its suffixed column on the parent's current row, using
     * the same name mapping as afterCreateNewData. Keys with no such column are ignored, and the
     * parent view is refreshed only when a value was written. getOrDefault makes a missing
     * entryKey return quietly.
     */
    private void updateParent(String key) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        Map<String, Object> cusMap = showParameter.getCustomParams();
        String entryKey = (String) cusMap.getOrDefault("entryKey", "");

        IFormView parentView = this.getView().getParentView();
        if (parentView == null || StringUtils.isEmpty(entryKey)) {
            return;
        }

        IDataModel parentModel = parentView.getModel();
        IDataModel model = this.getModel();

        String key_s = WebOfficeConstant.getKey_s(entryKey);
        DynamicObject dataEntity = model.getDataEntity(true);
        int rowIndex = parentModel.getEntryCurrentRowIndex(entryKey);
        DynamicObject parentRow = parentModel.getEntryRowEntity(entryKey, rowIndex);

        if (parentRow != null) {
            DataEntityPropertyCollection properties = parentRow.getDynamicObjectType().getProperties();
            String fieldKey;
            if (key.contains("_tag")) {
                fieldKey = key.replace("_tag", key_s + "_tag");
            } else {
                fieldKey = key + key_s;
            }

            if (properties.containsKey(fieldKey)) {
                parentModel.setValue(fieldKey, dataEntity.get(key), rowIndex);

                this.getView().sendFormAction(parentView);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "yem_fieldinput":
                // closedCallBack handles the action id "yem_fieldinput" with the same grid, JSON
                // and input field names, so both calls must change together.
                WebOfficeUtil.dynamicFieldInput(this, key, "yem_webofficedyfields", "yem_markjson_tag", "yem_fieldinput", "yem_basedatatype_d", false);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // A switch on a null String throws NullPointerException, so callbacks without an action id
        // return first.
        if (actionId == null) {
            return;
        }

        switch (actionId) {
            case "yem_fieldinput":
                WebOfficeUtil.dynamicFieldCallBack(this, event, "yem_webofficedyfields", "yem_markjson_tag", "yem_fieldinput", false);
                break;
            default:
                break;
        }
    }

    /**
     * Parses the JSON in custom param yem_param. When parsing yields null, as fastjson does for a
     * missing param, an empty WebOfficeParam is returned instead, so callers can read getBillKey
     * without a null check.
     */
    private WebOfficeParam getWebOfficeParam() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        String param = showParameter.getCustomParam("yem_param");

        WebOfficeParam webOfficeParam = JSON.parseObject(param, WebOfficeParam.class);
        return webOfficeParam == null ? new WebOfficeParam() : webOfficeParam;
    }

}
