/*
 * A popup form plugin that lets a user pick a basedata record and, optionally, one of its fields,
 * then sends the resolved value back to the opening form. When the form opens, afterCreateNewData
 * takes the object type number passed by the caller and narrows the yem_basetype selector to that
 * single type. setFileEntry then fills the yem_entryentity grid with candidate fields from that
 * type's form layout, skipping the keys that filekey supplies. On the btnok click, click reads the
 * chosen record and the first selected grid row, resolves a value according to the field kind, and
 * returns a map with returnData and yem_fieldattribute before closing.
 */
package yem.wm.ocr.intel.voicedata.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

import yem.base.common.utils.DateUtil;
import yem.base.common.utils.StringUtils;

/**
 * @Description: 语音单据-选择框（基础资料）
 **/
public class BaseSelectEdit extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The custom params are set by the opening form; every value read from them here is cast
        // to String, so the caller must pass strings.
        Map<String, Object> cusMap = showParameter.getCustomParams();

        //上一页面传的筛选字段
        String yem_valueypename = (String) cusMap.get("yem_valueypename");
        if(StringUtils.isNotEmpty(yem_valueypename)){
            // The filter passes a single number to an "in" condition, and loadSingle returns at
            // most one bos_objecttype row with only id, number and name loaded.
            QFilter filter = new QFilter("number","in",yem_valueypename);
            DynamicObject objectType = BusinessDataServiceHelper.loadSingle("bos_objecttype", "id,number,name", new QFilter[]{filter});
            // If no object type row matches, the selector keeps its default items, but the value
            // is still set below and the field grid is still built.
            if(objectType!=null) {
                //赋值单据类型筛选字段
                ItemClassTypeEdit baseTypeEdit = (ItemClassTypeEdit) this.getControl("yem_basetype");
                List<ComboItem> propertyItems = new ArrayList<>();
                List<String> baseEntityIds = new ArrayList<>();
                //设置单据类型
                ComboItem comboItem = new ComboItem();
                comboItem.setId(yem_valueypename);
                comboItem.setValue(yem_valueypename);
                comboItem.setCaption(new LocaleString(objectType.getString("name")));
                propertyItems.add(comboItem);
                baseEntityIds.add(yem_valueypename);
                // There is exactly one combo item, and its id, value and base entity id all equal
                // the passed number, so the selector can only offer that one type.
                baseTypeEdit.setComboItems(propertyItems);
                ItemClassTypeProp prop = (ItemClassTypeProp) baseTypeEdit.getProperty();
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(yem_valueypename);
                prop.setItemType(mainEntityType);
                prop.setBaseEntityIds(baseEntityIds);
            }
            //设置默认选中
            model.setValue("yem_basetype",yem_valueypename);
            // The value is set first and the control is refreshed afterwards so the client shows
            // the preselected type.
            view.updateView("yem_basetype");
            //设置分录字段
            setFileEntry(yem_valueypename);
        }
    }
    /**
     * 设置分录字段
     */
    public void setFileEntry(String yem_valueypename){
        // Only the keys of this map are used, to leave system fields such as creator, status and
        // org out of the grid; the Chinese captions are never read.
        Map<String, String> filekey = filekey();
        IDataModel model = this.getModel();
        model.getDataEntity(true);
        //读取元数据对象
        MainEntityType sourceMainType = EntityMetadataCache.getDataEntityType(yem_valueypename);
        //获取基础资料的form
        FormMetadata formMeta =(FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(sourceMainType.getName(), MetaCategory.Form), MetaCategory.Form);
        // The form layout decides the order of the rows, and the entity's field map supplies each
        // control's property type; a layout key missing from the map falls through every branch
        // except the date-range one.
        List<ControlAp<?>> items = formMeta.getItems();
        Map<String, IDataEntityProperty> fields = sourceMainType.getAllFields();
        for (ControlAp<?> item : items) {
            String key = item.getKey();
            // Excluded system keys are skipped before any type check, so they never produce a row.
            if (filekey.containsKey(key)) {
                continue;
            }
            // Only field controls are considered, so containers and buttons in the layout add
            // nothing.
            if (item instanceof FieldAp) {
                if (fields.get(item.getKey()) instanceof BasedataProp) {
                    BasedataProp field = (BasedataProp)fields.get(item.getKey());
                    IDataEntityType fieldType = field.getParent();
                    // The field must belong directly to the main entity, whose name equals the
                    // passed number, so fields that sit inside entry rows are left out.
                    if (fieldType != null && fieldType.getName().equals(yem_valueypename)) {
                        String name = field.getDisplayName().getLocaleValue_zh_CN();
                        //控件类型
                        String type = field.getFilterControlType();
                        //对象类型
                        String baseEntityId = field.getBaseEntityId();
                        // createNewEntryRow returns the index of the appended row, and the next
                        // three setValue calls fill that row with the key, the Chinese display
                        // name and the filter control type.
                        int row = this.getView().getModel().createNewEntryRow("yem_entryentity");
                        model.setValue("yem_fieldkey",item.getKey() ,row);
                        model.setValue("yem_fieldname", name,row);
                        model.setValue("yem_fieldtype", type,row);
                    }
                }else if (fields.get(item.getKey()) instanceof FieldProp){
                    FieldProp field = (FieldProp)fields.get(item.getKey());
                    IDataEntityType fieldType = field.getParent();
                    if (fieldType != null && fieldType.getName().equals(yem_valueypename)) {
                        String name = field.getDisplayName().getLocaleValue_zh_CN();
                        //控件类型
                        String type = field.getFilterControlType();
                        int row = this.getView().getModel().createNewEntryRow("yem_entryentity");
                        model.setValue("yem_fieldkey",item.getKey() ,row);
                        model.setValue("yem_fieldname", name,row);
                        model.setValue("yem_fieldtype", type,row);
                    }
                }else  if(fields.get(item.getKey()+"_startdate") instanceof DateProp){
                    DateProp fieldstart = (DateProp)fields.get(item.getKey()+"_startdate");
                    IDataEntityType fieldTypestart = fieldstart.getParent();
                    if (fieldTypestart != null && fieldTypestart.getName().equals(yem_valueypename)) {
                        String name = fieldstart.getDisplayName().getLocaleValue_zh_CN();
                        //控件类型
                        String type = fieldstart.getFilterControlType();
                        int row = this.getView().getModel().createNewEntryRow("yem_entryentity");
                        model.setValue("yem_fieldkey",item.getKey() + "_startdate",row);
                        model.setValue("yem_fieldname", name,row);
                        model.setValue("yem_fieldtype", type,row);
                    }
                    // The end-date property is read and cast without its own type check, so a
                    // key_enddate property must exist whenever key_startdate does.
                    DateProp fieldend = (DateProp)fields.get(item.getKey()+"_enddate");
                    IDataEntityType fieldTypeend = fieldend.getParent();
                    if (fieldTypeend != null && fieldTypeend.getName().equals(yem_valueypename)) {
                        String name = fieldend.getDisplayName().getLocaleValue_zh_CN();
                        //控件类型
                        String type = fieldend.getFilterControlType();
                        int row = this.getView().getModel().createNewEntryRow("yem_entryentity");
                        model.setValue("yem_fieldkey",item.getKey() + "_enddate",row);
                        model.setValue("yem_fieldname", name,row);
                        model.setValue("yem_fieldtype", type,row);
                    }
                } else if (fields.get(item.getKey()) instanceof MulBasedataProp) {
                    MulBasedataProp field = (MulBasedataProp)fields.get(item.getKey());
                    IDataEntityType fieldType = field.getParent();
                    if (fieldType != null && fieldType.getName().equals(yem_valueypename)) {
                        String name = field.getDisplayName().getLocaleValue_zh_CN();
                        //控件类型
                        String type = field.getFilterControlType();
                        //对象类型
                        String baseEntityId = field.getBaseEntityId();
                        int row = this.getView().getModel().createNewEntryRow("yem_entryentity");
                        model.setValue("yem_fieldkey",item.getKey() ,row);
                        model.setValue("yem_fieldname", name,row);
                        model.setValue("yem_fieldtype", type,row);
                    }
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // click does not check which control fired it, so every control registered here leads to
        // the same return logic.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        // This map is the only payload returned to the parent. It always holds returnData, the
        // value, and yem_fieldattribute, the path it was read from.
        Map<String, String> map = new HashMap<String, String>();
        String data = null;
        IDataModel model = this.getModel();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> cusMap = showParameter.getCustomParams();

        //返回字段类型
        String yem_valuefiledtype = (String) cusMap.get("yem_valuefiledtype");
        //分录行
        EntryGrid entryGrid = (EntryGrid) this.getControl("yem_entryentity");
        // Only the first selected row is used, even if several rows are selected.
        int[] selectRows = entryGrid.getSelectRows();

        //基础资料
        DynamicObject yem_base = (DynamicObject) this.getModel().getValue("yem_base");
        // With no record chosen, a notification is shown and the form stays open without returning
        // anything.
        if(yem_base==null){
            this.getView().showErrorNotification("请选择基础资料。");
        }else{
            // With no grid row selected, the record's name is returned with attribute "name".
            if(selectRows.length==0){
                //返回基础资料的属性
                data=yem_base.getString("name");
                map.put("returnData",data);
                map.put("yem_fieldattribute","name");
            }else{
                //字段名称
                int selectRow = selectRows[0];
                String yem_fieldkey = (String)model.getValue("yem_fieldkey", selectRow);
                String yem_fieldtype = (String)model.getValue("yem_fieldtype", selectRow);

                String yem_fieldattribute = (String)model.getValue("yem_fieldattribute", selectRow);
                //对应基础资料工作界单据的数据对象
                DynamicObject base = BusinessDataServiceHelper.loadSingle(yem_base.getPkValue(), yem_base.getDynamicObjectType().getName());
                // The basedata check uses the row's own field type, while the date and enum checks
                // below use the caller's requested type, so a basedata row always takes this
                // branch. Its value is read through a dotted path; for example, key "material"
                // with attribute "number" reads base.getString("material.number") and returns
                // "material.number" as the attribute.
                if("basedata".equals(yem_fieldtype)){
                    // An empty attribute on a basedata row stops the click with a notification,
                    // and the form stays open.
                    if(yem_fieldattribute.length()==0){
                        this.getView().showErrorNotification("选择属性为基础资料，请选择字段属性！");
                        return;
                    }
                    data=base.getString(yem_fieldkey+"."+yem_fieldattribute);
                    map.put("returnData",data);
                    map.put("yem_fieldattribute",yem_fieldkey+"."+yem_fieldattribute);
                }else if("datetime".equals(yem_valuefiledtype)||"date".equals(yem_valuefiledtype)){
                    Date date = base.getDate(yem_fieldkey);
                    data= DateUtil.formatDate(date, "yyyy-MM-dd");
                    map.put("returnData",data);
                    map.put("yem_fieldattribute",yem_fieldkey);
                }else if("enum".equals(yem_valuefiledtype)){
                    // The stored enum key is mapped to its display name through the record's own
                    // entity type; an unknown key gives null.
                    data=getDownList(yem_base.getDynamicObjectType().getName(),yem_fieldkey,base.getString(yem_fieldkey));
                    map.put("returnData",data);
                    map.put("yem_fieldattribute",yem_fieldkey);
                }else{
                    // Every other case returns the field's value read as a string under its plain
                    // key.
                    data=base.getString(yem_fieldkey);
                    map.put("returnData",data);
                    map.put("yem_fieldattribute",yem_fieldkey);
                }
            }
            //返回选择的值
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }
    /**
     * @Description: 实现下来框根据枚举值，获取枚举名称
     * @param fromMark    表或单据标识
     * @param fieldMark   字段标识
     * @param lookupKey   枚举键
     */
    public static String getDownList(String fromMark, String fieldMark, String lookupKey) {
        // The field must be a combo property on the given entity, because findProperty's result is
        // cast to ComboProp.
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(fromMark);
        ComboProp comboProp = (ComboProp) mainType.findProperty(fieldMark);
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        // get(0) throws on an empty option list before the loop runs, so the field needs at least
        // one option.
        comboItems.get(0).getName();
        Map<String, Object> mapSetResult = new HashMap<String, Object>(16);
        for (ValueMapItem comboItem : comboItems) {
            String key = comboItem.getValue();
            LocaleString value = comboItem.getName();
            // Options are keyed by their stored value, and a later option with the same value
            // replaces an earlier one.
            mapSetResult.put(key, value);
        }
        // The LocaleString display name is turned into text with toString, and a key with no
        // matching option gives null.
        return mapSetResult.get(lookupKey) == null ? null : mapSetResult.get(lookupKey).toString();
    }
    public Map<String,String> filekey (){
        Map<String, String> map = new HashMap<String, String>();
        map.put("enable", "使用状态");
        map.put("status", "数据状态");
        map.put("ctrlstrategy", "控制策略");
        map.put("creator", "创建人");
        map.put("createtime", "创建时间");
        map.put("modifier", "修改人");
        map.put("modifytime", "修改时间");
        map.put("yem_auditor", "审核人");
        map.put("yem_audittime", "审核日期");
        map.put("sourcedata", "原资料id");
        map.put("bitindex", "位图");
        map.put("srcindex", "原资料位图");
        map.put("org", "组织");
        map.put("srccreateorg", "原创建组织");

        return map;
    }
}
