/*
 * Shows a read-only change-detail form. A header JSON from field crdheadjson_tag becomes field,
 * old-value and new-value rows in the grid billxinfo. An entry JSON from crdentryjson_tag, a map
 * from entry keys to arrays of row objects, is drawn into the numbered tree grids
 * treeentryentity0, treeentryentity1 and so on. In afterBindData, countLabel counts the changes in
 * each array, gives each array that has changes the next grid index, and caches its key, page
 * count and current page in the page cache; batchSetEntry then fills page one of each grid, and
 * childTreeEntrys fills nested child arrays. Clicks on the paging labels and edits of
 * currentpagenumN both read that cache, reparse the JSON and refill one page of rowCount items.
 * Change flags are "+" added, "-" deleted, "*" updated and "=" unchanged, and registerListener
 * must bind the paging labels before click can receive them.
 */
package yem.wm.base.com.change.from;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

import yem.wm.base.com.change.common.enums.BizChangeTypeEnum;
import yem.wm.base.com.change.utils.ChangsUtils;

/**
 * 只读表单插件-变更详情
 */
public class ChangeResumeDetailBillPlugIn extends AbstractFormPlugin implements ClickListener{

    //标识标签常量

    private static final String key_update = "*"; //变更

    private static final String key_add = "+"; //新增

    private static final String key_delete = "-"; //删除

    private static final String key_equal = "=";  //未变更

    //json标识
    public static final String key_oldValue = "o"; //变更前值

    public static final String key_newValue = "n"; //变更后值

    public static final String key_fieldname = "c"; //变更字段名称

    public static final String key_isequals = "e"; //变更与未变更标识

    //每页显示的数据行数
    int  rowCount = 10;
    //需要显示的单据体数量
    int  entityInx = 0;

