/*
 * Backs a picker form that lists the fields of the bill entity chosen in the parent view's
 * yem_nodedoc, so the user can select rows and send them back. On creation, the tree of entity
 * nodes and the full field list are built together. A tree click rebuilds only the grid, narrowed
 * to the header or to one entry, and the search box highlights matching rows. fieldQFilter chooses
 * one of three walkers by the "field" custom parameter, and each walker recurses back through
 * fieldQFilter for every child entry.
 */
package yem.wm.pa.shmjs.fieldselection.dynamic;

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

public class FieldSelectionFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {
	/**
	 * Property class simple names whose fields are left out of the list, except that a property
	 * named "id" is kept even when its class is in this list.
	 */
	private static List<String> noPropNames = new ArrayList<>();

	static {
		noPropNames.add("LongProp");
		noPropNames.add("LinkEntryProp");
		noPropNames.add("DynamicLocaleProperty");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These registrations route btnok to click, tree node clicks to treeNodeClick and the
		// search box's enter key to search.
		this.addClickListeners("btnok");
		TreeView treeView = this.getControl("yem_treeviewap");
		treeView.addTreeNodeClickListener(this);
		// 监听查询框事件
		Search searchap = this.getControl("yem_searchap");
		searchap.addEnterListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView view = this.getView();
		// This is the only place where tree nodes are built; later tree clicks refill the grid
		// alone.
		buildListsFields(view);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case "btnok":
				IFormView view = this.getView();
				EntryGrid entry = view.getControl("yem_entryentity");
				// Each selected index is turned into its row entity from the model, so the parent
				// receives yem_number, yem_name and yem_datatype values rather than row positions.
				int[] selectRowIndexs = entry.getSelectRows();
				if (selectRowIndexs.length > 0) {
					DynamicObjectCollection selectRows = new DynamicObjectCollection();
					for (int i : selectRowIndexs) {
						selectRows.add(this.getModel().getEntryRowEntity("yem_entryentity", i));
					}
					// The data is returned before the form closes; with no selection, the form
					// stays open and shows a tip.
					view.returnDataToParent(selectRows);
					view.close();
				} else {
					view.showTipNotification("\u672a\u9009\u62e9\u6570\u636e\u3002");
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void search(SearchEnterEvent e) {
		String text = e.getText();
		IFormView view = this.getView();
		// The grid is refreshed from the model first. Each row is then tested with a
		// case-sensitive substring check on its number or its name, so "qty" matches
		// "yem_entry.qty". With empty text, only the refresh happens.
		view.updateView("yem_entryentity");
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("yem_entryentity");
		EntryGrid grid = view.getControl("yem_entryentity");
		if (StringUtils.isNotEmpty(text)) {
			List<Integer> indexs = new ArrayList<>();
			for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
				DynamicObject o = entryEntity.get(rowIndex);
				if (o.getString("yem_number").contains(text) || o.getString("yem_name").contains(text)) {
					indexs.add(rowIndex);
				}
			}
			if (indexs.isEmpty()) {
				view.showTipNotification("\u672a\u627e\u5230\u7b26\u5408\u6761\u4ef6\u7684\u6570\u636e\u3002");
			} else {
				// Every matching row gets the same background colour, and focus moves to the
				// number cell of the lowest matching index.
				int[] rowIndexes = indexs.stream().mapToInt(Integer::valueOf).toArray();
				grid.setRowBackcolor("#eff3fd", rowIndexes);
				grid.focusCell(rowIndexes[0], "yem_number");
			}
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		String nodeId = e.getNodeId().toString();
		IFormView view = this.getView();
		// 获得单据类型名称
		DynamicObject yem_billtype = (DynamicObject) this.getView().getParentView().getModel().getValue("yem_nodedoc");
		String entityKey = "";
		if (yem_billtype != null) {
			entityKey = yem_billtype.getString("number");
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);
		DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("yem_entryentity");
		// Clearing first makes each click show one node's fields instead of adding them to the
		// previous list.
		entryEntity.clear();
		List<String> showList = new ArrayList<>();
		// A root node, whose id equals the entity key, lists every field. The "head" node puts the
		// bill key in showList, so only main-entity fields are listed. Any other node id is an
		// entry name, and only that entry's fields are listed. The tree argument is null, so no
		// nodes are added again.
		if (nodeId.equals(entityKey)) {
			fieldQFilter(null, entryEntity, entityType, false, showList);
		} else {
			if (nodeId.equals("head")) {
				showList.add(entityKey);
			} else {
				showList.add(nodeId);
			}
			fieldQFilter(null, entryEntity, entityType, true, showList);
		}
		view.updateView("yem_entryentity");
	}

	private void buildListsFields(IFormView view) {
		// 获得单据类型名称
		DynamicObject yem_billtype = (DynamicObject) this.getView().getParentView().getModel().getValue("yem_nodedoc");
		String entityKey = "";
		if (yem_billtype != null) {
			entityKey = yem_billtype.getString("number");
		}
		if (StringUtils.isNotEmpty(entityKey)) {
			// 根据EntityId找到dataEntityType后，通过它的属性找到它的编码（字段标识）、名称、显示名称等
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);
			DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("yem_entryentity");
			entryEntity.clear();
			TreeView tree = view.getControl("yem_treeviewap");
			// showKeys can be null here because alone is false, and showKeys is only read when
			// alone is true.
			fieldQFilter(tree, entryEntity, entityType, false, null);
		}
	}

	private void fieldQFilter(TreeView tree, DynamicObjectCollection entryEntity, IDataEntityType entityType, boolean alone, Collection<String> showKeys) {
		// 获得单据体标识
		String yemMatchentry = (String) this.getView().getParentView().getModel().getValue("yem_matchentry");
		// 从参数获得
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String field = (String) fsp.getCustomParam("field");
		// Quantity keys list only the quantity fields of the match entry. yem_entityfieldname
		// lists header fields plus match-entry fields. The source and main-bill keys list any
		// field of the match entry. Any other value adds no rows and no tree nodes.
		switch (field) {
			// 获取数量字段
			case "yem_quantityfield":
			case "yem_qentityfieldname":
				initMetaDataQty(tree, entryEntity, entityType, alone, showKeys, yemMatchentry);
				break;
			// 获取单据体字段
			case "yem_entityfieldname":
				initMetaData(tree, entryEntity, entityType, alone, showKeys, yemMatchentry);
				break;
			// 源单与主单字段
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

	/**
	 * 获取单据体字段
	 * @param tree        树形结构
	 * @param entryEntity 字段明细实体
	 * @param entityType  实体类型结构
	 * @param alone       是否单独初始化树（仅能添加主实体或单据体节点）
	 * @param showKeys    节点树展示key
	 */
	private void initMetaData(TreeView tree, DynamicObjectCollection entryEntity, IDataEntityType entityType, boolean alone, Collection<String> showKeys, String yemMatchentry) {
		// isInit decides whether this entity's own fields are listed. It is always true when alone
		// is false, and otherwise only when showKeys holds this entity's name. Clicking "head"
		// therefore lists the bill's fields, while entries, which are not in showKeys, list none.
		boolean isInit = false;
		String entityKey = entityType.getName();
		if (!alone) {
			isInit = true;
		} else {
			if (alone && showKeys.contains(entityKey)) {
				isInit = true;
			}
		}
		if (tree != null) {
			TreeNode node = new TreeNode("", entityKey, entityType.getDisplayName().getLocaleValue());
			node.setIsOpened(true);
			// The bill root gets a child "head" node whose parent id is the bill key. An entry
			// node is added under its parent only when the entry is listed and is the match entry,
			// so other entries never appear in the tree.
			if (entityType instanceof BillEntityType) {
				node.addChild(new TreeNode(entityKey, "head", "\u5355\u636e\u5934"));
				tree.addNode(node);
			} else if (isInit && (entityType instanceof EntryType)) {
				if (yemMatchentry.equals(entityKey)) {
					node.setParentid(entityType.getParent().getName());
					tree.addNode(node);
				}
			}
		}
		List<IDataEntityType> entryTypes = new ArrayList<>();
		for (IDataEntityProperty property : entityType.getProperties()) {
			String number = property.getName();
			String classSimpleName = property.getClass().getSimpleName();
			// Entry collections, other than link entries, are not listed as fields. Their item
			// types are queued and walked after this loop, so an entity's own rows come before
			// those of its children.
			if (property instanceof EntryProp && !(property instanceof LinkEntryProp)) {
				entryTypes.add(((EntryProp) property).getItemType());
			} else {
				if (isInit) {
					if (!noPropNames.contains(classSimpleName) || "id".equals(number)) {
						// A field with no display name is shown as "ID" when it is named id, and
						// with an empty name otherwise.
						String displayName = property.getDisplayName() != null ? property.getDisplayName().getLocaleValue() : "id".equals(number) ? "ID" : "";
						String fullnumber = number;
						String fullname = displayName;
						IDataEntityType parent = property.getParent();
						// 匹配分录字段加上所属分录前缀
						if (yemMatchentry.equals(entityKey)) {
							if (parent instanceof SubEntryType) {
								IDataEntityType grandParent = parent.getParent();
								fullnumber = grandParent.getName() + "." + parent.getName() + "." + fullnumber;
								fullname = grandParent.getDisplayName().getLocaleValue() + "." + parent.getDisplayName().getLocaleValue() + "." + fullname;
							} else if (parent instanceof EntryType) {
								fullnumber = parent.getName() + "." + fullnumber;
								fullname = parent.getDisplayName().getLocaleValue() + "." + fullname;
							}
						}
						// With match entry "yem_entry": header "billno" has no dot and a non-entry
						// parent, so it is kept. Field "qty" becomes "yem_entry.qty", which has
						// one dot and contains the entry name, so it is kept. A field of another
						// entry stays bare but has an EntryType parent, so it is dropped. A name
						// with two dots, from a match subentry, is dropped.
						boolean containsEntry = fullnumber.contains(yemMatchentry);
						// 获取fullnumber包含的"."索引
						int firstDot = fullnumber.indexOf('.');
						// 单据体与单据头所属
						boolean oneDot = firstDot != -1 && (firstDot == fullnumber.lastIndexOf('.'));
						boolean zeroDot = firstDot == -1 && !(parent instanceof EntryType);
						if ((containsEntry && oneDot) || zeroDot) {
							DynamicObject row = entryEntity.addNew();
							row.set("yem_number", fullnumber);
							row.set("yem_name", fullname);
							row.set("yem_datatype", classSimpleName);
						}
					}
				}
			}
		}
		// 递归添加子实体字段
		for (IDataEntityType entryType : entryTypes) {
			// Child entries go back through fieldQFilter, so they use the same walker that the
			// field parameter chose.
			fieldQFilter(tree, entryEntity, entryType, alone, showKeys);
		}
	}

	/**
	 * 获取数量类型字段
	 * @param tree        树形结构
	 * @param entryEntity 字段明细实体
	 * @param entityType  实体类型结构
	 * @param alone       是否单独初始化树（仅能添加主实体或单据体节点）
	 * @param showKeys    节点树展示key
	 */
	private void initMetaDataQty(TreeView tree, DynamicObjectCollection entryEntity, IDataEntityType entityType, boolean alone, Collection<String> showKeys, String yemMatchentry) {
		boolean isInit = false;
		String entityKey = entityType.getName();
		if (!alone) {
			isInit = true;
		} else {
			if (alone && showKeys.contains(entityKey)) {
				isInit = true;
			}
		}
		if (tree != null) {
			TreeNode node = new TreeNode("", entityKey, entityType.getDisplayName().getLocaleValue());
			node.setIsOpened(true);
			// Unlike initMetaData, the root gets no "head" child node, because this mode never
			// lists header fields.
			if (entityType instanceof BillEntityType) {
				tree.addNode(node);
			} else if (isInit && (entityType instanceof EntryType)) {
				if (yemMatchentry.equals(entityKey)) {
					node.setParentid(entityType.getParent().getName());
					tree.addNode(node);
				}
			}
		}
		List<IDataEntityType> entryTypes = new ArrayList<>();
		for (IDataEntityProperty property : entityType.getProperties()) {
			String number = property.getName();
			String classSimpleName = property.getClass().getSimpleName();
			if (property instanceof EntryProp && !(property instanceof LinkEntryProp)) {
				entryTypes.add(((EntryProp) property).getItemType());
			} else {
				if (isInit) {
					if (!noPropNames.contains(classSimpleName) || "id".equals(number)) {
						String displayName = property.getDisplayName() != null ? property.getDisplayName().getLocaleValue() : "id".equals(number) ? "ID" : "";
						String fullnumber = number;
						String fullname = displayName;
						IDataEntityType parent = property.getParent();
						// 匹配分录字段加上所属分录前缀
						if (yemMatchentry.equals(entityKey)) {
							if (parent instanceof SubEntryType) {
								IDataEntityType grandParent = parent.getParent();
								fullnumber = grandParent.getName() + "." + parent.getName() + "." + fullnumber;
								fullname = grandParent.getDisplayName().getLocaleValue() + "." + parent.getDisplayName().getLocaleValue() + "." + fullname;
							} else if (parent instanceof EntryType) {
								fullnumber = parent.getName() + "." + fullnumber;
								fullname = parent.getDisplayName().getLocaleValue() + "." + fullname;
							}
						}
						boolean containsEntry = fullnumber.contains(yemMatchentry);
						// 子级别字段限定为一级
						boolean singleDot = fullnumber.split("\\.").length - 1 == 1;
						// 只为数量字段类型
						boolean flag = "BaseUnitqtyProp".equals(classSimpleName) || "QtyProp".equals(classSimpleName);
						if (containsEntry && singleDot && flag) {
							DynamicObject row = entryEntity.addNew();
							row.set("yem_number", fullnumber);
							row.set("yem_name", fullname);
							row.set("yem_datatype", classSimpleName);
						}
					}
				}
			}
		}
		// 递归添加子实体字段
		for (IDataEntityType entryType : entryTypes) {
			fieldQFilter(tree, entryEntity, entryType, alone, showKeys);
		}
	}

	/**
	 * 获取主单与源单类型字段
	 * @param tree        树形结构
	 * @param entryEntity 字段明细实体
	 * @param entityType  实体类型结构
	 * @param alone       是否单独初始化树（仅能添加主实体或单据体节点）
	 * @param showKeys    节点树展示key
	 */
	private void initMetaDataField(TreeView tree, DynamicObjectCollection entryEntity, IDataEntityType entityType, boolean alone, Collection<String> showKeys, String yemMatchentry) {
		boolean isInit = false;
		String entityKey = entityType.getName();
		if (!alone) {
			isInit = true;
		} else {
			if (alone && showKeys.contains(entityKey)) {
				isInit = true;
			}
		}
		if (tree != null) {
			TreeNode node = new TreeNode("", entityKey, entityType.getDisplayName().getLocaleValue());
			node.setIsOpened(true);
			if (entityType instanceof BillEntityType) {
				tree.addNode(node);
			} else if (isInit && (entityType instanceof EntryType)) {
				if (yemMatchentry.equals(entityKey)) {
					node.setParentid(entityType.getParent().getName());
					tree.addNode(node);
				}
			}
		}
		List<IDataEntityType> entryTypes = new ArrayList<>();
		for (IDataEntityProperty property : entityType.getProperties()) {
			String number = property.getName();
			String classSimpleName = property.getClass().getSimpleName();
			if (property instanceof EntryProp && !(property instanceof LinkEntryProp)) {
				entryTypes.add(((EntryProp) property).getItemType());
			} else {
				if (isInit) {
					if (!noPropNames.contains(classSimpleName) || "id".equals(number)) {
						String displayName = property.getDisplayName() != null ? property.getDisplayName().getLocaleValue() : "id".equals(number) ? "ID" : "";
						String fullnumber = number;
						String fullname = displayName;
						IDataEntityType parent = property.getParent();
						// 匹配分录字段加上所属分录前缀
						if (yemMatchentry.equals(entityKey)) {
							if (parent instanceof SubEntryType) {
								IDataEntityType grandParent = parent.getParent();
								fullnumber = grandParent.getName() + "." + parent.getName() + "." + fullnumber;
								fullname = grandParent.getDisplayName().getLocaleValue() + "." + parent.getDisplayName().getLocaleValue() + "." + fullname;
							} else if (parent instanceof EntryType) {
								fullnumber = parent.getName() + "." + fullnumber;
								fullname = parent.getDisplayName().getLocaleValue() + "." + fullname;
							}
						}
						boolean containsEntry = fullnumber.contains(yemMatchentry);
						// 子级别字段限定为一级
						boolean singleDot = fullnumber.split("\\.").length - 1 == 1;
						// This is the same one-dot, match-entry test as the quantity walker,
						// without the type check, so a match-entry "id" such as "yem_entry.id"
						// also qualifies.
						if (containsEntry && singleDot) {
							DynamicObject row = entryEntity.addNew();
							row.set("yem_number", fullnumber);
							row.set("yem_name", fullname);
							row.set("yem_datatype", classSimpleName);
						}
					}
				}
			}
		}
		// 递归添加子实体字段
		for (IDataEntityType entryType : entryTypes) {
			fieldQFilter(tree, entryEntity, entryType, alone, showKeys);
		}
	}
}
