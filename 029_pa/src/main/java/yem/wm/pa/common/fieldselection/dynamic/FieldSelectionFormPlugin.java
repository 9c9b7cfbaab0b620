/*
 * Drives a field-picker dialog that lists the fields of the bill chosen in the parent form's
 * yem_nodedoc value. When the form's data is created, buildListsFields loads that bill's metadata
 * and fills the yem_treeviewap tree and the yem_entryentity grid through fieldQFilter.
 * fieldQFilter picks one of three walkers by the caller's "field" parameter, and each walker calls
 * it again for every nested entry. Clicking a tree node clears the grid and refills it for that
 * level only. The search box highlights matching rows, and btnok hands the selected rows back to
 * the parent view and closes the dialog.
 */
package yem.wm.pa.common.fieldselection.dynamic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * One instance serves as listener for the tree (treeNodeClick), the search box (search) and the
 * buttons (click). Each handler reads the parent view's model, so the dialog must be opened from a
 * form that has yem_nodedoc and yem_matchentry.
 */
public class FieldSelectionFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    /**
     * Entries are compared with property.getClass().getSimpleName(), so only these exact runtime
     * class names are hidden. The list is static and filled once for all instances; the "id"
     * exception is applied where the list is checked.
     */
    private static List<String> noPropNames = new ArrayList<>();

    static {
        // 不展示的属性类型（id 除外）
        noPropNames.add("LongProp");
        noPropNames.add("LinkEntryProp");
        noPropNames.add("DynamicLocaleProperty");
    }

    /**
     * 注册事件
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Button clicks arrive in click, which only acts on the key btnok.
        addClickListeners("btnok");

        // 树监听器
        TreeView treeView = getControl("yem_treeviewap");
        // Node clicks go to treeNodeClick, which rebuilds the grid without touching the tree.
        treeView.addTreeNodeClickListener(this);

        // 搜索监听器
        Search searchap = getControl("yem_searchap");
        // Pressing enter in the search box calls search with the typed text.
        searchap.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The tree and the grid are both built once here, from the bill selected in the parent
        // view at the time the dialog opens.
        IFormView view = this.getView();

        // 构建数据
        buildListsFields(view);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key chooses the branch; any key other than btnok falls through to default
        // and does nothing.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                IFormView view = this.getView();
                EntryGrid entry = view.getControl("yem_entryentity");
                // Indexes refer to positions in yem_entryentity, so they match getEntryRowEntity's
                // row numbering.
                int[] selectRowIndexs = entry.getSelectRows();
                if (selectRowIndexs.length > 0) {
                    DynamicObjectCollection selectRows = new DynamicObjectCollection();
                    for (int i : selectRowIndexs) {
                        // Rows are collected in the order getSelectRows returns them, and that
                        // order is what the parent receives.
                        selectRows.add(this.getModel().getEntryRowEntity("yem_entryentity", i));
                    }
                    // The data is returned before close, so the parent gets the rows even though
                    // the dialog closes right after.
                    view.returnDataToParent(selectRows);
                    view.close();
                } else {
                    view.showTipNotification("未选择数据。");
                }
                break;
            default:
                break;
        }
    }

    public void search(SearchEnterEvent e) {

        String text = e.getText();

        IFormView view = getView();

        // The grid is refreshed from the model before new rows are marked.
        view.updateView("yem_entryentity");

        EntryGrid grid = view.getControl("yem_entryentity");

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("yem_entryentity");

        // With empty text nothing is marked, focused or reported.
        if (StringUtils.isNotEmpty(text)) {
            // 编码或名称匹配的行
            List<Integer> indexs = new ArrayList<>();
            for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
                DynamicObject o = entryEntity.get(rowIndex);
                // This is a case-sensitive substring test on the stored number and name. For
                // example, the text "qty" matches the row numbered "entryentity.qty".
                if (o.getString("yem_number").contains(text) || o.getString("yem_name").contains(text)) {
                    indexs.add(rowIndex);
                }
            }
            if (indexs.isEmpty()) {
                view.showTipNotification("未找到符合条件的数据。");
            } else {
                // The matched indexes are copied into an int array for the grid API. All matches
                // get the background colour, and focus moves to the first match in row order.
                int[] rowIndexes = indexs.stream().mapToInt(Integer::valueOf).toArray();
                grid.setRowBackcolor("#eff3fd", rowIndexes);
                grid.focusCell(rowIndexes[0], "yem_number");
            }

        }

    }

    public void treeNodeClick(TreeNodeEvent e) {
        // The node id is either the bill key (the root), "head" (the header child), or an entry
        // name.
        String nodeId = e.getNodeId().toString();
        IFormView view = this.getView();

        // 获取到单据标识
        DynamicObject yem_billtype = (DynamicObject) getView().getParentView().getModel().getValue("yem_nodedoc");

        // If the parent has no yem_nodedoc, the key stays empty and is still passed to the
        // metadata lookup below.
        String entityKey = "";
        if (yem_billtype != null) {
            entityKey = yem_billtype.getString("number");
        }

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);

        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("yem_entryentity");

        // Old rows are removed first so the grid shows only the clicked level's fields.
        entryEntity.clear();

        List<String> showList = new ArrayList<>();

        // The root node lists every level, so alone is false and showList is never read.
        if (nodeId.equals(entityKey)) {
            fieldQFilter(null, entryEntity, entityType, false, showList);
        } else {

            // "head" is mapped to the bill key so that only the top-level properties pass the
            // isInit test. Any other id is an entry name, which selects that entry's own
            // properties.
            if (nodeId.equals("head"))
                showList.add(entityKey);
            else
                showList.add(nodeId);

            // The tree is passed as null, so this rebuild adds rows but no tree nodes.
            fieldQFilter(null, entryEntity, entityType, true, showList);
        }

        // The model rows were changed directly, so the grid must be refreshed to show them.
        view.updateView("yem_entryentity");
    }

    // 构建树
    private void buildListsFields(IFormView view) {

        // 获取到单据标识
        DynamicObject yem_billtype = (DynamicObject) getView().getParentView().getModel().getValue("yem_nodedoc");

        String entityKey = "";

        if (yem_billtype != null) {
            entityKey = yem_billtype.getString("number");
        }

        // When no bill is selected, both the tree and the grid stay empty.
        if (StringUtils.isNotEmpty(entityKey)) {

            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);

            // 表格实体
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("yem_entryentity");

            // Existing rows are cleared so reopening or rebuilding does not duplicate fields.
            entryEntity.clear();

            // 树
            TreeView tree = (TreeView) view.getControl("yem_treeviewap");

            // The tree is non-null here, so nodes are created during the walk. alone is false, so
            // every level adds rows and the null showKeys is never touched.
            fieldQFilter(tree, entryEntity, entityType, false, null);
        }
    }


    /**
     * 单据字段遍历 主子实体
     *
     * @param tree         树
     * @param entryEntity  映射实体
     * @param entityType   元数据实体
     * @param alone        是否单遍历某个
     * @param showKeys     显示集合
     */
    private void fieldQFilter(TreeView tree, DynamicObjectCollection entryEntity, IDataEntityType entityType, boolean alone,
                              Collection<String> showKeys) {

        // 匹配分录
        String yemMatchentry = (String) getView().getParentView().getModel().getValue("yem_matchentry");

        // 字段标识
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The caller sets which parent field is being filled, and that choice decides which filter
        // rule the walk uses.
        String field = (String) fsp.getCustomParam("field");

        // An unlisted field value matches no case, so no rows are added and no recursion into
        // entries happens.
        switch (field) {

            // Quantity targets only accept quantity-typed fields of the matched entry.
            case "yem_quantityfield":
            case "yem_qentityfieldname":
                initMetaDataQty(tree, entryEntity, entityType, alone, showKeys, yemMatchentry);
                break;

            // Entity field names accept header fields plus direct fields of the matched entry.
            case "yem_entityfieldname":
                initMetaData(tree, entryEntity, entityType, alone, showKeys, yemMatchentry);
                break;

            // Source and main-bill link fields accept any non-hidden field directly on the matched
            // entry.
            case "yem_srcfield":
            case "yem_srcbillnofield":
            case "yem_srcidfield":
            case "yem_srcentityidfield":
            case "yem_mainbillfield":
            case "yem_mainbillnofield":
            case "yem_mainbillidfield":
            case "yem_maientityidfield":
                initMetaDataField(tree, entryEntity, entityType, alone, showKeys, yemMatchentry);
                break;

            default:
                break;
        }
    }

    //初始化字段 元数据
    //判断是否带有单据中
    private void initMetaData(TreeView tree, DynamicObjectCollection entryEntity, IDataEntityType entityType, boolean alone,
                              Collection<String> showKeys, String yemMatchentry) {

        // isInit decides whether this level adds rows. When alone is false every level adds rows;
        // otherwise only a level whose name is in showKeys does, and the && short-circuit keeps a
        // null showKeys unread when alone is false.
        boolean isInit = false;
        String entityKey = entityType.getName();

        if (!alone || alone && showKeys.contains(entityKey)) {
            isInit = true;
        }

        if (tree != null) {
            // 单据树表头
            TreeNode node = new TreeNode("", entityKey, entityType.getDisplayName().getLocaleValue());

            // Tree nodes are created expanded.
            node.setIsOpened(true);

            // The bill root gets a "head" child whose id treeNodeClick maps back to the bill key.
            // Among entries, only the one named by yem_matchentry gets a node, attached under its
            // parent's name.
            if (entityType instanceof BillEntityType) {
                node.addChild(new TreeNode(entityKey, "head", "单据头"));
                tree.addNode(node);
            } else if (isInit && entityType instanceof EntryType) {
                // 单据分录
                //如果字段只能是放到该分录中
                if (yemMatchentry.equals(entityKey)) {
                    node.setParentid(entityType.getParent().getName());
                    tree.addNode(node);
                }
            }
        }

        // 待递归遍历的分录类型
        List<IDataEntityType> entryTypes = new ArrayList<>();

        // Properties of this level are handled here; child entries are queued and walked after the
        // loop, so a level's rows come before its entries' rows.
        for (IDataEntityProperty property : entityType.getProperties()) {

            // 字段Number
            String number = property.getName();

            // 属性
            String classSimpleName = property.getClass().getSimpleName();

            // LinkEntryProp is an EntryProp but is not walked; it then reaches the noPropNames
            // check, which hides it unless it is named "id".
            if (property instanceof EntryProp && !(property instanceof LinkEntryProp)) {
                // 分录
                entryTypes.add(((EntryProp) property).getItemType());
                continue;
            } else if (isInit) {

                // A property is listed if its class is not hidden, or if its name is "id" whatever
                // its class. An "id" without a display name is shown as "ID".
                if (!noPropNames.contains(classSimpleName) || "id".equals(number)) {

                    // 字段名称
                    String displayName = property.getDisplayName() != null ? property.getDisplayName().getLocaleValue() : "id".equals(number) ? "ID" : "";

                    String fullnumber = number;
                    String fullname = displayName;

                    IDataEntityType parent = property.getParent();
                    // Only properties of the matched entry get a path prefix. Properties of other
                    // entries keep their bare name.
                    if (yemMatchentry.equals(entityKey)) {

                        // A sub-entry is checked first and gives a three-part path,
                        // grandparent.parent.field. A direct entry gives parent.field.
                        if (parent instanceof SubEntryType) {
                            // 父父实体
                            IDataEntityType grandParent = parent.getParent();
                            fullnumber = grandParent.getName() + "." + parent.getName() + "." + fullnumber;
                            fullname = grandParent.getDisplayName().getLocaleValue() + "." + parent.getDisplayName().getLocaleValue() + "." + fullname;
                        } else if (parent instanceof EntryType) {
                            fullnumber = parent.getName() + "." + fullnumber;
                            fullname = parent.getDisplayName().getLocaleValue() + "." + fullname;
                        }
                    }

                    // This is a substring test against the matched entry name, not an exact
                    // segment match.
                    boolean containsEntry = fullnumber.contains(yemMatchentry);

                    int firstDot = fullnumber.indexOf('.');

                    // A bare name whose owner is not an EntryType counts as a header field.
                    boolean zeroDot = firstDot == -1 && !(parent instanceof EntryType);
                    // The first and last dot coincide only when there is exactly one dot.
                    boolean oneDot = firstDot != -1 && firstDot == fullnumber.lastIndexOf('.');

                    // With match "entryentity", "billno" on the bill passes as zeroDot and
                    // "entryentity.qty" passes as oneDot. "entryentity.sub.qty" has two dots and
                    // fails, and a bare field of another entry fails both tests.
                    if ((containsEntry && oneDot) || zeroDot) {
                        DynamicObject row = entryEntity.addNew();
                        row.set("yem_number", fullnumber);
                        row.set("yem_name", fullname);
                        row.set("yem_datatype", classSimpleName);
                    }
                }
            }
        }

        // Each child entry goes back through fieldQFilter, which re-reads the parent values and
        // dispatches again to the same walker.
        for (IDataEntityType entryType : entryTypes) {
            fieldQFilter(tree, entryEntity, entryType, alone, showKeys);
        }
    }

    private void initMetaDataQty(TreeView tree, DynamicObjectCollection entryEntity, IDataEntityType entityType,
                                 boolean alone, Collection<String> showKeys, String yemMatchentry) {
        // isInit follows the same rule as in initMetaData: every level when alone is false,
        // otherwise only levels named in showKeys.
        boolean isInit = false;
        String entityKey = entityType.getName();

        if (!alone || alone && showKeys.contains(entityKey)) {
            isInit = true;
        }

        if (tree != null) {
            // 单据树表头
            TreeNode node = new TreeNode("", entityKey, entityType.getDisplayName().getLocaleValue());

            node.setIsOpened(true);

            // Unlike initMetaData, the root gets no "head" child in this mode.
            if (entityType instanceof BillEntityType) {
                tree.addNode(node);
            } else if (isInit && entityType instanceof EntryType) {
                // 单据分录
                //如果字段只能是放到该分录中
                if (yemMatchentry.equals(entityKey)) {
                    node.setParentid(entityType.getParent().getName());
                    tree.addNode(node);
                }
            }
        }

        // 待递归遍历的分录类型
        List<IDataEntityType> entryTypes = new ArrayList<>();

        // Entry properties are queued for recursion; only this level's own properties can become
        // rows.
        for (IDataEntityProperty property : entityType.getProperties()) {

            // 字段Number
            String number = property.getName();

            // 属性
            String classSimpleName = property.getClass().getSimpleName();

            if (property instanceof EntryProp && !(property instanceof LinkEntryProp)) {
                // 分录
                entryTypes.add(((EntryProp) property).getItemType());
                continue;
            } else if (isInit) {

                if (!noPropNames.contains(classSimpleName) || "id".equals(number)) {

                    // 字段名称
                    String displayName = property.getDisplayName() != null ? property.getDisplayName().getLocaleValue() : "id".equals(number) ? "ID" : "";

                    String fullnumber = number;
                    String fullname = displayName;

                    IDataEntityType parent = property.getParent();
                    if (yemMatchentry.equals(entityKey)) {

                        if (parent instanceof SubEntryType) {
                            // 父父实体
                            IDataEntityType grandParent = parent.getParent();
                            fullnumber = grandParent.getName() + "." + parent.getName() + "." + fullnumber;
                            fullname = grandParent.getDisplayName().getLocaleValue() + "." + parent.getDisplayName().getLocaleValue() + "." + fullname;
                        } else if (parent instanceof EntryType) {
                            fullnumber = parent.getName() + "." + fullnumber;
                            fullname = parent.getDisplayName().getLocaleValue() + "." + fullname;
                        }
                    }

                    boolean containsEntry = fullnumber.contains(yemMatchentry);
                    // Splitting "entryentity.qty" on dots gives 2 parts, so there is 1 dot. Header
                    // names give 1 part, so the header never qualifies here.
                    boolean singleDot = (fullnumber.split("\\.").length - 1) == 1;

                    // Only properties whose runtime class is QtyProp or BaseUnitqtyProp count as
                    // quantities.
                    boolean flag = "BaseUnitqtyProp".equals(classSimpleName)
                            || "QtyProp".equals(classSimpleName);

                    // All three tests must hold. For example, a QtyProp "qty" in match
                    // "entryentity" becomes "entryentity.qty" and is added, while a header QtyProp
                    // has no dot and is skipped.
                    if (containsEntry && singleDot && flag) {
                        DynamicObject row = entryEntity.addNew();
                        row.set("yem_number", fullnumber);
                        row.set("yem_name", fullname);
                        row.set("yem_datatype", classSimpleName);
                    }
                }
            }
        }

        // The recursion reaches nested entries, but rows from them need the one-dot path of the
        // matched entry.
        for (IDataEntityType entryType : entryTypes) {
            fieldQFilter(tree, entryEntity, entryType, alone, showKeys);
        }
    }

    private void initMetaDataField(TreeView tree, DynamicObjectCollection entryEntity, IDataEntityType entityType,
                                   boolean alone, Collection<String> showKeys, String yemMatchentry) {
        // isInit follows the same rule as in the other two walkers.
        boolean isInit = false;
        String entityKey = entityType.getName();

        if (!alone || alone && showKeys.contains(entityKey)) {
            isInit = true;
        }

        if (tree != null) {
            // 单据树表头
            TreeNode node = new TreeNode("", entityKey, entityType.getDisplayName().getLocaleValue());

            node.setIsOpened(true);

            if (entityType instanceof BillEntityType) {
                // The root is added without a "head" child, as in the quantity mode.
                tree.addNode(node);
            } else if (isInit && entityType instanceof EntryType) {
                // 单据分录
                //如果字段只能是放到该分录中
                if (yemMatchentry.equals(entityKey)) {
                    node.setParentid(entityType.getParent().getName());
                    tree.addNode(node);
                }
            }
        }

        // 待递归遍历的分录类型
        List<IDataEntityType> entryTypes = new ArrayList<>();

        // The loop is the same as in the other two walkers; only the final acceptance test
        // differs.
        for (IDataEntityProperty property : entityType.getProperties()) {

            // 字段Number
            String number = property.getName();

            // 属性
            String classSimpleName = property.getClass().getSimpleName();

            if (property instanceof EntryProp && !(property instanceof LinkEntryProp)) {
                // 分录
                entryTypes.add(((EntryProp) property).getItemType());
                continue;
            } else if (isInit) {

                if (!noPropNames.contains(classSimpleName) || "id".equals(number)) {

                    // 字段名称
                    String displayName = property.getDisplayName() != null ? property.getDisplayName().getLocaleValue() : "id".equals(number) ? "ID" : "";

                    String fullnumber = number;
                    String fullname = displayName;

                    IDataEntityType parent = property.getParent();
                    if (yemMatchentry.equals(entityKey)) {

                        if (parent instanceof SubEntryType) {
                            // 父父实体
                            IDataEntityType grandParent = parent.getParent();
                            fullnumber = grandParent.getName() + "." + parent.getName() + "." + fullnumber;
                            fullname = grandParent.getDisplayName().getLocaleValue() + "." + parent.getDisplayName().getLocaleValue() + "." + fullname;
                        } else if (parent instanceof EntryType) {
                            fullnumber = parent.getName() + "." + fullnumber;
                            fullname = parent.getDisplayName().getLocaleValue() + "." + fullname;
                        }
                    }

                    boolean containsEntry = fullnumber.contains(yemMatchentry);
                    // The same split-based dot count as in initMetaDataQty: exactly one dot means
                    // a direct field of an entry.
                    boolean singleDot = (fullnumber.split("\\.").length - 1) == 1;

                    // Any field type is accepted here. "entryentity.srcbillno" is added, while
                    // header fields and sub-entry paths are rejected.
                    if (containsEntry && singleDot) {
                        DynamicObject row = entryEntity.addNew();
                        row.set("yem_number", fullnumber);
                        row.set("yem_name", fullname);
                        row.set("yem_datatype", classSimpleName);
                    }
                }
            }
        }

        // Nested entries are walked with the same parameters, so alone and showKeys keep limiting
        // which levels add rows.
        for (IDataEntityType entryType : entryTypes) {
            fieldQFilter(tree, entryEntity, entryType, alone, showKeys);
        }
    }
}