    /*
          数据分页：切换页时只对当前页的分录赋值，
          批量设置分录时通过startIndex(起始值)与endIndex(结束值)控制当前页插入的分录行
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //获取需要展示的单据体的数量
        MainEntityType xBillEntity =  MetadataServiceHelper.getDataEntityType("yem_changeresumedetail");
        // The grid count comes from the form metadata: every entity whose name contains
        // "treeentryentity" adds one to entityInx, which then bounds the grid indices 0 to
        // entityInx-1 used below and in countLabel.
        Map<String, EntityType> entityTypes = xBillEntity.getAllEntities();
        for (EntityType entityType :  entityTypes.values()){
           String  name = entityType.getName();
           if(name.contains("treeentryentity")){
               entityInx++;
           }
        }

        IDataModel dataModel = this.getModel();
        //变更内容表头
        String xbillHeardJson = (String)dataModel.getValue("crdheadjson_tag");
        if(!ChangsUtils.isNull(xbillHeardJson)){
            //设置变更内容表头
            setXBillHeard(xbillHeardJson);
        }
        //变更内容表体
        String xbillEntryJson =  (String)dataModel.getValue("crdentryjson_tag");
        // The JSON is put in the page cache so that later paging events can reuse it; they read
        // crdentryjson_tag from the model only when this cache entry is missing.
        if(!ChangsUtils.isNull(xbillEntryJson)){
            //使用pageCache缓存数据
            this.getView().getPageCache().put("xbillEntryJson",xbillEntryJson);
            //变更内容表体转为x信息集合
            LinkedHashMap<String,Object> xbillEntryJsonMap = JSON.parseObject(xbillEntryJson, new TypeReference<LinkedHashMap<String,Object>>(){});
            //实时统计显示各个标签的个数
            countLabel(xbillEntryJsonMap);
            //循环树形分录，分页展示第一页的数据
            for(int i=0;i<entityInx;i++){
                // By now countLabel has cached treeentryentityN_entrykey for every grid it
                // assigned, so a grid with no key is skipped here; that is a grid with no changes
                // or one past the last assigned index.
                String treeentryEntityKey = "treeentryentity"+i ;
                //分录标志
                String entrykey = this.getView().getPageCache().get(treeentryEntityKey+"_entrykey");
                if(!ChangsUtils.isNull(entrykey)){
                    // The cached entry key leads back to this grid's array in the parsed JSON.
                    Object obj = xbillEntryJsonMap.get(entrykey);
                    //批量设置分录(默认呈现第一页)
                    batchSetEntry(obj,String.valueOf(i),1);
                    //设置树形分录
                    EntryGrid entryGrid = (EntryGrid)this.getView().getControl(treeentryEntityKey);
                    // batchSetEntry stops cell updates on the grid while it adds rows. Clearing
                    // that flag and binding the grid to its entry collection pushes the filled
                    // page to the view in one step. A grid that batchSetEntry never filled, such
                    // as one whose value is not a JSONArray, is not rebound.
                    if(entryGrid.isStopUpdateCell()) {
                        entryGrid.setStopUpdateCell(false);
                        entryGrid.bindData(new BindingContext(dataModel.getEntryEntity(treeentryEntityKey)));
                    }
                }
            }
        }
        //单据表头变更信息为空时隐藏
        if(ChangsUtils.isNull(xbillHeardJson)){
            // With no header JSON the header panel "entity" is hidden; setXBillHeard also hides it
            // when no field carries the "*" flag.
            this.getView().setVisible(false, new String[]{"entity"});
        }
        //从表单据体变更信息为空时隐藏
        if(ChangsUtils.isNull(xbillEntryJson)){
            // With no entry JSON every tree-grid panel, entity0 to entity(entityInx-1), is hidden;
            // when JSON exists, countLabel hides only the unused panels.
            for(int i=0;i<entityInx;i++){
                this.getView().setVisible(false, new String[]{"entity"+i});
            }
        }
        //表单据体变更信息不可编辑
        this.getView().setEnable(false, new String[]{"fs_xinfo"});
        this.getView().setEnable(false, new String[]{"billxinfo"});

    }

    /**
     * 值变更事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        // Only page-number fields react here. The grid index is the last character of the field
        // name, so currentpagenum2 refers to treeentryentity2, and this mapping reaches
        // single-digit indices only.
        if(fieldName.contains("currentpagenum")){
            //获取变更的序号
            String entryNum = String.valueOf(fieldName.charAt(fieldName.length()-1));
            //获取当前页
            int currentPage = (Integer)getModel().getValue(fieldName);
            // A page number below 1 is clamped to 1 and written back, so the field shows the page
            // that is actually loaded.
            if(currentPage<1){ //异常数据处理
                currentPage=1;
                getModel().setValue(fieldName,1);
            }
            //获取分页总数
            String pageCountText = this.getView().getPageCache().get("pagecount"+entryNum);
            //总数未设置时跳过
            if(StringUtils.isNull(pageCountText)){
                // isNeedPaged caches pagecountN only for a grid holding more than rowCount items,
                // so unpaged grids stop here.
                return;
            }
            int pageCountNum = Integer.parseInt(pageCountText);
            // A page past the end is clamped to the last page; for example, entering 7 when
            // pagecountN is 3 loads page 3 and writes 3 back.
            if(currentPage>pageCountNum){
                //异常数据处理
                currentPage=pageCountNum;
                getModel().setValue(fieldName,pageCountNum);
            }
            //比对
            String currentPageText  = this.getView().getPageCache().get("currentpage"+entryNum);
            //未设置初始值时不执行
            if(StringUtils.isNull(currentPageText)){
                // Without a cached current page there is nothing to compare against, so nothing is
                // loaded.
                return;
            }
            int currentPageNum = Integer.parseInt(currentPageText);
            // If the page equals the cached one, the grid already shows it, so no reload is done.
            if(currentPage==currentPageNum){
                return;
            }
            //使用pagecache中存的表体数据
            String xbillEntryJson = this.getView().getPageCache().get("xbillEntryJson");
            // This is the same fallback used by click: the model field is parsed again when the
            // cache has no copy of the JSON.
            if(ChangsUtils.isNull(xbillEntryJson)){
                //pagecache为空时，实时取表单中的值
                xbillEntryJson = (String)this.getModel().getValue("crdentryjson_tag");
            }
            //变更内容表体转为x信息集合
            LinkedHashMap<String,Object> xbillEntryJsonMap = JSON.parseObject(xbillEntryJson, new TypeReference<LinkedHashMap<String,Object>>(){});
            //树形分录
            String treeentryEntityKey = "treeentryentity"+entryNum;
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(treeentryEntityKey);
            //分录标志
            String entrykey = this.getView().getPageCache().get(treeentryEntityKey+"_entrykey");
            //实际变更信息
            Object entry = xbillEntryJsonMap.get(entrykey);
            //每页显示十行，如果超过十行数据则分页显示
            if(currentPage==1){
                // The paging buttons follow the target page. Page 1 disables previous and first,
                // the last page disables next and last, and any page in between enables all four.
                // pageCountNum is at least 2 here, so page 1 and the last page never coincide.
                this.getView().setEnable(true, new String[]{"lastpage"+entryNum,"nextpage"+entryNum});
                this.getView().setEnable(false, new String[]{"previouspage"+entryNum,"firstpage"+entryNum});
                //批量设置分录
                batchSetEntry(entry,entryNum,currentPage);
                //缓存当前页数
                this.getView().getPageCache().put("currentpage"+entryNum,String.valueOf(currentPage));
            }else if(currentPage==pageCountNum){
                // On this branch currentPage equals pageCountNum, so caching pageCountText stores
                // the same number.
                this.getView().setEnable(true, new String[]{"previouspage"+entryNum,"firstpage"+entryNum});
                this.getView().setEnable(false, new String[]{"lastpage"+entryNum,"nextpage"+entryNum});
                //批量设置分录
                batchSetEntry(entry,entryNum,currentPage);
                //缓存当前页数
                this.getView().getPageCache().put("currentpage"+entryNum,pageCountText);
            }else{
                this.getView().setEnable(true, new String[]{"previouspage"+entryNum,"firstpage"+entryNum});
                this.getView().setEnable(true, new String[]{"lastpage"+entryNum,"nextpage"+entryNum});
                //批量设置分录
                batchSetEntry(entry,entryNum,currentPage);
                //缓存当前页数
                this.getView().getPageCache().put("currentpage"+entryNum,String.valueOf(currentPage));
            }

            // This is the same rebind as in afterBindData, done after batchSetEntry has refilled
            // the grid for the new page.
            if(entryGrid.isStopUpdateCell()) {
                entryGrid.setStopUpdateCell(false);
                entryGrid.bindData(new BindingContext(this.getModel().getEntryEntity(treeentryEntityKey)));
            }

        }
    }

    /**
     *  标签点击事件
     * @param e
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control)e.getSource();
        String key = control.getKey();
        // The label key carries the grid index as its last character: for "nextpage3", entryNum is
        // "3" and pageLabelKey is "nextpage". Keys that contain "page" but match no case below
        // still pass this test and only reach the rebind check.
        if(control instanceof Label&&key.contains("page")){
            //分录序号
            String entryNum = String.valueOf(key.charAt(key.length()-1));
            //去掉分页标签序号后的按钮标识
            String pageLabelKey = key.substring(0,key.length()-1);
            int currentPage  ;
            //获取当前界面总页数
            String pageCountText = this.getView().getPageCache().get("pagecount"+entryNum);
            //当前页数
            String currentPageText  = this.getView().getPageCache().get("currentpage"+entryNum);
            //异常值处理
            if(ChangsUtils.isNull(currentPageText)||ChangsUtils.isNull(pageCountText)){
                // Without both cached values the grid was never paged, so a click does nothing.
                return;
            }
            currentPage = Integer.parseInt(currentPageText);
            int pageCount = Integer.parseInt(pageCountText);
            //使用pagecache中存的表体数据
            String xbillEntryJson = this.getView().getPageCache().get("xbillEntryJson");
            if(ChangsUtils.isNull(xbillEntryJson)){
                //pagecache为空时，实时取表单中的值
                xbillEntryJson = (String)this.getModel().getValue("crdentryjson_tag");
            }
            //变更内容表体转为x信息集合
            LinkedHashMap<String,Object> xbillEntryJsonMap = JSON.parseObject(xbillEntryJson, new TypeReference<LinkedHashMap<String,Object>>(){});
            //树形分录
            String treeentryEntityKey = "treeentryentity"+entryNum;
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(treeentryEntityKey);
            //分录标志
            String entrykey = this.getView().getPageCache().get(treeentryEntityKey+"_entrykey");
            // A missing entry key means countLabel gave this grid no array, so there is nothing to
            // page.
            if(ChangsUtils.isNull(entrykey)){
                return;
            }
            //实际变更信息
            Object entry = xbillEntryJsonMap.get(entrykey);
            // Each case moves the page, sets the button states, writes currentpagenumN so the page
            // field matches, refills the grid and caches currentpageN. A case that is already at
            // its limit breaks without changing anything.
            switch(pageLabelKey){
                //下一页按钮点击事件
                case "nextpage":
                    // Next on the last page does nothing.
                    if(currentPage==pageCount){
                        break;
                    }
                    currentPage = currentPage+1;
                    // Reaching the last page disables next and last; for example, with pageCount
                    // 3, a click on page 2 moves to page 3 and disables both.
                    if(currentPage==pageCount){
                        this.getView().setEnable(false, new String[]{"lastpage"+entryNum,"nextpage"+entryNum});
                    }
                    // Previous and first are enabled because the view has just moved past page 1.
                    this.getView().setEnable(true, new String[]{"previouspage"+entryNum,"firstpage"+entryNum});

                    this.getModel().setValue("currentpagenum"+entryNum,currentPage);
                    //批量设置分录
                    batchSetEntry(entry,entryNum,currentPage);
                    //缓存当前页数
                    this.getView().getPageCache().put("currentpage"+entryNum,String.valueOf(currentPage));
                    break;
                //最后一页按钮事件
                case "lastpage":
                    // Last jumps straight to pageCount from any earlier page, not one step at a
                    // time.
                    if(currentPage==pageCount){
                        break;
                    }
                    this.getView().setEnable(true, new String[]{"previouspage"+entryNum,"firstpage"+entryNum});
                    this.getView().setEnable(false, new String[]{"lastpage"+entryNum,"nextpage"+entryNum});
                    //批量设置分录
                    batchSetEntry(entry,entryNum,pageCount);

                    this.getModel().setValue("currentpagenum"+entryNum,pageCount);
                    //缓存当前页数
                    this.getView().getPageCache().put("currentpage"+entryNum,pageCountText);
                    break;
                //上一页点击事件
                case "previouspage":
                    if(currentPage==1){
                        break;
                    }
                    currentPage = currentPage-1;
                    // Reaching page 1 disables previous and first; next and last are enabled
                    // because at least one page now follows.
                    if(currentPage==1){
                        this.getView().setEnable(false, new String[]{"previouspage"+entryNum,"firstpage"+entryNum});
                    }
                    this.getView().setEnable(true, new String[]{"lastpage"+entryNum,"nextpage"+entryNum});
                    //批量设置分录
                    batchSetEntry(entry,entryNum,currentPage);

                    this.getModel().setValue("currentpagenum"+entryNum,currentPage);
                    //缓存当前页数
                    this.getView().getPageCache().put("currentpage"+entryNum,String.valueOf(currentPage));
                    break;
                //首页点击事件
                case "firstpage":
                    if(currentPage==1){
                        break;
                    }
                    // First jumps to page 1 from any later page.
                    currentPage = 1;
                    this.getView().setEnable(true, new String[]{"lastpage"+entryNum,"nextpage"+entryNum});
                    this.getView().setEnable(false, new String[]{"previouspage"+entryNum,"firstpage"+entryNum});
                    //批量设置分录
                    batchSetEntry(entry,entryNum,currentPage);

                    this.getModel().setValue("currentpagenum"+entryNum,currentPage);
                    //缓存当前页数
                    this.getView().getPageCache().put("currentpage"+entryNum,String.valueOf(currentPage));
                    break;
            }
            // The grid is rebound only when batchSetEntry stopped its cell updates during this
            // click.
            if(entryGrid.isStopUpdateCell()) {
                entryGrid.setStopUpdateCell(false);
                entryGrid.bindData(new BindingContext(this.getModel().getEntryEntity(treeentryEntityKey)));
            }

        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // entityInx is only counted in afterBindData, which runs later, so the tree entries are
        // counted here from the metadata.
        int treeEntryCount = 0;
        MainEntityType xBillEntity =  MetadataServiceHelper.getDataEntityType("yem_changeresumedetail");
        for (EntityType entityType :  xBillEntity.getAllEntities().values()){
            if(entityType.getName().contains("treeentryentity")){
                treeEntryCount++;
            }
        }
        // Each grid index i has four paging labels: nextpage i, lastpage i, previouspage i and
        // firstpage i. This plugin is added as the click listener of all four so that click
        // receives them.
        for(int i=0;i<treeEntryCount;i++){
            //下一页按钮点击事件
            Label nextPageLabel = (Label)this.getView().getControl("nextpage"+i);
            nextPageLabel.addClickListener(this);
            //最后一页按钮
            Label lastPageLabel = (Label)this.getView().getControl("lastpage"+i);
            lastPageLabel.addClickListener(this);
            //上一页按钮
            Label previousPageLabel = (Label)this.getView().getControl("previouspage"+i);
            previousPageLabel.addClickListener(this);
            //第一页按钮
            Label firstPageLabel = (Label)this.getView().getControl("firstpage"+i);
            firstPageLabel.addClickListener(this);

        }


    }

    /**
     * 单据表头变更内容设置
     * @param xbillHeardJson
     */
    public void setXBillHeard(String xbillHeardJson){
        //单据表头变更转换为x信息集合
        LinkedHashMap<String,Object> billHeardChangeJson = JSON.parseObject(xbillHeardJson, new TypeReference<LinkedHashMap<String,Object>>(){});
        // If parsing yields no map, the header grid is left as bound.
        if(billHeardChangeJson==null){
            return;
        }
        //变更分录中文名
        String  enttryName = (String) billHeardChangeJson.get("n");
        // The header-level "n" value is the display name given to the header panel "entity".
        if(!ChangsUtils.isNull(enttryName)){
            //设置单据体名称
            setEntryenName("entity",enttryName);
        }

        //单据头表体
        EntryGrid billHeardEntry = (EntryGrid) this.getView().getControl("billxinfo");
        //设置不分页加载
        billHeardEntry.setSplitPage(false);

        //行变更标识
        String lineChangeType = (String) billHeardChangeJson.get("f");
        // A header-level "f" of "=" hides the billxinfo grid, though its field rows are still
        // added below.
        if(key_equal.equals(lineChangeType)){
            this.getView().setVisible(false, new String[]{"billxinfo"});
        }
        //获取单据头的变更字段数
        int upSum = 0;
        //遍历单据头变更字段
        for (Object entry : billHeardChangeJson.values()) {
            //只处理字段信息
            if(entry instanceof Map){
                // Only map values are field records; the other values in the header object, such
                // as the "n" and "f" strings, fail the instanceof check.
                Map<String,Object> billHeardFieldMap  = (Map)entry;
                if(ChangsUtils.isNull(billHeardFieldMap)){
                    continue;
                }
                // Fields flagged "=" get no row. Every other field, including one with no "e"
                // flag, gets a row in billxinfo.
                String fieldIsequal =  (String)billHeardFieldMap.get(key_isequals);
                //未变更的字段跳过
                if(key_equal.equals(fieldIsequal)){
                    continue;
                }
                // createNewEntryRow returns the new row index that the setValue calls below write
                // to. Each value passes through getTransString to undo the escaping in the stored
                // JSON.
                int row = getModel().createNewEntryRow("billxinfo");
                if(!ChangsUtils.isNull(billHeardFieldMap.get(key_fieldname))){
                    getModel().setValue("fieldname",getTransString((String) billHeardFieldMap.get(key_fieldname)),row);
                }
                if(!ChangsUtils.isNull(billHeardFieldMap.get(key_oldValue))){
                    getModel().setValue("oldvalue", getTransString((String) billHeardFieldMap.get(key_oldValue)),row);
                }
                if(!ChangsUtils.isNull(billHeardFieldMap.get(key_newValue))){
                    getModel().setValue("newvalue", getTransString((String) billHeardFieldMap.get(key_newValue)),row);
                }
                if(row==0){
                    getModel().setValue("changetype", BizChangeTypeEnum.UPDATE.getName(),row);
                }
                //字段发生变更时
                if(key_update.equals(fieldIsequal)){
                    //标记后台有过真实变动时
                    getModel().setValue("isrealchange", true,row);
                    // Only "*" fields are counted in upSum and marked isrealchange; for example,
                    // fields flagged "*", "*" and "+" give three rows but an upSum of 2.
                    upSum++;
                }
                //设置分录行背景
                billHeardEntry.setRowBackcolor("#ecf6ff", new int[]{row});
            }
        }
        //赋值变更个数总数
        Label xsum = (Label) this.getView().getControl("xsum");
        // The %s in the localized total template is filled with upSum, the same number shown on
        // the update label below.
        xsum.setText(String.format(ResManager.loadKDString("共(%s)条", "ChangeResumeDetailPlugin_0", "yem-yc-changemodel", new Object[0]
        ),upSum));
        //设置变更类型的变更总数
        Label xupdate = (Label)this.getView().getControl("xupdate");
        xupdate.setText(BizChangeTypeEnum.UPDATE.getName()+"("+upSum+")");
        //单据头信息变更字段数为0时隐藏
        if(upSum==0){
            // With no "*" field the header panel is hidden, even if rows were added.
            this.getView().setVisible(false, new String[]{"entity"});
        }

    }

