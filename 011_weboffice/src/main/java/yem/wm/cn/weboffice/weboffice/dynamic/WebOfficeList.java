/*
 * Drives a WebOffice template list page and a template picker. The main plugin builds a lazily
 * loaded tree from the metadata tables (business clouds, then their apps, then their forms). It
 * fills the yem_entryentity grid with yem_webofficemodel records whose yem_bill matches the
 * main-entity ids found under the focused node, optionally narrowed by a number search. New, edit
 * and delete go through modal dialogs or a delete operation. Afterwards the grid is refilled by
 * re-reading the tree's focused node id and the search box text. The nested
 * WebOfficeModelChoiceEdit fills a grid with attachments of approved tp_webofficemodel records
 * chosen by bill type, then opens the picked file in a WebOffice browser URL.
 */
package yem.wm.cn.weboffice.weboffice.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Listens to four kinds of control events: lazy child loading and clicks on the tree, row clicks
 * on the grid, and Enter in the search box.
 */
public class WebOfficeList extends AbstractFormPlugin
  implements TreeNodeQueryListener, TreeNodeClickListener, RowClickEventListener, SearchEnterListener
{
  /**
   * Hooks the tree so that expanding a node calls queryTreeNodeChildren and clicking one calls
   * treeNodeClick.
   */
  public void registerListener(EventObject e)
  {
    super.registerListener(e);

    TreeView systeTtree = getControl("yem_treeviewap");
    systeTtree.addTreeNodeQueryListener(this);
    systeTtree.addTreeNodeClickListener(this);
  }

  /**
   * The grid row listener is what lets entryRowDoubleClick open the edit dialog, and the search
   * listener routes Enter to search().
   */
  public void initialize()
  {
    super.initialize();
    addItemClickListeners(new String[] { "yem_main" });

    EntryGrid grid = getView().getControl("yem_entryentity");
    grid.addRowClickListener(this);
    Search search = getControl("yem_searchap");
    search.addEnterListener(this);
  }

  public void beforeClosed(BeforeClosedEvent e)
  {
    super.beforeClosed(e);
    // Drops the "paths" entry from the page cache when the form closes; no other method here reads
    // or writes that key.
    getPageCache().remove("paths");
  }

  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
  }

  public void afterBindData(EventObject e)
  {
    super.afterBindData(e);

    // The language name of the current request is used as flocaleid, so cloud names come back in
    // the user's language.
    String localeid = RequestContext.get().getLang().name();
    StringBuilder sql = new StringBuilder();
    sql.append("select a.fid, al.fname ").append("\n");
    sql.append(" from t_meta_bizcloud a ").append("\n");
    sql.append(" inner join t_meta_bizcloud_l al ").append("\n");
    sql.append(" on a.fid = al.fid ").append("\n");
    sql.append(" where al.flocaleid = '").append(localeid).append("' ").append("\n");
    sql.append(" and a.fvisible = '1' ").append("\n");

    // The blacklist string is spliced into a raw "not in (...)" list, and only when it is
    // non-blank, since an empty list would give invalid SQL.
    String cloudBlacklist = RunModeServiceHelper.getCloudIdsFromBlackList();
    if (StringUtils.isNotBlank(cloudBlacklist)) {
      sql.append(" and a.fid not in (").append(cloudBlacklist).append(") ").append("\n");
    }
    // A cloud is listed only if at least one of its visible apps owns a non-template bill or base
    // form whose main entity info has fcodenumber '1'.
    sql.append(" and ( exists ( ").append("\n");
    sql.append(" 	select 1 from t_meta_entitydesign e ").append("\n");
    sql.append(" 	left join t_meta_bizunitrelform b ").append("\n");
    sql.append(" 	on e.fid = b.fformid ").append("\n");
    sql.append(" 	left join t_meta_bizapp c ").append("\n");
    sql.append(" 	on b.fbizappid = c.fid  ").append("\n");
    sql.append(" 	LEFT JOIN t_meta_mainentityinfo f  ").append("\n");
    sql.append(" 	on f.fdentityid = b.fformid  ").append("\n");
    sql.append(" 	where e.fmodeltype IN ('BillFormModel', 'BaseFormModel') ").append("\n");
    sql.append(" 	and  c.fbizcloudid = a.fid ").append("\n");
    sql.append(" 	and  c.fvisible = '1' ").append("\n");
    sql.append(" 	and  e.fistemplate = '0' ").append("\n");
    sql.append(" 	AND  f.fcodenumber = '1' ) ").append("\n");
    sql.append(" ) order by a.fseq asc").append("\n");

    DataSet data = DB.queryDataSet("", DBRoute.meta, sql.toString());
    TreeView tree = getView().getControl("yem_treeviewap");

    // The root id "0" is the value treeNodeClick checks to mean "no form filter", so every record
    // is shown for it.
    TreeNode root = new TreeNode();
    root.setParentid("");
    root.setText(ResManager.loadKDString("全部", "WebOfficeList_0", "yem-base", new Object[0]));
    root.setId("0");
    root.setIsOpened(true);
    TreeNode subsystemTreeNode;
    String id;
    String name;
    while (data.hasNext()) {
      Row row = (Row)data.next();

      subsystemTreeNode = new TreeNode();
      id = row.getString("fid");
      name = row.getString("fname");

      subsystemTreeNode.setParentid("0");
      // Ids take the form "1_split_<cloud id>". Splitting on "_split_" yields the level number and
      // the raw database id. The empty child list is filled later by queryTreeNodeChildren.
      subsystemTreeNode.setId("1_split_" + id);
      subsystemTreeNode.setText(name);
      subsystemTreeNode.addChildren(new ArrayList());
      subsystemTreeNode.setData(Integer.valueOf(1));
      root.addChild(subsystemTreeNode);
    }

    tree.addNode(root);
    tree.focusNode(root);

    // The first load passes null numbers and a null search. afterTreeNodeClick then applies
    // yem_bill <> "" twice, which lists every record with a non-empty yem_bill.
    afterTreeNodeClick(null, null);
  }

  public void afterDoOperation(AfterDoOperationEventArgs e)
  {
    super.afterDoOperation(e);
    // Follow-up actions run only after a successful operation; a missing result counts as failure.
    if ((e.getOperationResult() == null) || (!e.getOperationResult().isSuccess()))
      return;
    String opKey = e.getOperateKey();
    // Keys are matched case-insensitively. After a successful "delete" operation, doDelete runs
    // directly, without the confirm box handled in confirmCallBack.
    if (opKey.equalsIgnoreCase("new")) {
      doNew();
    } else if (opKey.equalsIgnoreCase("modify")) {
      doModify();
    } else if (opKey.equalsIgnoreCase("delete"))
      doDelete();
  }

  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
  {
    super.closedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();
    // This action id is the one given to the CloseCallBack in doNew and doModify. Reapplying the
    // focused node and the current search text makes added or edited records show up.
    if (actionId.equalsIgnoreCase("yem_webofficemodel"))
    {
      Search yem_searchap = getControl("yem_searchap");
      String text = yem_searchap.getSearchKey();

      TreeView tree = getView().getControl("yem_treeviewap");
      String nodeId = tree.getTreeState().getFocusNodeId();
      treeNodeClick(nodeId, text);
    }
  }

  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);

    // Deletes only when the message box with callback id "delete" closes with Yes.
    if ((StringUtils.equalsIgnoreCase("delete", messageBoxClosedEvent.getCallBackId())) && (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes))
      doDelete();
  }

  public void treeNodeClick(TreeNodeEvent e)
  {
    // A plain tree click ignores any text in the search box and filters by node only.
    String id = String.valueOf(e.getNodeId());
    treeNodeClick(id, null);
  }

  private void treeNodeClick(String id, String filterString)
  {
    // Collects main-entity-info ids (fid of t_meta_mainentityinfo), which are then matched against
    // yem_bill.
    List numbers = new ArrayList();

    // An empty list tells afterTreeNodeClick to skip the form filter, so the root shows every
    // record.
    if ("0".equals(id)) {
      afterTreeNodeClick(numbers, filterString);
    } else {
      // node ids are encoded as "<level>_split_<id>"
      int level = Integer.parseInt(id.split("_split_")[0]);
      String trueId = id.split("_split_")[1];

      // A level-1 (cloud) node collects the main-entity ids of all non-template forms in the
      // cloud's visible apps.
      if (level == 1)
      {
        // The cloud id is bound to the single "?" placeholder. The app blacklist, when present, is
        // appended as raw text.
        String map = "select f.fid from t_meta_entitydesign a inner join t_meta_mainentityinfo f on f.fdentityid = a.fid left join t_meta_bizunitrelform b on a.fid = b.fformid  left join t_meta_bizapp c on b.fbizappid = c.fid where c.fbizcloudid = ?\tand  c.fvisible = '1' and a.fistemplate = '0' ";
        String allExtAppId = RunModeServiceHelper.getAppIdFromBlacklist();
        if (StringUtils.isNotBlank(allExtAppId)) {
          map = "select f.fid from t_meta_entitydesign a inner join t_meta_mainentityinfo f on f.fdentityid = a.fid left join t_meta_bizunitrelform b on a.fid = b.fformid  left join t_meta_bizapp c on b.fbizappid = c.fid where c.fbizcloudid = ?\tand  c.fvisible = '1' and a.fistemplate = '0' and c.fid not in (" + allExtAppId + ")";
        }
        String[] filters = { trueId };
        DataSet data = DB.queryDataSet("", DBRoute.meta, map.toString(), filters);
        while (data.hasNext()) {
          Row row = (Row)data.next();
          numbers.add(row.getString("fid"));
        }
      }
      else if (level == 2)
      {
        // For a level-2 app node, one placeholder is added per app id. Example: app A with
        // extension apps X and Y gives "in (? ,? ,? )" with filters [A, X, Y].
        StringBuilder sqlBuilder = new StringBuilder("select f.fid from t_meta_entitydesign a inner join t_meta_mainentityinfo f on f.fdentityid = a.fid left join t_meta_bizunitrelform b on a.fid = b.fformid where a.fistemplate = '0' and b.fbizappid in (?");
        List extAppIds = getAllExtAppId(trueId);
        String[] filters = new String[extAppIds.size() + 1];
        for (int i = 0; i < extAppIds.size() + 1; i++) {
          if (i == 0) {
            filters[0] = trueId;
          } else {
            sqlBuilder.append(" ,? ");
            filters[i] = ((String)extAppIds.get(i - 1));
          }
        }
        sqlBuilder.append(" ) ");

        // The entity number blacklist is looked up by the app's number and appended as a raw "not
        // in" list on a.fnumber.
        String appNumber = AppMetadataCache.getAppNumberById(trueId);
        String entityNumBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);
        if (StringUtils.isNotBlank(entityNumBlacklist)) {
          sqlBuilder.append(" and a.fnumber not in (").append(entityNumBlacklist).append(')');
        }

        DataSet data = DB.queryDataSet("", DBRoute.meta, sqlBuilder.toString(), filters);
        while (data.hasNext()) {
          Row row = (Row)data.next();
          numbers.add(row.getString("fid"));
        }
      }
      else if (level == 3)
      {
        // A level-3 node id holds a form id. getBizObjectById turns it into the main-entity fid
        // stored under "id".
        Map bizObject = getBizObjectById(trueId);
        numbers.add(bizObject.get("id"));
      }

      // When a node yields no ids, a localized message text is added so the "in" filter is still
      // applied. An empty list would make afterTreeNodeClick drop the form filter and show every
      // record.
      if (numbers.size() == 0) {
        numbers.add(ResManager.loadKDString("无查询数据！", "WebOfficeList_1", "yem-base", new Object[0]));
      }
      afterTreeNodeClick(numbers, filterString);
    }
  }

  private void afterTreeNodeClick(List numbers, String filterString) {
    getModel().getDataEntity(true);

    IDataModel model = getModel();
    DynamicObjectCollection rows = model.getEntryEntity("yem_entryentity");
    // The entry collection is emptied before refilling, so each call replaces the grid instead of
    // appending to it.
    rows.clear();

    QFilter qFilter1 = null;
    // A null or empty list becomes yem_bill <> "", so callers can pass an empty list to mean "all
    // records".
    if ((numbers != null) && (numbers.size() > 0)) {
      qFilter1 = new QFilter("yem_bill", "in", numbers);
    } else
      qFilter1 = new QFilter("yem_bill", "<>", "");
    QFilter qFilter2;
    // Search text matches anywhere in number. With no text, a second yem_bill <> "" filter is
    // used, so the query always gets two filters.
    if ((filterString != null) && (!"".equals(filterString))) {
      qFilter2 = new QFilter("number", "like", "%" + filterString + "%");
    }
    else {
      qFilter2 = new QFilter("yem_bill", "<>", "");
    }
    // Only id, number, name and yem_bill are read, which is all the grid row needs.
    DynamicObject[] webofficemodels = BusinessDataServiceHelper.load("yem_webofficemodel", "id,number,name,yem_bill", new QFilter[] { qFilter1, qFilter2 });

    if ((webofficemodels != null) && (webofficemodels.length > 0))
    {
      // The row type is taken from the form's own metadata, so new rows carry the yem_entryentity
      // fields.
      EntryType entryType = (EntryType)getModel().getDataEntityType().getAllEntities().get("yem_entryentity");
      int seq = 1;
      for (int i = 0; i < webofficemodels.length; i++) {
        DynamicObject path = webofficemodels[i];
        DynamicObject row = new DynamicObject(entryType);
        row.set("seq", Integer.valueOf(seq));
        row.set("yem_number", path.get("number"));
        row.set("yem_name", path.get("name"));
        // yem_billid keeps the record's primary key; doModify and doDelete read it back from the
        // current row.
        row.set("yem_billid", path.get("id"));
        row.set("yem_bill", path.get("yem_bill"));
        rows.add(row);
      }
    }

    // Pushes the cleared and refilled entry collection to the client grid.
    getView().updateView("yem_entryentity");
  }

  /**
   * Returns the ids of apps whose fmasterid is the given app, leaving out the app itself, or an
   * empty list when there are none. Callers add the original id when they need it.
   */
  public static List<String> getAllExtAppId(String originalAppId)
  {
    StringBuilder sb = new StringBuilder("select fid from t_meta_bizapp where fmasterid = ?").append(" and fid <> ?");
    String[] params = { originalAppId, originalAppId };

    List result = new ArrayList();
    DataSet data = DB.queryDataSet("", DBRoute.meta, sb.toString(), params);
    while (data.hasNext()) {
      Row row = (Row)data.next();
      result.add(row.getString("fid"));
    }

    return result;
  }

  /**
   * Looks up the main entity info of a form id, with its name in the current language, restricted
   * to non-template bill and base forms. If several rows match, the last one read wins. When
   * nothing matches the map is empty, and queryTreeNodeChildren uses that to skip the node.
   */
  private Map<String, String> getBizObjectById(String id)
  {
    Map map = new HashMap();
    StringBuilder sql = new StringBuilder();
    sql.append(" SELECT a.fid, b.fname,a.fcodenumber from t_meta_mainentityinfo a ");
    sql.append(" INNER JOIN t_meta_mainentityinfo_l b on (a.fid = b.fid and b.flocaleid = ?) ");
    sql.append(" where a.fdentityid = ? ");
    sql.append(" and a.fistemplate = '0'  ");
    sql.append(" and a.fmodeltype in ('BaseFormModel', 'BillFormModel') ");
    String[] filters = { RequestContext.get().getLang().name(), id };
    DataSet data = DB.queryDataSet("", DBRoute.meta, sql.toString(), filters);
    while (data.hasNext()) {
      Row row = (Row)data.next();
      map.put("id", row.getString("fid"));
      map.put("name", row.getString("fname"));
      map.put("number", row.getString("fcodenumber"));
    }
    return map;
  }

  public void treeNodeDoubleClick(TreeNodeEvent e)
  {
  }

  public void entryRowClick(RowClickEvent evt)
  {
  }

  /**
   * Double-clicking a grid row opens the same edit dialog as the modify operation.
   */
  public void entryRowDoubleClick(RowClickEvent evt) {
    doModify();
  }

  /**
   * Answers only for a search control with key "searchpath" and non-blank text; every other case
   * returns null.
   */
  public List<String> getSearchList(SearchEnterEvent e)
  {
    Search search = (Search)e.getSource();
    if (StringUtils.equals("searchpath", search.getKey())) {
      String searchText = e.getText();
      return 
        (StringUtils.isNotBlank(searchText) ? 
        doSearchList(searchText) : 
        null);
    }
    return null;
  }

  private List<String> doSearchList(String searchText) {
    HashSet searchList = new HashSet();

    if (StringUtils.isBlank(searchText)) {
      return new ArrayList();
    }

    return new ArrayList(searchList);
  }

  /**
   * Enter in yem_searchap refilters the grid using the focused tree node plus the typed text.
   */
  public void search(SearchEnterEvent e)
  {
    Search search = (Search)e.getSource();
    if (StringUtils.equals("yem_searchap", search.getKey())) {
      TreeView treeView = getControl("yem_treeviewap");
      Map treeMap = treeView.getTreeState().getFocusNode();
      String id = treeMap.get("id").toString();
      treeNodeClick(id, e.getText());
    }
  }

  /**
   * A new record needs a focused node that the tree reports as not being a parent. Level-3 form
   * nodes are the only ones built without a child list.
   */
  private void doNew()
  {
    TreeView treeView = getControl("yem_treeviewap");
    Map treeMap = treeView.getTreeState().getFocusNode();
    boolean isParent = ((Boolean)treeMap.get("isParent")).booleanValue();

    if (!isParent) {
      // The part after "_split_" is the form id. It is mapped to the main-entity fid and handed to
      // the dialog as the custom parameter yem_bill.
      String id = treeMap.get("id").toString().split("_split_")[1];
      Map map = getBizObjectById(id);
      String yem_bill = map.get("id").toString();

      BaseShowParameter baseShowParameter = new BaseShowParameter();
      baseShowParameter.setFormId("yem_webofficemodel");
      baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
      // Opens the model form modally in add mode. Closing it fires closedCallBack with action id
      // "yem_webofficemodel", which refreshes the grid.
      baseShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
      baseShowParameter.setBillStatusValue(Integer.valueOf(1));
      baseShowParameter.setCustomParam("yem_bill", yem_bill);
      CloseCallBack callBack = new CloseCallBack(this, "yem_webofficemodel");
      baseShowParameter.setCloseCallBack(callBack);
      getView().showForm(baseShowParameter);
      return;
    }
    getView().showErrorNotification(ResManager.loadKDString("请先选择业务单据节点！", "WebOfficeList_2", "yem-base", new Object[0]));
  }

  private void doModify()
  {
    // With no rows, nothing happens. Otherwise the current row's yem_billid, stored as a Long,
    // picks the record to edit.
    int rowCount = getModel().getEntryRowCount("yem_entryentity");
    if (rowCount != 0) {
      int rowIndex = getModel().getEntryCurrentRowIndex("yem_entryentity");
      long id = ((Long)getModel().getValue("yem_billid", rowIndex)).longValue();
      BaseShowParameter baseShowParameter = new BaseShowParameter();
      baseShowParameter.setFormId("yem_webofficemodel");
      baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
      baseShowParameter.setBillStatus(BillOperationStatus.EDIT);
      baseShowParameter.setBillStatusValue(Integer.valueOf(1));
      // Setting the primary key in EDIT status opens the existing record instead of a blank one.
      baseShowParameter.setPkId(Long.valueOf(id));
      CloseCallBack callBack = new CloseCallBack(this, "yem_webofficemodel");
      baseShowParameter.setCloseCallBack(callBack);
      getView().showForm(baseShowParameter);
    }
  }

  /**
   * Opens the model form in a new main tab with the given id and a checkRightAppId of "bpm"; a
   * blank id opens nothing.
   */
  private void showRuleForm(String id)
  {
    if (StringUtils.isBlank(id)) {
      return;
    }
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("yem_webofficemodel");
    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    showParameter.setCustomParam("id", id);
    showParameter.getCustomParams().put("checkRightAppId", "bpm");

    getView().showForm(showParameter);
  }

  private void doBeforeDelete()
  {
  }

  /**
   * The record is reloaded so its current status can be checked. Status "B" or "C" is refused with
   * a notification; any other status is deleted through the "delete" operation.
   */
  private void doDelete()
  {
    int rowCount = getModel().getEntryRowCount("yem_entryentity");
    if (rowCount != 0) {
      int rowIndex = getModel().getEntryCurrentRowIndex("yem_entryentity");
      long yem_billid = ((Long)getModel().getValue("yem_billid", rowIndex)).longValue();
      DynamicObject webofficemodel = BusinessDataServiceHelper.loadSingle(Long.valueOf(yem_billid), "yem_webofficemodel");
      String status = webofficemodel.getString("status");
      if ("B".equals(status)) {
        getView().showErrorNotification(ResManager.loadKDString("单据已提交，不允许删除！", "WebOfficeList_3", "yem-base", new Object[0]));
        return;
      }
      if ("C".equals(status)) {
        getView().showErrorNotification(ResManager.loadKDString("单据已审核，不允许删除！", "WebOfficeList_4", "yem-base", new Object[0]));
        return;
      }

      Object[] idsObj = { webofficemodel.getPkValue() };
      OperationServiceHelper.executeOperate("delete", "yem_webofficemodel", idsObj, null);
      // Refreshes the grid with the focused node and search text, the same way closedCallBack
      // does.
      Search yem_searchap = getControl("yem_searchap");
      String text = yem_searchap.getSearchKey();

      TreeView tree = getView().getControl("yem_treeviewap");
      String nodeId = tree.getTreeState().getFocusNodeId();
      treeNodeClick(nodeId, text);
    }
  }

  /**
   * Builds children when a node is expanded. A level-1 cloud node gets app nodes with ids
   * "2_split_<app id>". A level-2 app node gets form nodes with ids "3_split_<form id>". For other
   * levels, load stays null and no node is added.
   */
  public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent)
  {
    TreeView treeView = (TreeView)treeNodeEvent.getSource();
    String parentId = String.valueOf(treeNodeEvent.getNodeId());

    String localeid = RequestContext.get().getLang().name();
    int level = Integer.parseInt(parentId.split("_split_")[0]);
    String parentTrueId = parentId.split("_split_")[1];
    QFilter[] qfArr = new QFilter[1];
    DynamicObject[] load = null;
    if (level == 1) {
      // Keeps deployed apps of the cloud that own a qualifying form; then the helper adds the app
      // blacklist filters on "id".
      List allExtAppId = findBizappExistsEntity(parentTrueId);

      qfArr[0] = new QFilter("id", "in", allExtAppId);
      qfArr = RunModeServiceHelper.getAppIdBlacklistFilters(qfArr, "id");

      // Apps are loaded ordered by their sequence field, and that order becomes the order of the
      // child nodes.
      load = BusinessDataServiceHelper.load("bos_devportal_bizapp", "", qfArr, "sequence");
    }
    else if (level == 2) {
      // Forms can be registered on the app or on any of its extension apps, so all of them are
      // searched.
      List allExtAppId = getAllExtAppId(parentTrueId);
      allExtAppId.add(parentTrueId);
      qfArr[0] = new QFilter("bizapp", "in", allExtAppId);
      qfArr = RunModeServiceHelper.getEntityIdBlacklistFilters(qfArr, "form");
      load = BusinessDataServiceHelper.load("bos_devportal_unitrelform", "form", qfArr);
      // Gathers the distinct form ids so their entity info can be loaded in one query.
      HashSet idSet = new HashSet(load.length);
      int count = load.length;
      for (int i = 0;
         i < count; i++) {
        DynamicObject name = load[i];
        idSet.add(name.get("form"));
      }
      QFilter[] idFilter = new QFilter[] { new QFilter("dentityid", "in", idSet) };
      DynamicObject[] entityInfos = BusinessDataServiceHelper.load("bos_entityinfo", "id,codenumber,modeltype,dentityid", idFilter);

      // keep only forms whose entity info has a code number
      idSet = new HashSet();
      int entityInfoCount = entityInfos.length;
      for (int j = 0;
        j < entityInfoCount; j++) {
        DynamicObject entityInfo = entityInfos[j];
        if (entityInfo.getBoolean("codenumber")) {
          idSet.add(entityInfo.get("dentityid"));
        }
      }
      // Rebuilds the array from only the forms that passed, keeping their original order.
      ArrayList filtered = new ArrayList();
      int loadCount = load.length;
      for (int m = 0;
        m < loadCount; m++) {
        DynamicObject dynamicObject = load[m];
        if (idSet.contains(dynamicObject.get("form"))) {
          filtered.add(dynamicObject);
        }
      }
      load = new DynamicObject[filtered.size()];
      for (int k = 0; k < filtered.size(); k++) {
        load[k] = ((DynamicObject)filtered.get(k));
      }

      // Also drops forms that have no bos_entitymeta record.
      load = buildDynamicsWithFilter(load);
    }

    if (load != null) {
      int nodeCount = load.length;
      for (int n = 0;
        n < nodeCount; n++) {
        DynamicObject dataObj = load[n];
        // Slots left null by buildDynamicsWithFilter are skipped.
        if (dataObj != null) {
          TreeNode treeNode = new TreeNode();
          treeNode.setParentid(String.valueOf(parentId));

          DynamicObject name = null;
          if (level == 1) {
            treeNode.addChildren(new ArrayList());
            // App names come from AppMetadataCache and are picked by the current language name.
            treeNode.setId("2_split_" + (String)dataObj.get("id"));
            LocaleString name1 = AppMetadataCache.getAppInfo(dataObj.get("id") + "").getName();
            treeNode.setText((String)name1.get(localeid));
          } else if (level == 2) {
            String formNumber = (String)dataObj.get("form");

            // A form without matching main entity info gets no node.
            Map bizObj = getBizObjectById(formNumber);
            if (!bizObj.isEmpty()) {
              treeNode.setId("3_split_" + formNumber);
              treeNode.setText((String)bizObj.get("name"));
            } else {
              treeNode = null;
            }

          }

          if (treeNode != null)
            treeView.addNode(treeNode);
        }
      }
    }
  }

  /**
   * Returns the ids of apps in the cloud with fdeploystatus '2' that own at least one non-template
   * bill or base form with fcodenumber '1'. A set removes duplicate ids, so list order is not
   * meaningful; queryTreeNodeChildren sorts by sequence later.
   */
  private List<String> findBizappExistsEntity(String bizCloudId)
  {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT A.FID, A.FMASTERID ");
    sql.append(" FROM T_META_BIZAPP A");
    sql.append(" WHERE A.FBIZCLOUDID = ?");
    sql.append(" AND a.fdeploystatus = '2' ");
    sql.append(" AND ( EXISTS (  ");
    sql.append(" 	SELECT 1 FROM T_META_ENTITYDESIGN E");
    sql.append(" 	LEFT JOIN T_META_BIZUNITRELFORM B  ");
    sql.append(" 	ON E.FID = B.FFORMID  ");
    sql.append(" 	LEFT JOIN t_meta_mainentityinfo f  ");
    sql.append(" 	on f.fdentityid = b.fformid  ");
    sql.append(" 	WHERE  B.FBIZAPPID = A.FID ");
    sql.append(" 	AND E.FMODELTYPE IN ('BillFormModel', 'BaseFormModel') ");
    sql.append(" 	AND e.FISTEMPLATE = '0'");
    sql.append(" 	AND f.fcodenumber = '1' ) ");
    sql.append(" )");

    String[] filters = { bizCloudId };
    DataSet data = DB.queryDataSet("", DBRoute.meta, sql.toString(), filters);
    Set idSet = new HashSet();
    while (data.hasNext()) {
      Row row = (Row)data.next();
      idSet.add(row.getString("FID"));
    }

    return new ArrayList(idSet);
  }

  /**
   * Keys the objects by form id. A duplicate form keeps its first position but takes the later
   * object. Then only forms that exist in bos_entitymeta are copied, in map order. Example: forms
   * [F1, F2, F3] where only F1 and F3 have metadata gives [F1 item, F3 item].
   */
  private DynamicObject[] buildDynamicsWithFilter(DynamicObject[] load) {
    LinkedHashMap dynamicMaps = new LinkedHashMap();
    if ((load != null) && (load.length > 0)) {
      for (DynamicObject item : load) {
        dynamicMaps.put(item.getString("form"), item);
      }
    }
    QFilter[] idFilter = new QFilter[] { new QFilter("id", "in", dynamicMaps.keySet()) };
    DynamicObjectCollection queried = QueryServiceHelper.query("bos_entitymeta", "id", idFilter);
    Set existingIds = new HashSet();
    if ((queried != null) && (queried.size() > 0)) {
      for (int i = 0; i < queried.size(); i++) {
        existingIds.add(queried.get(i).get("id"));
      }
    }
    // The array is sized by the number of metadata rows found, and filled from the front in map
    // order.
    DynamicObject[] result = new DynamicObject[queried.size()];
    int j = 0;
    for (Iterator iterator = dynamicMaps.entrySet().iterator(); iterator.hasNext(); ) { Map.Entry entry = (Map.Entry)iterator.next();
      if (existingIds.contains(entry.getKey())) {
        result[(j++)] = ((DynamicObject)entry.getValue());
      }
    }

    return result;
  }

  /**
   * A picker form plugin. It lists template attachments that suit the calling bill and opens the
   * chosen one in the WebOffice browser.
   */
  public static class WebOfficeModelChoiceEdit extends AbstractFormPlugin
  {
    public void afterCreateNewData(EventObject e) {
      super.afterCreateNewData(e);

      String supplier = "";
      FormShowParameter showParameter = getView().getFormShowParameter();
      Map cusMap = showParameter.getCustomParams();
      boolean issupplier = false;
      // Everything depends on the caller's custom parameters; without "tp_bill" the grid stays
      // empty.
      if (cusMap.containsKey("tp_bill")) {
        String tp_bill = cusMap.get("tp_bill").toString();

        String tp_billId = cusMap.get("tp_billId").toString();
        QFilter qFilter = new QFilter("id", "=", tp_billId);
        // The bill must already exist in the database; otherwise the user is told to save it first
        // and nothing is listed.
        DynamicObject[] objs = BusinessDataServiceHelper.load(tp_bill, "id", new QFilter[] { qFilter });
        if ((objs == null) || (objs.length == 0)) {
          getView().showMessage(ResManager.loadKDString("请先保存单据！", "WebOfficeList_5", "yem-base", new Object[0]));
          return;
        }
        // A supplier is read only for import contracts, and later limits which templates apply.
        if ((tp_bill.equals("tp_is_impcontract")) && 
          (cusMap.get("supplier") != null)) {
          supplier = cusMap.get("supplier").toString();
          issupplier = true;
        }

        // The mere presence of "isInvoice" selects templates whose yem_isinvoicepg is 1; otherwise
        // 0.
        int yem_isinvoicepg = 0;
        if (cusMap.containsKey("isInvoice")) {
          yem_isinvoicepg = 1;
        }

        // Only templates in status "C" for the same tp_bill and invoice flag are candidates.
        QFilter qFilter1 = new QFilter("status", "=", "C");
        QFilter qFilter2 = new QFilter("tp_bill", "=", tp_bill);

        QFilter qFilter3 = new QFilter("yem_isinvoicepg", "=", Integer.valueOf(yem_isinvoicepg));
        DynamicObject[] webofficemodels = BusinessDataServiceHelper.load("tp_webofficemodel", "id,number,name,tp_supplier,tp_credittemplate,tp_materialgroup,yem_deporg", new QFilter[] { qFilter1, qFilter2, qFilter3 });

        Map credittemplateMap = new HashMap();
        Map supplierMap = new HashMap();
        // For a letter of credit, the primary keys of the credit templates listed on the bill are
        // collected and later matched against each template.
        if ("tp_is_creditletter".equals(tp_bill)) {
          DynamicObject creditletter = BusinessDataServiceHelper.loadSingle(tp_billId, tp_bill);

          DynamicObjectCollection tp_credittemplates = creditletter.getDynamicObjectCollection("tp_credittemplate");
          if ((tp_credittemplates != null) && (tp_credittemplates.size() > 0))
            for (int n = 0; n < tp_credittemplates.size(); n++) {
              DynamicObject tp_credittemplate = tp_credittemplates.get(n);
              tp_credittemplate = tp_credittemplate.getDynamicObject("fbasedataid");
              if (tp_credittemplate != null)
                credittemplateMap.put(tp_credittemplate.getPkValue(), tp_credittemplate);
            }
        }
        if ((webofficemodels != null) && (webofficemodels.length > 0))
        {
          UserServiceHelper userServiceHelper = new UserServiceHelper();
          long userId = UserServiceHelper.getCurrentUserId();
          long userMainOrgId = UserServiceHelper.getUserMainOrgId(userId);
          List ids = new ArrayList();
          for (int i = 0; i < webofficemodels.length; i++) {
            DynamicObject webofficemodel = webofficemodels[i];

            // When tp_ismaterialgroupid is true, a template is kept only if one of its material
            // groups has the id tp_materialgroupid, which defaults to 0 when missing.
            boolean ismaterialgroupid = cusMap.get("tp_ismaterialgroupid") == null ? false : ((Boolean)cusMap.get("tp_ismaterialgroupid")).booleanValue();

            if (ismaterialgroupid) {
              long materialgroupid = cusMap.get("tp_materialgroupid") == null ? 0L : ((Long)cusMap.get("tp_materialgroupid")).longValue();

              DynamicObjectCollection tp_materialgroups = webofficemodel.getDynamicObjectCollection("tp_materialgroup");

              boolean materialGroupHas = false;
              for (int k = 0; k < tp_materialgroups.size(); k++) {
                DynamicObject tp_materialgroup = tp_materialgroups.get(k);
                tp_materialgroup = tp_materialgroup.getDynamicObject("fbasedataid");
                if ((tp_materialgroup != null) && (!materialGroupHas)) {
                  long tp_materialgroupid = tp_materialgroup.getLong("id");
                  if (materialgroupid == tp_materialgroupid) {
                    materialGroupHas = true;
                  }
                }
              }
              if (!materialGroupHas) {
                continue;
              }
            }

            // For letters of credit, a template is kept only if one of its deposit orgs is the
            // user's main organization and its credit template is listed on the bill. The later
            // creditletter branch is never reached.
            if ("tp_is_creditletter".equals(tp_bill)) {
              DynamicObjectCollection yem_deporgs = webofficemodel.getDynamicObjectCollection("yem_deporg");
              boolean yem_deporgHas = false;
              for (int k = 0; k < yem_deporgs.size(); k++) {
                DynamicObject yem_deporg = yem_deporgs.get(k);
                yem_deporg = yem_deporg.getDynamicObject("fbasedataid");
                if ((yem_deporg != null) && (!yem_deporgHas)) {
                  long yem_deporgid = yem_deporg.getLong("id");
                  if (userMainOrgId == yem_deporgid) {
                    yem_deporgHas = true;
                  }
                }
              }
              if (yem_deporgHas)
              {
                DynamicObject tp_credittemplate = webofficemodel.getDynamicObject("tp_credittemplate");
                if ((tp_credittemplate != null) && (credittemplateMap.containsKey(tp_credittemplate.getPkValue()))) {
                  ids.add(webofficemodel.getPkValue());
                }
              }
            } else if ("tp_is_creditletter".equals(tp_bill)) {
              ids.add(webofficemodel.getPkValue());
            } else if (tp_bill.equals("tp_is_impcontract")) {
              DynamicObjectCollection tp_supplier = webofficemodel.getDynamicObjectCollection("tp_supplier");

              if ((tp_supplier.size() > 0) && (tp_supplier != null)) {
                supplierMap.clear();
                for (int n = 0; n < tp_supplier.size(); n++) {
                  DynamicObject tp_supplierobj = tp_supplier.get(n);
                  tp_supplierobj = tp_supplierobj.getDynamicObject("fbasedataid");
                  if (tp_supplierobj != null) {
                    supplierMap.put(tp_supplierobj.getPkValue().toString(), tp_supplierobj);
                  }
                }
                // The supplier map holds only the current template's suppliers. A template with no
                // suppliers always qualifies.
                if ((supplierMap != null) && (supplierMap.size() > 0))
                {
                  if (supplierMap.containsKey(supplier)) {
                    ids.add(webofficemodel.getPkValue());
                  }
                }
              }
              else {
                ids.add(webofficemodel.getPkValue());
              }
            }
            else
            {
              ids.add(webofficemodel.getPkValue());
            }
          }
          // Every kept template id selects its attachments by finterid, and each attachment
          // becomes one grid row.
          QFilter qFilter4 = new QFilter("finterid", "in", ids);
          DynamicObject[] attachments = BusinessDataServiceHelper.load("bos_attachment", "id,fattachmentname,ffileid,finterid", new QFilter[] { qFilter4 });
          if ((attachments != null) && (attachments.length > 0)) {
            IDataModel model = getModel();
            DynamicObjectCollection entryentitys = model.getEntryEntity("tp_entryentity");
            for (int i = 0; i < attachments.length; i++) {
              DynamicObject attachment = attachments[i];
              DynamicObject entryentity = entryentitys.addNew();
              entryentity.set("tp_name", attachment.get("fattachmentname"));
              entryentity.set("tp_path", attachment.get("ffileid"));
              // tp_modelid holds the owning template's id and is passed on when a row is
              // confirmed.
              entryentity.set("tp_modelid", attachment.get("finterid"));
            }
          }
        }
      }
    }

    public void afterBindData(EventObject e)
    {
      super.afterBindData(e);
    }

    /**
     * The click listener on btnok is added only if that control exists on the form. The label
     * listener is always added.
     */
    public void registerListener(EventObject e)
    {
      super.registerListener(e);

      Button btnok = getView().getControl("btnok");
      if (null != btnok) {
        addClickListeners(new String[] { "btnok" });
      }
      Label label = getView().getControl("tp_labelap1");
      label.addClickListener(this);
    }

    public void click(EventObject evt)
    {
      super.click(evt);
      Control source = (Control)evt.getSource();
      String key = source.getKey();
      IDataModel model = getModel();
      if ("btnok".equals(key)) {
        Map customParams = new HashMap();
        // Uses the grid's current row; when no row is selected, an error is shown and nothing
        // opens.
        int rowIndex = model.getEntryCurrentRowIndex("tp_entryentity");
        DynamicObject entryentity = model.getEntryRowEntity("tp_entryentity", rowIndex);
        if (entryentity == null) {
          getView().showErrorNotification(ResManager.loadKDString("请先选择模板！", "WebOfficeList_6", "yem-base", new Object[0]));
          return;
        }
        String tp_name = entryentity.getString("tp_name");
        String tp_path = entryentity.getString("tp_path");
        String tp_modelid = entryentity.getString("tp_modelid");
        // The attachment's file id is passed as fileUrl, together with its name and the owning
        // template id.
        customParams.put("fileName", tp_name);
        customParams.put("fileUrl", tp_path);
        customParams.put("tp_modelid", tp_modelid);
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map cusMap = showParameter.getCustomParams();
        // Bill id, bill type, edit flag, attachment panel and contract number are forwarded
        // unchanged from the caller.
        customParams.put("tp_billId", cusMap.get("tp_billId"));
        customParams.put("tp_bill", cusMap.get("tp_bill"));
        customParams.put("isEdit", cusMap.get("isEdit"));
        customParams.put("attachmentpanel", cusMap.get("attachmentpanel"));
        customParams.put("impcontractNo", cusMap.get("impcontractNo").toString());

        // Invoice-specific values are forwarded only when the caller set "isInvoice".
        if (cusMap.containsKey("isInvoice")) {
          customParams.put("isInvoice", cusMap.get("isInvoice"));
          customParams.put("tp_arrorderentry_id", cusMap.get("tp_arrorderentry_id"));
          customParams.put("tp_goodentry_map", cusMap.get("tp_goodentry_map"));
          customParams.put("invoiceNo", cusMap.get("invoiceNo"));
        }
        // The URL targets the tp_webofficenew form with the address bar shown, and "&kdweb" is
        // appended before it opens.
        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("tp_webofficenew");

        webOfficeBrowserParam.setParams(customParams);

        webOfficeBrowserParam.setHideAddressBar(false);

        String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
        getView().openUrl(url + "&kdweb");
      } else if ("tp_labelap1".equals(key))
        return;
    }
  }
}
