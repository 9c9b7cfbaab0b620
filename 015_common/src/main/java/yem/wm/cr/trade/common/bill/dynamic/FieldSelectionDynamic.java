/*
 * Modal picker that lists the fields of an entity as rows of yem_entryentity and passes the rows
 * the user picks back to the form that opened it. The entity comes from the "entityKey" custom
 * parameter, with yem_cr_merchantcrtables as the default. afterCreateNewData builds the tree and
 * loads every field, treeNodeClick reloads the grid for the clicked node, search highlights
 * matching rows, and btnok returns the selected rows. All loading goes through the recursive
 * initMetaData, which writes yem_number, yem_name and yem_datatype on each row.
 */
package yem.wm.cr.trade.common.bill.dynamic;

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

public class FieldSelectionDynamic extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

	/**
	 * Class simple names of properties that are kept out of the grid; initMetaData still lets the
	 * "id" property through even when its class is in this list.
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
		// 需添加监听事件的按钮事件都必须在这里绑定
		String[] strs = {"btnok"};
		this.addClickListeners(strs);
		TreeView treeView = this.getControl("yem_treeviewap");
		treeView.addTreeNodeClickListener(this);
		Search searchap = this.getControl("yem_searchap");
		searchap.addEnterListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView view = this.getView();
		FormShowParameter fsp = view.getFormShowParameter();
		String entityKey = fsp.getCustomParam("entityKey");
		if (StringUtils.isEmpty(entityKey)) {
			entityKey = "yem_cr_merchantcrtables";
		}
		if (entityKey != null) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);
			DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("yem_entryentity");
			// The entry is cleared first so that rows from an earlier load do not pile up under
			// the new ones.
			entryEntity.clear();
			// 填充树形结构
			TreeView tree = view.getControl("yem_treeviewap");
			// Passing the tree with alone=false adds a node for the bill, for its header and for
			// each entry, and loads every field; showKeys is read only when alone is true, so null
			// is fine here.
			this.initMetaData(tree, entryEntity, entityType, false, null);
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		String nodeId = e.getNodeId().toString();
		IFormView view = this.getView();
		FormShowParameter fsp = view.getFormShowParameter();
		String entityKey = fsp.getCustomParam("entityKey");
		if (StringUtils.isEmpty(entityKey)) {
			entityKey = "yem_cr_merchantcrtables";
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);
		DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("yem_entryentity");
		entryEntity.clear();
		List<String> showList = new ArrayList<>();
		// A click on the root node reloads all fields. A click on "head" makes the entity key the
		// only shown key, so only the bill's own fields load; nested entries are still walked but
		// skipped. Any other node id is an entry name, and only that entry's fields load. The tree
		// argument is null on every path here, so the existing nodes are left as they are.
		if (nodeId.equals(entityKey)) {
			this.initMetaData(null, entryEntity, entityType, false, showList);
		} else {
			if (nodeId.equals("head")) {
				// 单据头
				showList.add(entityKey);
			}else {
				// 单据分录
				showList.add(nodeId);
			}
			this.initMetaData(null, entryEntity, entityType, true, showList);
		}
		// Rows were changed only on the model, so the grid must be refreshed to show them.
		view.updateView("yem_entryentity");
	}

	/**
	 * Walks one entity type and then recurses into its entries. isInit decides whether this
	 * level's fields become rows. Properties are scanned even when isInit is false, so deeper
	 * entries named in showKeys can still be reached.
	 */
	private void initMetaData(TreeView tree, DynamicObjectCollection entryEntity, IDataEntityType entityType, boolean alone,
			Collection<String> showKeys) {
		// 是否加载
		boolean isInit = false;
		String entityKey = entityType.getName();
		if (!alone || (alone && showKeys.contains(entityKey))) {
			isInit = true;
		}
		if (tree != null) {
			TreeNode node = new TreeNode("", entityKey, entityType.getDisplayName().getLocaleValue());
			node.setIsOpened(true);
			if (entityType instanceof BillEntityType) {
				if (isInit) {
					// 添加单据头虚拟节点
					node.addChild(new TreeNode(entityKey, "head", "单据头"));
				}
				tree.addNode(node);
			} else if (isInit && entityType instanceof EntryType) {
				node.setParentid(entityType.getParent().getName());
				tree.addNode(node);
			}
		}
		List<IDataEntityType> entryTypes = new ArrayList<>();
		for (IDataEntityProperty property : entityType.getProperties()) {
			String number = property.getName();
			String classSimpleName = property.getClass().getSimpleName();
			// Ordinary entry properties do not become rows. Their item types are collected and
			// walked after this level's fields, so header rows come before entry rows. A
			// LinkEntryProp falls through and is then dropped by the class-name list.
			if (property instanceof EntryProp) {
				if (!(property instanceof LinkEntryProp)) {
					entryTypes.add(((EntryProp)property).getItemType());
					continue;
				}
			}
			if (!isInit) {
				continue;
			}
			if (noPropNames.contains(classSimpleName) && !"id".equals(number)) {
				continue;
			}
			DynamicObject row = entryEntity.addNew();
			// When there is no display name, the id field is shown as "ID" and any other field
			// gets an empty name.
			String displayName = property.getDisplayName() != null ? property.getDisplayName().getLocaleValue()
					: "id".equals(number) ? "ID" : "";
			String fullnumber = number;
			String fullname = displayName;
			IDataEntityType parent = property.getParent();
			// Prefixes keep keys unique across levels. For example, field amount in entry e1
			// becomes e1.amount, and in subentry s1 under e1 it becomes e1.s1.amount; display
			// names are joined the same way.
			if (parent instanceof SubEntryType) {
				IDataEntityType grandParent = parent.getParent();
				fullnumber = grandParent.getName() + "." + parent.getName() + "." + fullnumber;
				fullname = grandParent.getDisplayName().getLocaleValue() + "." + parent.getDisplayName().getLocaleValue()
						+ "." + fullname;
			} else if (parent instanceof EntryType) {
				fullnumber = parent.getName() + "." + fullnumber;
				fullname = parent.getDisplayName().getLocaleValue() + "." + fullname;
			}
			row.set("yem_number", fullnumber);
			row.set("yem_name", fullname);
			row.set("yem_datatype", classSimpleName);
		}
		for (IDataEntityType entryType : entryTypes) {
			this.initMetaData(tree, entryEntity, entryType, alone, showKeys);
		}
	}

	@Override
	public void search(SearchEnterEvent e) {
		String text = e.getText();
		IFormView view = this.getView();
		view.updateView("yem_entryentity");
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("yem_entryentity");
		EntryGrid grid = view.getControl("yem_entryentity");
		if (StringUtils.isNotEmpty(text)) {
			List<Integer> indexs = new ArrayList<>();
			// Matching is a case-sensitive substring test on either the key or the name. Matching
			// rows get a background colour, and the first match gets focus.
			for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
				DynamicObject o = entryEntity.get(rowIndex);
				if (o.getString("yem_number").contains(text) || o.getString("yem_name").contains(text)) {
					indexs.add(rowIndex);
				}
			}
			if (indexs.isEmpty()) {
				view.showTipNotification("未找到符合条件的数据。");
			} else {
				int[] rowIndexes = indexs.stream().mapToInt(Integer::valueOf).toArray();
				grid.setRowBackcolor("#eff3fd", rowIndexes);
				grid.focusCell(rowIndexes[0], "yem_number");
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		switch (key) {
		case "btnok":
			IFormView view = this.getView();
			EntryGrid entry = view.getControl("yem_entryentity");
			// Grid selection indexes are read back from the model, so the caller gets whole rows.
			// MerchantcrDisFrom takes yem_name and yem_number from them in its close callback.
			int[] selectRowIndexs = entry.getSelectRows();
			if (selectRowIndexs.length > 0) {
				DynamicObjectCollection selectRows = new DynamicObjectCollection();
				for (int i : selectRowIndexs) {
					selectRows.add(this.getModel().getEntryRowEntity("yem_entryentity", i));
				}
				view.returnDataToParent(selectRows);
				view.close();
			} else {
				view.showTipNotification("未选择数据。");
			}
			break;
		}
	}

}
