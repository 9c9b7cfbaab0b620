/*
 * Builds a business document from incoming JSON and saves it, driven by a field-mapping
 * configuration stored in a register record. jsonToData finds the register record whose form id
 * matches the entity name, then walks its entity containers in their configured order. Type A
 * fills header fields from the top-level JSON. Type B adds one entry row per element of a JSON
 * array. Type C adds sub-entry rows under each parent entry row. traversalAssignment fills each
 * row by converting values per configured field type, using getObjDynamicObject for base data and
 * CheckFormat to recognise date formats.
 */
package yem.wm.gs.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.StringUtils;
import yem.base.common.utils.YEM;
import yem.wm.conmmon.common.DateUtils;

public class JsonToDataUtils {
	/**
	 * Entity holding the per-form mapping configuration that jsonToData looks up by the target
	 * form number.
	 */
	static final String NewRegisterEntityName = "yem_gs_billogon";

	/**
	 * Returns null when no register record exists, when it has no containers, when a type C
	 * container has no resolvable parent, or when the save fails. elseJson is read only for the
	 * ship docking entity.
	 */
	public static DynamicObject jsonToData(String entityName, JSONObject realJson, JSONObject elseJson) {
		boolean isExist = false;// 是否存在，如果存在修改数据，走更新逻辑
		DynamicObject bill = null;

		// 获取动态实体
		bill = BusinessDataServiceHelper.newDynamicObject(entityName);

		// 先根据接口标识查询字段配置
		QFilter qFilter1 = new QFilter("yem_formid.number", "=", entityName);

		// This load fetches only a few fields to find the record id; the second load by primary
		// key brings the full record, including its nested container and field collections.
		DynamicObject registerObject = BusinessDataServiceHelper.loadSingle(NewRegisterEntityName,
				"id,billno,billstatus", new QFilter[] { qFilter1 });
		if (registerObject == null) {
			return null;
		} else {
			// 加载注册配置的完整数据
			registerObject = BusinessDataServiceHelper.loadSingle(registerObject.getPkValue(), NewRegisterEntityName);
		}

		// 获取主从实体
		DynamicObjectCollection yem_entitycontainer_s = registerObject.getDynamicObjectCollection("yem_entitycontainer");

		if (null == yem_entitycontainer_s || yem_entitycontainer_s.size() == 0) {
			return null;
		}
		// 对实体数据进行遍历赋值
		for (int i = 0; i < yem_entitycontainer_s.size(); i++) {
			DynamicObject yem_entitycontainer = yem_entitycontainer_s.get(i);
			String yem_entitytype = yem_entitycontainer.getString("yem_entitytype");// 实体类型
			String yem_entityformid = yem_entitycontainer.getString("yem_entityformid");// 实体编码
			String yem_parentcontainer = yem_entitycontainer.getString("yem_parentcontainer");// 父实体
			String yem_jsonformid = yem_entitycontainer.getString("yem_jsonformid");// 传入json的编码
			yem_entitycontainer.getString("yem_entryformid");// 分录实体编码
			DynamicObjectCollection yem_entityfieldcol_s = yem_entitycontainer.getDynamicObjectCollection("yem_entityfieldcol");// 业务数据行

			// A container with no configured field rows is skipped entirely, so it adds no entry
			// rows either.
			if (null != yem_entityfieldcol_s && yem_entityfieldcol_s.size() > 0) {

				// ----------------------------------对每个实体进行赋值----------------------------------
				// 表头字段赋值
				if ("A".equals(yem_entitytype)) {
					// Header fields read their keys directly from the top-level JSON object.
					JsonToDataUtils.traversalAssignment(yem_entityfieldcol_s, realJson, bill);
				} else if ("B".equals(yem_entitytype)) {
					// 子表赋值
					// 获取分录集合
					DynamicObjectCollection entryCollector = bill.getDynamicObjectCollection(yem_entityformid);
					// 往明细字段添加行
					if (!isExist) { // 单据不存在,将新增的行 添加到原来的集合
						// The container's JSON key names an array, and each element becomes one
						// new entry row; for example, 3 elements give 3 rows. If the array is
						// missing, no rows are added.
						JSONArray detailList = realJson.getJSONArray(yem_jsonformid);
						if (detailList != null) {
							for (int k = 0; k < detailList.size(); k++) {
								JSONObject entryData = detailList.getJSONObject(k);
								DynamicObject entry = entryCollector.addNew();

								JsonToDataUtils.traversalAssignment(yem_entityfieldcol_s, entryData, entry);
							}
						}
					} else if (isExist) {
						JSONArray detailList = realJson.getJSONArray(yem_jsonformid);
						if (detailList != null) {
							for (int k = 0; k < detailList.size(); k++) {
								JSONObject entryData = detailList.getJSONObject(k);
								DynamicObject dynamicObject = entryCollector.get(k);

								JsonToDataUtils.traversalAssignment(yem_entityfieldcol_s, entryData, dynamicObject);
							}
						}
					}
				} else if ("C".equals(yem_entitytype)) {

					// 子子表赋值

					// 获取到其父实体名称
					if (StringUtils.isEmpty(yem_parentcontainer)) {
						return null;
					}

					// Looks up which JSON key the parent container reads; if several containers
					// share the parent form id, the last match wins.
					String fatherJsonBS = null;
					for (DynamicObject yemEntitycontainer : yem_entitycontainer_s) {
						String yemEntityformid = yemEntitycontainer.getString("yem_entityformid");// 实体编码
						if (yemEntityformid.equals(yem_parentcontainer)) {
							fatherJsonBS = yemEntitycontainer.getString("yem_jsonformid");
						}
					}
					if (fatherJsonBS == null) {
						return null;
					}

					// 获得从上到下的父实体
					DynamicObjectCollection superiorContainer = bill.getDynamicObjectCollection(yem_parentcontainer);
					// index pairs the n-th parent entry row with the n-th element of the parent
					// JSON array. This relies on the parent's rows having been added from that
					// same array in the same order, so the parent container must be processed
					// before this one. Parent rows and array elements are expected to align one to
					// one.
					int index = 0;
					for (DynamicObject rowDynamic : superiorContainer) {
						DynamicObjectCollection subordinate = rowDynamic.getDynamicObjectCollection(yem_entityformid);
						if (!isExist) {
							JSONArray detailList = realJson.getJSONArray(fatherJsonBS);
							if (detailList != null && detailList.size() > 0) {
								JSONObject jsonObject = detailList.getJSONObject(index); // 对象
								JSONArray jsonArray = jsonObject.getJSONArray(yem_jsonformid); // 数组
								// A parent element without the child array simply yields no
								// sub-entry rows.
								if (jsonArray == null) {
									jsonArray = new JSONArray();
								}

								for (Object object : jsonArray) {
									JSONObject sonRowJsonObj = (JSONObject) object;
									DynamicObject entry = subordinate.addNew();
									JsonToDataUtils.traversalAssignment(yem_entityfieldcol_s, sonRowJsonObj, entry);
								}
							}
						} else if (isExist) {
							// 删除原有数据
							subordinate.clear();
							JSONArray detailList = realJson.getJSONArray(fatherJsonBS);
							if (detailList != null && detailList.size() > 0) {
								JSONObject jsonObject = detailList.getJSONObject(index); // 对象
								JSONArray jsonArray = jsonObject.getJSONArray(yem_jsonformid); // 数组

								for (Object object : jsonArray) {
									JSONObject sonRowJsonObj = (JSONObject) object;
									DynamicObject entry = subordinate.addNew();
									JsonToDataUtils.traversalAssignment(yem_entityfieldcol_s, sonRowJsonObj, entry);
								}
							}
						}
						index++;
					}
				}

			}
		}

		// 船舶靠泊单据补充 mmsi 及起止时间
		if (entityName.equals("yem_gs_shipdocking")) {
			// The three values are copied as strings taken from elseJson.
			String mmsi = elseJson.getString("mmsi");
			String begin = elseJson.getString("begin");
			String end = elseJson.getString("end");
			bill.set("yem_mmsi", mmsi);
			bill.set("yem_begin", begin);
			bill.set("yem_end", end);
		}

		// 保存
		OperationResult operationResult = OperationServiceHelper.executeOperate("save", entityName,
				new DynamicObject[] { bill }, OperateOption.create());
		boolean success = operationResult.isSuccess();
		if (!success) {
			return null;
		} else {
			return bill;
		}
	}

