/*
 * Drives the report form: it captions and shows the filter controls the template needs, builds a
 * grouping tree from the report rows, and reruns the query when a tree node is clicked. State is
 * kept in the page cache under three keys: a one-shot click flag, the current node condition, and
 * a JSON map from node id to condition. A click stores the node's condition and the flag, then
 * calls search. beforeQuery then passes the condition on through the custom parameters and clears
 * the flag without rebuilding anything. A query without the flag drops the old condition, resets
 * the filter controls and rebuilds the tree and its condition map. getEntityType points two filter
 * properties at the "bd_supplier" base data type.
 */
package yem.wm.base.ed.filearchiving.report;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.ORM;
import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.base.ed.filearchiving.utils.FileArchivingUtil;

/**
 * @className: 档案管理表（报表控件）
 */
public class FileArchivingRptPlugin extends AbstractReportFormPlugin implements TreeNodeClickListener {

    /**
     * Node condition; the list plugin reads it from the custom parameters under this same key.
     */
    private static final String KEY_TREE_NODE_FILTER = "treeNodeFilter";
    /**
     * JSON map from node id to condition, filled by intiTree and read on click.
     */
    private static final String KEY_TREE_VIEW_FILTER = "treeViewFilter";
    private static final String KEY_TREE_CLICK = "treeNodeClick";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        TreeView tree = getView().getControl("yem_treeviewap");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        IPageCache pageCache = this.getPageCache();
        // 存在则说明由点击树节点触发查询
        String treeNodeClick = pageCache.get(KEY_TREE_CLICK);
        if (YEM.isEmpty(treeNodeClick)) {
            // A query not started by a tree click drops the earlier node filter.
            pageCache.remove(KEY_TREE_NODE_FILTER);
        }
        // 树节点过滤条件
        String treeNodeFilter = pageCache.get(KEY_TREE_NODE_FILTER);
        // Put even when null, so the list plugin sees no condition and returns every row.
        queryParam.getCustomParam().put(KEY_TREE_NODE_FILTER, treeNodeFilter);

