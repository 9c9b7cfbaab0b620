/*
 * Modal picker that lists an entity's fields as rows of yem_entryentity and hands the selected
 * rows back to the form that opened it. On open, afterCreateNewData builds the tree of bill head
 * and entries from the custom params entityKey and targetEntryKey and fills rows only for the
 * target. A tree click rebuilds the rows for that node, a search highlights matching rows, and
 * btnok returns the selection and closes. initMetaData recurses through entry types, adding tree
 * nodes and writing rows with dotted keys in one pass.
 */
package yem.wm.base.com.writebackctrl.form;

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

import yem.base.common.utils.YEM;

/**
 * 属性选择器
 *
 */
public class ComPropSelectFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

	/**
	 * Property class simple names kept out of the grid; initMetaData still lists "id" even when
	 * its class is here. The list is static, shared by all instances, and filled once in the
	 * initializer below.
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
		this.addClickListeners("btnok");
		// 获取客户端组件所在树形结构
		TreeView treeView = this.getControl("yem_treeviewap");
		// 增加树节点单击事件监听器
		treeView.addTreeNodeClickListener(this);
		Search searchap = this.getControl("yem_searchap");
		searchap.addEnterListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView view = this.getView();
		FormShowParameter fsp = view.getFormShowParameter();
		// Without entityKey the form falls back to yem_cr_merchantcrtables.
		String entityKey = (String) fsp.getCustomParam("entityKey");
		String targetEntryKey = (String) fsp.getCustomParam("targetEntryKey");
		if (StringUtils.isEmpty(entityKey)) {
			entityKey = "yem_cr_merchantcrtables";
		}
		if (entityKey != null) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);
			// Clearing first stops rows from piling up if the data is recreated.
			DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("yem_entryentity");
			entryEntity.clear();

			TreeView tree = view.getControl("yem_treeviewap");
			List<String> showList = new ArrayList<>();
			// With no targetEntryKey, showList stays empty, so no type's fields are written and
			// the tree gets only the root node. When the key is the bill's own name, the head node
			// and header rows appear; when it is an entry name, only that entry's node and rows
			// appear.
			if (YEM.isNotEmpty(targetEntryKey)) {
				showList.add(targetEntryKey);
			}
			// Only this call passes the tree, so nodes are built once; click handling passes null
			// and only refills rows.
			initMetaData(tree, entryEntity, entityType, true, showList);
		}
	}

	public void treeNodeClick(TreeNodeEvent e) {
		String nodeId = e.getNodeId().toString();
		IFormView view = this.getView();

		FormShowParameter fsp = view.getFormShowParameter();
		String entityKey = (String) fsp.getCustomParam("entityKey");

		if (StringUtils.isEmpty(entityKey)) {
			entityKey = "yem_cr_merchantcrtables";
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);
		DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("yem_entryentity");
		entryEntity.clear();
		List<String> showList = new ArrayList<>();
		// The root node (id equal to entityKey) passes alone=false and lists every field of the
		// header and all entries. "head" maps to the bill name, so only header fields show, and
		// any other id is an entry name.
		if (nodeId.equals(entityKey)) {
			initMetaData(null, entryEntity, entityType, false, showList);
		} else {
			if (nodeId.equals("head")) {
				showList.add(entityKey);
			} else {
				showList.add(nodeId);
			}
			initMetaData(null, entryEntity, entityType, true, showList);
		}

		// The collection was changed directly, so the grid must be refreshed to show it.
		view.updateView("yem_entryentity");
	}

	/**
	 * isInit decides whether this type's own fields become rows: always when alone is false,
	 * otherwise only when its name is in showKeys. Entry types are gathered and recursed after the
	 * current type's own fields even when isInit is false, so a nested entry can still match. Rows
	 * therefore come out as header first, then entries depth-first in property order.
	 */
	private void initMetaData(TreeView tree, DynamicObjectCollection entryEntity, IDataEntityType entityType, boolean alone,
			Collection<String> showKeys) {
		boolean isInit = false;
		String entityKey = entityType.getName();
		if (!alone || (alone && showKeys.contains(entityKey))) {
			isInit = true;
		}
		if (tree != null) {
			// The node id is the entity name, which child nodes use as their parent id; "" marks
			// the root.
			TreeNode node = new TreeNode("", entityKey, entityType.getDisplayName().getLocaleValue());
			node.setIsOpened(true);
			if (entityType instanceof BillEntityType) {
				if (isInit) {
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
			// Link entry properties are not recursed into, and since "LinkEntryProp" is in
			// noPropNames they are not listed either.
			if (property instanceof EntryProp && !(property instanceof LinkEntryProp)) {
				entryTypes.add(((EntryProp) property).getItemType());
				continue;
			}
			if (!isInit) {
				continue;
			}
			// A listed class is skipped unless the field is "id": an "id" field with no display
			// name is shown as "ID", but a LongProp with any other name is dropped.
			if (!noPropNames.contains(classSimpleName) || "id".equals(number)) {
				DynamicObject row = entryEntity.addNew();
				String displayName = property.getDisplayName() != null ? property.getDisplayName().getLocaleValue()
						: ("id".equals(number) ? "ID" : "");
				String fullnumber = number;
				String fullname = displayName;
				IDataEntityType parent = property.getParent();
				// A field qty in subentry sub under entry ent gets number "ent.sub.qty" and a
				// matching dotted name; header fields keep their bare name.
				if (parent instanceof SubEntryType) {
					IDataEntityType grandParent = parent.getParent();
					fullnumber = grandParent.getName() + "." + parent.getName() + "." + number;
					fullname = grandParent.getDisplayName().getLocaleValue() + "."
							+ parent.getDisplayName().getLocaleValue() + "." + displayName;
				} else if (parent instanceof EntryType) {
					fullnumber = parent.getName() + "." + number;
					fullname = parent.getDisplayName().getLocaleValue() + "." + displayName;
				}
				row.set("yem_number", fullnumber);
				row.set("yem_name", fullname);
				row.set("yem_datatype", classSimpleName);
			}
		}
		for (IDataEntityType entryType : entryTypes) {
			initMetaData(tree, entryEntity, entryType, alone, showKeys);
		}
	}

	/**
	 * Matching is a case-sensitive substring test on number or name. Every match gets a background
	 * color and focus moves to the first one; empty text only refreshes the grid.
	 */
	public void search(SearchEnterEvent e) {
		String text = e.getText();
		IFormView view = this.getView();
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
		Control c = (Control) evt.getSource();
		String name = c.getKey();
		switch (name) {
		case "btnok": {
			IFormView view = this.getView();
			EntryGrid entry = view.getControl("yem_entryentity");
			// The picked rows are read from the model by index and sent to the opener's
			// closedCallBack, which reads yem_name and yem_number from them.
			int[] selectRowIndexs = entry.getSelectRows();
			if (selectRowIndexs.length > 0) {
				DynamicObjectCollection selectRows = new DynamicObjectCollection();
				for (int i : selectRowIndexs) {
					selectRows.add(getModel().getEntryRowEntity("yem_entryentity", i));
				}
				view.returnDataToParent(selectRows);
				view.close();
			} else {
				view.showTipNotification("未选择数据。");
			}
			break;
		}
		default: {
		}
		}
	}
}