	/**
	 * For each configured field, chooses a value and writes it to the target object according to
	 * the field type. A field whose value is empty is mostly left unset. Base data is the
	 * exception: it is set to null because the lookup returns null. Org fields, and the auditor,
	 * creator and modifier fields, ignore the value altogether.
	 */
	public static void traversalAssignment(DynamicObjectCollection yem_entityfieldcol_s, JSONObject realJson,
			DynamicObject bill) {
		// 字段遍历赋值
		for (int j = 0; j < yem_entityfieldcol_s.size(); j++) {
			DynamicObject yem_entityfieldcol = yem_entityfieldcol_s.get(j);

			String yem_erpfiledformid = yem_entityfieldcol.getString("yem_erpfiledformid");// ERP字段标识
			String yem_filedtype = yem_entityfieldcol.getString("yem_filedtype");// ERP字段类型
			String yem_jsonfieldid = yem_entityfieldcol.getString("yem_jsonfieldid");// 传入json的key
			String yem_defaultvalue = yem_entityfieldcol.getString("yem_defaultvalue");
			String yem_identifierbasic = yem_entityfieldcol.getString("yem_identifierbasic");
			String yem_filedtypename = yem_entityfieldcol.getString("yem_filedtypename");

			String val = "";

			// A non-empty default takes precedence over the JSON value; for example, default "1"
			// with JSON "2" gives "1". If neither is present, val stays empty.
			if (StringUtils.isNotEmpty(yem_defaultvalue)) {
				val = yem_defaultvalue;
			} else if (realJson.containsKey(yem_jsonfieldid)) {
				val = realJson.getString(yem_jsonfieldid);
			}

			// 基础资料类型
			if ("basedata".equals(yem_filedtype)) {
				bill.set(yem_erpfiledformid,
						JsonToDataUtils.getObjDynamicObject(yem_filedtypename, yem_identifierbasic, val));
			} else if ("datetime".equals(yem_filedtype) || "date".equals(yem_filedtype)) {// 日期类型
				// 审核日期
				if (yem_erpfiledformid.equals("auditdate")) {
					// The audit date first gets the current time, and a parsable value from the
					// branches below then overwrites it.
					bill.set(yem_erpfiledformid, new Date());
				}
				// 时间赋值
				// 2013-07-10
				if (StringUtils.isNotEmpty(val) && val.indexOf("-") != -1 && (val.indexOf(":") == -1 || !CheckFormat(val))) {
					bill.set(yem_erpfiledformid, DateUtils.formatDate(val, "yyyy-MM-dd"));
				}
				// 20130710
				else if (StringUtils.isNotEmpty(val) && val.indexOf("-") == -1 && !val.contains("AM")
						&& !val.contains("PM")) {
					bill.set(yem_erpfiledformid, DateUtils.formatDate(val, "yyyyMMdd"));
				}
				// 2013-07-10 00:52:56
				else if (StringUtils.isNotEmpty(val) && CheckFormat(val)) {
					bill.set(yem_erpfiledformid, DateUtils.formatDate(val, "yyyy-MM-dd HH:mm:ss"));
				}
				// Jul 10, 2013 12:52:56 AM
				else if (StringUtils.isNotEmpty(val) && val.indexOf(",") != -1
						&& (val.contains("AM") || val.contains("PM"))) {
					bill.set(yem_erpfiledformid, DateUtils.formatDateLocale(val, "MMM dd, yyyy hh:mm:ss a"));
				}
			}
			// 数字--BigDecimal
			else if ("number".equals(yem_filedtype)) {
				if (StringUtils.isNotEmpty(val)) {
					// Empty numeric values leave the field unset rather than writing zero.
					bill.set(yem_erpfiledformid, BigDecimalUtils.toBigDecimal(val));
				}
			} else if ("org".equals(yem_filedtype)) {
				// The organisation always comes from the current session, whatever the JSON holds.
				bill.set(yem_erpfiledformid, YEM.getCurrentOrgId());
			} else if ("user".equals(yem_filedtype)) {
				// User-type fields with any other name are left unset.
				if ("auditor".equals(yem_erpfiledformid) || "creator".equals(yem_erpfiledformid)
						|| "modifier".equals(yem_erpfiledformid)) {
					bill.set(yem_erpfiledformid, YEM.getCurrentUserId());
				}
			} else {
				if (StringUtils.isNotEmpty(val)) {
					// 含空对象标记时置空
					if (val.contains("{}")) {
						bill.set(yem_erpfiledformid, null);
					} else {
						bill.set(yem_erpfiledformid, val);
					}
				}
			}
		}
	}

	/*
	 * 返回查询的基础资料
	 */
	public static DynamicObject getObjDynamicObject(String yem_filedtypename, String yem_identifierbasic,
			String filterVal) {
		DynamicObject obj = null;
		// Returns null without querying when either the entity name or the lookup value is empty.
		// Otherwise it loads the record whose field named by yem_identifierbasic equals the value,
		// with only id, name and number fields.
		if (StringUtils.isNotEmpty(yem_filedtypename) && StringUtils.isNotEmpty(filterVal)) {
			QFilter filter = new QFilter(yem_identifierbasic, "=", filterVal);
			obj = BusinessDataServiceHelper.loadSingle(yem_filedtypename, "id,name,number",
					new QFilter[] { filter });
		}
		return obj;
	}

	public static boolean CheckFormat(String value) {
		boolean falg = false;

		// 指定日期格式为 yyyy-MM-dd HH:mm:ss，注意区分大小写
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// DateFormat.parse reads from the start of the text and may ignore trailing characters, so
		// "2013-07-10 00:52:56.0" also passes. A parse failure prints the stack trace and returns
		// false.
		try {
			formatter.parse(value);
			falg = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return falg;
	}

}