        if (YEM.isEmpty(treeNodeClick)) {
            // 根据模板初始化动态字段控件
            initFilterFields();
            // 初始化树表
            intiTree(queryParam, pageCache);
        } else {
            // 点击标记只使用一次
            pageCache.remove(KEY_TREE_CLICK);
        }

    }

    /**
     * Maps each tree level to a column number, for example rows with levels "1" and "2" on col3
     * and col1 give {1: col3, 2: col1}. Levels are looked up as "1", "2", and so on, so a gap ends
     * the tree at that depth; when two rows share a level, the later row wins.
     */
    private void intiTree(ReportQueryParam queryParam, IPageCache pageCache) {
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject archivingTpl = FileArchivingUtil.getArchivingTpl(filterInfo);
        // 数据源档案列与业务单据的mapping关系
        DynamicObjectCollection colsMap = archivingTpl.getDynamicObjectCollection("yem_colsmap");
        // 树分组字段
        Map<String, String> treeMap = new TreeMap<>();
        for (DynamicObject row : colsMap) {
            String billCol = row.getString("yem_billcolno");
            String treeLevel = row.getString("yem_treelevel");
            if (YEM.isNotEmpty(treeLevel)) {
                treeMap.put(treeLevel, billCol);
            }
        }

        // 预加载全部数据构建树节点
        DataSet dataSet = FileArchivingRptListPlugin.queryData(queryParam);
        // 将 DataSet 转为动态对象集合，用于分组
        DynamicObjectCollection dynamicObjects = ORM.create().toPlainDynamicObjectCollection(dataSet);

        // 初始化根节点
        TreeNode rootNode = new TreeNode("", archivingTpl.getString("number"), archivingTpl.getString("name"));
        rootNode.setIsOpened(true);

        // 缓存树节点的过滤表达式，key：节点id -> value：过滤表达式
        JSONObject cacheObject = new JSONObject();
        // 初始化树节点
        initNodes(rootNode, dynamicObjects, treeMap, 1, cacheObject);

        // 更新树节点的过滤表达式缓存
        pageCache.putBigObject(KEY_TREE_VIEW_FILTER, cacheObject.toJSONString());
        TreeView tree = getView().getControl("yem_treeviewap");
        // Clears the old nodes so a rebuild replaces the tree instead of adding a second root.
        tree.deleteAllNodes();
        tree.addNode(rootNode);

    }

    /**
     * Builds one level per call: rows are grouped by this level's field, each group becomes a
     * child node, and the call recurses on that group's rows with the next level. For example,
     * field col3 with value "Beijing" gives node id "col3#Beijing" and the condition "col3 =
     * 'Beijing'".
     */
    private void initNodes(TreeNode parentNode, Collection<DynamicObject> dynamicObjects,
                           Map<String, String> treeMap, int level, JSONObject cacheObject) {
        // 取对应层的树字段
        String fieldKey = treeMap.get("" + level++);
        // No field for this level means the parent is a leaf.
        if (fieldKey == null) {
            return;
        }
        // 按当前层的树字段分组
        Map<Object, List<DynamicObject>> listMap = dynamicObjects.stream().collect(
                Collectors.groupingBy(x -> {
                    Object value = x.get(fieldKey);
                    // Null maps to "" because groupingBy throws on a null key; such rows share the
                    // empty-value node.
                    return value == null ? "" : value;
                })
        );

        for (Map.Entry<Object, List<DynamicObject>> entry : listMap.entrySet()) {
            Object groupValue = entry.getKey();
            List<DynamicObject> list = entry.getValue();

            String groupValueStr = groupValue.toString();
            String nodeId = fieldKey + "#" + groupValueStr;
            TreeNode node = new TreeNode(parentNode.getId(), nodeId, groupValueStr);
            node.setIsOpened(true);
            // level was already raised by the lookup above, so children use the next tree level.
            initNodes(node, list, treeMap, level, cacheObject);
            parentNode.addChild(node);

            // 值中的单引号需转义
            String escapedValue = groupValueStr.replace("'", "''");
            String whereStr;
            if (YEM.isNotEmpty(groupValueStr)) {
                whereStr = String.format(
                        "%s = '%s'"
                        , fieldKey, escapedValue);
            } else {
                // 数据源表字段可能不是 not null
                whereStr = String.format(
                        "%s = '%s' or %s is null"
                        , fieldKey, escapedValue, fieldKey);
            }

            // 树节点过滤条件缓存，点击树节点时再获取
            cacheObject.put(nodeId, whereStr);
        }

    }

    /**
     * 树节点的点击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);

        String nodeId = (String) evt.getNodeId();
        IPageCache pageCache = this.getPageCache();
        // Id "0" clears the condition; any other id is looked up in the cached map, and an id
        // missing from the map gives null, which means no filter.
        if ("0".equals(nodeId)) {
            // 根节点
            pageCache.put(KEY_TREE_NODE_FILTER, null);
        } else {
            String treeViewFilterJson = pageCache.getBigObject(KEY_TREE_VIEW_FILTER);
            JSONObject cacheObject = JSONObject.parseObject(treeViewFilterJson);
            String treeNodeFilter = (String)cacheObject.get(nodeId);
            pageCache.put(KEY_TREE_NODE_FILTER, treeNodeFilter);
        }

        // Set before search so that beforeQuery treats this query as a click, keeps the condition
        // and skips the rebuild.
        pageCache.put(KEY_TREE_CLICK, String.valueOf(true));
        ReportFilter reportFilter = (ReportFilter) getView().getControl("reportfilterap");
        // Starts a new query, which calls beforeQuery and then the list plugin.
        reportFilter.search();
    }

    @Override
    public void initPropertyChanged(PropertyChangedArgs e) {
        super.initPropertyChanged(e);

        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        changeSet[0].getNewValue();
        // When the template is set during initialization, the filter controls are fitted to it at
        // once.
        if ("yem_archivingtpl".equals(fieldKey)) {
            // 根据模板初始化动态字段
            initFilterFields();
        }
    }

    /**
     * Control names are the type, a tag and a count kept per type across all rows, whatever their
     * flag. For example, two text rows flagged A then B give "yem_textfield_f1" and
     * "yem_textfield_m2". Every name for the seven types, both tags and counts 1 to 5 that is not
     * shown is hidden. With no template, all 70 names are hidden.
     */
    private void initFilterFields() {
        IReportView view = getView();
        IDataModel model = getModel();

        List<String> showFilterFields = new ArrayList<>();
        List<String> hideFilterFields = new ArrayList<>();

        DynamicObject archivingTpl = (DynamicObject) model.getValue("yem_archivingtpl");
        if (archivingTpl != null) {
            // 从缓存加载完整的档案模板
            archivingTpl = BusinessDataServiceHelper.loadSingleFromCache(
                    archivingTpl.getPkValue(),
                    archivingTpl.getDynamicObjectType().getName()
            );
            // 档案动态字段定义关系
            DynamicObjectCollection filtersMap = archivingTpl.getDynamicObjectCollection("yem_filtersmap");

            // 数据模型字段与控件名称不同
            // 控件名称：_f N 为显式字段，_m N 为隐式字段，N 为序号（字段类型级别）
            Map<String, Integer> countMap = new TreeMap<>();
            for (DynamicObject row : filtersMap) {
                String filterColName = row.getString("yem_filtercolname");
                String filterColType = row.getString("yem_filtercoltype");
                row.getString("yem_fbasedatatype");
                String filterShowFlex = row.getString("yem_filtershowflex");

                // A：显式；B：隐式
                int fieldCount = 1;
                if (countMap.containsKey(filterColType)) {
                    fieldCount = countMap.get(filterColType) + 1;
                }
                countMap.put(filterColType, fieldCount);
                // A flag other than A or B leaves no tag, giving a name such as "yem_textfield1".
                String tag = "";
                if ("A".equals(filterShowFlex)) {
                    tag = "_f";
                } else if ("B".equals(filterShowFlex)) {
                    tag = "_m";
                }

                // 根据 mapping 关系设置过滤条件可见及名称
                String filterColNo = filterColType + tag + fieldCount;
                showFilterFields.add(filterColNo);

                FieldEdit control = view.getControl(filterColNo);
                // A name with no control on the form gets no caption but is still kept in the show
                // list.
                if (control != null) {
                    control.setCaption(new LocaleString(filterColName));
                }
            }
        }

        // 全部过滤控件类型，未使用的控件设置为不可见
        List<String> filterColTypes = new ArrayList<>();
        filterColTypes.add("yem_textfield");
        filterColTypes.add("yem_daterangefield");
        filterColTypes.add("yem_datefield");
        filterColTypes.add("yem_basedatafield");
        filterColTypes.add("yem_mulbasedatafield");
        filterColTypes.add("yem_checkboxfield");
        filterColTypes.add("yem_combofield");
        // Only counts 1 to 5 are hidden, so the form is expected to hold five controls of each
        // type and tag.
        for (int i = 1; i <= 5; i++) {
            for (String filterColType : filterColTypes) {
                String key1 = filterColType + "_f" + i;
                String key2 = filterColType + "_m" + i;
                // 设置不可见
                if (!showFilterFields.contains(key1)) {
                    hideFilterFields.add(key1);
                }
                if (!showFilterFields.contains(key2)) {
                    hideFilterFields.add(key2);
                }
            }
        }

        view.setVisible(true, showFilterFields.toArray(new String[0]));
        view.setVisible(false, hideFilterFields.toArray(new String[0]));

    }

    /**
     * 过滤条件字段（包括隐式与显式）为基础资料时，动态设置基础资料类型
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);

        MainEntityType type;
        try {
            // Works on a clone, so the original type is left unchanged; a type already set by an
            // earlier handler is reused.
            type = e.getNewEntityType() == null ? (MainEntityType) e.getOriginalEntityType().clone() : e.getNewEntityType();
        } catch (CloneNotSupportedException exception) {
            throw new KDBizException(exception, BosErrorCode.systemError);
        }

        // Both control names are bound to the fixed entity "bd_supplier" whatever template is
        // chosen.
        baseDataPropInit(type, "yem_mulbasedatafield_f1", "bd_supplier");
        baseDataPropInit(type, "yem_basedatafield_m1", "bd_supplier");

        e.setNewEntityType(type);
    }

    /**
     * For a multi-select property, sets the entity on the outer property and on its item's
     * "fbasedataid" property. It then replaces the item's "fbasedataid_id" property with a new one
     * whose type follows the entity's key: VarcharProp for a varchar key, otherwise LongProp. A
     * single base data property only gets the entity id and type; any other property is left as
     * is.
     */
    private void baseDataPropInit(MainEntityType type, String propertyKey, String entityId) {
        DynamicProperty property = type.getProperty(propertyKey);
        if (property instanceof MulBasedataProp) {
            MulBasedataProp prop = (MulBasedataProp) property;
            prop.setBaseEntityId(entityId);
            IDataEntityType itemType = prop.getItemType();
            BasedataProp baseProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
            baseProp.setBaseEntityId(entityId);

            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
            baseProp.setComplexType(dataEntityType);
            PKFieldProp fbasedataIdProp = (PKFieldProp) prop.getItemType().getProperties().get("fbasedataid_id");
            // Removed first so the new property with the same name is the only one on the item
            // type.
            itemType.getProperties().remove(fbasedataIdProp);

            // 引用id属性类型与基础资料主键类型保持一致
            IDataEntityProperty refIdProp;
            if (dataEntityType.getPrimaryKey() instanceof VarcharProp) {
                refIdProp = new VarcharProp();
            } else {
                refIdProp = new LongProp();
            }
            ((PKFieldProp) refIdProp).setPrimaryKey(false);
            ((PKFieldProp) refIdProp).setName("fbasedataid_id");
            // The new id property is not a primary key; it is added to the item type and linked as
            // the reference id of fbasedataid.
            baseProp.setRefIdProp(refIdProp);
            ((DynamicObjectType) itemType).addProperty((DynamicProperty) refIdProp);
        } else if (property instanceof BasedataProp) {
            BasedataProp baseProp = (BasedataProp) property;
            baseProp.setBaseEntityId(entityId);

            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
            baseProp.setComplexType(dataEntityType);
        }



    }


}
