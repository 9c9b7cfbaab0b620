/*
 * Looks up ships through an HTTP API and lists their name, IMO and MMSI in the yem_entryentity
 * grid so the user can pick one. Pressing enter in the yem_searchap box and each call for
 * suggestion words both lead to getQueryShipInfo. That method posts the keyword, checks the
 * response code and success flag, then clears and refills the grid. When the form opens with a
 * shipname custom param, afterCreateNewData cuts a trailing bracket part, locks the search box and
 * runs the same lookup. A double-click on a row sends that row's MMSI back to the parent form and
 * closes this one; registerListener must run first for any of these events to arrive.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import yem.base.common.utils.HttpHelper;
import yem.base.common.utils.StringUtils;
import yem.wm.gs.common.utils.APIAddressUtils;

/**
 * 查询船舶视图界面
 *
 */
public class QueryshipdyDynamicForm extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener {

    /**
     * Both listeners are this plugin itself, which is why the class implements SearchEnterListener
     * and RowClickEventListener; without these registrations search, getSearchList and
     * entryRowDoubleClick are never called.
     */
    @Override
    public void registerListener(EventObject e) {
        //查询按钮
        Search search = (Search) this.getControl("yem_searchap");
        //注册监听事件
        search.addEnterListener(this);

        //表格双击
        EntryGrid entryGrid = this.getView().getControl("yem_entryentity");
        entryGrid.addRowClickListener(this);
    }


    /**
     * 搜索输入框回车事件
     *
     * @param e
     */
    @Override
    public void search(SearchEnterEvent e) {
        Search search = (Search) e.getSource();
        String key = search.getKey();
        String searchText = e.getText();
        // Only the yem_searchap control starts a lookup, and blank text does nothing, so the grid
        // keeps the rows of the previous search.
        if (key.equals("yem_searchap") && StringUtils.isNotEmpty(searchText)) {
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            getQueryShipInfo(searchText, view, model);
        }
    }

    /**
     * 输入框内容改变时，获取推荐词汇列表
     *
     * @param evt
     * @return
     */
    @Override
    public List<String> getSearchList(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        String key = search.getKey();
        String searchText = evt.getText();
        // Each call runs the full API lookup and refills the grid directly, so one request is sent
        // per call while the user types.
        if (key.equals("yem_searchap") && StringUtils.isNotEmpty(searchText)) {
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            getQueryShipInfo(searchText, view, model);
        }
        // Returning null offers no suggestion words; the grid refill above is this method's only
        // effect.
        return null;
    }

    /**
     * 查询结果
     * @param searchText 查询关键字：船名或IMO或MMSI
     * @param view 视图
     * @param model 数据模型
     */
    public static void getQueryShipInfo(String searchText, IFormView view, IDataModel model) {

        //API入参
        JSONObject requestBody = new JSONObject();
        // The request body is a JSON object with the single member keyword, for example
        // {"keyword":"SAN FERNANDO"}.
        requestBody.put("keyword", searchText);
        String param = requestBody.toString();

        Map<String, String> map=new HashMap<>();
        // This map is passed to HttpHelper.httpPost together with the body and carries tenant-id
        // with the value 1.
        map.put("tenant-id","1");

        try {
            String jsonResult = HttpHelper.httpPost(APIAddressUtils.Queryship, map,param);
            //解析出code
            JSONObject body = JSON.parseObject(jsonResult);
            int code = body.getInteger("code");
            // Any code other than 0 ends the lookup with an error notice and leaves the grid as it
            // was.
            if(code != 0){
                view.showErrorNotification("搜索失败");
                return;
            }
            //解析出data
            JSONObject data = body.getJSONObject("data");
            Boolean success = data.getBoolean("success");

            // Rows are written only when the inner data object has its own data member and success
            // is true; otherwise the method returns without a notice and the grid is unchanged.
            if(data.containsKey("data")){
                if(success){
                    JSONArray dataJSONArray = data.getJSONArray("data");
                    //判断请求是否有数据
                    if(dataJSONArray.size() != 0){
                        // The grid is cleared first, so it shows only the rows of this search.
                        model.deleteEntryData("yem_entryentity");
                        // Each array element becomes one new grid row, in array order, and
                        // newEntryRow is the row index used by the three field writes below.
                        for(int i =0;i < dataJSONArray.size();i++){
                            JSONObject rowData = (JSONObject) dataJSONArray.get(i);
                            //将数据写入表格
                            int newEntryRow = model.createNewEntryRow("yem_entryentity");

                            //船名
                            if(rowData.containsKey("vslname")){
                                String vslname = rowData.getString("vslname");
                                // A member missing from the element leaves the cell at its new-row
                                // default, while a value reading "{}" or an empty string is
                                // written as null, so an empty JSON object in the response shows
                                // as a blank cell instead of the text {}.
                                if(vslname != null && !vslname.equals("{}") && !vslname.equals("")){
                                    model.setValue("yem_name",rowData.getString("vslname"),newEntryRow);
                                } else {
                                    model.setValue("yem_name", null ,newEntryRow);
                                }
                            }
                            //IMO
                            if(rowData.containsKey("imono")){
                                String imono = rowData.getString("imono");
                                if(imono != null && !imono.equals("{}") && !imono.equals("")){
                                    model.setValue("yem_imono",imono,newEntryRow);
                                }else {
                                    model.setValue("yem_imono", null ,newEntryRow);
                                }
                            }

                            //MMSI
                            if(rowData.containsKey("mmsi")){
                                String mmsi = rowData.getString("mmsi");
                                if(mmsi != null && !mmsi.equals("{}") && !mmsi.equals("")){
                                    model.setValue("yem_mmsi",mmsi,newEntryRow);
                                }else {
                                    model.setValue("yem_mmsi", null ,newEntryRow);
                                }
                            }
                        }

                        view.showSuccessNotification("搜索成功");
                    } else {
                        // An empty result array also clears the grid, so rows from an earlier
                        // search do not stay on screen beside the nothing-found tip.
                        model.deleteEntryData("yem_entryentity");
                        view.showTipNotification("未搜索到任何数据");
                    }
                }
            }
        }
        catch (Exception e){
            // Any exception from the request or the parsing ends up here and its message is shown
            // as an error; rows already written before the failure stay in the grid.
            view.showErrorNotification(e.getMessage());
            return;
        }


    }