    /**
     * 批量设置分录
     * @param treeEntryNum
     * @param entry
     */
    public void batchSetEntry(Object entry ,String treeEntryNum ,int currentPage){

        // Nothing is drawn without an entry or a grid index, and only a JSONArray value is
        // processed below.
        if(ChangsUtils.isNull(entry)||ChangsUtils.isNull(treeEntryNum)){
            return;
        }
        //树形分录实体名
        String entryKeyName = "treeentryentity"+treeEntryNum;

        if (entry instanceof JSONArray){
            //DataModel参数
            IDataModel dataModel = this.getModel();

            //分页
            int startIndex = rowCount*(currentPage-1);
            //首行的赋值问题
            if(startIndex==0){
                // Page p shows the counted items from startIndex+1 to endIndex, tested as
                // startIndex < sum <= endIndex. With rowCount 10, page 2 has startIndex 10 and
                // endIndex 20 and shows items 11 to 20. Page 1 uses -1 instead of 0, which admits
                // the same items because sum is at least 1 when tested.
                startIndex=-1;
            }
            int endIndex = rowCount*currentPage;
            // sum numbers the items exactly as countLabel counts them, so the page count matches.
            // It adds one per deleted row, one per row with any other non-"=" flag, and one per
            // changed child array under an unchanged row. Rows with no "f" are neither drawn nor
            // counted.
            int sum =0;
            //变更分录转换成JSONArray
            JSONArray treeEntrys = (JSONArray) entry;
            TreeEntryGrid entryGrid = (TreeEntryGrid) this.getView().getControl(entryKeyName);
            //每次插入之前先清空明细界面，保证每页显示只有十行数据
            this.getModel().deleteEntryData(entryKeyName);
            // Cell updates are stopped while rows are added; the callers clear the flag and rebind
            // once the page is filled.
            entryGrid.setStopUpdateCell(true);
            //遍历树形分录数据
            for (Object entryjson : treeEntrys) {
                if(entryjson instanceof Map){
                    Map lineEntryjsonmap = (Map) entryjson;
                    if(ChangsUtils.isNull(lineEntryjsonmap)){
                        continue;
                    }
                    //默认为变更颜色
                    String lineColor = "#ecf6ff";
                    //变更标识
                    String lineChangeType = (String) lineEntryjsonmap.get("f");
                    //树形结构
                    String entryName = (String) lineEntryjsonmap.get(key_newValue);
                    // The row's "n" value is its display name. It starts the seq_entryN text,
                    // which continues with the row's "l" value, an underscore and the change-type
                    // name from getChangeType.
                    entryName = getTransString(entryName);
                    if(ChangsUtils.isNull(lineChangeType)){
                        continue;
                    }

                    //变更标识不为空时添加相应的颜色
                    switch (lineChangeType){
                        // Added and deleted rows get their own background colours, while updated
                        // rows and any unknown flag keep the default colour set above.
                        case key_add:
                            lineColor="#d5fbe2";
                            break;
                        case key_delete:
                            // A deleted row is counted and, when it falls inside the page, drawn
                            // as one labelled, coloured row with no field or child rows beneath
                            // it.
                            sum =sum+1;
                            lineColor="#fef1d0";
                            if(!(startIndex<sum&&endIndex>=sum)){
                                //插入数据超过十行时不再继续插入
                                if(sum>endIndex){
                                    // Rows are handled in array order, so the first item counted
                                    // past endIndex ends the whole method. Items before startIndex
                                    // are only counted.
                                    return;
                                }
                                //不在当前页范围内时跳过
                                continue;
                            }
                            int row = dataModel.createNewEntryRow(entryKeyName);
                            //设置变更标识
                            dataModel.setValue("seq_entry"+treeEntryNum,entryName+lineEntryjsonmap.get("l")+"_"+getChangeType(lineChangeType),row);
                            //设置分录行标色
                            entryGrid.setRowBackcolor(lineColor, new int[]{row});
                            //删除时无需操作子项，结束此次循环
                            continue;
                        case key_update:
                            lineColor="#ecf6ff";
                            break;
                    }
                    //定义数组下标
                    int rowNum = -1;
                    //与未变更标识不同时，添加实体分录
                    if(!key_equal.equals(lineChangeType)){
                        // Added, updated and any other non-"=" rows each count as one item.
                        sum =sum+1;
                        if(!(startIndex<sum&&endIndex>=sum)){
                            //插入数据超过十行时不再继续插入
                            if(sum>endIndex){
                                return;
                            }
                            //不在当前页范围内时跳过，无需添加
                        }else{
                            //存放分录数据的集合
                            List<Map<String,Object>> fields = new ArrayList<>();
                            //存放二级分录数据的集合
                            List<JSONArray> JSONArrayList =  new ArrayList<JSONArray>();
                            // In the row object, map values are field records collected for field
                            // rows, and JSONArray values are child arrays drawn after the fields.
                            for (Object fieldjson : lineEntryjsonmap.values()){
                                if(fieldjson instanceof Map){
                                    Map fieldMap = (Map) fieldjson;
                                    if(ChangsUtils.isNull(fieldMap)){
                                        continue;
                                    }
                                    //变更标识
                                    String isequals = (String)fieldMap.get(key_isequals);
                                    // Fields flagged "=" are dropped; a field with no "e" flag is
                                    // kept. The parent row is created at the first kept field.
                                    if(!ChangsUtils.isNull(isequals)&&key_equal.equals(isequals)){
                                        continue;
                                    }
                                    //第一个添加分录行
                                    if(rowNum==-1){
                                        //需要动态加载的数据创建分录
                                        rowNum = dataModel.createNewEntryRow(entryKeyName);
                                        //设置变更标识
                                        dataModel.setValue("seq_entry"+treeEntryNum,entryName+lineEntryjsonmap.get("l")+"_"+getChangeType(lineChangeType),rowNum);
                                        //设置分录行标色
                                        entryGrid.setRowBackcolor(lineColor, new int[]{rowNum});
                                    }
                                    fields.add(fieldMap);
                                }else if(fieldjson instanceof JSONArray){
                                    JSONArrayList.add((JSONArray) fieldjson);
                                }
                             }
                            //字段均未变更时也创建分录行，用于挂载子项
                            if(rowNum==-1){
                                // If no field was kept, the parent row is still created here so
                                // that child arrays have a row to hang under.
                                rowNum = dataModel.createNewEntryRow(entryKeyName);
                                dataModel.setValue("seq_entry"+treeEntryNum,entryName+lineEntryjsonmap.get("l")+"_"+getChangeType(lineChangeType),rowNum);
                                entryGrid.setRowBackcolor(lineColor, new int[]{rowNum});
                            }
                            //批量新增分录,并带回新行
                            int[] lines = dataModel.batchInsertEntryRow(entryKeyName,rowNum,fields.size());
                            // batchInsertEntryRow adds fields.size() rows as children of rowNum
                            // and returns their indices. Each new row receives one field's name
                            // and values through setEntryValue, in the order the fields were
                            // collected.
                            for (int lineNum = 0; lineNum < lines.length; lineNum++) {
                                //普通字段赋值
                                setEntryValue(treeEntryNum,fields.get(lineNum),lines[lineNum]);
                            }
                            //如果子项被修改了，则修改栏位也行背景改色
                            entryGrid.setRowBackcolor(lineColor,lines);

                            //也添加到分录里面去
                            for (JSONArray childTreeEntry : JSONArrayList ) {
                                // Each child array gets a placeholder row inserted under the
                                // parent. childTreeEntrys fills that placeholder with the child
                                // rows, or deletes it when no child changed.
                                int r = dataModel.insertEntryRow(entryKeyName,rowNum);
                                entryGrid.setRowBackcolor(lineColor, new int[]{r});
                                //存放树形子项目分录
                                childTreeEntrys(childTreeEntry,r,treeEntryNum,lineEntryjsonmap,entryGrid);
                            }
                        }
                    }

                    //未变更时，检查子项分录是否有变更
                    if(endIndex>=sum){
                        if(key_equal.equals(lineChangeType)){
                            // An unchanged row is drawn only for its child arrays. Each array
                            // holding a child whose "f" is not "=", including a child with no "f"
                            // at all, counts as one item labelled as an update.
                            for (Object fieldjson : lineEntryjsonmap.values()){
                                if(fieldjson instanceof JSONArray){
                                    JSONArray childEntrys = (JSONArray) fieldjson;
                                    //默认子分录为未变更
                                    String  childChangeType = key_equal;
                                    //遍历每一个子项目
                                    for (Object childEntryjson : childEntrys ) {
                                        if(!(childEntryjson instanceof Map)){
                                            continue;
                                        }
                                        Map<String,Object> childMaps =(Map) childEntryjson;
                                        if(ChangsUtils.isNull(childMaps)){
                                            continue;
                                        }
                                        //变更不为空且不为等于时，添加树形子项目分录
                                        if(!key_equal.equals((childMaps.get("f")))){
                                            //只要有子项修改了，便需要改变设置子项方法颜色
                                            childChangeType = key_update;
                                            //结束循环
                                            break;
                                        }
                                    }
                                    if(!key_update.equals(childChangeType)){
                                        //如果全未发生变化，则不需要添加分录
                                        continue;
                                    }
                                    sum =sum+1;
                                    if(!(startIndex<sum&&endIndex>=sum)){
                                        //插入数据超过十行时不再继续插入
                                        if(sum>endIndex){
                                            return;
                                        }
                                        //不在当前页范围内时跳过
                                        continue;
                                    }

                                    //存在变更分录再创建
                                    rowNum = dataModel.createNewEntryRow(entryKeyName);
                                    // This creates a parent row named after the row with the
                                    // update type name, plus a placeholder row under it, both in
                                    // the update colour. childTreeEntrys then fills the
                                    // placeholder from the child array.
                                    dataModel.setValue("seq_entry" + treeEntryNum, entryName + lineEntryjsonmap.get("l") + "_" + getChangeType(childChangeType), rowNum);
                                    //单独加一个参数行，并且设置成与子项目一样的颜色
                                    int row = dataModel.insertEntryRow(entryKeyName, rowNum);
                                    entryGrid.setRowBackcolor("#ecf6ff", new int[]{rowNum,row});

                                    //也添加到分录里面去
                                    childTreeEntrys(childEntrys, row, treeEntryNum,lineEntryjsonmap,entryGrid);
                                }
                            }
                        }
                    }else{
                        //插入数据超过十行时不再继续插入
                        if(endIndex<sum){
                            return;
                        }
                    }
                }
            }

        }

    }



