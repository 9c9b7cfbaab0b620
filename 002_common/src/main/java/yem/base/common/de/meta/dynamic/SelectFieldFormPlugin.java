/*
 * Shows a tree of an entity's fields and returns the chosen field keys to the parent form as one
 * string. After data binding, the tree is built recursively from the entity metadata named by the
 * "entitynumber" show parameter. Locked fields are disabled, and in multi-select mode earlier
 * choices are checked again. Click or check events keep the current selection in the page cache
 * under "nodeids", and the OK button reads that cache back. A search rebuilds the whole tree and
 * prunes it, so one search's filter never carries over to the next.
 */
package yem.base.common.de.meta.dynamic;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

import org.apache.commons.collections.CollectionUtils;

import yem.base.common.utils.YEM;

/**
 * 单据字段的选择表单插件
 */
public class SelectFieldFormPlugin extends AbstractFormPlugin implements Plugin, TreeNodeClickListener,
		TreeNodeCheckListener, SearchEnterListener {

	/**
	 * 字段选择表单
	 */
	public static final String FormId_SelectField = "yem_de_selectfield";
	/**
	 * 树节点ID
	 */
	public static final String CustParamKey_TreeNodes = "treenodes";
	/**
	 * 是否多选
	 */
	public static final String CustParamKey_IsMulti = "ismulti";
	/**
	 * 选择的树节点
	 */
	public static final String CustParamKey_SelectedNodeIds = "nodeids";
	/**
	 * 单据实体标识
	 */
	public static final String CustParamKey_EntityNumber = "entitynumber";
	/**
	 * 选择树节点
	 */
	private static final String CACHEKEY_SELECTE_DNODEIDS = "nodeids";
	/**
	 * 选择树节点名称
	 */
	private static final String CACHEKEY_SELECTE_DNODENAMES = "nodenames";

	/**
	 * 确定按钮
	 */
	public static final String Key_btnOK = "btnok";
	/**
	 * 取消按钮
	 */
	public static final String Key_btnCancel = "btncancel";
	/**
	 * 字段树视图
	 */
	public static final String Key_TreeView = "tv_fields";
	/**
	 * 查询文本框
	 */
	public static final String Key_SearchField = "searchfield";

	@Override
	public void initialize() {
		super.initialize();
		// Both buttons go to click(). The tree sends single clicks, double clicks and checkbox
		// changes here. The search box listener is added only if the form has that control.
		this.addClickListeners(new String[] { Key_btnOK, Key_btnCancel });
		TreeView tv = this.getView().getControl(Key_TreeView);
		tv.addTreeNodeClickListener(this);
		tv.addTreeNodeCheckListener(this);
		Search search = getView().getControl(Key_SearchField);
		if (search != null) {
			search.addEnterListener(this);
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The custom parameter is cast straight to String. A null or blank value makes
		// fillTreeNodes use the placeholder root.
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_EntityNumber);
		fillTreeNodes(entityNumber);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
			// In single-select mode this is one node id. In multi-select mode it is the
			// comma-joined list from treeNodeCheck.
			String currNodeId = this.getPageCache().get(CACHEKEY_SELECTE_DNODEIDS);
			String currNodeNames = this.getPageCache().get(CACHEKEY_SELECTE_DNODENAMES);
			// A blank selection still returns "", so the parent always gets a string, and the form
			// then closes.
			if (StringUtils.isNotBlank(currNodeId)) {
				this.getView().returnDataToParent(currNodeId);
			} else {
				this.getView().returnDataToParent("");
			}
			this.getView().close();
		} else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
			this.getView().close();
		}
	}

	public void treeNodeClick(TreeNodeEvent e) {

		// Single clicks only count in single-select mode. In multi-select mode the selection comes
		// from treeNodeCheck alone.
		if (!isMultiSelected()) {
			String currNodeId = (String) e.getNodeId();
			TreeView treeView = (TreeView) e.getSource();
			// "0" is the placeholder root id from addTreeRootNode. It becomes "", so the root
			// counts as no selection.
			if ("0".equals(currNodeId)) {
				currNodeId = "";
			}
			Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
			this.getPageCache().put(CACHEKEY_SELECTE_DNODEIDS, currNodeId);
			// The focused node's map is stored as JSON next to its id. Only the id is returned on
			// OK.
			this.getPageCache().put(CACHEKEY_SELECTE_DNODENAMES, new JSONObject(focusNode).toJSONString());
		}
	}

	public void treeNodeDoubleClick(TreeNodeEvent e) {
		if (!isMultiSelected()) {
			String currNodeId = (String) e.getNodeId();

			if ("0".equals(currNodeId)) {
				currNodeId = "";
			}
			// Double-clicking the placeholder root does nothing. Any other node is returned right
			// away without pressing OK.
			if (!StringUtils.isBlank(currNodeId)) {

				this.getView().returnDataToParent(currNodeId);
				this.getView().close();
			}
		}
	}

	public void treeNodeCheck(TreeNodeCheckEvent e) {

		String cacheNodeIds = "";
		TreeView treeView = (TreeView) e.getSource();
		List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
		if (checkedNodeIds != null) {
			// The placeholder root is removed from the checked ids. Null checked ids write "",
			// which clears any earlier selection.
			checkedNodeIds.remove("0");
			cacheNodeIds = StringUtils.join(checkedNodeIds.toArray(), ",");
		}
		this.getPageCache().put(CACHEKEY_SELECTE_DNODEIDS, cacheNodeIds);
	}

	/**
	 * 填充树节点
	 * 
	 * @param entityNumber
	 */
	private void fillTreeNodes(String entityNumber) {
		TreeNode rootNode = new TreeNode();
		if (StringUtils.isNotBlank(entityNumber)) {
			// With no entity number, addTreeRootNode puts the "0" root into the tree, and rootNode
			// stays a default empty node.
			rootNode = getTreeNode(entityNumber);
		} else {
			addTreeRootNode();
		}
		TreeView tree = (TreeView) this.getView().getControl(Key_TreeView);
		// Nodes are disabled before the tree is added to the view, so the locked state goes out
		// with the nodes.
		setTreeNodeDisabled(rootNode);
		tree.addNode(rootNode);
		if (isMultiSelected()) {
			multiSelect(tree, rootNode);
		}
	}

	private TreeNode getTreeNode(String entityNumber) {

		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		// The root node's id is the entity number and its parent id is "". It holds the header
		// group and one node per entry.
		TreeNode rootNode = new TreeNode("", entityNumber, getDisplayName(type));
		rootNode.setIsOpened(true);
		List<IMetadata> parents = new ArrayList<IMetadata>();
		// An empty parent chain marks the top level, and an empty filter key means no entry is
		// filtered out.
		initProps(rootNode, type, parents, "");
		return rootNode;
	}

	private static List<String> getExcludePropNames() {
		List<String> noPropNames = new ArrayList<String>();
		noPropNames.add("LongProp");
		noPropNames.add("ModifierIdProp");
		noPropNames.add("LinkEntryProp");
		noPropNames.add("DynamicLocaleProperty");
		return noPropNames;
	}

	/**
	 * Builds the tree depth-first. Parents holds the chain of base-data properties and entry types
	 * above entityType, and is used for dotted keys and for choosing where nodes attach.
	 */
	private static void initProps(TreeNode rootNode, IDataEntityType entityType, List<IMetadata> parents,
			String filterKey) {
		TreeNode parentNode = null;
		// At the top level, plain fields go under a "billhead" node, while entries attach to
		// rootNode itself. At deeper levels every child goes under rootNode.
		if (parents.isEmpty()) {
			TreeNode node = new TreeNode(rootNode.getId(), "billhead", "单据头");
			rootNode.addChild(node);
			parentNode = node;
		} else {
			parentNode = rootNode;
		}
		// 分录
		List<IDataEntityType> entryTypes = new ArrayList<IDataEntityType>();
		for (IDataEntityProperty property : entityType.getProperties()) {
			String number = property.getName();
			String classSimpleName = property.getClass().getSimpleName();
			String displayName = getDisplayName(property);

			StringBuilder fullnumber = new StringBuilder(number);
			StringBuilder fullname = new StringBuilder(displayName);
			// Parent names are prepended from the nearest parent outward. With parents
			// [entryentity, material] and the property "name", the key becomes
			// "entryentity.material.name".
			for (int i = parents.size() - 1; i >= 0; i--) {
				IMetadata parent = parents.get(i);
				fullnumber.insert(0, parent.getName() + ".");
				fullname.insert(0, getDisplayName(parent) + ".");
			}
			String fullNumber = fullnumber.toString();
			String fullName = fullname.toString();
			// YEM.substringBeforeLast is applied to the dotted key, and the result is used as the
			// parent id of plain field nodes.
			String parentId = YEM.substringBeforeLast(fullNumber, ".");

			// 分录类型
			if (property instanceof EntryProp && !(property instanceof LinkEntryProp)) {
				if (kd.bos.util.StringUtils.isNotEmpty(filterKey)) {
					// Entries are kept only when their own name is one of the dot-separated parts
					// of the filter key.
					List<String> keys = Stream.of(filterKey.split("\\.")).collect(Collectors.toList());
					if (keys.contains(number)) {
						entryTypes.add(((EntryProp) property).getItemType());
					} else {
						// 在子分录根据路径过滤
						continue;
					}
				} else {
					entryTypes.add(((EntryProp) property).getItemType());
				}
				continue;
			}
			if (!getExcludePropNames().contains(classSimpleName)) {
				// Base-data fields become expandable nodes. Their nested properties are built with
				// this property added to the parent chain, so their keys look like
				// "customer.name".
				if (property instanceof BasedataProp) {
					BasedataProp basedataProp = (BasedataProp) property;
					IDataEntityType complexType = basedataProp.getComplexType();
					List<IMetadata> allParents = new ArrayList<IMetadata>(parents);
					allParents.add(basedataProp);
					TreeNode node = new TreeNode(parentNode.getId(), fullNumber, displayName);
					initProps(node, complexType, allParents, filterKey);
					parentNode.addChild(node);
				} else {
					TreeNode node = new TreeNode(parentId, fullNumber, displayName);
					parentNode.addChild(node);
				}
			}
		}

		// 添加分录
		for (IDataEntityType entryType : entryTypes) {
			String number = entryType.getName();
			String displayName = getDisplayName(entryType);

			StringBuilder fullnumber = new StringBuilder(number);
			StringBuilder fullname = new StringBuilder(displayName);
			// The entry's key is prefixed with the same parent chain as its fields, so nested
			// entries get dotted ids.
			for (int i = parents.size() - 1; i >= 0; i--) {
				IMetadata parent = parents.get(i);
				fullnumber.insert(0, parent.getName() + ".");
				fullname.insert(0, getDisplayName(parent) + ".");
			}

			String fullNumber = fullnumber.toString();
			String fullName = fullname.toString();

			List<IMetadata> allParents = new ArrayList<IMetadata>(parents);
			allParents.add(entryType);
			TreeNode node = new TreeNode(rootNode.getId(), fullNumber, displayName);
			// 子分录根据路径过滤
			initProps(node, entryType, allParents, filterKey);
			rootNode.addChild(node);
		}
	}

	private static String getDisplayName(IMetadata iMetadata) {
		// A missing display name gives "" rather than failing, so nodes for unnamed metadata get
		// empty text.
		return iMetadata.getDisplayName() != null ? iMetadata.getDisplayName().getLocaleValue() : "";
	}

	/**
	 * 设置树节点禁用
	 * 
	 * @param rootNode
	 */
	private void setTreeNodeDisabled(TreeNode rootNode) {
		// "lockCtrlFields" holds a JSON array of node ids. Each id is looked up with
		// getTreeNode(s, 16), and ids that are not found are ignored.
		String string = (String) this.getView().getFormShowParameter().getCustomParam("lockCtrlFields");
		if (StringUtils.isNotBlank(string)) {
			Set<String> lockCtrlFields = SerializationUtils.fromJsonString(string, Set.class);
			for (String s : lockCtrlFields) {
				TreeNode treeNode = rootNode.getTreeNode(s, 16);
				if (treeNode != null) {
					treeNode.setDisabled(true);
				}
			}
		}
	}

	/**
	 * 多选树的选择
	 * 
	 * @param tree
	 * @param rootNode
	 */
	private void multiSelect(TreeView tree, TreeNode rootNode) {
		// The tree is switched to checkbox mode before any nodes are checked.
		tree.setMulti(true);
		String cacheNodeIds = this.getPageCache().get(CACHEKEY_SELECTE_DNODEIDS);
		// The page cache takes priority, so a search rebuild keeps the user's checks instead of
		// going back to the opening parameter.
		if (cacheNodeIds == null) {
			cacheNodeIds = (String) getView().getFormShowParameter().getCustomParam("nodeids");
		}
		if (StringUtils.isNotBlank(cacheNodeIds)) {
			// The selection is written back to the cache, so pressing OK without changing any
			// checks still returns it.
			this.getPageCache().put(CACHEKEY_SELECTE_DNODEIDS, cacheNodeIds);
			String[] arr = StringUtils.split(cacheNodeIds, ",");
			List<TreeNode> selectedNodes = new ArrayList<TreeNode>();
			for (String nodeId : arr) {
				// Previously chosen ids come from the page cache, or else the "nodeids" show
				// parameter, and are looked up with mode 5. Ids that are not in the tree are dropped
				// before the nodes are checked.
				TreeNode node = rootNode.getTreeNode(nodeId, 5);
				if (node != null) {
					selectedNodes.add(node);
				}
			}
			// checkNodes is not called when no listed id was found.
			if (!selectedNodes.isEmpty()) {
				tree.checkNodes(selectedNodes);
			}
		}

	}

	private void addTreeRootNode() {
		// The placeholder root has id "0", which the click and check handlers change to "" or
		// remove.
		TreeNode root = new TreeNode("", "0", "单据字段列表");
		TreeView tree = (TreeView) this.getView().getControl(Key_TreeView);
		tree.addNode(root);
	}

	/**
	 * 获取是否多选
	 * 
	 * @return
	 */
	private boolean isMultiSelected() {
		String isMulti = (String) getView().getFormShowParameter().getCustomParam(CustParamKey_IsMulti);
		if (StringUtils.isBlank(isMulti))
			return false;
		// Only "true" or "1", in any letter case, turn multi-select on. Anything else, including a
		// missing value, means single-select.
		return isMulti.equalsIgnoreCase("true") || isMulti.equalsIgnoreCase("1");
	}

	public void search(SearchEnterEvent evt) {
		Search search = (Search) evt.getSource();
		// Only the field search control starts a search.
		if (StringUtils.equals(Key_SearchField, search.getKey())) {
			String searchText = evt.getText();
			doSearch(searchText);
		}
	}

	private void doSearch(String searchText) {
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_EntityNumber);
		TreeNode rootNode = new TreeNode();
		if (StringUtils.isNotBlank(entityNumber)) {
			rootNode = getTreeNode(entityNumber);
		} else {
			addTreeRootNode();
		}
		TreeView tree = (TreeView) this.getView().getControl(Key_TreeView);
		// A blank search text or an empty tree skips pruning, so updateNode puts back the full
		// tree.
		if (StringUtils.isNotBlank(searchText) && CollectionUtils.isNotEmpty(rootNode.getChildren())) {
			rootNode.setChildren(getContains(rootNode.getChildren(), searchText));
		}
		tree.updateNode(rootNode);
		// Disabling and checking run again because the rebuilt nodes lose the earlier state.
		setTreeNodeDisabled(rootNode);
		if (isMultiSelected()) {
			multiSelect(tree, rootNode);
		}
	}

	/**
	 * Prunes the list in place, children first, and returns the same list. A node is removed when
	 * no children are left after pruning and its text does not contain searchText (a
	 * case-sensitive match). For example, searching "数量" in a group holding "数量" and "单价" keeps
	 * the group with only "数量". A group whose own text matches stays even if all its children are
	 * removed.
	 */
	private List<TreeNode> getContains(List<TreeNode> childrens, String searchText) {
		Iterator<TreeNode> iterator = childrens.iterator();
		while (iterator.hasNext()) {
			TreeNode treeNode = iterator.next();
			// 子节点中包含搜索文本的，则完整保留父节点
			if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
				treeNode.setChildren(getContains(treeNode.getChildren(), searchText));
			}
			if (CollectionUtils.isEmpty(treeNode.getChildren()) && !treeNode.getText().contains(searchText)) {
				iterator.remove();
			}
		}
		return childrens;
	}
}