    /**
     * 查询结果推荐词汇表获取
     *
     * @param searchText
     */
    public List<String> SearchList(String searchText) {
        //查询出的结果放到List中
        Map<String, String> searchMap = new HashMap<>();
        //查询条件
        QFilter filter = new QFilter("yem_entryentity.yem_partnumber", "like", "%" + searchText + "%");
        //要查询的字段
        DynamicObjectCollection collection = QueryServiceHelper.query("yem_em_assatlasdet", "id,yem_entryentity.yem_partnumber,yem_entryentity.yem_partname", new QFilter[]{filter});
        for (DynamicObject obj : collection) {
            // Keying by header id keeps one part number per yem_em_assatlasdet record: if a record
            // has two matching entry rows, the one read last replaces the first.
            searchMap.put(obj.get("id").toString() ,obj.get("yem_entryentity.yem_partnumber").toString());
        }
        // The list is built from HashMap values, so its order follows no sort.
        return new ArrayList<>(searchMap.values());
    }

    /**
     * 初始化表单数据
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object shipname = showParameter.getCustomParam("shipname");
        // Without a non-empty shipname custom param, no lookup runs and the search box stays
        // editable.
        if (shipname != null && !shipname.equals("")) {
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            String yem_shipname=(String)shipname;
            // Only the part from the last "[" onward is cut, and the result is then trimmed: "SAN
            // FERNANDO [X]" becomes "SAN FERNANDO", and "A [x] [y]" becomes "A [x]".
            if (yem_shipname.contains("[") && yem_shipname.contains("]")) {
                int index = yem_shipname.lastIndexOf("[");
                yem_shipname = yem_shipname.substring(0,index);
            }
            yem_shipname=yem_shipname.trim();
            Search search = this.getControl("yem_searchap");
            search.setSearchKey(yem_shipname);
            // The box is disabled after its text is set, so the user sees the name that was
            // searched but cannot start another search from this form.
            this.getView().setEnable(false, new String[]{"yem_searchap"});
            getQueryShipInfo(yem_shipname, view, model);
        }
    }

    /**
     * Double-clicking a row whose MMSI is null or empty only shows a tip and keeps the form open;
     * otherwise the MMSI is handed to the parent as a String before the form closes.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String key = entryGrid.getKey();
        if(key.equals("yem_entryentity")){
            //获取选中行
            int row = evt.getRow();
            //获取MMSI
            String yem_mmsi = (String) this.getModel().getValue("yem_mmsi", row);
            if ( yem_mmsi == null || yem_mmsi.isEmpty()) {
                this.getView().showTipNotification("请选择有效的行数");
                return;
            }

            //把数据返回给上一级界面
            this.getView().returnDataToParent(yem_mmsi);
            this.getView().close();
        }
    }
}