    /**
     * 存放树形子项目分录
     * @param childTreeEntry 子项目分录数据原始值
     * @param rowNum  派发行
     * @param treeEntryNum 树形分录实体后缀
     */
    public void childTreeEntrys(JSONArray childTreeEntry,int rowNum,String treeEntryNum,Map<String,Object> jsonmap,EntryGrid entryGrid ){
        // rowNum is a placeholder row already inserted under a parent. Changed children become its
        // sub-rows, and their changed fields become sub-rows of those. The work runs in three
        // passes over the array: count the children, insert their rows, then fill and colour the
        // rows.
        IDataModel dataModel = this.getModel();
        //树形子项目分录名
        String treeentryentity = "treeentryentity"+treeEntryNum;
        //有变更的子项目数
        int sum = 0;
        //先批量执行，后加载栏位数据
        for (Object childEntryjson : childTreeEntry ) {
            // The first pass counts only children flagged "+", "-" or "*"; unchanged children and
            // children with no flag add nothing.
            if(childEntryjson instanceof Map){
                Map<String,Object> lineChildEntryMaps = (Map) childEntryjson;
                if(ChangsUtils.isNull(lineChildEntryMaps)){
                    continue;
                }
                //变更标识
                String lineChangeType = (String) lineChildEntryMaps.get("f");
                if(ChangsUtils.isNull(lineChangeType)){
                    continue;
                }
                switch (lineChangeType){
                    case key_add:
                    case key_delete:
                    case key_update:
                        sum = sum+1;
                        break;
                }
            }
        }
        // With no changed child, the placeholder is deleted so that no empty node stays in the
        // tree.
        if(sum==0){
            //全是未变更，所以直接移除即可
            dataModel.deleteEntryRow(treeentryentity,rowNum);
            return;
        }
        //批量新增分录,并带回新行数组
        int[] lineNums = dataModel.batchInsertEntryRow(treeentryentity,rowNum,sum);

        // lineNums holds one row index per counted child under rowNum, in array order. lineSign
        // walks through it as each child is matched in the passes below.
        int lineSign = 0;
        //为每个子项目插入变更字段行
        for (Object childEntryjson : childTreeEntry ) {
            if(childEntryjson instanceof Map){
                Map lineChildEntryMaps = (Map) childEntryjson;
                if(ChangsUtils.isNull(lineChildEntryMaps)){
                    continue;
                }
                //变更与未变更标识
                String lineChangeType = (String) lineChildEntryMaps.get("f");
                if(!ChangsUtils.isNull(lineChangeType)&&key_equal.equals(lineChangeType)){
                    //变更与未变更标识相同时，跳过当前条数据
                    continue;
                }
                int rows = lineNums[lineSign];
                lineSign+=1;
                //删除的子项目不插入字段行
                if(key_delete.equals(lineChangeType)){
                    // A deleted child keeps its own row but gets no field rows, so the later
                    // indices need no shift for it.
                    continue;
                }
                // Fields flagged "=" are left out, and the number of remaining fields sets how
                // many field rows are inserted under the child's row.
                List<Map<String,Object>> fields = new ArrayList<>();
                for (Object entry : lineChildEntryMaps.values()) {
                    if(entry instanceof Map){
                        Map childFieldMap = (Map) entry;
                        if(ChangsUtils.isNull(childFieldMap)){
                            continue;
                        }
                        String childFieldIsequals = (String)childFieldMap.get(key_isequals);
                        if(!ChangsUtils.isNull(childFieldIsequals)&&key_equal.equals(childFieldIsequals)){
                            continue;
                        }
                        fields.add(childFieldMap);
                    }
                }
                // These field rows are left empty here; the third pass finds them again through
                // their pid and fills them.
                int[] childLineNums = dataModel.batchInsertEntryRow(treeentryentity,rows,fields.size());
                //插入字段行后，修正下一个子项目的行号
                if(lineNums.length>lineSign&&childLineNums.length>0){
                    // Inserting field rows under a child pushes later rows down. Every later
                    // child's row is moved down by the number of field rows. For
                    // example, a child at 5 with 3 field rows puts the next child at 9.
                    for(int j=lineSign;j<lineNums.length;j++){
                        lineNums[j] = lineNums[j]+childLineNums.length;
                    }
                }
            }
        }
        //当前树形分录的全部行
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(treeentryentity);
        // The third pass reads the rows back from the entry collection and sets values on the
        // DynamicObjects directly, using the shifted indices in lineNums. deleteSum, updateSum and
        // newSum count the children by flag for the summary text.
        lineSign=0;
        int deleteSum = 0;//被删除的
        int updateSum = 0;//被修改的
        int newSum = 0;//被新增的
        //存放最后一个子项目的名称
        String childEntryName = null;
        //遍历子项目
        for (Object childEntryjson : childTreeEntry ) {
            if(childEntryjson instanceof Map){
                Map lineChildEntryMaps = (Map) childEntryjson;
                if(ChangsUtils.isNull(lineChildEntryMaps)){
                    continue;
                }
                //变更与未变更标识
                String lineChangeType = (String) lineChildEntryMaps.get("f");
                if(!ChangsUtils.isNull(lineChangeType)&&key_equal.equals(lineChangeType)){
                    //变更与未变更标识相同时，跳过当前条数据
                    continue;
                }
                // The pass stops once every inserted child row has been used; the summary at the
                // end is then not written.
                if(lineNums.length<=lineSign){
                    return;
                }
                int rows = lineNums[lineSign];
                lineSign+=1;
                //树形结构
                childEntryName = (String) lineChildEntryMaps.get(key_newValue);
                childEntryName = getTransString(childEntryName);
                // dynamicObjects.get(rows) is the child's own row. Its seq text is the child's "n"
                // and "l" values plus the change-type name.
                DynamicObject rowsEntryObj = dynamicObjects.get(rows);
                //设定子项目的变更标识
                rowsEntryObj.set("seq_entry"+treeEntryNum,childEntryName+lineChildEntryMaps.get("l")+"_"+getChangeType(lineChangeType));
                String childLineColor = null;
                if(!ChangsUtils.isNull(lineChangeType)){
                    switch (lineChangeType){
                        case key_add:
                            childLineColor="#d5fbe2";
                            newSum=newSum+1;
                            break;
                        case key_delete:
                            deleteSum= deleteSum+1;
                            childLineColor="#fef1d0";
                            //删除时便正常结束本轮循环
                            entryGrid.setRowBackcolor(childLineColor, new int[]{rows});
                            // A deleted child is only coloured and counted, because it has no
                            // field rows to fill.
                            continue;
                        case key_update:
                            childLineColor="#ecf6ff";
                            updateSum = updateSum+1;
                            break;
                    }
                }
                entryGrid.setRowBackcolor(childLineColor, new int[]{rows});
                List<Map<String,Object>> fields = new ArrayList<>();
                //将子项目的变更字段添加到集合中去
                for (Object entry : lineChildEntryMaps.values()) {
                    if(entry instanceof Map){
                        Map<String,Object> childFieldMap  = (Map)entry;
                        if(ChangsUtils.isNull(childFieldMap)){
                            continue;
                        }
                        String  childFieldIsequals = (String)childFieldMap.get(key_isequals);
                        //标识为空或未变更时跳过
                        if(ChangsUtils.isNull(childFieldIsequals)||key_equal.equals(childFieldIsequals)){
                            // Here a field needs an "e" flag other than "="; for example, a field
                            // with no "e" is left out.
                            continue;
                        }
                        //填充集合
                        fields.add(childFieldMap);
                    }
                }
                //遍历所有行，找出当前子项目下的字段行并赋值
                int lineNum = 0;
                //设置行背景
                int[] RowBackcolors = new int[fields.size()];
                // Field rows are found by matching their "pid" to the child row's primary key, and
                // filled with the collected fields in order, so the k-th matching row gets the
                // k-th field. The name and values are written as they appear in the JSON.
                for (int x = 0; x < dynamicObjects.size(); x++) {
                    DynamicObject childRowsEntry = dynamicObjects.get(x);
                    if(((Long)rowsEntryObj.getPkValue()).longValue()==childRowsEntry.getLong("pid")){
                        RowBackcolors[lineNum] = x;
                        // 获取子项目的栏位名称，旧值，新值
                        String fieldName =(String)fields.get(lineNum).get(key_fieldname);
                        String oldValue =(String)fields.get(lineNum).get(key_oldValue);
                        String  newValue =(String)fields.get(lineNum).get(key_newValue);
                        //给子项目的行赋值
                        childRowsEntry.set("fieldname_entry"+treeEntryNum,fieldName);
                        childRowsEntry.set("oldvalue_entry"+treeEntryNum,oldValue);
                        childRowsEntry.set("newvalue_entry"+treeEntryNum,newValue);
                        lineNum+=1;
                    }
                }
                entryGrid.setRowBackcolor(childLineColor,RowBackcolors);
            }
        }
        // With no child counted, the placeholder row is removed. Otherwise its seq text joins the
        // parent's "n" and "l", the last child's name and the three counts; for example, one
        // deleted, two updated and none added give the cancel, update and add-new names followed
        // by 1, 2 and 0.
        if(deleteSum==0&&updateSum==0&&newSum==0){
            //直接移除该行，因为这个是未变更的
            dataModel.deleteEntryRow("treeentryentity"+treeEntryNum,rowNum);
        }else{
            //更改上一层的分录名
            dataModel.setValue("seq_entry"+treeEntryNum,(String) jsonmap.get("n")+jsonmap.get("l")+"_"+childEntryName+"("+BizChangeTypeEnum.CANCEL.getName()+deleteSum+"、"+BizChangeTypeEnum.UPDATE.getName()+updateSum+"、"+BizChangeTypeEnum.ADDNEW.getName()+newSum+")",rowNum);
        }
        return;
    }


