package yem.base.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 简化开发
 */
public class YEM {

	// 动态插件开发常用方法

	/**
	 * 请求上下文对象
	 * 
	 * @return
	 */
	public static RequestContext requestContext() {
		return RequestContext.get();
	}

	/**
	 * 当前用户ID
	 * 
	 * @return
	 */
	public static long getCurrentUserId() {
		return requestContext().getCurrUserId();
	}

	/**
	 * 按用户名称获取用户
	 * 
	 * @param userName 用户名称
	 * @return 用户(bos_user)，不存在时返回null
	 */
	public static DynamicObject getCurrentUser(String userName) {
		QFilter qFilter = new QFilter("name", "=", userName);
		return BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[] { qFilter });
	}

	/**
	 * 当前组织ID
	 * 
	 * @return
	 */
	public static long getCurrentOrgId() {
		return requestContext().getOrgId();
	}

	/**
	 * 当前用户拥有权限的组织
	 * 
	 * @return
	 */
	public static HasPermOrgResult getUserChangeAbleOrg() {
		return getUserChangeAbleOrg(getCurrentUserId());
	}

	/**
	 * 当前用户拥有权限的组织
	 * 
	 * @return
	 */
	public static List<Long> getUserChangeAbleOrgIds() {
		return getUserChangeAbleOrg().getHasPermOrgs();
	}

	/**
	 * 指定用户拥有权限的组织
	 * 
	 * @param userId
	 * @return
	 */
	public static HasPermOrgResult getUserChangeAbleOrg(long userId) {
		return UserServiceHelper.getUserChangeAbleOrg(userId, true);
	}

	/**
	 * 指定用户拥有权限的组织
	 * 
	 * @param userId
	 * @return
	 */
	public static List<Long> getUserChangeAbleOrgIds(long userId) {
		return getUserChangeAbleOrg(userId).getHasPermOrgs();
	}

	/**
	 * 根据实体标识获取实体定义
	 * 
	 * @param entityKey
	 * @return
	 */
	public static MainEntityType getDataEntityType(String entityKey) {
		return EntityMetadataCache.getDataEntityType(entityKey);
	}

	/**
	 * 获取操作Option
	 * 
	 * @return
	 */
	public static OperateOption getOption() {
		return OperateOption.create();
	}

	/**
	 * 获取无消息出弹窗的Option
	 * 
	 * @return
	 */
	public static OperateOption getOptionNoMsg() {
		OperateOption option = getOption();
		// The platform reads this variable as a string, so the flag goes in as "false" rather than
		// as a Boolean.
		option.setVariableValue("isshowmessage", Boolean.toString(false));
		return option;
	}

	/**
	 * 获取不校验权限的Option
	 * 
	 * @return
	 */
	public static OperateOption getOptionHasRight() {
		OperateOption option = getOption();
		// Like isshowmessage, the platform reads this flag as the string "true".
		option.setVariableValue("ishasright", String.valueOf(true));
		return option;
	}

	/**
	 * 获取操作错误信息
	 * 
	 * @param opResult
	 * @return
	 */
	public static String getOpMsg(OperationResult opResult) {
		// A null result gives an empty string, so callers can concatenate the message without a
		// null check.
		if (opResult == null) {
			return "";
		}
		List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
		String msg = opResult.getMessage();
		for (int i = 0; i < allErrorOrValidateInfo.size(); i++) {
			IOperateInfo iOperateInfo = allErrorOrValidateInfo.get(i);
			// "原因:" is added only once, before the first detail. Each detail is then numbered from
			// 1. For example, two errors give "msg原因:1、a 2、b ".
			msg = i == 0 ? msg + "原因:" : msg;
			msg += String.format("%s、%s ", i + 1, iOperateInfo.getMessage());
		}
		return msg;
	}

	/**
	 * 获取操作错误信息(不含标题，只有明细)
	 * 
	 * @param opResult
	 * @return
	 */
	public static String getOpErrorMsgNoTitle(OperationResult opResult) {
		if (opResult == null) {
			return "";
		}
		List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
		// Without details there is nothing but the title, so the title is the whole message.
		if (allErrorOrValidateInfo == null || allErrorOrValidateInfo.isEmpty()) {
			return opResult.getMessage() == null ? "" : opResult.getMessage();
		}
		// The details are numbered as in getOpMsg, without the title and the "原因:" prefix. For
		// example, two errors give "1、a 2、b ".
		StringBuilder msg = new StringBuilder();
		for (int i = 0; i < allErrorOrValidateInfo.size(); i++) {
			msg.append(String.format("%s、%s ", i + 1, allErrorOrValidateInfo.get(i).getMessage()));
		}
		return msg.toString();
	}

	/**
	 * 异常-->字符串
	 * 
	 * @param e
	 * @return
	 */
	public static String exceptionToStr(Exception e) {
		// Renders the full stack trace, including causes, into a string for logs or messages.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * 计算基础单位转化为目标单位的换算率
	 * 
	 * @param material 物料
	 * @param srcUnit  来源单位(基础单位)
	 * @param desUnit  目标单位
	 * @return
	 */
	public static BigDecimal getUnitRate(Object material, Object srcUnit, Object desUnit) {
		// Zero is the "no rate" answer. It is returned when any argument is null, when no
		// conversion exists, or when the numerator is 0.
		BigDecimal unitRate = BigDecimal.ZERO;
		if (material == null || srcUnit == null || desUnit == null) {
			return unitRate;
		}
		// Each id may arrive as a DynamicObject (its "id" field), a numeric String, or a Long. Any
		// other type makes the cast throw.
		Long materialId = material instanceof DynamicObject ? ((DynamicObject) material).getLong("id")
				: (material instanceof String ? Long.valueOf((String) material) : (Long) material);
		Long srcUnitId = srcUnit instanceof DynamicObject ? ((DynamicObject) srcUnit).getLong("id")
				: (srcUnit instanceof String ? Long.valueOf((String) srcUnit) : (Long) srcUnit);
		Long desUnitId = desUnit instanceof DynamicObject ? ((DynamicObject) desUnit).getLong("id")
				: (desUnit instanceof String ? Long.valueOf((String) desUnit) : (Long) desUnit);
		// Ids are compared by value because two Long objects above 127 need not be the same
		// instance.
		if (srcUnitId.longValue() == desUnitId.longValue()) {
			return BigDecimal.ONE;
		}
		DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
		// A zero numerator is treated as a missing conversion, and zero is returned.
		if (muConv != null && muConv.getInt("numerator") != 0) {
			// The rate is numerator / denominator, rounded half-up to 10 decimal places. For
			// example, 3/4 gives 0.7500000000.
			unitRate = new BigDecimal(muConv.getInt("numerator")).divide(new BigDecimal(muConv.getInt("denominator")),
					10, RoundingMode.HALF_UP);
		}
		return unitRate;
	}

	/**
	 * 获取汇率
	 * 
	 * @param exchangeRateTable 汇率表
	 * @param sourceCurrency    原币别
	 * @param targetCurrency    目标币别
	 * @param date              日期
	 * @return
	 */
	public static BigDecimal getExchangeRate(Object exchangeRateTable, Object sourceCurrency, Object targetCurrency,
			Date date) {
		// Zero means "no rate". It is returned when the table or either currency is null, or when
		// the service finds nothing.
		BigDecimal exchangeRate = BigDecimal.ZERO;
		if (exchangeRateTable == null || sourceCurrency == null || targetCurrency == null) {
			return exchangeRate;
		}
		// With no date given, the rate is looked up for the current moment.
		date = date == null ? new Date() : date;
		// Like the unit ids, each id here may be a DynamicObject, a numeric String, or a Long.
		Long exchangeRateTableId = exchangeRateTable instanceof DynamicObject
				? ((DynamicObject) exchangeRateTable).getLong("id")
				: (exchangeRateTable instanceof String ? Long.valueOf((String) exchangeRateTable)
						: (Long) exchangeRateTable);
		Long sourceCurrencyId = sourceCurrency instanceof DynamicObject
				? ((DynamicObject) sourceCurrency).getLong("id")
				: (sourceCurrency instanceof String ? Long.valueOf((String) sourceCurrency)
						: (Long) sourceCurrency);
		Long targetCurrencyId = targetCurrency instanceof DynamicObject
				? ((DynamicObject) targetCurrency).getLong("id")
				: (targetCurrency instanceof String ? Long.valueOf((String) targetCurrency)
						: (Long) targetCurrency);
		// The same currency always converts at 1, without querying the table.
		if (sourceCurrencyId.equals(targetCurrencyId)) {
			return BigDecimal.ONE;
		}
		exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceCurrencyId, targetCurrencyId,
				date);
		// The service may return null. It is mapped to zero so callers never get null.
		return exchangeRate == null ? BigDecimal.ZERO : exchangeRate;
	}

	/**
	 * 改变控件颜色
	 * 
	 * @param view      插件页面
	 * @param key       控件Key
	 * @param backColor 背景色
	 * @param foreColor 字体色
	 */
	public static void changeCtlColor(IFormView view, String key, String backColor, String foreColor) {
		// "bc" and "fc" are the metadata keys for background and foreground colour.
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("bc", backColor);
		paramMap.put("fc", foreColor);
		view.updateControlMetadata(key, paramMap);
	}

	/**
	 * 改变控件颜色
	 * 
	 * @param view      插件页面
	 * @param key       控件Key
	 * @param backColor 背景色
	 */
	public static void changeCtlColor(IFormView view, String key, String backColor) {
		// Only the background colour is sent, so the existing font colour is left as it is.
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("bc", backColor);
		view.updateControlMetadata(key, paramMap);
	}

	/**
	 * 单个行颜色
	 * 
	 * @param view      插件页面
	 * @param entryKey  单据体标识
	 * @param index     下标
	 * @param backColor 背景
	 * @param foreColor 字体
	 */
	public static void changeRowColor(IFormView view, String entryKey, int index, String backColor, String foreColor) {
		// Wraps the index in a one-element array and reuses the multi-row version.
		changeRowColor(view, entryKey, new int[] { index }, backColor, foreColor);
	}

	/**
	 * 多个行颜色
	 * 
	 * @param view      插件页面
	 * @param entryKey  单据体标识
	 * @param indexs    下标
	 * @param backColor 背景
	 * @param foreColor 字体
	 */
	public static void changeRowColor(IFormView view, String entryKey, int[] indexs, String backColor,
			String foreColor) {
		// Styles go through the client proxy, so they affect only the current view and are not
		// saved with the data.
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		ClientActions.createRowStyleBuilder().setRows(indexs).setBackColor(backColor).setForeColor(foreColor)
				.buildStyle().build().invokeControlMethod(proxy, entryKey);
	}

	/**
	 * 指定单元格的颜色
	 * 
	 * @param view      插件页面
	 * @param entryKey  单据体标识
	 * @param fieldKey  字段key
	 * @param index     下标
	 * @param backColor 背景颜色
	 * @param foreColor 字体颜色
	 */
	public static void changeCellColor(IFormView view, String entryKey, String fieldKey, int index, String backColor,
			String foreColor) {
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		List<CellStyle> cellStyles = new ArrayList<>();
		// One CellStyle is built per cell. The row is a zero-based index within the entry named by
		// entryKey.
		CellStyle cs = new CellStyle();
		cs.setBackColor(backColor);
		cs.setForeColor(foreColor);
		cs.setFieldKey(fieldKey);
		cs.setRow(index);
		cellStyles.add(cs);
		ClientActions.createCellStyle().addAll(cellStyles).invokeControlMethod(proxy, entryKey);
	}

	/**
	 * 指定单元格的颜色
	 * 
	 * @param view      插件页面
	 * @param entryKey  单据体标识
	 * @param fieldKey  字段key
	 * @param index     下标
	 * @param backColor 背景颜色
	 */
	public static void changeCellColor(IFormView view, String entryKey, String fieldKey, int index, String backColor) {
		// Same as the overload above, but no font colour is set.
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		List<CellStyle> cellStyles = new ArrayList<>();
		CellStyle cs = new CellStyle();
		cs.setBackColor(backColor);
		cs.setFieldKey(fieldKey);
		cs.setRow(index);
		cellStyles.add(cs);
		ClientActions.createCellStyle().addAll(cellStyles).invokeControlMethod(proxy, entryKey);
	}

	/**
	 * 发送消息提醒
	 * 
	 * @param receiverslist 接收人ID
	 * @param type          消息类型
	 * @param title         通知标题
	 * @param msg           通知消息
	 * @param tag           提醒标签
	 * @return
	 */
	public static long sendMessage(List<Long> receiverslist, String type, String title, String msg, String tag) {
		// The sender name is taken from the current request's user, so this must run inside a
		// request context.
		RequestContext requestContext = RequestContext.get();
		String userName = requestContext.getUserName();
		MessageInfo message = new MessageInfo();// 创建一个MessageInfo对象，用来设置消息对象
		message.setUserIds(receiverslist);// 本条消息要发送的人员id
		message.setSenderName(userName);// 消息发送人
		message.setType(type);// 消息的类型
		message.setTitle(title);// 消息的主题
		message.setContent(msg);// 需要发送的消息的内容
		message.setTag(tag);// 消息的标签
		return MessageCenterServiceHelper.sendMessage(message);// 调用Helper类的sendMessage发送message中设置的消息内容给指定人员
	}

	/**
	 * 判空函数
	 * 
	 * @param o
	 * @return
	 */
	public static boolean isEmpty(Object o) {
		// What counts as "empty" depends on the type. Null is always empty. A String is empty when
		// blank after trim. A Long or BigDecimal is empty when it equals zero, so BigDecimal scale
		// is ignored and 0.00 is empty. Arrays and collections are empty when they have no
		// elements.
		if (o == null) {
			return true;
		} else if (o instanceof String) {
			return o.toString().trim().length() == 0;
		} else if (o instanceof Long) {
			return (long) o == 0L;
		} else if (o instanceof BigDecimal) {
			return ((BigDecimal) o).compareTo(BigDecimal.ZERO) == 0;
		} else if (o instanceof Object[]) {
			return ((Object[]) o).length == 0;
		} else if (!(o instanceof DynamicObject)) {
			// Any other type that is not a collection, such as an Integer, is never empty here,
			// even when it is 0.
			return o instanceof Collection ? ((Collection<?>) o).isEmpty() : o == null;
		} else {
			DynamicObject obj = (DynamicObject) o;
			// A DynamicObject is empty when its primary key is null or 0. The key is cast to long,
			// so a non-numeric key makes this throw.
			return obj.getPkValue() == null || (long) obj.getPkValue() == 0L;
		}
	}

	/**
	 * 取反判空函数
	 * 
	 * @param o
	 * @return
	 */
	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/**
	 * @Description: 截取分隔符最后一个符号之后所有字符串
	 * @param str
	 * @param symbol
	 * @return
	 */
	public static String substringAfterLast(String str, String symbol) {
		return StringUtils.substringAfterLast(str, symbol);
	}

	/**
	 * @Description: 截取分隔符最后一个符号之前所有字符串
	 * @param str
	 * @param symbol
	 * @return
	 */
	public static String substringBeforeLast(String str, String symbol) {
		return StringUtils.substringBeforeLast(str, symbol);
	}

	/**
	 * 生成定长顺序号
	 */
	public static String formatInteger(String format, Integer seq) {
		// The format must take one integer argument. For example, "%04d" with 7 gives "0007".
		return String.format(format, seq);
	}

	/**
	 * 下拉框显示值与真实值的对照
	 *
	 * @param dataEntityType 主实体或者单据体实体对象
	 * @param fieldKey       属性名称
	 * @param flag           是否单据体 true是单据体 false不是单据体
	 * @param straight       值为true时候是显示值-真实值反之就是真实值-显示值
	 * @return 下拉框key+value
	 */
	public static Map<String, String> getComboProp(Object dataEntityType, String fieldKey, Boolean flag, Boolean straight) {
		// The map is keyed either way. With straight true it maps display name to stored value;
		// with straight false, stored value to display name.
		Map<String, String> comboItemMap = new HashMap<>();
		MainEntityType entity = null;
		EntryType entry = null;
		DataEntityPropertyCollection properties = null;
		// flag selects the cast. false expects a MainEntityType and true an EntryType; a mismatch
		// throws ClassCastException.
		if (!flag) {
			entity = (MainEntityType) dataEntityType;
			properties = entity.getProperties();
		} else {
			entry = (EntryType) dataEntityType;
			properties = entry.getProperties();
		}
		// fieldKey must name a combo field. Any other property type fails the cast.
		ComboProp comboProp = (ComboProp) properties.get(fieldKey);
		List<ValueMapItem> comboItems = comboProp.getComboItems();
		for (ValueMapItem comboItem : comboItems) {
			String name = comboItem.getName().toString();
			String value = comboItem.getValue();
			if (!straight) {
				// If two items share a key, the later one wins.
				comboItemMap.put(value, name);
			} else {
				comboItemMap.put(name, value);
			}
		}
		return comboItemMap;
	}
	/**
	 * 字符串转数字(失败返回0)
	 */
	public static Double convertStringToNumber(String s) {
		// Text that does not parse as a number gives 0, so 0 cannot be told apart from bad input.
		double result = 0d;
		try {
			result = Double.parseDouble(s);
		} catch (NumberFormatException | NullPointerException e) {
			result = 0d;
		}
		return result;
	}

}
