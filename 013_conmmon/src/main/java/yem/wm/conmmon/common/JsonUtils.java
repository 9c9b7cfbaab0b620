/*
 * Builds a new business bill as a DynamicObject from incoming JSON, following a mapping
 * configuration read from a yem_ca_billlogon record. That record's containers describe the header,
 * entry collections and nested detail collections, and each container has field mappings giving
 * the JSON key, target field, conversion type and default values. jsonToData fills the bill in two
 * passes. The first copies fixed defaults or JSON values into new rows and records each entry
 * row's index in a map that later child containers use to attach detail rows; the second
 * overwrites fields that carry a model default with values from DyDataUtils. Header and detail
 * values come from the json argument while entry rows come from preDecHeadVo, and failures are
 * recorded through CusLog.
 */
package yem.wm.conmmon.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.StringUtils;

/**
 * Holder of static helpers only; all working state of a conversion lives in local variables of
 * jsonToData, so separate calls share no data.
 */
public class JsonUtils {


    /**
     * Returns the new bill of type entityName, or null if any step throws; when yem_ca_billlogon_s
     * is null or empty it returns the new bill with nothing mapped. entryId is used only as the
     * bill number in log records. Container order in the configuration matters: a child container
     * finds its parent's rows only if the parent container was processed earlier in the same loop.
     */
    public static DynamicObject jsonToData(String json, String entityName, DynamicObject[] yem_ca_billlogon_s,String entryId, JSONObject preDecHeadVo) {
        DynamicObject bill = null;
        try {
            JSONObject data = JSONObject.parseObject(json);
            bill = BusinessDataServiceHelper.newDynamicObject(entityName);
            if (null != yem_ca_billlogon_s && yem_ca_billlogon_s.length >0){
                DynamicObject yem_ca_billlogon =yem_ca_billlogon_s[0];
                // Only the primary key of the first array element is used; the record is loaded
                // again from yem_ca_billlogon before its containers are read, and any further
                // elements are ignored.
                yem_ca_billlogon =  BusinessDataServiceHelper.loadSingle(yem_ca_billlogon.getPkValue(), "yem_ca_billlogon");
                DynamicObjectCollection yemCaGwdjzcStrqbs = yem_ca_billlogon.getDynamicObjectCollection("yem_ca_gwdjzc_strqbs");
                if (null != yemCaGwdjzcStrqbs && yemCaGwdjzcStrqbs.size()>0){
                    // Maps an entry collection id to the list of row indices the first pass added
                    // to that collection; child containers read it to know which parent rows to
                    // attach detail rows to.
                    Map entry_map=new HashMap<>();
                    for (int i=0;i<yemCaGwdjzcStrqbs.size();i++){
                        DynamicObject yem_entitycontainer = yemCaGwdjzcStrqbs.get(i);
                        String yem_entitytype = yem_entitycontainer.getString("yem_entitytype");
                        String yem_entityformid = yem_entitycontainer.getString("yem_entityformid");
                        String yem_parentcontainer = yem_entitycontainer.getString("yem_parentcontainer");
                        String yem_jsonformid = yem_entitycontainer.getString("yem_jsonformid");
                        boolean yem_issubentry = yem_entitycontainer.getBoolean("yem_issubentry");
                        String yem_entryformid = yem_entitycontainer.getString("yem_entryformid");
                        // These two flags matter only for entry containers without a parent: the
                        // first takes rows from a member nested under yem_entryformid, the second
                        // flattens a two-level nesting into one list of rows.
                        Boolean yem_FXMLTOJSON = yem_entitycontainer.getBoolean("yem_XMLTOJSON");
                        Boolean yem_checkentryformid = yem_entitycontainer.getBoolean("yem_checkentryformid");
                        String yem_jsonformid1 = yem_entitycontainer.getString("yem_jsonformid1");
                        String yem_entryformid1 = yem_entitycontainer.getString("yem_entryformid1");
                        DynamicObjectCollection yemCaGwdjzcStzdjh = yem_entitycontainer.getDynamicObjectCollection("yem_ca_gwdjzc_stzdjh");
                        // A container with no field mappings is skipped entirely, in this pass and
                        // in the second pass.
                        if(null != yemCaGwdjzcStzdjh && yemCaGwdjzcStzdjh.size()>0){
                            if("A".equals(yem_entitytype)){//头表
                                // Header values come from the object stored as text under
                                // yem_jsonformid in the json argument. If that key is missing,
                                // headData is null and the first field without a default throws,
                                // which ends in the catch with a null result.
                                JSONObject headData= JSONObject.parseObject(data.getString(yem_jsonformid));
                                for(int j=0;j<yemCaGwdjzcStzdjh.size();j++){
                                    DynamicObject yem_entityfieldcol = yemCaGwdjzcStzdjh.get(j);
                                    String  yem_erpfiledformid = yem_entityfieldcol.getString("yem_erpfiledformid");
                                    String  yem_filedtype = yem_entityfieldcol.getString("yem_filedtype");
                                    String  yem_jsonfieldid = yem_entityfieldcol.getString("yem_jsonfieldid");
                                    String  yem_defaultvalue = yem_entityfieldcol.getString("yem_defaultvalue");
                                    String  yem_modledefaultvalue = yem_entityfieldcol.getString("yem_modledefaultvalue");
                                    String  yem_identifierbasic = yem_entityfieldcol.getString("yem_identifierbasic");
                                    String  yem_filedtypename = yem_entityfieldcol.getString("yem_filedtypename");
                                    String  val = "";
                                    // A non-empty fixed default wins over the JSON value. A JSON
                                    // id that is set but absent from headData writes a failure log
                                    // yet does not stop the conversion; the field is then
                                    // converted from an empty string.
                                    if(StringUtils.isNotEmpty(yem_defaultvalue)){
                                        val = yem_defaultvalue;
                                    }else if(headData.containsKey(yem_jsonfieldid)){
                                        val = headData.getString(yem_jsonfieldid);
                                    }else if (StringUtils.isNotEmpty(yem_jsonfieldid)){
                                        String description="当前Json中不存在"+yem_jsonfieldid+"标识，请修改后重试！";
                                        CusLog(false,description,entryId,headData);
                                    }
                                    if("basedata".equals(yem_filedtype)){
                                        // An empty value skips the lookup and sets the field to
                                        // null, because getObjDynamicObject returns null when
                                        // filterVal is empty.
                                        bill.set(yem_erpfiledformid,getObjDynamicObject(yem_filedtypename,yem_identifierbasic,val));
                                    }else if("datetime".equals(yem_filedtype)||"date".equals(yem_filedtype)){
                                         // Date forms are told apart by their characters, and
                                         // order matters. A value containing "-" goes to the
                                         // day-only pattern unless it has a time part that matches
                                         // the full "yyyy-MM-dd HH:mm:ss" pattern, which has its
                                         // own branch. A value that matches no branch leaves the
                                         // field unset.
                                         if( StringUtils.isNotEmpty(val) && val.indexOf("-")!=-1 && (val.indexOf(":")==-1 || !CheckFormat(val)) ){
                                            bill.set(yem_erpfiledformid, DateUtils.formatDate(val,"yyyy-MM-dd"));
                                        }else if(StringUtils.isNotEmpty(val)  && val.indexOf("-")==-1 && (!val.contains("AM") && !val.contains("PM"))){
                                            bill.set(yem_erpfiledformid, DateUtils.formatDate(val,"yyyyMMdd"));
                                        }else if(StringUtils.isNotEmpty(val) && CheckFormat(val)){
                                            bill.set(yem_erpfiledformid, DateUtils.formatDate(val,"yyyy-MM-dd HH:mm:ss"));
                                        }else if(StringUtils.isNotEmpty(val) && ( val.indexOf(",")!=-1 && (val.contains("AM") || val.contains("PM")))){
                                            bill.set(yem_erpfiledformid, DateUtils.formatDateLocale(val,"MMM dd, yyyy hh:mm:ss a"));
                                        }
                                    }else if("number".equals(yem_filedtype)){
                                        // Number fields pass the raw string to
                                        // BigDecimalUtils.toBigDecimal, an empty string included.
                                        bill.set(yem_erpfiledformid,BigDecimalUtils.toBigDecimal(val));
                                    }
                                    else{
                                        bill.set(yem_erpfiledformid,val);
                                    }
                                    // When one of these system fields is mapped, it is overwritten
                                    // after the mapped value is set, so auditor, modifier and
                                    // creator end up as the current user and auditdate as the
                                    // current time, whatever the JSON held.
                                    if( "auditor".equals(yem_erpfiledformid) ){
                                        bill.set(yem_erpfiledformid,CommonUtils.getCurrentUser());
                                    }
                                    if( "auditdate".equals(yem_erpfiledformid) ){
                                        bill.set(yem_erpfiledformid,new Date());
                                    }
                                    if( "modifier".equals(yem_erpfiledformid) ){
                                        bill.set(yem_erpfiledformid,CommonUtils.getCurrentUser());
                                    }
                                    if("creator".equals(yem_erpfiledformid)){
                                        bill.set(yem_erpfiledformid,CommonUtils.getCurrentUser());
                                    }
                                }

                            }else if(StringUtils.isNotEmpty(yem_parentcontainer)){//参数化的父容器
                                // Both ids stay empty when no container's yem_entityformid matches
                                // yem_parentcontainer; when several match, the last one in the
                                // list wins.
                                String yem_entityformid_p="";
                                String yem_jsonformid_p="";
                                for (int k=0;k<yemCaGwdjzcStrqbs.size();k++){
                                    DynamicObject yem_entitycontainer_l = yemCaGwdjzcStrqbs.get(k);
                                    String yem_entityformid_l = yem_entitycontainer_l.getString("yem_entityformid");
                                    String yem_jsonformid_l = yem_entitycontainer_l.getString("yem_jsonformid");
                                    if(StringUtils.isNotEmpty(yem_parentcontainer) && StringUtils.isNotEmpty(yem_entityformid_l) && yem_parentcontainer.equals(yem_entityformid_l)){
                                        yem_entityformid_p=yem_entityformid_l;
                                        yem_jsonformid_p=yem_jsonformid_l;
                                    }
                                }

                                DynamicObjectCollection entry_s = bill.getDynamicObjectCollection(yem_entityformid_p);
                                // This branch runs only if the parent container's rows were
                                // recorded earlier in this loop, so a child configured before its
                                // parent adds no detail rows.
                                if (entry_map.containsKey(yem_entityformid_p)) {
                                    List index_s=(List) entry_map.get(yem_entityformid_p);
                                    for (int k =0;k<index_s.size();k++) {
                                        // k walks the recorded indices and also selects the k-th
                                        // element of the parent JSON array below, so the n-th
                                        // recorded parent row pairs with the n-th JSON element;
                                        // with recorded indices [0, 1], k = 1 fills row 1 from
                                        // element 1.
                                        int index = new Integer(index_s.get(k).toString());
                                        DynamicObject entry=entry_s.get(index);
                                        DynamicObjectCollection detail_s = entry.getDynamicObjectCollection(yem_entityformid);
                                        JSONArray detailData_s = new JSONArray();
                                        // For a sub-entry, details come from the array under
                                        // yem_jsonformid inside the matching parent element of the
                                        // json argument. Otherwise the parent's whole JSON text
                                        // becomes a single element, so every recorded parent row
                                        // gets one detail row built from that same text.
                                        if( yem_issubentry ){
                                            JSONArray entryData_s_temp= data.getJSONArray(yem_jsonformid_p) ;
                                            JSONObject entryData = entryData_s_temp.getJSONObject(k);
                                            detailData_s = entryData.getJSONArray(yem_jsonformid);
                                        }else{
                                            List<Object> list = new ArrayList<>();
                                            list.add(data.getString(yem_jsonformid_p));
                                            detailData_s = new JSONArray(list);
                                        }
                                        // Null when the parent element has no yem_jsonformid
                                        // array; that parent row then gets no detail rows.
                                        if(detailData_s!=null){
                                            for (int m=0;m<detailData_s.size();m++){
                                                JSONObject detailData = detailData_s.getJSONObject(m);
                                                // One detail row is added per JSON element, before
                                                // its fields are filled.
                                                DynamicObject detail = detail_s.addNew();
                                                for (int j=0;j<yemCaGwdjzcStzdjh.size();j++){
                                                    DynamicObject yem_entityfieldcol = yemCaGwdjzcStzdjh.get(j);
                                                    String  yem_erpfiledformid = yem_entityfieldcol.getString("yem_erpfiledformid");
                                                    String  yem_filedtype = yem_entityfieldcol.getString("yem_filedtype");
                                                    String  yem_jsonfieldid = yem_entityfieldcol.getString("yem_jsonfieldid");
                                                    String  yem_defaultvalue = yem_entityfieldcol.getString("yem_defaultvalue");
                                                    String  yem_modledefaultvalue = yem_entityfieldcol.getString("yem_modledefaultvalue");
                                                    String  yem_identifierbasic = yem_entityfieldcol.getString("yem_identifierbasic");
                                                    String  yem_filedtypename = yem_entityfieldcol.getString("yem_filedtypename");
                                                    String  val = "";

                                                    // Unlike the header, a missing JSON key here is not
                                                    // logged; the field is silently converted from an
                                                    // empty string.
                                                    if(StringUtils.isNotEmpty(yem_defaultvalue)){
                                                        val =yem_defaultvalue;
                                                    }else if(detailData.containsKey(yem_jsonfieldid)){
                                                        val =detailData.getString(yem_jsonfieldid);
                                                    }

                                                    if("basedata".equals(yem_filedtype)){
                                                        detail.set(yem_erpfiledformid,getObjDynamicObject(yem_filedtypename,yem_identifierbasic,val));
                                                    }else if("datetime".equals(yem_filedtype)||"date".equals(yem_filedtype)){
                                                         // Same date dispatch as the header: dashed day,
                                                         // compact yyyyMMdd, full timestamp, then the
                                                         // comma-and-AM/PM form; an empty value leaves the
                                                         // field unset.
                                                         if( StringUtils.isNotEmpty(val) && val.indexOf("-")!=-1 && (val.indexOf(":")==-1 || !CheckFormat(val)) ){
                                                            detail.set(yem_erpfiledformid, DateUtils.formatDate(val,"yyyy-MM-dd"));
                                                        }else if(StringUtils.isNotEmpty(val)  && val.indexOf("-")==-1 && (!val.contains("AM") && !val.contains("PM"))){
                                                            detail.set(yem_erpfiledformid, DateUtils.formatDate(val,"yyyyMMdd"));
                                                        }else if(StringUtils.isNotEmpty(val) && CheckFormat(val)){
                                                            detail.set(yem_erpfiledformid, DateUtils.formatDate(val,"yyyy-MM-dd HH:mm:ss"));
                                                        }else if(StringUtils.isNotEmpty(val) && ( val.indexOf(",")!=-1 && (val.contains("AM") || val.contains("PM")))){
                                                            detail.set(yem_erpfiledformid, DateUtils.formatDateLocale(val,"MMM dd, yyyy hh:mm:ss a"));
                                                        }
                                                    }else if("number".equals(yem_filedtype)){
                                                        detail.set(yem_erpfiledformid,BigDecimalUtils.toBigDecimal(val));
                                                    }
                                                    else{
                                                        detail.set(yem_erpfiledformid,val);
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }

                            }else{//主表容器
                                DynamicObjectCollection entry_s = bill.getDynamicObjectCollection(yem_entityformid);
                                // Entry rows are built only when yem_jsonformid is set; otherwise
                                // this container adds nothing and records no indices.
                                if( StringUtils.isNotEmpty(yem_jsonformid) && StringUtils.isNotEmpty(yem_jsonformid)){
                                    JSONArray entryData_s = new JSONArray();
                                    if(yem_FXMLTOJSON){//将xml转JSON格式
                                        // The object stored as text under yem_entryformid in
                                        // preDecHeadVo is read first; its yem_jsonformid member
                                        // yields one row if it is an object, or one row per
                                        // element if it is an array. If either key is absent, this
                                        // step yields no rows.
                                        JSONObject jsonObject = JSONObject.parseObject( preDecHeadVo.getString(yem_entryformid));
                                        if(jsonObject!=null){
                                            if(jsonObject.containsKey(yem_jsonformid)){
                                                if( jsonObject.get(yem_jsonformid) instanceof JSONObject){
                                                    JSONObject entryData = null;
                                                    entryData= JSONObject.parseObject( JSONObject.parseObject( preDecHeadVo.getString(yem_entryformid)).getString(yem_jsonformid)) ;
                                                    entryData_s.add(entryData);
                                                }
                                                if( jsonObject.get(yem_jsonformid) instanceof JSONArray){
                                                    entryData_s= StringToJSONArray(JSONObject.parseObject( preDecHeadVo.getString(yem_entryformid)).getString(yem_jsonformid) ) ;
                                                }
                                            }
                                        }
                                    }else{
                                        // Rows come from the yem_jsonformid member of
                                        // preDecHeadVo; a missing key, or text that is neither a
                                        // JSON object nor an array, gives an empty list.
                                        entryData_s= StringToJSONArray(preDecHeadVo.getString(yem_jsonformid)) ;
                                    }
                                    // Replaces the rows with a flattened list: each element of the
                                    // yem_entryformid1 member is opened at yem_jsonformid, and its
                                    // yem_jsonformid1 member contributes one row if it is an
                                    // object or each element if it is an array. With two outer
                                    // elements each holding an array of three, six rows result. If
                                    // yem_entryformid1 is absent, the rows from the step above
                                    // stay.
                                    if(yem_checkentryformid){
                                        List<Object> list_s = new ArrayList<>();
                                        JSONObject jsonObject = JSONObject.parseObject( preDecHeadVo.getString(yem_entryformid));
                                        if(jsonObject!=null) {
                                            if (jsonObject.containsKey(yem_entryformid1)) {
                                                // entryData_s temporarily holds the outer elements
                                                // while list_s collects the inner rows; list_s
                                                // replaces it after the loop.
                                                entryData_s= StringToJSONArray(jsonObject.get(yem_entryformid1));
                                                for(int k =0;k<entryData_s.size();k++){
                                                    JSONObject jsonObject1 =  JSONObject.parseObject( entryData_s.getJSONObject(k).getString(yem_jsonformid));
                                                    if(jsonObject1!=null) {
                                                        if (jsonObject1.containsKey(yem_jsonformid1)) {
                                                            if ( jsonObject1.get(yem_jsonformid1) instanceof JSONObject) {
                                                                list_s.add(JSONObject.parseObject( entryData_s.getJSONObject(k).getString(yem_jsonformid)).get(yem_jsonformid1));
                                                            }
                                                            if ( jsonObject1.get(yem_jsonformid1) instanceof JSONArray) {
                                                                JSONArray josnarry1 = (JSONArray)JSONObject.parseObject( entryData_s.getJSONObject(k).getString(yem_jsonformid)).get(yem_jsonformid1);
                                                                for (int n = 0;n<josnarry1.size();n++){
                                                                    list_s.add(josnarry1.getJSONObject(n));
                                                                }

                                                            }
                                                        }
                                                    }

                                                }
                                                entryData_s = new JSONArray(list_s);
                                            }
                                        }
                                    }
                                    if(entryData_s!=null ){
                                        for (int k = 0;k<entryData_s.size();k++){
                                            JSONObject entryData = entryData_s.getJSONObject(k) ;
                                            // Each JSON element becomes one new row in the
                                            // collection named by yem_entityformid.
                                            DynamicObject entry = entry_s.addNew();
                                            for (int j=0;j<yemCaGwdjzcStzdjh.size();j++){
                                                DynamicObject yem_entityfieldcol = yemCaGwdjzcStzdjh.get(j);
                                                String  yem_erpfiledformid = yem_entityfieldcol.getString("yem_erpfiledformid");
                                                String  yem_filedtype = yem_entityfieldcol.getString("yem_filedtype");
                                                String  yem_jsonfieldid = yem_entityfieldcol.getString("yem_jsonfieldid");
                                                String  yem_defaultvalue = yem_entityfieldcol.getString("yem_defaultvalue");
                                                String  yem_modledefaultvalue = yem_entityfieldcol.getString("yem_modledefaultvalue");
                                                String  yem_identifierbasic = yem_entityfieldcol.getString("yem_identifierbasic");
                                                String  yem_filedtypename = yem_entityfieldcol.getString("yem_filedtypename");
                                                String  val = "";
                                                // Same precedence as detail rows: a fixed default
                                                // wins, otherwise the JSON value, and a missing key
                                                // silently gives an empty string.
                                                if(StringUtils.isNotEmpty(yem_defaultvalue)){
                                                    val =yem_defaultvalue;
                                                }else if(entryData.containsKey(yem_jsonfieldid)){
                                                    val =entryData.getString(yem_jsonfieldid);
                                                }

                                                if("basedata".equals(yem_filedtype)){
                                                    entry.set(yem_erpfiledformid,getObjDynamicObject(yem_filedtypename,yem_identifierbasic,val));
                                                }else if("datetime".equals(yem_filedtype)||"date".equals(yem_filedtype)){
                                                    // Same date dispatch as the header and detail rows.
                                                    if( StringUtils.isNotEmpty(val) && val.indexOf("-")!=-1 && (val.indexOf(":")==-1 || !CheckFormat(val)) ){
                                                        entry.set(yem_erpfiledformid, DateUtils.formatDate(val,"yyyy-MM-dd"));
                                                    }else if(StringUtils.isNotEmpty(val)  && val.indexOf("-")==-1 && (!val.contains("AM") && !val.contains("PM"))){
                                                        entry.set(yem_erpfiledformid, DateUtils.formatDate(val,"yyyyMMdd"));
                                                    }else if(StringUtils.isNotEmpty(val) && CheckFormat(val)){
                                                        entry.set(yem_erpfiledformid, DateUtils.formatDate(val,"yyyy-MM-dd HH:mm:ss"));
                                                    }else if(StringUtils.isNotEmpty(val) && ( val.indexOf(",")!=-1 && (val.contains("AM") || val.contains("PM")))){
                                                        entry.set(yem_erpfiledformid, DateUtils.formatDateLocale(val,"MMM dd, yyyy hh:mm:ss a"));
                                                    }
                                                }else if("number".equals(yem_filedtype)){
                                                    entry.set(yem_erpfiledformid,BigDecimalUtils.toBigDecimal(val));
                                                }
                                                else{
                                                    entry.set(yem_erpfiledformid,val);
                                                }

                                            }
                                            // The new row is the last in the collection, so its
                                            // index is size minus one. When several containers
                                            // target the same collection id, their indices append
                                            // to one list, which child containers then walk in
                                            // that order.
                                            if (entry_map.containsKey(yem_entityformid)) {
                                                List index_s = (List) entry_map.get(yem_entityformid);
                                               index_s.add(entry_s.size() - 1);
                                               entry_map.put(yem_entityformid,index_s);
                                           } else {
                                                List index_s = new ArrayList<>();
                                                index_s.add(entry_s.size() - 1);
                                                entry_map.put(yem_entityformid,index_s);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The second pass runs only after every container has added its rows, so model
                    // defaults are applied to the finished bill and overwrite whatever the first
                    // pass put in those fields. It covers every row of each collection, not only
                    // rows recorded in entry_map.
                    for (int i=0;i<yemCaGwdjzcStrqbs.size();i++){
                        DynamicObject yem_entitycontainer = yemCaGwdjzcStrqbs.get(i);
                        DynamicObjectCollection yem_entityfieldcol_s = yem_entitycontainer.getDynamicObjectCollection("yem_ca_gwdjzc_stzdjh");
                        String yem_entitytype = yem_entitycontainer.getString("yem_entitytype");
                        String yem_entityformid = yem_entitycontainer.getString("yem_entityformid");
                        if(null != yem_entityfieldcol_s && yem_entityfieldcol_s.size()>0){
                            if("A".equals(yem_entitytype)){//头表
                                for(int j=0;j<yem_entityfieldcol_s.size();j++){
                                    DynamicObject yem_entityfieldcol = yem_entityfieldcol_s.get(j);
                                    String  yem_erpfiledformid = yem_entityfieldcol.getString("yem_erpfiledformid");
                                    String  yem_jsonfieldid = yem_entityfieldcol.getString("yem_jsonfieldid");
                                    String  yem_modledefaultvalue = yem_entityfieldcol.getString("yem_modledefaultvalue");
                                    if(StringUtils.isNotEmpty(yem_modledefaultvalue)){
                                        // The result of DyDataUtils.getDyData, given the whole
                                        // bill, the model default and the mapping's JSON id,
                                        // replaces the header field.
                                        bill.set(yem_erpfiledformid, DyDataUtils.getDyData(bill,yem_modledefaultvalue,yem_jsonfieldid));
                                    }
                                }
                            }else{
                                String yem_parentcontainer = yem_entitycontainer.getString("yem_parentcontainer");
                                if(StringUtils.isNotEmpty(yem_parentcontainer)){//参数化的父容器
                                    //当前明细找上级
                                    String yem_entityformid_p="";
                                    // Finds the parent collection id the same way as the first
                                    // pass; if nothing matches, it stays empty.
                                    for (int k=0;k<yemCaGwdjzcStrqbs.size();k++){
                                        DynamicObject yem_entitycontainer_l = yemCaGwdjzcStrqbs.get(k);
                                        String yem_entityformid_l = yem_entitycontainer_l.getString("yem_entityformid");
                                        if(StringUtils.isNotEmpty(yem_parentcontainer) && StringUtils.isNotEmpty(yem_entityformid_l) && yem_parentcontainer.equals(yem_entityformid_l)){
                                            yem_entityformid_p=yem_entityformid_l;
                                        }
                                    }
                                    DynamicObjectCollection entry_s = bill.getDynamicObjectCollection(yem_entityformid_p);
                                    // Every detail row under every parent row is updated,
                                    // including detail rows added by other containers that share
                                    // this collection id.
                                    for (int n=0;n<entry_s.size();n++){
                                        DynamicObject entry = entry_s.get(n);
                                        DynamicObjectCollection detail_s = entry.getDynamicObjectCollection(yem_entityformid);
                                        for (int m=0;m<detail_s.size();m++){
                                            DynamicObject detail = detail_s.get(m);
                                            for(int j=0;j<yem_entityfieldcol_s.size();j++){
                                                DynamicObject yem_entityfieldcol = yem_entityfieldcol_s.get(j);
                                                String  yem_erpfiledformid = yem_entityfieldcol.getString("yem_erpfiledformid");
                                                String  yem_jsonfieldid = yem_entityfieldcol.getString("yem_jsonfieldid");
                                                String  yem_modledefaultvalue = yem_entityfieldcol.getString("yem_modledefaultvalue");
                                                if(StringUtils.isNotEmpty(yem_modledefaultvalue)){
                                                    // getDyDataEntry receives the detail row itself
                                                    // rather than the bill, so the value is worked out
                                                    // per row.
                                                    detail.set(yem_erpfiledformid, DyDataUtils.getDyDataEntry(detail,yem_modledefaultvalue,yem_jsonfieldid));
                                                }
                                            }
                                        }
                                    }

                                }else{//主表容器
                                    DynamicObjectCollection entry_s = bill.getDynamicObjectCollection(yem_entityformid);
                                    // Every row of the entry collection is updated, whichever
                                    // container added it in the first pass.
                                    for (int m=0;m<entry_s.size();m++){
                                        DynamicObject entry = entry_s.get(m);
                                        for(int j=0;j<yem_entityfieldcol_s.size();j++){
                                            DynamicObject yem_entityfieldcol = yem_entityfieldcol_s.get(j);
                                            String  yem_erpfiledformid = yem_entityfieldcol.getString("yem_erpfiledformid");
                                            String  yem_jsonfieldid = yem_entityfieldcol.getString("yem_jsonfieldid");
                                            String  yem_modledefaultvalue = yem_entityfieldcol.getString("yem_modledefaultvalue");
                                            if(StringUtils.isNotEmpty(yem_modledefaultvalue)){
                                                entry.set(yem_erpfiledformid, DyDataUtils.getDyDataEntry(entry,yem_modledefaultvalue,yem_jsonfieldid));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a null dereference caused by missing JSON keys, is logged
            // with its message and the parsed input, and the method then returns null, so callers
            // must check for null before using the bill.
            String description=e.getMessage();
            CusLog(false,description,entryId,JSONObject.parseObject(json));
            bill = null;
        }
        return bill;
    }

    /**
     * Looks up a basedata record of type yem_filedtypename whose field yem_identifierbasic equals
     * filterVal, loading only id, name and number; returns null without querying when the type
     * name or the value is empty.
     */
    public static DynamicObject getObjDynamicObject(String  yem_filedtypename,String  yem_identifierbasic,String  filterVal){
        DynamicObject obj=null;
        if(StringUtils.isNotEmpty(yem_filedtypename) && StringUtils.isNotEmpty(filterVal) ){
            QFilter filter = new QFilter(yem_identifierbasic, "=", filterVal);
            obj= BusinessDataServiceHelper.loadSingle(yem_filedtypename,"id,name,number",new QFilter[]{filter});
        }
        return obj;
    }
    /**
     * 接口日志
     */

    public static void CusLog(Boolean BollISSucces,String description,String billno,JSONObject jsonObj){
        // Packs the description, success flag and bill number into the map that
        // ApilogUtils.Createlog receives; the operation description, bill type label and the
        // AddCusDec action name are fixed, so every record from this class carries the same
        // labels.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("description", description);
        resultMap.put("result", BollISSucces);
        resultMap.put("billno", billno);
        String opdesc="将中国国际贸易单一窗口同步至单一窗口报关单";
        ApilogUtils.Createlog(resultMap, billno, "单一窗口报关单", opdesc, "AddCusDec", jsonObj);
    }

    /**
     * Returns true when SimpleDateFormat can parse the start of dateStr as yyyy-MM-dd HH:mm:ss.
     * Because the default formatter is lenient and parse(String) need not consume the whole text,
     * trailing characters such as milliseconds still pass, while a dashed value without a time
     * part fails. Every failure prints a stack trace to standard error.
     */
    public static boolean CheckFormat(String dateStr){
        boolean falg=false;
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
             formatter.parse(dateStr);
            falg=true;
        } catch (Exception e) {
           e.printStackTrace();
        }
        return falg;
    }

    /**
     * Normalises a value that is JSON text into a JSONArray: null, blank or non-JSON text gives an
     * empty array, object text gives a one-element array, and array text gives its elements.
     */
    public static JSONArray StringToJSONArray(Object obj){
        JSONArray josnarry = new JSONArray();

        if(obj == null){
            return josnarry;
        }
        if(isJsonObject(obj.toString())){
            // The original value is stored as given, so a String argument stays a String element
            // rather than a parsed JSONObject.
            josnarry.add(obj);
        }
        if(isJsonArray(obj.toString())){
            // Array text replaces the result with a new array rebuilt from its elements, each read
            // through getJSONObject.
            JSONArray josnarry1 =JSONArray.parseArray(obj.toString());
            List<Object> list = new ArrayList<>();
            for(int k=0;k<josnarry1.size();k++){
                 list.add(josnarry1.getJSONObject(k));
            }
            josnarry = new JSONArray(list);
        }
        return josnarry;
    }
    /**
     * Returns true when content is non-blank and fastjson parses it as an object without throwing;
     * parse errors are swallowed and reported as false.
     */
    public static boolean isJsonObject(String content) {
        if (StringUtils.isBlank(content)) {
            return false;
        }
        try {
            JSONObject.parseObject(content);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same test as isJsonObject, but for array text: blank content or a parse error gives false.
     */
    public static boolean isJsonArray(String content) {
        if (StringUtils.isBlank(content)) {
            return false;
        }
        StringUtils.isEmpty(content);
        try {
            JSONArray.parseArray(content);
            return true;
        } catch (Exception e) {
            return false;
        }

    }
}
