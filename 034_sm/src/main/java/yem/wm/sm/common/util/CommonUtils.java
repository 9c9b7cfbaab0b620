/*
 * Static helpers for kd.bos forms and bills: they read base data and org settings through the
 * service helpers, write or refresh form fields, narrow F7 selection lists, and copy attachments
 * from a source bill to a target bill. Currency lookups chain getExchangeRate to getExrateTable
 * and getSystemStatusCtrol, which climbs the org tree through getViewparent until it finds a cash
 * management initialization record. The attachment copiers read the source bill's exported
 * attachment list, upload each file again under a new path cleaned by replaceSpeChar and
 * replaceSpeSymbol, and insert a bos_attachment row pointing at the new file. User-dependent
 * helpers read the current RequestContext, and the only static data are the two symbol arrays used
 * for path cleanup.
 */
package yem.wm.sm.common.util;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.FileNameUtils;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.StringUtils;

/**
 * All members are static, so callers use the class without creating an instance.
 */
public class CommonUtils {

	/**
	 * Exchange rate from the source currency to the target currency. When no rate table is
	 * given, the org's rate table from the cash management initialization is used.
	 */
	public static BigDecimal getExchangeRate(Long exchangeRateTableId, Long sourceCurrencyId, Long targetCurrencyId, Long orgId,
			Date date) {
		// Starts at one, so equal currencies, a zero id, or a defaulted table lookup that finds no
		// rate table all return one.
		BigDecimal exchangeRate = BigDecimal.ONE;
		// A null date asks for the rate at the current moment.
		if (date == null)
			date = new Date();
		// A zero id on either side returns the neutral rate of one; the ids are unboxed here, so
		// they must not be null.
		if (sourceCurrencyId == 0 || targetCurrencyId == 0)
			return exchangeRate;
		if (!sourceCurrencyId.equals(targetCurrencyId)) {
			if (sourceCurrencyId.equals(targetCurrencyId))
				return exchangeRate;
			// Table id 0 means the caller chose no table, so the org's cash management setting
			// supplies it; getExrateTable runs its whole query chain twice, once for the null
			// check and once for the id.
			if (exchangeRateTableId == 0) {
				if (getExrateTable(orgId) != null) {
					exchangeRateTableId = getExrateTable(orgId).getLong("id");
					exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceCurrencyId, targetCurrencyId, date);
				}
			} else
				exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceCurrencyId, targetCurrencyId, date);