    /**
     * 设置树形分录名称
     * @param name
     */
    public void setEntryenName(String entryen,String name) {
        // updateControlMetadata replaces the control's "text" with the given name as a
        // LocaleString, which renames the panel.
        Map<String, Object> map1 = new HashMap<>(); //声明参数Map
        map1.put("text", new LocaleString(name)); //根据参数类型设计值
        this.getView().updateControlMetadata(entryen, map1); //更新控件名称
    }

    /**
     * 设置分录行的字段值
     * @param entryMap
     * @param rows
     */
    public void setEntryValue(String treeEntryNum ,Map<String,Object> entryMap,int rows) {
        // Each value is written only when present and is decoded by getTransString. The property
        // names take the grid index as a suffix, as in fieldname_entry0.
        if(ChangsUtils.isNull(entryMap)||ChangsUtils.isNull(rows)){
            return;
        }
        //变更的字段
        String fieldName =(String)entryMap.get(key_fieldname);
        //旧值
        String oldValue =(String)entryMap.get(key_oldValue);
        //新值
        String  newValue =(String)entryMap.get(key_newValue);
         if(!ChangsUtils.isNull(fieldName)){
             getModel().setValue("fieldname_entry"+treeEntryNum,getTransString(fieldName),rows);
         }
        if(!ChangsUtils.isNull(oldValue)){
            getModel().setValue("oldvalue_entry"+treeEntryNum, getTransString(oldValue),rows);
        }
        if(!ChangsUtils.isNull(newValue)){
            getModel().setValue("newvalue_entry"+treeEntryNum, getTransString(newValue),rows);
        }
    }

