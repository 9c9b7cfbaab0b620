/*
 * Builds a side-by-side comparison of the field metadata of two entities, marking each field that
 * exists on only one side or whose data type differs. The first group is read locally for
 * yem_fentityobj1, or, when that filter is empty, fetched over HTTP from the system at yem_url for
 * yem_fentityobj. The second group is always read locally for yem_fentityobj. Both are indexed as
 * sub-entity key, then field number, then the record's properties. initApiInfo must run before any
 * remote fetch, and getFormFields must run before addData, because addData sizes each row from
 * fieldKeys.
 */
package yem.base.common.de.meta.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.HttpHelper;
import yem.base.common.utils.TokenUtil;
import yem.base.common.utils.YEM;

@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
public class MetaCompareRptListPlugin extends AbstractReportListDataPlugin implements Plugin {

	// Filled once by getFormFields and then only read; addData relies on its size (23) for the row
	// length.
	private static final List<String> fieldKeys = new ArrayList<>();
	// Set by initApiInfo on each query and read by getRequestData; the two fields tie those calls
	// to the same query.
	private String domainContextUrl = "";
	private TokenUtil tokenUtil;

	// Synchronized so that concurrent first calls fill fieldKeys once; every call still returns a
	// fresh array of 23 string fields: 11 for group one, 11 for group two and yem_change.
	private static synchronized Field[] getFormFields() {
		if(fieldKeys.isEmpty()) {
			fieldKeys.add("yem_parent1");
			fieldKeys.add("yem_entity1");
			fieldKeys.add("yem_number1");
			fieldKeys.add("yem_fullnumber1");
			fieldKeys.add("yem_alias1");
			fieldKeys.add("yem_name1");
			fieldKeys.add("yem_fullname1");
			fieldKeys.add("yem_datatype1");
			fieldKeys.add("yem_aliastype1");
			fieldKeys.add("yem_datatype_key1");
			fieldKeys.add("yem_basedatakey1");
		
			fieldKeys.add("yem_parent2");
			fieldKeys.add("yem_entity2");
			fieldKeys.add("yem_number2");
			fieldKeys.add("yem_fullnumber2");
			fieldKeys.add("yem_alias2");
			fieldKeys.add("yem_name2");
			fieldKeys.add("yem_fullname2");
			fieldKeys.add("yem_datatype2");
			fieldKeys.add("yem_aliastype2");
			fieldKeys.add("yem_datatype_key2");
			fieldKeys.add("yem_basedatakey2");
		
			fieldKeys.add("yem_change");
		}
		
		List<Field> fields = new ArrayList<>();
		for(String key : fieldKeys) {
			fields.add(new Field(key, DataType.StringType));
		}
		return fields.toArray(new Field[0]);
    }

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object arg1) throws Throwable {
		FilterInfo filterInfo = reportQueryParam.getFilter();
		DynamicObject yem_fentityobj = filterInfo.getDynamicObject("yem_fentityobj");
		// An unselected entity becomes an empty key, for which getMaps returns an empty map, so
		// every field of the other side is reported as one-sided.
		String entityKey = yem_fentityobj == null?"":yem_fentityobj.getString("number");
		DynamicObject yem_fentityobj1 = filterInfo.getDynamicObject("yem_fentityobj1");
		String entityKey_s = yem_fentityobj1 == null?"":yem_fentityobj1.getString("number");
		boolean onlyChanged = filterInfo.getBoolean("yem_onlychanged");
		
		initApiInfo(filterInfo);

		// With no second local entity, group one comes from the remote system for the same
		// entityKey; otherwise both groups are local queries.
		Map<String, Map<String, Map<String, Object>>> allData1 = YEM.isEmpty(entityKey_s)?getMapsApi(entityKey):getMaps(entityKey_s);
		Map<String, Map<String, Map<String, Object>>> allData2 = getMaps(entityKey);
		
		// Must come before the loops below, since it fills fieldKeys, whose size addData uses.
		Field[] formFields = getFormFields();
		Collection<Object[]> collection = new ArrayList();
		
		for (String entityNumber : allData2.keySet()) {
			Map<String, Map<String, Object>> vMap2 = allData2.get(entityNumber);
			if(allData1.containsKey(entityNumber)) {
				Map<String, Map<String, Object>> vMap1 = allData1.get(entityNumber);
				Map<String, Object> map1;
				Map<String, Object> map2;				
				// Fields present in both groups become paired rows; fields only in group two get
				// change "A".
				for (String number : vMap2.keySet()) {
					map2 = vMap2.get(number);
					if(vMap1.containsKey(number)) {
						map1 = vMap1.get(number);
						addData(collection,map1,map2);
						// Removing matched fields leaves vMap1 holding only the fields unique to
						// group one, which the next loop emits with change "B".
						vMap1.remove(number);
					}else {
						addData(collection,null,map2);
					}
				}
				for (String number : vMap1.keySet()) {					
					map1 = vMap1.get(number);	
					addData(collection,map1,null);
				}
				// Dropping the handled sub-entity leaves allData1 with only sub-entities absent
				// from group two, which the loop below emits.
				allData1.remove(entityNumber);				
			}else {
				Map<String, Object> map2 = null;	
				for(String number: vMap2.keySet()) {
					map2 = vMap2.get(number);
					addData(collection,null,map2);
				}
			}	
		}
		
		for (String entityNumber : allData1.keySet()) {
			Map<String, Map<String, Object>> vMap1 = allData1.get(entityNumber);
			Map<String, Object> map1;
			for (String number : vMap1.keySet()) {					
				map1 = vMap1.get(number);	
				addData(collection,map1,null);
			}
		}
		
		DataSet dataSet = Algo.create(this.getClass().getName())
                .createDataSet(collection, new RowMeta(formFields));
		
		// The filter keeps only rows marked A, B or C.
		if(onlyChanged) {
			dataSet = dataSet.where("yem_change is not null and yem_change <> ''");
		}
		
        return dataSet;
	}
	
	// Writes 11 values from map1, 11 from map2 and a change code, reading "2"-suffixed keys in
	// both halves because both maps come from the same record layout; a null side yields empty
	// strings.
	private void addData(Collection<Object[]> collection,Map<String,Object> map1,Map<String,Object> map2) {
		int i = 0;
		Object[] row = new Object[fieldKeys.size()];
		row[i++] = map1 == null?"":map1.get("yem_parent2");
		row[i++] = map1 == null?"":map1.get("yem_entity2");
		row[i++] = map1 == null?"":map1.get("yem_number2");
		row[i++] = map1 == null?"":map1.get("yem_fullnumber2");
		row[i++] = map1 == null?"":map1.get("yem_alias2");
		row[i++] = map1 == null?"":map1.get("yem_name2");
		row[i++] = map1 == null?"":map1.get("yem_fullname2");
		row[i++] = map1 == null?"":map1.get("yem_datatype2");
		row[i++] = map1 == null?"":map1.get("yem_aliastype2");
		row[i++] = map1 == null?"":map1.get("yem_aliastype2");
		row[i++] = map1 == null?"":map1.get("yem_basedatakey2");
		
		row[i++] = map2 == null?"":map2.get("yem_parent2");
		row[i++] = map2 == null?"":map2.get("yem_entity2");
		row[i++] = map2 == null?"":map2.get("yem_number2");
		row[i++] = map2 == null?"":map2.get("yem_fullnumber2");
		row[i++] = map2 == null?"":map2.get("yem_alias2");
		row[i++] = map2 == null?"":map2.get("yem_name2");
		row[i++] = map2 == null?"":map2.get("yem_fullname2");
		row[i++] = map2 == null?"":map2.get("yem_datatype2");
		row[i++] = map2 == null?"":map2.get("yem_aliastype2");
		row[i++] = map2 == null?"":map2.get("yem_aliastype2");
		row[i++] = map2 == null?"":map2.get("yem_basedatakey2");
		
		String change = "";
		if(map1 == null) {
			change = "A"; //仅第二组有该字段
		}else if(map2 == null) {
			change = "B"; //仅第一组有该字段
		}else {
			// Matched fields whose yem_datatype2 values are equal keep an empty change code.
			if(!map1.get("yem_datatype2").equals(map2.get("yem_datatype2"))) {
				change = "C"; //字段类型变化
			}
		}
		
		row[i++] = change;
		collection.add(row);
	}
	
	// Maps sub-entity key to field number to all properties of the record, keeping query order; an
	// empty key gives an empty map.
	private Map<String, Map<String, Map<String, Object>>> getMaps(String entityKey) {
		Map<String, Map<String, Map<String, Object>>> allAata = new LinkedHashMap<>();
		if(YEM.isEmpty(entityKey))
			return allAata;
		
		DataSet dataSet1 = DataDictionaryRptListPlugin.queryDataBill(entityKey);
		DynamicObjectCollection dynamicObjects = ORM.create().toPlainDynamicObjectCollection(dataSet1);
		for (DynamicObject obj : dynamicObjects) {
			
			String number = (String) obj.get("yem_number2");
			String fullnumber = (String) obj.get("yem_fullnumber2");
			// The key is the full number before its last dot: "entry.qty" gives "entry", "a.b.c"
			// gives "a.b", and a number with no dot goes under "head".
			String entityNumber = "head";
			if(fullnumber.contains(".")) {
				entityNumber = YEM.substringBeforeLast(fullnumber, ".");
			}
			Map<String, Map<String, Object>> vMap = null;
			if(allAata.containsKey(entityNumber)) {
				vMap = allAata.get(entityNumber);
			}else {
				vMap = new LinkedHashMap<>();
			}
			
			Map<String,Object> map = new HashMap<>();
			DataEntityPropertyCollection properties = obj.getDynamicObjectType().getProperties();
			for (IDataEntityProperty property : properties) {
				String key = property.getName();
				map.put(key, obj.get(key));
			}
			// A repeated field number in the same sub-entity replaces the earlier entry.
			vMap.put(number, map);
			allAata.put(entityNumber, vMap);
			
		}
		return allAata;
	}
	
	// Builds the same nesting as getMaps from the JSON "data" array of the remote reply; an empty
	// reply gives an empty map, and any failure is printed and rethrown unchecked.
	private Map<String, Map<String, Map<String, Object>>> getMapsApi(String entityKey) {
		Map<String, Map<String, Map<String, Object>>> allAata = new LinkedHashMap<>();
		if(YEM.isEmpty(entityKey))
			return allAata;
		
		
		try {
			String requestData = getRequestData(entityKey);
			if(YEM.isNotEmpty(requestData)) {
				JSONObject data = JSONObject.parseObject(requestData);
				JSONArray dynamicObjects = data.getJSONArray("data");
				for (int i = 0; i < dynamicObjects.size(); i++) {
					JSONObject obj = dynamicObjects.getJSONObject(i);
					String number = (String) obj.get("yem_number2");
					String fullnumber = (String) obj.get("yem_fullnumber2");
					String entityNumber = "head";
					if(fullnumber.contains(".")) {
						entityNumber = YEM.substringBeforeLast(fullnumber, ".");
					}
					Map<String, Map<String, Object>> vMap = null;
					if(allAata.containsKey(entityNumber)) {
						vMap = allAata.get(entityNumber);
					}else {
						vMap = new LinkedHashMap<>();
					}
					
					Map<String,Object> map = new HashMap<>();
					for (String key : obj.keySet()) {
						map.put(key, obj.get(key));
					}
					vMap.put(number, map);
					allAata.put(entityNumber, vMap);
					
				}
			}
			return allAata;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
	}
	
	// POSTs {"billKey": entityKey} with an access_token header; it needs initApiInfo to have set
	// tokenUtil and domainContextUrl.
	private String getRequestData(String entityKey) throws Exception {
		Map<String, String> header = new HashMap<>();
		header.put("access_token", tokenUtil.getAccessToken());

		JSONObject param = new JSONObject();
		param.put("billKey", entityKey);;
		String url = domainContextUrl + "/kapi/app/yem_basiccore/BillDataGetApi"; //查询单据数据的api
		return HttpHelper.httpPost(url, header, param.toJSONString());
	}
	
	// Reads the connection settings from the report filter and builds a new TokenUtil for this
	// query.
	private void initApiInfo(FilterInfo filterInfo) {
		domainContextUrl = filterInfo.getString("yem_url");
		String appId = filterInfo.getString("yem_appid");
		String appSecuret = filterInfo.getString("yem_appsecuret");
		String tenantid = filterInfo.getString("yem_tenantid");
		String accountId = filterInfo.getString("yem_accountid");
		String user = filterInfo.getString("yem_user");
		String usertype = filterInfo.getString("yem_usertype");
		tokenUtil = new TokenUtil(domainContextUrl, appId, appSecuret, tenantid, accountId, user, usertype);
	}
}