			// A null result from the platform lookup becomes zero, unlike the early returns, which
			// give one.
			if (exchangeRate == null)
				exchangeRate = BigDecimal.ZERO;
			return exchangeRate;
		}
		return exchangeRate;
	}

	// get standardcurrency
	public static DynamicObject getStandardCurrency(long orgId) {
		// Shares getSystemStatusCtrol with getExrateTable; null when no initialization record is
		// found for the org or its eligible parents.
		DynamicObject systemStatusCtrol = getSystemStatusCtrol(orgId);
		if (systemStatusCtrol == null) {
			return null;
		}
		return systemStatusCtrol.getDynamicObject("standardcurrency");
	}

	// get exratetable
	public static DynamicObject getExrateTable(long orgId) {
		// Returns the rate table reference stored on the same record that holds the standard
		// currency.
		DynamicObject systemStatusCtrol = getSystemStatusCtrol(orgId);
		if (systemStatusCtrol == null) {
			return null;
		}
		return systemStatusCtrol.getDynamicObject("exratetable");
	}

	/**
	 * Finds the cash management initialization record for an org, climbing through the parents
	 * given by getViewparent until a record is found, an accounting org is reached or there is no
	 * parent.
	 */
	private static DynamicObject getSystemStatusCtrol(long orgId) {

		QFilter[] filters = new QFilter[] { new QFilter("org", "=", orgId) };
		// Only ids are queried here; the full record is loaded at the end, once one is known to
		// exist.
		DynamicObjectCollection CasInitColl = QueryServiceHelper.query("cas_cashmgtinit", "id", filters);
		// No record on this org, so the org itself is loaded to decide whether to stop or to
		// climb.
		if (CasInitColl.size() == 0) {
			DynamicObject bos_org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
			// An org flagged as accounting ends the search with null instead of inheriting its
			// parent's record.
			if (bos_org.getBoolean("fisaccounting")) {
				return null;
			}
			// fall back to the parent org
			DynamicObject bos_orgparent = getViewparent(bos_org);
			if (bos_orgparent != null) {
				// Recurses with the parent's id; each level repeats the same query, so a deep tree
				// costs one query and one org load per level.
				return getSystemStatusCtrol(bos_orgparent.getLong("id"));
			}
			return null;
		}
		// With several records for the org, the first row the query returned is the one loaded.
		return BusinessDataServiceHelper.loadSingle(CasInitColl.get(0).getLong("id"), "cas_cashmgtinit");
	}

	/**
	 * 
	 * @param orgId
	 * @param SystemType
	 *            entity of the initialization bill
	 * @return
	 */
	public static DynamicObject getInitialization(long orgId, String SystemType) {
		// Only records whose finish flag is true count, so an org whose initialization is still
		// open gets null.
		QFilter qFilter = new QFilter("org", "=", orgId);
		QFilter qFilter1 = new QFilter("isfinishinit", "=", true);
		// SystemType is used as the entity name, so it must name an entity with org and
		// isfinishinit fields.
		DynamicObjectCollection CasInitColl = QueryServiceHelper.query(SystemType, "id", new QFilter[] { qFilter, qFilter1 });
		if (CasInitColl.size() > 0) {
			// The first matching row is loaded in full.
			return BusinessDataServiceHelper.loadSingle(CasInitColl.get(0).getLong("id"), SystemType);
		}
		return null;
	}

	/**
	 * Reads an org-level app parameter from a fixed pair of ids; a missing value reads as false,
	 * and any non-null value must be a Boolean or the cast throws.
	 */
	public static boolean getParameterBoolean(long orgId, String key) {
		Object value = SystemParamServiceHelper.getAppParameter("075YJT9UL49+", "075YOP7VS1VC", orgId, key);
		return value == null ? false : (Boolean) value;
	}

	/**
	 * Same parameter source; a missing value reads as 0, otherwise the value's text is parsed, so
	 * non-numeric text throws NumberFormatException.
	 */
	public static int getParameterInteger(long orgId, String key) {
		Object value = SystemParamServiceHelper.getAppParameter("075YJT9UL49+", "075YOP7VS1VC", orgId, key);
		return value == null ? 0 : Integer.parseInt(value.toString());
	}

	/**
	 * Writes a reference field by primary key between beginInit and endInit, so the model's change
	 * events are not raised for this write, then refreshes that field's control so the view shows
	 * it.
	 */
	public static void setValue(IDataModel model, IFormView view, String field, DynamicObject value) {
		model.beginInit();
		// A null object clears the field.
		model.setValue(field, value == null ? null : value.getPkValue());
		model.endInit();
		view.updateView(field);
	}

	/**
	 * Converts the request context's user id to a Long; it needs a RequestContext bound to the
	 * current thread.
	 */
	@SuppressWarnings("unchecked")
	public static Long getCurrentUserId() {
		return Long.valueOf(RequestContext.get().getUserId());
	}

	@SuppressWarnings("unchecked")
	public static DynamicObject getCurrentUser() {
		Long CurrentUserId = Long.valueOf(RequestContext.get().getUserId());
		// Loads the full bos_user record for that id through the cached loader.
		return BusinessDataServiceHelper.loadSingleFromCache(CurrentUserId, "bos_user");
	}

	/*
	 * Looks up a user by name.
	 */
	@SuppressWarnings("unchecked")
	public static DynamicObject getCurrentUser(String Username) {
		// This overload matches users by the given name, not the user of the current request.
		QFilter qf1 = new QFilter("name", "=", Username);
		return BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[] { qf1 });
	}

	@SuppressWarnings("unchecked")
	public static AppInfo getBizAppByFormId(String formId) {
		// Resolves form to app through the cached form config; an unknown form or a form without
		// app id gives null.
		FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
		if (formConfig == null || formConfig.getAppId() == null) {
			return null;
		}
		return AppMetadataCache.getAppInfo(formConfig.getAppId());
	}

	/**
	 * Org function of the application with the given appId.
	 * 
	 * @param appId
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String getBizAppOrgFuncByAppId(String appId) {
		// Reads the org function straight from the cached app info, with no null check on the
		// lookup result.
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
		return appInfo.getOrgFunc();
	}

	/**
	 * Org function of the application the form belongs to.
	 * 
	 * @param formId
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String getBizAppOrgFuncByFormId(String formId) {
		// Goes through getBizAppByFormId, so an unknown form returns null instead of reaching
		// getOrgFunc.
		AppInfo appInfo = CommonUtils.getBizAppByFormId(formId);
		if (appInfo == null) {
			return null;
		}
		return appInfo.getOrgFunc();
	}

	/**
	 * Default contact of a customer.
	 * 
	 * @param customer
	 * @return id of the default contact entry, or null
	 */
	public static Long getLinkman(DynamicObject customer) {
		DynamicObjectCollection linkmans = customer.getDynamicObjectCollection("entry_linkman");

		Long customerLinkmanId = null;
		// Walks contact entries in order and keeps the first one flagged default; no flagged entry
		// or an empty entry gives null.
		for (DynamicObject linkman : linkmans) {
			boolean isDefault = linkman.getBoolean("isdefault_linkman");
			if (isDefault) {
				// The primary key is cast to long, so the entry key must be a Long.
				customerLinkmanId = (long) linkman.getPkValue();
				break;
			}
		}
		return customerLinkmanId;
	}

	/**
	 * Default address of a customer.
	 * 
	 * @param customer
	 * @return the default address, or an empty string
	 */
	public static String getAddress(DynamicObject customer) {
		DynamicObjectCollection addresses = customer.getDynamicObjectCollection("entry_address");

		// The first default-flagged address wins; with none flagged the result is an empty string,
		// not null.
		for (DynamicObject addressInfo : addresses) {
			boolean isDefault = addressInfo.getBoolean("isdefault_addr");
			if (isDefault) {
				return addressInfo.getString("addr_address");
			}
		}
		return "";
	}

	/**
	 * Refreshes the given controls.
	 * 
	 * @param view
	 * @param parm
	 */
	@SuppressWarnings("rawtypes")
	public static void updateView(IFormView view, String... parm) {
		// Passes each key to the private overload, which skips keys that have no control on the
		// view; no keys means nothing is refreshed.
		for (String s : parm) {
			updateView(view, s);
		}
	}

	/**
	 * Refreshes a control if it exists on the view.
	 * 
	 * @param view
	 * @param key
	 */
	@SuppressWarnings("rawtypes")
	private static void updateView(IFormView view, String key) {
		// A null control counts as empty through isNull, so a missing key is skipped instead of
		// being passed to the view.
		if (isNull(view.getControl(key)))
			return;
		view.updateView(key);
	}

	@SuppressWarnings("rawtypes")
	public static boolean isNull(Object o) {
		// Null counts as empty, as do a zero-length String or StringBuffer, an empty collection,
		// map or object array; a primitive array such as int[] is not an Object[] and is never
		// empty here, and a string of spaces is not empty.
		return o == null //
				|| (o instanceof String && ((String) o).length() == 0) //
				|| (o instanceof StringBuffer && ((StringBuffer) o).length() == 0) //
				|| (o instanceof List && ((List) o).size() == 0) //
				|| (o instanceof Collection && ((Collection) o).size() == 0) //
				|| (o instanceof Object[] && ((Object[]) o).length == 0) //
				|| (o instanceof Map && ((Map) o).size() == 0);
	}

	/**
	 * Id of the org's default audited company info, or 0.
	 * 
	 * @param Orgid
	 * @return
	 */
	public static long GetCompanyInfoIdnew(long Orgid) {
		// Zero is the not-found result.
		long Companyfid = 0;
		QFilter qFilter1 = new QFilter("org", "=", Orgid);
		QFilter qFilter2 = new QFilter("tpv_isdefault", "=", true);
		QFilter qFilter3 = new QFilter("status", "=", "C");

		// The three filters are combined with AND: this org, default flag true and status C; with
		// several matches the first row returned wins.
		DynamicObject[] Companyobj = BusinessDataServiceHelper.load("tpv_bd_companyinfo", "id",
				new QFilter[] { qFilter1, qFilter2, qFilter3 });
		if (Companyobj != null && Companyobj.length > 0) {
			Companyfid = Companyobj[0].getLong("id");
		}
		return Companyfid;
	}

	/**
	 * Currency by its number.
	 * 
	 * @param CurrencyCode
	 * @return
	 */
	public static DynamicObject GetCurrencyInfoId(String CurrencyCode) {
		QFilter qFilter1 = new QFilter("number", "=", CurrencyCode);
		// Only the id field is loaded, so the returned object carries little beyond its key.
		DynamicObject[] bills = BusinessDataServiceHelper.load("bd_currency", "id", new QFilter[] { qFilter1 });
		DynamicObject bill = null;
		// The loop overwrites bill on every pass, so the last row returned is the result; no match
		// leaves null.
		for (int j = 0; j < bills.length; j++) {
			bill = bills[j];
		}
		return bill;
	}

	/**
	 * Writes the amount in Chinese capital words.
	 * 
	 * @param model
	 * @param amountKey
	 *            amount field
	 * @param currencyKey
	 *            currency field
	 * @param wordKey
	 *            field receiving the words
	 */
	public static void SetAmountInWordsCN(IDataModel model, String amountKey, String currencyKey, String wordKey) {
		// The currency field's value is cast to DynamicObject; an empty currency leaves the word
		// field as it was.
		DynamicObject currency = (DynamicObject) model.getValue(currencyKey);
		if (currency != null) {
			BigDecimal amount = BigDecimalUtils.toBigDecimal(model.getValue(amountKey));
			// Only positive amounts are written; zero or a negative amount leaves the word field
			// as it was.
			if (amount.compareTo(BigDecimal.ZERO) > 0) {
				// The amount goes through doubleValue before digitCapital formats it.
				model.setValue(wordKey, BigDecimalUtils.digitCapital(amount.doubleValue()));
			}
		}
	}

	/**
	 * Department name of the current user's operator, when the user has exactly one department.
	 */
	public static String getPurdep() {
		// Finds operator rows linked to the current user; only the first row is used.
		long userId = UserServiceHelper.getCurrentUserId();
		QFilter qFilter1 = new QFilter("operatorid", "=", userId);
		DynamicObject[] puroperators = BusinessDataServiceHelper.load("bd_operator", "id,operatornumber,operatorname",
				new QFilter[] { qFilter1 });
		if (puroperators != null && puroperators.length > 0) {
			DynamicObject puroperator = puroperators[0];
			// The first load fetched only three fields, so the full operator is reloaded from
			// cache to reach operatorid.
			puroperator = BusinessDataServiceHelper.loadSingleFromCache(puroperator.getPkValue(), "bd_operator");
			DynamicObject operatorid = (DynamicObject) puroperator.get("operatorid");
			if (null != operatorid) {
				// The linked user is reloaded in full to read its department entries.
				operatorid = BusinessDataServiceHelper.loadSingleFromCache(operatorid.getPkValue(), "bos_user");
				DynamicObjectCollection entryentitys = operatorid.getDynamicObjectCollection("entryentity");
				// Zero or several department entries give null, so a name comes back only when the
				// user's department is unambiguous.
				if (entryentitys != null && entryentitys.size() == 1) {
					DynamicObject entryentity = entryentitys.get(0);
					DynamicObject purdep = entryentity.getDynamicObject("dpt");
					return purdep.getString("name");
				}
			}
		}
		return null;
	}

	/**
	 * Copies the approval entries of the source bill into the target bill's entry.
	 * 
	 * @param map
	 *            source and target entity and field keys
	 * @param descBill
	 */
	public static void setApprovalinfo(Map map, DynamicObject descBill) {
		// Each of the ten keys must be present or a KDBizException with a fixed message for that
		// key is thrown; only presence is checked, so a key mapped to null passes here and fails
		// at toString below.
		if (!map.containsKey("srcBill")) {
			throw new KDBizException("\u521d\u59cb\u5316\u5ba1\u6279\u4fe1\u606f\u5206\u5f55\u65f6\uff0c\u53c2\u6570srcBill\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\uff01");
		}
		if (!map.containsKey("srcBillId")) {
			throw new KDBizException("\u521d\u59cb\u5316\u5ba1\u6279\u4fe1\u606f\u5206\u5f55\u65f6\uff0c\u53c2\u6570srcBillId\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\uff01");
		}
		if (!map.containsKey("srcEntry")) {
			throw new KDBizException("\u521d\u59cb\u5316\u5ba1\u6279\u4fe1\u606f\u5206\u5f55\u65f6\uff0c\u53c2\u6570srcEntry\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\uff01");
		}
		if (!map.containsKey("srcApprovalnode")) {
			throw new KDBizException("\u521d\u59cb\u5316\u5ba1\u6279\u4fe1\u606f\u5206\u5f55\u65f6\uff0c\u53c2\u6570srcApprovalnode\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\uff01");
		}
		if (!map.containsKey("srcApprovedby")) {
			throw new KDBizException("\u521d\u59cb\u5316\u5ba1\u6279\u4fe1\u606f\u5206\u5f55\u65f6\uff0c\u53c2\u6570srcApprovedby\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\uff01");
		}
		if (!map.containsKey("srcApprovetime")) {
			throw new KDBizException("\u521d\u59cb\u5316\u5ba1\u6279\u4fe1\u606f\u5206\u5f55\u65f6\uff0c\u53c2\u6570srcApprovetime\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\uff01");
		}
		if (!map.containsKey("descEntry")) {
			throw new KDBizException("\u521d\u59cb\u5316\u5ba1\u6279\u4fe1\u606f\u5206\u5f55\u65f6\uff0c\u53c2\u6570descEntry\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\uff01");
		}
		if (!map.containsKey("descApprovalnode")) {
			throw new KDBizException("\u521d\u59cb\u5316\u5ba1\u6279\u4fe1\u606f\u5206\u5f55\u65f6\uff0c\u53c2\u6570descApprovalnode\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\uff01");
		}
		if (!map.containsKey("descApprovedby")) {
			throw new KDBizException("\u521d\u59cb\u5316\u5ba1\u6279\u4fe1\u606f\u5206\u5f55\u65f6\uff0c\u53c2\u6570descApprovedby\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\uff01");
		}
		if (!map.containsKey("descApprovetime")) {
			throw new KDBizException("\u521d\u59cb\u5316\u5ba1\u6279\u4fe1\u606f\u5206\u5f55\u65f6\uff0c\u53c2\u6570descApprovetime\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\uff01");
		}

		// Every value is read as a string except srcBillId, which is cast to long and so must be a
		// Long in the map.
		String srcBill = map.get("srcBill").toString();
		long srcBillId = (long) map.get("srcBillId");
		String srcEntry = map.get("srcEntry").toString();
		String srcApprovalnode = map.get("srcApprovalnode").toString();
		String srcApprovedby = map.get("srcApprovedby").toString();
		String srcApprovetime = map.get("srcApprovetime").toString();

		String descEntry = map.get("descEntry").toString();
		String descApprovalnode = map.get("descApprovalnode").toString();
		String descApprovedby = map.get("descApprovedby").toString();
		String descApprovetime = map.get("descApprovetime").toString();

		// The target entry is cleared first, so repeated calls replace rather than append; if
		// srcObj is null, the target entry stays empty.
		DynamicObjectCollection descEntryObjs = descBill.getDynamicObjectCollection(descEntry);
		descEntryObjs.clear();
		DynamicObject srcObj = BusinessDataServiceHelper.loadSingle(srcBillId, srcBill);
		if (null != srcObj) {
			DynamicObjectCollection srcEntryObjs = srcObj.getDynamicObjectCollection(srcEntry);
			// Each source row adds one target row with approval node, approver and approval time
			// copied as they are, in source order.
			for (int i = 0; i < srcEntryObjs.size(); i++) {
				DynamicObject srcEntryObj = srcEntryObjs.get(i);
				DynamicObject descEntryObj = descEntryObjs.addNew();
				descEntryObj.set(descApprovalnode, srcEntryObj.get(srcApprovalnode));
				descEntryObj.set(descApprovedby, srcEntryObj.get(srcApprovedby));
				descEntryObj.set(descApprovetime, srcEntryObj.get(srcApprovetime));
			}
		}

	}

	/**
	 * Copies the attachments of the source bill to an attachment panel of the target bill.
	 */
	@SuppressWarnings("unchecked")
	public static void AttachmentService(String sourceBillId, String sourceBillformId, String ExtendedbillId, String ExtendedbillformId,	String attachmentpanelId) {
		// Exports the source bill's attachment descriptors and registers them on the target bill's
		// panel; only the descriptor maps are passed on, no file is copied here.
		List<Map<String, Object>> listold = AttachmentServiceHelper.getAttachmentsByExport(sourceBillformId, sourceBillId);
		List<Map<String, Object>> listnew = new ArrayList<>();
		for (Map<String, Object> obj : listold) {
			// lastModified is blanked in each exported map before upload; the maps are changed in
			// place and reused.
			obj.put("lastModified", null);
			listnew.add(obj);
		}
		AttachmentServiceHelper.upload(ExtendedbillformId, ExtendedbillId, attachmentpanelId, listnew);
	}

	/**
	 * Copies the source bill's attachment files and registers them on the bill's attachment panel.
	 * 
	 * @param bill
	 * @param attachKey
	 * @param fsourcebillid
	 * @param sourcebillform
	 * @param appId
	 */
	public static void botpAttachmentpanel(DynamicObject bill, String attachKey, Long fsourcebillid, String sourcebillform,
			String appId) {
		Object pkId = bill.getPkValue();
		// The key is cast to long, so it must be a Long; a key of 0 skips everything, since the
		// attachment rows need the bill's id.
		if ((long) pkId == 0) {
			return;
		}
		// The target entity name becomes both part of the storage path and the attachment's bill
		// type.
		String formId = bill.getDataEntityType().getName();
		List<Map<String, Object>> listMapAttachments = AttachmentServiceHelper.getAttachmentsByExport(sourcebillform,
				fsourcebillid);
		// Each exported attachment is read from its url, uploaded as a new file and registered
		// with a new bos_attachment row; no exports means nothing is written.
		for (Map<String, Object> attach : listMapAttachments) {
			String Dodurl = (String) attach.get("url");
			String fileName = (String) attach.get("name");
			FileService service = FileServiceFactory.getAttachmentFileService();
			InputStream in = service.getInputStream(Dodurl);
			String tenantId = RequestContext.get().getTenantId();
			String accountId = RequestContext.get().getAccountId();
			// A random UUID without dashes gives each file its own folder, so files with the same
			// name from one source land on different paths.
			String uuid = java.util.UUID.randomUUID().toString().replace("-", "");
			// The path joins tenant, account, app, form, the cleaned bill key and uuid/cleaned
			// name; replaceSpeChar drops path characters from the key and replaceSpeSymbol turns
			// %, = and + in the name into underscores.
			String path = FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, formId, //
					replaceSpeChar(String.valueOf(pkId)), uuid + "/" + replaceSpeSymbol(fileName));
			FileItem fileItem = new FileItem(fileName, path, in);
			// If a file already sits at that path, the service is told to create a new file rather
			// than reuse it.
			fileItem.setCreateNewFileWhenExists(true);
			String turl = service.upload(fileItem);
			// The attachment row is inserted directly through ORM with an id generated up front,
			// not through a save operation on the bill.
			ORM orm = ORM.create();
			DynamicObject dynamicObject = orm.newDynamicObject("bos_attachment");
			Long id = orm.genLongId("bos_attachment");
			dynamicObject.set("id", id);
			dynamicObject.set("FNUMBER", attach.get("uid"));
			dynamicObject.set("FBillType", formId);
			dynamicObject.set("FInterID", pkId);
			dynamicObject.set("FModifyTime", new Date());
			dynamicObject.set("fcreatetime", new Date());
			dynamicObject.set("FaliasFileName", fileName);
			dynamicObject.set("FAttachmentName", fileName);
			// The extension is the text after the last dot: report.v2.pdf gives pdf, and a name
			// with no dot gives the whole name, because lastIndexOf returns -1 and substring(0) is
			// the full string.
			dynamicObject.set("FExtName", fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
			dynamicObject.set("FATTACHMENTSIZE", attach.get("size"));
			// FFileId stores the path returned by the upload, not the source url.
			dynamicObject.set("FFileId", turl);
			dynamicObject.set("FCREATEMEN", RequestContext.get().getUserId());
			dynamicObject.set("FMODIFYMEN", RequestContext.get().getUserId());
			// attachKey binds the row to the target panel control; the bill status is written as
			// the literal 1.
			dynamicObject.set("fattachmentpanel", attachKey);
			dynamicObject.set("fbillstatus", "1");
			orm.insert(dynamicObject);
		}
	}

	/**
	 * Like botpAttachmentpanel, but a file is copied only if the source bill has tpv_straighthair
	 * A and a panel entry with the same name whose reloaded attachment type has tpv_straight set;
	 * that entry is also copied into the target bill's tpv_attachmentpanelentity.
	 */
	public static void botpAttachmentpanel2(DynamicObject bill, String attachKey, Long fsourcebillid, String sourcebillform,
			String appId) {
		Object pkId = bill.getPkValue();
		if ((long) pkId == 0) {
			return;
		}
		String formId = bill.getDataEntityType().getName();
		List<Map<String, Object>> listMapAttachments = AttachmentServiceHelper.getAttachmentsByExport(sourcebillform,
				fsourcebillid);
		for (Map<String, Object> attach : listMapAttachments) {
			String Dodurl = (String) attach.get("url");
			String fileName = (String) attach.get("name");

			// The source bill is loaded again for every exported attachment.
			DynamicObject bill_src = BusinessDataServiceHelper.loadSingle(sourcebillform,
					new QFilter[] { new QFilter("id", "=", fsourcebillid) });
			DynamicObjectCollection tpv_attachmentpanelentitys = bill_src
					.getDynamicObjectCollection("tpv_attachmentpanelentity");
			for (DynamicObject tpv_attachmentpanelentity : tpv_attachmentpanelentitys) {

				// Entries with no attachment type, no type number or no attachment name are passed
				// over.
				if (tpv_attachmentpanelentity.getDynamicObject("tpv_attachmenttype") != null
						&& StringUtils.isNotEmpty(
								tpv_attachmentpanelentity.getDynamicObject("tpv_attachmenttype").getString("number"))
						&& StringUtils
								.isNotEmpty(tpv_attachmentpanelentity.getString("tpv_attachmentname"))) {
					// Matches the entry by name against the exported file name, and the source
					// bill's tpv_straighthair must equal A.
					if(fileName.equals(tpv_attachmentpanelentity.getString("tpv_attachmentname")) && "A".equals(bill_src.getString("tpv_straighthair"))) {
						DynamicObject tpv_attachmenttype = tpv_attachmentpanelentity.getDynamicObject("tpv_attachmenttype");
						// The type reference is reloaded in full by its own entity name so
						// tpv_straight can be read.
						tpv_attachmenttype = BusinessDataServiceHelper.loadSingle(tpv_attachmenttype.getPkValue(), tpv_attachmenttype.getDynamicObjectType().getName());
						int i=0;
						if(tpv_attachmenttype.getBoolean("tpv_straight")) {
							DynamicObjectCollection tpv_atts = bill.getDynamicObjectCollection("tpv_attachmentpanelentity");
							// A new row of the target entry type is built field by field and
							// appended; the type reference and text fields are taken from the
							// source entry unchanged.
							DynamicObject entry = new DynamicObject(tpv_atts.getDynamicObjectType());
							entry.set("seq", i);
							i++;
							entry.set("tpv_attachmentuid", tpv_attachmentpanelentity.getString("tpv_attachmentuid"));
							entry.set("tpv_attachmenturl",tpv_attachmentpanelentity.getString("tpv_attachmenturl"));
							entry.set("tpv_attachmentname", tpv_attachmentpanelentity.getString("tpv_attachmentname"));
							entry.set("tpv_attachmenttype", tpv_attachmentpanelentity.getDynamicObject("tpv_attachmenttype"));
							entry.set("tpv_uploaddatetime", tpv_attachmentpanelentity.getDate("tpv_uploaddatetime"));
							entry.set("tpv_uploadedby", tpv_attachmentpanelentity.getString("tpv_uploadedby"));									
							entry.set("tpv_attachmentdes", tpv_attachmentpanelentity.getString("tpv_attachmentdes"));
							entry.set("tpv_attachment_fjdl", tpv_attachmentpanelentity.getString("tpv_attachment_fjdl"));
							entry.set("tpv_attachment_fjzl", tpv_attachmentpanelentity.getString("tpv_attachment_fjzl"));
							entry.set("tpv_ispaper", tpv_attachmentpanelentity.getString("tpv_ispaper"));
							tpv_atts.add(entry);

							FileService service = FileServiceFactory.getAttachmentFileService();
							InputStream in = service.getInputStream(Dodurl);
							String tenantId = RequestContext.get().getTenantId();
							String accountId = RequestContext.get().getAccountId();
							String uuid = java.util.UUID.randomUUID().toString().replace("-", "");
							String path = FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, formId, //
									replaceSpeChar(String.valueOf(pkId)), uuid + "/" + replaceSpeSymbol(fileName));
							FileItem fileItem = new FileItem(fileName, path, in);
							fileItem.setCreateNewFileWhenExists(true);
							String turl = service.upload(fileItem);
							ORM orm = ORM.create();
							DynamicObject dynamicObject = orm.newDynamicObject("bos_attachment");
							Long id = orm.genLongId("bos_attachment");
							dynamicObject.set("id", id);
							dynamicObject.set("FNUMBER", attach.get("uid"));
							dynamicObject.set("FBillType", formId);
							dynamicObject.set("FInterID", pkId);
							dynamicObject.set("FModifyTime", new Date());
							dynamicObject.set("fcreatetime", new Date());
							dynamicObject.set("FaliasFileName", fileName);
							dynamicObject.set("FAttachmentName", fileName);
							dynamicObject.set("FExtName", fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
							dynamicObject.set("FATTACHMENTSIZE", attach.get("size"));
							dynamicObject.set("FFileId", turl);
							dynamicObject.set("FCREATEMEN", RequestContext.get().getUserId());
							dynamicObject.set("FMODIFYMEN", RequestContext.get().getUserId());
							dynamicObject.set("fattachmentpanel", attachKey);
							dynamicObject.set("fbillstatus", "1");
							orm.insert(dynamicObject);
						}
					}
				}
				SaveServiceHelper.save(new DynamicObject[] { bill });
			}
		}
	}
	
	/**
	 * Copies the source bill's attachments with the bill's default attachment type.
	 * @param bill
	 * @param attachKey
	 * @param fsourcebillid
	 * @param sourcebillform
	 * @param appId
	 * @return an error message, or an empty string
	 */
	public static String botpAttachmentpanel3(DynamicObject bill, String attachKey, Long fsourcebillid, String sourcebillform,
			String appId) {
		// An empty string is the success result; each early return gives a fixed message instead.
		String msg="";
		Object pkId = bill.getPkValue();
		// A zero key stops before any lookup or write.
		if ((long) pkId == 0) {
			msg = "\u5355\u636e\u5185\u7801\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\uff01";
			return msg;
		}
		
		// The default attachment type is the enabled one marked default whose related bill number
		// equals this bill's entity name; without one, nothing is copied.
		String billtype = bill.getDataEntityType().getName();
		QFilter qFilter1 = new QFilter("tpv_relatedbill.number", "=", billtype);
		QFilter qFilter2 = new QFilter("tpv_default", "=", true);
		QFilter qFilter3 = new QFilter("enable", "=", "1");
		DynamicObject attachmenttype = BusinessDataServiceHelper.loadSingle("tpv_bd_attachmenttype", new QFilter[] { qFilter1,qFilter2,qFilter3 });
		if(null == attachmenttype) {
			msg = "\u5355\u636e\u9ed8\u8ba4\u9644\u4ef6\u7c7b\u578b\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\uff01";
			return msg;
		}
		// New rows are appended after the bill's existing panel rows, which are kept.
		DynamicObjectCollection tpv_atts = bill.getDynamicObjectCollection("tpv_attachmentpanelentity");
		// i counts copied attachments and gives each new row its seq; with three exports of which
		// one has no matching source entry, the rows get seq 0 and 1 and tpv_attachmentcount is
		// set to 2.
		int i=0;
		String formId = bill.getDataEntityType().getName();
		List<Map<String, Object>> listMapAttachments = AttachmentServiceHelper.getAttachmentsByExport(sourcebillform, fsourcebillid);
		for (Map<String, Object> attach : listMapAttachments) {
			String Dodurl = (String) attach.get("url");
			String fileName = (String) attach.get("name");
			// The source bill is loaded again on each pass of the loop.
			DynamicObject bill_src = BusinessDataServiceHelper.loadSingle(sourcebillform, new QFilter[] { new QFilter("id", "=", fsourcebillid) });
			DynamicObjectCollection tpv_attachmentpanelentitys = bill_src.getDynamicObjectCollection("tpv_attachmentpanelentity");
			// Each exported attachment is paired with the source panel entry of the same name.
			// An attachment with no such entry is skipped.
			DynamicObject tpv_attachmentpanelentity = null;
			for (DynamicObject srcPanelEntry : tpv_attachmentpanelentitys) {
				if (fileName != null && fileName.equals(srcPanelEntry.getString("tpv_attachmentname"))) {
					tpv_attachmentpanelentity = srcPanelEntry;
					break;
				}
			}
			if (tpv_attachmentpanelentity == null) {
				continue;
			}
			DynamicObject entry = new DynamicObject(tpv_atts.getDynamicObjectType());
			entry.set("seq", i);
			entry.set("tpv_attachmentuid", tpv_attachmentpanelentity.getString("tpv_attachmentuid"));
			entry.set("tpv_attachmenturl",tpv_attachmentpanelentity.getString("tpv_attachmenturl"));
			entry.set("tpv_attachmentname", tpv_attachmentpanelentity.getString("tpv_attachmentname"));
			// Type, both category fields and the paper flag come from the default attachment type;
			// uid, url, name, upload time, uploader and description come from the matched source
			// entry.
			entry.set("tpv_attachmenttype", attachmenttype);
			entry.set("tpv_uploaddatetime", tpv_attachmentpanelentity.getDate("tpv_uploaddatetime"));
			entry.set("tpv_uploadedby", tpv_attachmentpanelentity.getString("tpv_uploadedby"));									
			entry.set("tpv_attachmentdes", tpv_attachmentpanelentity.getString("tpv_attachmentdes"));
			entry.set("tpv_attachment_fjdl", attachmenttype.getDynamicObject("tpv_attachment_fjdl"));
			entry.set("tpv_attachment_fjzl", attachmenttype.getDynamicObject("tpv_attachment_fjzl"));
			entry.set("tpv_ispaper", attachmenttype.getBoolean("tpv_ispaper"));
			tpv_atts.add(entry);

			FileService service = FileServiceFactory.getAttachmentFileService();
			InputStream in = service.getInputStream(Dodurl);
			String tenantId = RequestContext.get().getTenantId();
			String accountId = RequestContext.get().getAccountId();
			String uuid = java.util.UUID.randomUUID().toString().replace("-", "");
			String path = FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, formId, //
					replaceSpeChar(String.valueOf(pkId)), uuid + "/" + replaceSpeSymbol(fileName));
			FileItem fileItem = new FileItem(fileName, path, in);
			fileItem.setCreateNewFileWhenExists(true);
			String turl = service.upload(fileItem);
			ORM orm = ORM.create();
			DynamicObject dynamicObject = orm.newDynamicObject("bos_attachment");
			Long id = orm.genLongId("bos_attachment");
			dynamicObject.set("id", id);
			dynamicObject.set("FNUMBER", attach.get("uid"));
			dynamicObject.set("FBillType", formId);
			dynamicObject.set("FInterID", pkId);
			dynamicObject.set("FModifyTime", new Date());
			dynamicObject.set("fcreatetime", new Date());
			dynamicObject.set("FaliasFileName", fileName);
			dynamicObject.set("FAttachmentName", fileName);
			dynamicObject.set("FExtName", fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
			dynamicObject.set("FATTACHMENTSIZE", attach.get("size"));
			dynamicObject.set("FFileId", turl);
			dynamicObject.set("FCREATEMEN", RequestContext.get().getUserId());
			dynamicObject.set("FMODIFYMEN", RequestContext.get().getUserId());
			dynamicObject.set("fattachmentpanel", attachKey);
			dynamicObject.set("fbillstatus", "1");
			orm.insert(dynamicObject);	
			// i advances only after a file is copied, so skipped attachments leave no gap in seq.
			i++;
		}
		// The count covers only this call's copies and replaces any earlier value; the bill is
		// saved once, after all attachment rows were inserted.
		bill.set("tpv_attachmentcount", i);
		SaveServiceHelper.save(new DynamicObject[] { bill });
		
		return msg;
	}
	
	/**
	 * Copies the source bill's attachment files under new paths and attaches them to the target bill.
	 * 
	 * @param bill
	 * @param attachKey
	 * @param fsourcebillid
	 * @param sourcebillform
	 * @param appId
	 * @param Targetbillform
	 */
	@SuppressWarnings("unchecked")
	private static void botpAttachmentpanel1(DynamicObject bill, String attachKey, Long fsourcebillid, String sourcebillform,
			String appId, String Targetbillform) {
		// Copies each source file to a new path and registers the rewritten descriptors on the
		// target form's attachmentpanel panel in one call.
		List<Map<String, Object>> listold = AttachmentServiceHelper.getAttachmentsByExport(sourcebillform, fsourcebillid);
		List<Map<String, Object>> listnew = new ArrayList<>();
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		List<FileItem> fileItemList = new ArrayList(10);
		for (Map<String, Object> obj : listold) {
			String path = (String) obj.get("url");
			String fileName = (String) obj.get("name");
			RequestContext requestContext = RequestContext.get();
			// The path is built from tenant, account, the fixed botpUpload segment and the raw
			// file name, without the character cleanup used by the other copiers.
			String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(),
					"botpUpload", fileName);
			FileItem item = new FileItem(fileName, pathParam, fileService.getInputStream(path));
			fileItemList.add(item);
			obj.put("lastModified", null);
			// The descriptor's url is pointed at the new path, so the registered attachment refers
			// to the copy.
			obj.put("url", pathParam);
			listnew.add(obj);
		}
		FileItem[] fileItems = fileItemList.toArray(new FileItem[fileItemList.size()]);
		// All files are uploaded in one batch before the descriptors are registered with
		// AttachmentServiceHelper.
		fileService.upload(fileItems);
		// The panel key is fixed to attachmentpanel; the target bill's key comes from getPkValue.
		AttachmentServiceHelper.upload(Targetbillform, bill.getPkValue(), "attachmentpanel", listnew);
	}

	/**
	 * Replaces special symbols in a file name with underscores.
	 * 
	 * @param str
	 * @return
	 */
	private static String replaceSpeSymbol(String str) {
		// Each symbol is replaced in turn; for example a%b=c+d.txt becomes a_b_c_d.txt.
		for (int i = 0; i < SPECIAL_SYMBOLS.length; i++) {
			if (str.contains(SPECIAL_SYMBOLS[i])) {
				str = str.replace(SPECIAL_SYMBOLS[i], "_");
			}
		}
		return str;
	}

	// symbols replaced in file names
	public static final String[] SPECIAL_SYMBOLS = { "%", "=", "+" };

	/**
	 * Removes special characters from a path segment.
	 * 
	 * @param str
	 * @return
	 */
	private static String replaceSpeChar(String str) {
		// Each character is removed in turn; for example 12+34/5 becomes 12345.
		for (int i = 0; i < SPECIAL_CHARACTERS.length; i++) {
			if (str.contains(SPECIAL_CHARACTERS[i])) {
				str = str.replace(SPECIAL_CHARACTERS[i], "");
			}
		}
		return str;
	}

	// characters removed from path segments
	public static final String[] SPECIAL_CHARACTERS = { "+", "/", "?", "%", "#", "&", "=" };

	/*
	 * Fills the operator and department fields from the current user.
	 */
	public static void GetUserDepInfo(IDataModel model) {
		// Sets tpv_operator from the first operator row linked to the current user and
		// tpv_department from that operator's group, then falls back to the user's department.
		long userId = UserServiceHelper.getCurrentUserId();
		QFilter qFilter1 = new QFilter("operatorid", "=", userId);
		DynamicObject[] puroperators = BusinessDataServiceHelper.load("bd_operator", "id,operatornumber,operatorname",
				new QFilter[] { qFilter1 });
		if (puroperators != null && puroperators.length > 0) {
			DynamicObject puroperator = puroperators[0];
			model.setValue("tpv_operator", puroperator);
			// The full operator is reloaded from cache to read operatorgrpid and operatorid, which
			// the id-only load did not fetch.
			puroperator = BusinessDataServiceHelper.loadSingleFromCache(puroperator.getPkValue(), "bd_operator");
			model.setValue("tpv_department", puroperator.get("operatorgrpid"));
			DynamicObject operatorid = (DynamicObject) puroperator.get("operatorid");
			// The linked user is reloaded in full to read its department entries.
			operatorid = BusinessDataServiceHelper.loadSingleFromCache(operatorid.getPkValue(), "bos_user");
			DynamicObjectCollection entryentitys = operatorid.getDynamicObjectCollection("entryentity");
			// The fallback applies only when the user has exactly one department entry.
			if (entryentitys != null && entryentitys.size() == 1) {
				DynamicObject entryentity = entryentitys.get(0);
				// Reads back the value just set from operatorgrpid; the user's department is
				// written only when the group left it empty.
				DynamicObject purdep = (DynamicObject) model.getValue("tpv_department");
				if (purdep == null) {
					model.setValue("tpv_department", entryentity.get("dpt"));
				}
			}
		}
	}

	/**
	 * Limits the material F7 list to the materials of the given material group.
	 */
	public static void beforeMaterialSelect(BeforeF7SelectEvent e, DynamicObject  materialgroup) {
		// A null group leaves the F7 list unfiltered.
		if (null != materialgroup) {
			List ids = new ArrayList();
			QFilter qFilter1 = new QFilter("group.id", "=", materialgroup.getPkValue());
			// Materials come from group detail rows whose group id equals the selected group's
			// key; each row's material reference is read for its key.
			DynamicObject[] groups = BusinessDataServiceHelper.load("bd_materialgroupdetail", "standard,group,material",
					new QFilter[] { qFilter1 });
			for (int i = 0; i < groups.length; i++) {
				DynamicObject material = (DynamicObject)groups[i].get("material");
				ids.add(material.getPkValue());
			}
			// An id-in filter replaces any list filter set before; a group with no members gives
			// an empty id list.
			QFilter qFilter = new QFilter("id", "in", ids);
			// The show parameter is cast to ListShowParameter, so this must be called from a
			// list-style F7.
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}
	/**
	 * Limits the metal coefficient F7 list to enabled, audited entries of the material and trade type.
	 */
	public static void beforeMetalcoefficientSelect(BeforeF7SelectEvent e, DynamicObject  tpv_material,String tpv_tradetype) {
		// A null material leaves the list unfiltered; otherwise only coefficients with enable 1,
		// status C, this material and exactly this trade type are offered.
		if (null != tpv_material) {
			List ids = new ArrayList();
			QFilter qFilter1 = new QFilter("enable", "=", "1");
			QFilter qFilter2 = new QFilter("status", "=", "C");
			QFilter qFilter3 = new QFilter("tpv_material", "=", tpv_material.getPkValue());
			QFilter qFilter4 = new QFilter("tpv_tradetype", "=", tpv_tradetype);
			DynamicObject[] tpv_bd_metalcoefficient_s = BusinessDataServiceHelper.load("tpv_bd_metalcoefficient",
					"id,name,number", new QFilter[] { qFilter1,qFilter2,qFilter3,qFilter4 },null);
			for (int i = 0; i < tpv_bd_metalcoefficient_s.length; i++) {
				ids.add(tpv_bd_metalcoefficient_s[i].getPkValue());
			}
			// As in beforeMaterialSelect, the id-in filter replaces the list's filter, and no
			// match gives an empty id list.
			QFilter qFilter = new QFilter("id", "in", ids);
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}
	/*
	 * Conversion rate between two units of a material; zero when unknown.
	 */
	public static BigDecimal getUnitRateConv(DynamicObject material, DynamicObject srcUnit, DynamicObject desUnit) {
		// Zero for missing inputs or no conversion, one for the same unit, otherwise numerator
		// divided by denominator at ten decimals, half up.
		BigDecimal unitRate = null;
		if (material == null || srcUnit == null || desUnit == null) {
			unitRate = BigDecimal.ZERO;
		} else {
			long materialId = material.getLong("id");
			long srcUnitId = srcUnit.getLong("id");
			long desUnitId = desUnit.getLong("id");
			// Units are compared by id, so the same unit returns one without a lookup.
			if (srcUnitId == desUnitId) {
				unitRate = BigDecimal.ONE;
			} else {
				DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
				// A conversion with numerator 0 is treated as missing; numerator 1 and denominator
				// 3 give 0.3333333333.
				if ((muConv != null) && (muConv.getInt("numerator") != 0)) {
					unitRate = new BigDecimal(muConv.getInt("numerator"))
							.divide(new BigDecimal(muConv.getInt("denominator")), 10, RoundingMode.HALF_UP);
				}
			}
		}
		// A missing conversion ends up here and becomes zero.
		if (unitRate == null) {
			unitRate = BigDecimal.ZERO;
		}
		return unitRate;
	}
	/*
	 * Conversion rate between two measure units from the custom conversion table,
	 * looked up in either direction; null when none exists.
	 */
	public static BigDecimal getMeasureUnitConv(long srcUnitId,long desUnitId) {
		// Unlike getUnitRateConv, the result is null rather than zero when no conversion row
		// exists in either direction.
		BigDecimal unitRate = null;
		if (srcUnitId == desUnitId) {
			unitRate = BigDecimal.ONE;
		} else {
			QFilter qFilter1 = new QFilter("enable", "=", "1");
			QFilter qFilter2 = new QFilter("status", "=", "C");
			QFilter qFilter3 = new QFilter("tpv_srcmuid", "=", srcUnitId).and(new QFilter("tpv_desmuid", "=", desUnitId));
			QFilter qFilter4 = new QFilter("tpv_srcmuid", "=", desUnitId).and(new QFilter("tpv_desmuid", "=", srcUnitId));
			// Matches a row stored from source to target or from target to source; enable 1 and
			// status C are combined with this pair by AND.
			QFilter qFilter5 = qFilter3.or(qFilter4);
			DynamicObject[] tpv_measureunitconv_s = BusinessDataServiceHelper.load("tpv_measureunitconv",
					"id,name,number,tpv_srcmuid,tpv_desmuid,tpv_numerator",new QFilter[] { qFilter1,qFilter2,qFilter5},null);
			if(null != tpv_measureunitconv_s && tpv_measureunitconv_s.length > 0){
				// With several matches, the first row returned is used.
				DynamicObject tpv_measureunitconv = tpv_measureunitconv_s[0];		
				DynamicObject tpv_srcmuid = tpv_measureunitconv.getDynamicObject("tpv_srcmuid");		
				long tpv_srcmuid_id = tpv_srcmuid.getLong("id");			
				DynamicObject tpv_desmuid = tpv_measureunitconv.getDynamicObject("tpv_desmuid");		
				long tpv_desmuid_id = tpv_desmuid.getLong("id");			
				BigDecimal tpv_numerator = tpv_measureunitconv.getBigDecimal("tpv_numerator");
				// the reverse direction uses the reciprocal
				if(tpv_srcmuid_id == srcUnitId && tpv_desmuid_id==desUnitId) {
					unitRate = tpv_numerator;
				}else if(tpv_srcmuid_id == desUnitId && tpv_desmuid_id==srcUnitId){
					// A row from unit B to unit A with numerator 4, asked for A to B, gives the
					// reciprocal of 4, 0.25, through BigDecimalUtils.div with scale argument 4.
					unitRate = BigDecimalUtils.div(BigDecimal.ONE, tpv_numerator, 4);
				}
			}
		}
		return unitRate;
	}
	

	/**
	 * Opens the historical pricing form for the order.
	 */
	public static void GetFormShowParameter(IFormView view, IDataModel model, String billtype, String tpv_purorderno, String tpv_arrivalbill, String hispricinginfo) {
		// Opens tpv_historicalpricing as a modal form in add-new status with the map from
		// Gethistorpriced as custom params.
		FormShowParameter bsp = new FormShowParameter();
		bsp.setStatus(OperationStatus.ADDNEW);
		bsp.getOpenStyle().setShowType(ShowType.Modal);
		// tpv_arrivalbill is passed as the arrandsubbill argument; the map holds hispricelistID
		// only when other price lists exist.
		Map<String, Object> entryInfo = Gethistorpriced(model, billtype, tpv_purorderno, tpv_arrivalbill);
		bsp.setCustomParams(entryInfo);
		bsp.setFormId("tpv_historicalpricing");
		view.showForm(bsp);
	}

	/**
	 * Ids of other price lists of the same order.
	 * 
	 * @param orderno
	 * @param arrandsubbill
	 * @return
	 */
	public static Map<String, Object> Gethistorpriced(IDataModel model, String billtype, String orderno, String arrandsubbill) {
		Map<String, Object> parm = new HashMap<>();
		List<Object> parmlist = new ArrayList<Object>();
		// billtype must not be null; any value other than tpv_pricelist_Pur takes the sales
		// branch, which matches tpv_salorderno instead of tpv_purorderno.
		if (billtype.equals("tpv_pricelist_Pur")) {
			QFilter qFilterarr1 = new QFilter("tpv_purorderno", "=", orderno);
			// Excludes the price list open in the model by its id, so the current bill is not
			// listed as its own history.
			QFilter qFilterarr4 = new QFilter("id", "!=", model.getValue("id"));
			List queryFields = getQuerypricelistBill();
			String selectStr = String.join(",", queryFields);
			DynamicObject[] pricelistBillColl = BusinessDataServiceHelper.load("tpv_pricelist", selectStr,
					new QFilter[] { qFilterarr1, qFilterarr4 });
			if (null != pricelistBillColl && pricelistBillColl.length > 0) {
				for (DynamicObject pricelistBill : pricelistBillColl) {
					parmlist.add(pricelistBill.getPkValue());
				}
				// The key is put only when at least one other price list was found; otherwise the
				// map stays empty.
				parm.put("hispricelistID", parmlist);
			}
		} else {
			QFilter qFilterarr1 = new QFilter("tpv_salorderno", "=", orderno);
			QFilter qFilterarr3 = new QFilter("tpv_submitbill", "=", arrandsubbill);
			QFilter qFilterarr4 = new QFilter("id", "!=", model.getValue("id"));
			List queryFields = getQuerypricelistBill();
			String selectStr = String.join(",", queryFields);
			DynamicObject[] pricelistBillColl = BusinessDataServiceHelper.load("tpv_pricelist", selectStr,
					new QFilter[] { qFilterarr1, qFilterarr4 });
			if (null != pricelistBillColl && pricelistBillColl.length > 0) {
				for (DynamicObject pricelistBill : pricelistBillColl) {
					parmlist.add(pricelistBill.getPkValue());
				}
				parm.put("hispricelistID", parmlist);
			}
		}
		return parm;
	}

	/**
	 * Fields loaded from the price list.
	 * 
	 * @return
	 */
	public static List getQuerypricelistBill() {
		// Builds a new list on each call; the fields are joined with commas into the select string
		// for both branches of Gethistorpriced.
		ArrayList fields = new ArrayList();
		fields.add("billno");
		fields.add("tpv_purorderno");
		fields.add("tpv_arrivalbill");
		fields.add("tpv_salorderno");
		fields.add("tpv_submitbill");
		fields.add("tpv_operatmetal");
		fields.add("tpv_operatmetalunit");
		fields.add("tpv_pointdate");
		fields.add("tpv_operatprice");
		fields.add("tpv_srcentryid");
		fields.add("tpv_srcsubbillid");
		fields.add("tpv_currpricingqty");
		return fields;
	}

	/**
	 * Chain of orgs and suppliers in front of the order, built recursively through the linked purchase orders.
	 * 
	 * @param bill
	 * @return
	 */
	public static String getFrontPath(DynamicObject bill) {
		// Starts from the bill's org name and prepends upstream links; the bill must have its org
		// set.
		String path = bill.getDynamicObject("org").getString("name");
		long id = bill.getLong("id");
		// Link rows lead from this order, in tpv_orderid_s, to purchase orders in tpv_orderid_p;
		// each row adds one prefix.
		QFilter qFilter = new QFilter("tpv_orderid_s", "=", id);
		DynamicObject[] tpv_purpinmatbottable_s = BusinessDataServiceHelper.load("tpv_purpinmatbottable",
				"id,billno,billstatus,tpv_orderid_s,tpv_orderid_p", new QFilter[] { qFilter });
		if (null != tpv_purpinmatbottable_s && tpv_purpinmatbottable_s.length > 0) {
			for (int i = 0; i < tpv_purpinmatbottable_s.length; i++) {
				DynamicObject tpv_purpinmatbottable = tpv_purpinmatbottable_s[i];
				long tpv_orderid_p = tpv_purpinmatbottable.getLong("tpv_orderid_p");
				DynamicObject tpv_purchaseorder = BusinessDataServiceHelper.loadSingle(tpv_orderid_p,
						"tpv_purchaseorder");
				long tpv_saleorderid = tpv_purchaseorder.getLong("tpv_saleorderid");
				// A purchase order with a source sales order recurses on that order, so the chain
				// grows one level per link and ends at purchase orders bought from a supplier.
				if (tpv_saleorderid != 0) {// the purchase order comes from a sales order
					DynamicObject tpv_salesorder = BusinessDataServiceHelper.loadSingle(tpv_saleorderid, "tpv_salesorder");
					// If the upstream sales order resolves to X and path is Y, path becomes X, the
					// fixed separator, then Y.
					path = getFrontPath(tpv_salesorder) + "\u2192" + path;
				} else {// bought from a supplier
					String str = "(\u4f9b\u5e94\u5546)";
					String supplier = tpv_purchaseorder.getDynamicObject("tpv_cus_supplier").getString("name");
					// A path already starting with the supplier marker gets the next supplier
					// joined by a semicolon: suppliers S1 then S2 for org O give marker S1,
					// separator, O, and then marker S2;marker S1, separator, O.
					if (path.length() > 5 &&  path.substring(0, 5).equals(str)) {
						path = str + supplier + ";" + path;
					} else {
						path = str + supplier + "\u2192" + path;
					}
				}
			}
		}
		return path;
	}

	/*
	 * Department of the current user, when the user has exactly one department.
	 */
	public static DynamicObject getDepByUser() {
		// Loads the current user in full; the department is returned only when exactly one
		// department entry exists, otherwise null.
		long userId = UserServiceHelper.getCurrentUserId();
		DynamicObject bos_user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		DynamicObjectCollection entryentitys = bos_user.getDynamicObjectCollection("entryentity");
		if (entryentitys != null && entryentitys.size() == 1) {
			DynamicObject entryentity = entryentitys.get(0);
			return entryentity.getDynamicObject("dpt");
		}
		return null;
	}
	
	/**
	 * Expense item by number.
	 * @param number
	 * @return
	 */
	public static DynamicObject getExpenseItem(String number) {
		QFilter qFilter = new QFilter("number", "=", number);
		DynamicObject[] er_expenseitemeditCol = BusinessDataServiceHelper.load("er_expenseitemedit", "id,number,name",
				new QFilter[] { qFilter });
		// Returns the first loaded row, as the loop exits on its first pass; no match gives null.
		if(null != er_expenseitemeditCol && er_expenseitemeditCol.length>0) {
			for(DynamicObject er_expenseitemedit:er_expenseitemeditCol) {
				return er_expenseitemedit;			
			}
		}
		return null;
	}
	
	/**
	 * Enabled tax rate of the tax category with the given rate, preferring a system preset one.
	 * @param taxcategoryname
	 * @param Rate
	 * @return
	 */
	public static DynamicObject getTaxRate(String taxcategoryname,BigDecimal  Rate) {
		QFilter qFilter = new QFilter("enable", "=", "1");
		QFilter qFilter1 = new QFilter("taxrate", "=", Rate);
		QFilter qFilter2 = new QFilter("taxcategoryid.name", "=", taxcategoryname);
		DynamicObject[] bd_taxrateCol = BusinessDataServiceHelper.load("bd_taxrate","id,number,name,issystem,taxrate,taxcategoryid.name",
				new QFilter[] { qFilter,qFilter1,qFilter2});
		DynamicObject bd_taxrateN=null;
		// Rows are scanned in load order: the first system row returns at once, otherwise the last
		// row scanned; [custom, system, custom] gives the system row, [custom, custom] the second,
		// and no rows give null.
		for(DynamicObject bd_taxrate:bd_taxrateCol) {
			bd_taxrateN=bd_taxrate;
			if(bd_taxrate.getBoolean("issystem")) {
				return bd_taxrateN;
			}
		}
		return bd_taxrateN;
	}
	
	/**
	 * Parent org of the org in the structure view numbered 15.
	 * @param bos_org
	 * @return
	 */
	public static DynamicObject getViewparent(DynamicObject bos_org) {
		// Null input gives null; the org is reloaded by id so its structure entries are present.
		if (bos_org != null) {
			bos_org = BusinessDataServiceHelper.loadSingle(bos_org.getLong("id"), "bos_org");
			DynamicObjectCollection structureCol = bos_org.getDynamicObjectCollection("structure");
			for (DynamicObject structure : structureCol) {
				DynamicObject view = structure.getDynamicObject("view");
				DynamicObject viewparent = structure.getDynamicObject("viewparent");
				// Only the structure row whose view number is the literal 15 counts; an org
				// without such a row gives null.
				if ("15".equals(view.getString("number")) ) {
					return viewparent;
				}
			}
		}
		return null;
	}
	/**
	 * Operator group matching the org, material, nature of trade and business style;
	 * with several matches, the one containing the creator.
	 * @param org
	 * @param tpv_material
	 * @param tpv_natureoftrade
	 * @param tpv_bizstyles
	 * @param creator
	 * @return
	 */
	public static DynamicObject getOperatorGroup(DynamicObject org,DynamicObject tpv_material,DynamicObject tpv_natureoftrade,
			String tpv_bizstyles,DynamicObject creator) {
		// Org, material and nature of trade are all required; any of them null gives null.
		if(org != null && tpv_material != null && tpv_natureoftrade != null) {
			QFilter qFilter = new QFilter("createorg.id", "in", org.getLong("id"));
			QFilter qFilter1 = new QFilter("tpv_natureoftrade.fbasedataid", "in", tpv_natureoftrade.getLong("id"));
			// Material and nature of trade are matched through their fbasedataid sub-field, each
			// with a single-id in filter.
			QFilter qFilter2 = new QFilter("tpv_material.fbasedataid", "in", tpv_material.getLong("id"));
			if(StringUtils.isNotEmpty(tpv_bizstyles)) {
				// Business style C is searched as A, and the like filter matches any stored value
				// containing that style.
				if(tpv_bizstyles.equals("C")) {
					tpv_bizstyles="A";
				}
				QFilter qFilter3 = new QFilter("tpv_bizstyles", "like", "%"+tpv_bizstyles+"%");
				// The style filter is joined onto the org filter by AND, so the array still holds
				// three filters combined by AND.
				qFilter=qFilter.and(qFilter3);
			}
			DynamicObject[] bd_operatorgroupCol = BusinessDataServiceHelper.load("bd_operatorgroup", "id,number,name ",
					new QFilter[] { qFilter,qFilter1,qFilter2 });
			// Exactly one match is returned reloaded in full, with no check against the creator.
			if(bd_operatorgroupCol.length == 1) {
				DynamicObject bd_operatorgroup = bd_operatorgroupCol[0];
				bd_operatorgroup = BusinessDataServiceHelper.loadSingle(bd_operatorgroup.getPkValue(),
						"bd_operatorgroup");
				return bd_operatorgroup;
			}else if(bd_operatorgroupCol.length >1 && creator!=null) {
				for(DynamicObject bd_operatorgroup : bd_operatorgroupCol) {
					bd_operatorgroup = BusinessDataServiceHelper.loadSingle(bd_operatorgroup.getPkValue(),
							"bd_operatorgroup");
					DynamicObjectCollection operatorgroupentryCol = bd_operatorgroup.getDynamicObjectCollection("entryentity");
					for(DynamicObject operatorgroupentry : operatorgroupentryCol) {
						DynamicObject operator = operatorgroupentry.getDynamicObject("operator");
						if(operator!=null && creator.getLong("id")==operator.getLong("id")) {
							return bd_operatorgroup;
						}
					}
				}
			}
		}
		return null;
	}

}