    /**
     * 获取变更标识名称
     * @param f
     * @return
     */
    public String getChangeType(String f){
        // Maps a change flag to the name of its BizChangeTypeEnum entry. A flag that
        // ChangsUtils.isNull rejects gives "", and any other unknown flag is returned unchanged,
        // so "=" stays "=".
        if(ChangsUtils.isNull(f)){
            return "";
        }
        if(key_add.equals(f)){
            return BizChangeTypeEnum.ADDNEW.getName();
        }else if(key_delete.equals(f)){
            return BizChangeTypeEnum.CANCEL.getName();
        }else if(key_update.equals(f)){
            return BizChangeTypeEnum.UPDATE.getName();
        }
        return f;
    }

    /**
     * 设置变更内容统计
     * @param sum
     * @param upSum
     * @param newSum
     * @param delSum
     */
    public void setCountLabel(int  sum,int upSum,int newSum,int delSum,int treeEntryNum){
        //设置变更字段总数
        Label xsum = (Label) this.getView().getControl("sum"+treeEntryNum);
        // The labels sumN, updateN, newN and deleteN show the counts for grid treeEntryNum; the
        // total uses the same localized template as the header count.
        xsum.setText(String.format(ResManager.loadKDString("共(%s)条", "ChangeResumeDetailPlugin_0", "yem-yc-changemodel", new Object[0]
        ),sum));
        Label updatesum = (Label)this.getView().getControl("update"+treeEntryNum);
        updatesum.setText(BizChangeTypeEnum.UPDATE.getName()+"("+upSum+")");
        Label newsum = (Label)this.getView().getControl("new"+treeEntryNum);
        newsum.setText(BizChangeTypeEnum.ADDNEW.getName()+"("+newSum+")");
        Label deletesum = (Label)this.getView().getControl("delete"+treeEntryNum);
        deletesum.setText(BizChangeTypeEnum.CANCEL.getName()+"("+delSum+")");
    }


    /**
     * 统计显示各个标签的个数
     * @param xbillEntryJsonMap
     */
    public void countLabel(LinkedHashMap<String,Object> xbillEntryJsonMap){
        //树形分录序号
        int treeEntryNum = 0;
        // The entry JSON is walked in key order, which the LinkedHashMap keeps from the parse, so
        // grids are assigned in the JSON's order. Only JSONArray values are counted.
        if(!ChangsUtils.isNull(xbillEntryJsonMap)){
            Iterator<Map.Entry<String,Object>> entryIterator =  xbillEntryJsonMap.entrySet().iterator();
            while(entryIterator.hasNext()){
                Map.Entry entry = entryIterator.next();
                Object entryJSONArray = entry.getValue();
                if(entryJSONArray instanceof JSONArray){
                    //树形分录变更总数
                    int sum = 0;
                    //变更(修改)字段总数
                    int upSum = 0;
                    //增加(新增)字段总数
                    int newSum = 0;
                    //删除字段总数
                    int delSum = 0;
                    // entryName ends up as the name of the last map row in the array and becomes
                    // the panel title.
                    String entryName = "";
                    JSONArray treeEntrys = (JSONArray)entryJSONArray;
                    // The grid limit is checked before the array is counted. Once the index passes
                    // the last grid, it is held at entityInx-1 and a message is written to the
                    // mess field, so later arrays overwrite that grid's cache and labels.
                    // Otherwise the message panel yem_flexpanelap is hidden.
                    if(treeEntryNum>entityInx-1){
                        treeEntryNum = entityInx-1;
                        this.getModel().setValue("mess","单据体变更信息过多,超出信息无法展示！");
                    }else{
                        this.getView().setVisible(false,new String[]{"yem_flexpanelap"});
                    }
                    Iterator treeEntryIterator = treeEntrys.iterator();
                    while (treeEntryIterator.hasNext()){
                        Object entryjson = treeEntryIterator.next();
                        if(entryjson instanceof Map){
                            Map lineEntryjsonmap = (Map) entryjson;
                            if(ChangsUtils.isNull(lineEntryjsonmap)){
                                continue;
                            }
                            //变更标识
                            String lineChangeType = (String) lineEntryjsonmap.get("f");
                            //树形结构
                            entryName = (String) lineEntryjsonmap.get(key_newValue);
                            entryName = getTransString(entryName);


                            if(ChangsUtils.isNull(lineChangeType)){
                                continue;
                            }
                            // Counting matches batchSetEntry. A deleted row adds to delSum and
                            // sum. An added or updated row adds to its own counter and to sum, and
                            // any other non-"=" flag adds to sum only.
                            switch (lineChangeType){
                                case key_add:
                                    newSum = newSum+1;
                                    break;
                                case key_delete:
                                    delSum= delSum+1;
                                    sum = sum +1;
                                    continue;
                                case key_update:
                                    upSum = upSum+1;
                                    break;
                            }
                            //变更与未变更标识不同时，执行下一步流程
                            if(!key_equal.equals(lineChangeType)){
                                sum =sum+1;
                            }
                            // An unchanged row adds one to both sum and upSum for each child array
                            // holding a child whose "f" is not "=".
                            if(key_equal.equals(lineChangeType)){
                                for (Object fieldjson :  lineEntryjsonmap.values() ) {
                                    if(fieldjson instanceof JSONArray){
                                        JSONArray childEntrys =(JSONArray) fieldjson;
                                        //默认子分录为未变更
                                        String  childChangeType = key_equal;
                                        for (Object childEntryjson : childEntrys) {
                                            if(!(childEntryjson instanceof Map)){
                                                continue;
                                            }
                                            Map<String,Object> childMaps =(Map) childEntryjson;
                                            if(ChangsUtils.isNull(childMaps)){
                                                continue;
                                            }
                                            //变更不为空且不为等于时，添加树形子项目分录
                                            if(!key_equal.equals((childMaps.get("f")))){
                                                //只要有子项修改了，便需要改变设置子项方法颜色
                                                childChangeType = key_update;
                                                //结束循环
                                                break;
                                            }
                                        }
                                        if(key_update.equals(childChangeType)){
                                            sum =sum+1;
                                            upSum = upSum+1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An array with no counted item takes no grid index, so the next array reuses
                    // the same index.
                    if(sum!=0){
                        String treeentryEntityKey = "treeentryentity"+treeEntryNum;
                        //缓存分录标志
                        this.getView().getPageCache().put(treeentryEntityKey+"_entrykey",(String) entry.getKey());
                        //设置对应的个数
                        setCountLabel(sum,upSum,newSum,delSum,treeEntryNum);
                        //设置Entry名称
                        setEntryenName("entity"+treeEntryNum,entryName);
                        //分页
                        isNeedPaged(sum,String.valueOf(treeEntryNum));
                        //分录序号
                        treeEntryNum++;
                    }
                }
            }
        }
        // Grids left without an array are hidden.
        for(int i =treeEntryNum;i<entityInx;i++){
           this.getView().setVisible(false,new String[]{"entity"+i});
       }

    }
    /**
     * 判断是否需要产生分页
     * @param sum
     */
    public void isNeedPaged(int sum,String treeEntryNum){
        // A grid is paged only when it has more than rowCount items. The page count rounds up: 25
        // items with rowCount 10 give 2 + 1 = 3 pages, while exactly 20 items give 2.
        if(sum>rowCount){
            int pageCount = sum/rowCount+ (sum%rowCount>0?1:0);
            //分页总数量
            Label pageCountLabel = (Label)this.getView().getControl("pagecount"+treeEntryNum);
            pageCountLabel.setText(String.format(ResManager.loadKDString("共(%s)页", "ChangeResumeDetailPlugin_1", "yem-yc-changemodel", new Object[0]
            ),pageCount));
            //缓存分页总数
            this.getView().getPageCache().put("pagecount"+treeEntryNum,String.valueOf(pageCount));
            //下一页按钮
            Label nextPageLabel = (Label)this.getView().getControl("nextpage"+treeEntryNum);
            nextPageLabel.setText(">");
            //最后一页按钮
            Label lastPageLabel = (Label)this.getView().getControl("lastpage"+treeEntryNum);
            lastPageLabel.setText(">|");
            //上一页按钮
            Label previousPageLabel = (Label)this.getView().getControl("previouspage"+treeEntryNum);
            previousPageLabel.setText("<");
            //第一页按钮
            Label firstPageLabel = (Label)this.getView().getControl("firstpage"+treeEntryNum);
            firstPageLabel.setText("|<");

            // currentpagenumN is set before currentpageN is cached, so if propertyChanged runs for
            // this write, it finds no cached page and returns without reloading.
            this.getModel().setValue("currentpagenum"+treeEntryNum,1);
            //缓存当前页数
            this.getView().getPageCache().put("currentpage"+treeEntryNum,String.valueOf(1));

            // Page 1 is shown first, so previous and first start out disabled. The grid is
            // disabled in both branches to keep it read-only.
            this.getView().setEnable(false, new String[]{"previouspage"+treeEntryNum,"firstpage"+treeEntryNum});

            //设置只读模式不可点击的情况
            this.getView().setEnable(false, new String[]{"treeentryentity"+treeEntryNum});
        }else{
            //不需要分页时隐藏分页面板
            this.getView().setVisible(false, new String[]{"pageflexpanelap"+treeEntryNum});
            this.getView().setEnable(false, new String[]{"treeentryentity"+treeEntryNum});
        }
    }

    /**
     * 转置剔除特殊字符的json中的字符串
     * @param str
     * @return
     */
    public static String getTransString(String str){
        // Null or empty input returns "", so callers can pass missing JSON values straight in.
        // Other strings come back unchanged unless they contain one of the two markers.
        if(StringUtils.isNotEmpty(str)){
            if(str.contains("&#123;")){
                // Undoes the escaping in the stored JSON: "&#123;" goes back to a backslash and
                // "&#124;" to a double quote. The replacement "\\\\" is a regex replacement string
                // for a single backslash.
                str = str.replaceAll("&#123;","\\\\");
            }
            if(str.contains("&#124;")){
                str = str.replaceAll("&#124;", "\"");
            }
        }else{
            str = "";
        }
        return str;
    };
}
