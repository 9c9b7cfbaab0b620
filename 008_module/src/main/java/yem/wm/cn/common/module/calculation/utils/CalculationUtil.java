/*
 * Builds a named map of values for a bill from a formula's configuration rows and offers the
 * field-path and script helpers that fill it. loadDataMap reloads the formula, then walks its
 * config entry in order, taking each row's value from a bill field path, a script, a looked-up
 * calculation service or the literal logic text. Script rows can reference values from earlier
 * rows through {name} placeholders, which are swapped for generated variable names bound into a
 * private script context. getFieldValue follows dotted paths through referenced objects and fans
 * out across entry collections; its three-argument form can then reduce the results to a sum,
 * average, count, maximum or minimum.
 */
package yem.wm.cn.common.module.calculation.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

import yem.base.common.de.code.utils.NashornScript;
import yem.base.common.de.service.ServiceFactory;
import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.YEM;
import yem.wm.cn.sdk.pluginconfig.ICalculationService;

public class CalculationUtil {
	
	private static final Log log = LogFactory.getLog(CalculationUtil.class);
	
	
	/**
	 * Same as the three-argument form with throwError false, so script and service failures are
	 * only logged and leave that key null.
	 */
	public static Map<String,Object> loadDataMap(DynamicObject formula, DynamicObject bill){
		return loadDataMap(formula, bill, false);
	} 
	
	
	
	
	public static Map<String,Object> loadDataMap(DynamicObject formula, DynamicObject bill, boolean throwError){
		Map<String,Object> dataMap = new LinkedHashMap<String,Object>();
		if(formula != null && bill != null) {
			// Reloads the formula by primary key and entity type name, so the config rows are read
			// from stored data rather than from whatever fields the passed object carried.
			formula = BusinessDataServiceHelper.loadSingle(formula.getPkValue(), formula.getDynamicObjectType().getName());
			DynamicObjectCollection configEntry = formula.getDynamicObjectCollection("yem_cn_gsfa_gspz");
			// Rows run in entry order, and the LinkedHashMap keeps that order, so a script row can
			// only see values from rows above it; a repeated key overwrites the earlier value but
			// keeps its first position.
			for(DynamicObject row : configEntry) {
				String key = row.getString("yem_dataname");
				String datasource = row.getString("yem_datasource");
				String logic = row.getString("yem_logic");
				String sumType = row.getString("yem_sumtype");
				Object value = null;
				
				switch (datasource) {
				case "A":
					if(StringUtils.isNotEmpty(logic)) {
						value = getFieldValue(logic, bill, sumType);
					}
					break;
				// Each earlier key found as {key} in the script is renamed, e.g. "price"=12.5 and
				// "{price}*2" becomes "__calc_var_0*2" with __calc_var_0 bound to 12.5 as a
				// double.
				case "B":
					Map<String,Object> variables = new LinkedHashMap<String,Object>();
					int index = 0;
					for(Map.Entry<String, Object> mapEntry : dataMap.entrySet()) {
						String mapKey = mapEntry.getKey();
						Object mapValue = mapEntry.getValue();
						String placeholder = "{"+mapKey+"}";
						if(logic.contains(placeholder)) {
							String varName = "__calc_var_" + (index++);
							logic = logic.replace(placeholder, varName);
							variables.put(varName, toScriptValue(mapValue));
						}
					}
					value = scriptEngineEval(logic, variables, throwError);
					break;
				case "C":
					if(StringUtils.isNotEmpty(logic)) {
						try {
							// logic holds the service name; a lookup failure or a service that is
							// not an ICalculationService lands in the catch below.
							ICalculationService service = (ICalculationService) ServiceFactory.getService(logic);
							value = service.getValue(bill);
						} catch (Exception e) {
							log.error("ICalculationService Error",e);
							if(throwError) {
								throw new RuntimeException("ICalculationService Error", e);
							}
						}
					}
					break;
				case "D":
					// Constant rows store the logic text itself as the value.
					value = logic;
					break;
				default:
					break;
				}
				// Every row adds its key, even an unknown datasource or a failed lookup, in which
				// case the value is null.
				dataMap.put(key, value);
			}
		}
		return dataMap;
	}
	
	public static Object scriptEngineEval(String logic) {
		return scriptEngineEval(logic, false);
	}
	
	/**
	 * Evaluates in the engine's own context; on failure logs and returns null unless throwError
	 * asks for a RuntimeException.
	 */
	public static Object scriptEngineEval(String logic,boolean throwError) {
		ScriptEngine engine = NashornScript.getEngineAll();
		Object resultObj = null;
		try {
			resultObj = engine.eval(logic);
		} catch (Exception e) {
			log.error("ScriptEngineEval Error",e);
			if(throwError) {
				throw new RuntimeException("ScriptEngineEval Error", e);
			}
		}
		return resultObj;
	}
	
	private static Object scriptEngineEval(String logic, Map<String,Object> variables, boolean throwError) {
		ScriptEngine engine = NashornScript.getEngineAll();
		Object resultObj = null;
		try {
			ScriptContext context = new SimpleScriptContext();
			// Engine-scope names are looked up before global ones, so an engine binding with the
			// same name would shadow a placeholder variable.
			context.setBindings(engine.getBindings(ScriptContext.ENGINE_SCOPE), ScriptContext.ENGINE_SCOPE);
			context.setBindings(new SimpleBindings(variables), ScriptContext.GLOBAL_SCOPE);
			resultObj = engine.eval(logic, context);
		} catch (Exception e) {
			log.error("ScriptEngineEval Error",e);
			if(throwError) {
				throw new RuntimeException("ScriptEngineEval Error", e);
			}
		}
		return resultObj;
	}
	
	/**
	 * BigDecimal values become doubles so script arithmetic sees plain numbers; every other value
	 * is passed through unchanged.
	 */
	private static Object toScriptValue(Object mapValue) {
		if(mapValue instanceof BigDecimal) {
			return ((BigDecimal)mapValue).doubleValue();
		}
		return mapValue;
	}
	
	/**
	 * Reduces all values at the path: with values 2, 5 and 3, sumType 1 gives 10, 2 gives the sum
	 * divided by 3 via BigDecimalUtils.div with 10 as its third argument, 3 gives 3, 4 gives 5 and
	 * 5 gives 2. Empty or "0" sumType, or any other code, returns the first value; no values
	 * returns null.
	 */
	public static Object getFieldValue(String fullNumber, DynamicObject bill,String sumType) {
		List<Object> values = getFieldValue(fullNumber, bill);
		if(!values.isEmpty()) {
			Object firstValue = values.get(0);
			if(YEM.isNotEmpty(sumType) && !"0".equals(sumType)) {
				BigDecimal sum = BigDecimal.ZERO;
				BigDecimal max = null;
				BigDecimal min = null;
				for(Object value : values) {
					BigDecimal decimal = BigDecimalUtils.toBigDecimal(value);
					sum = sum.add(decimal);
					if(max == null || decimal.compareTo(max) > 0) {
						max = decimal;
					}
					if(min == null) {
						min = decimal;
					} else if(decimal.compareTo(min) < 0) {
						min = decimal;
					}
				}
				switch (sumType) {
				case "1":
					return sum;
				case "2":
					return BigDecimalUtils.div(sum, values.size(),10);
				case "3":
					return values.size();
				case "4":
					return max;
				case "5":
					return min;
				default:
					return firstValue;
				}
			}else {
				return firstValue;
			}
		}
		return null;
	}
	
	public static List<Object> getFieldValue(String fullNumber, DynamicObject bill) {
		List<Object> values = new ArrayList<Object>();
		Object value = null;
		// E.g. "entry.amount": bill.get("entry") is a collection, so the rest, "amount", is
		// resolved on each row and the results are joined.
		String[] fields = fullNumber.split("\\.");
		for(int i = 0; i < fields.length; i++) {
			String field = fields[i];
			if(i == 0) {
				value = bill.get(field);
			}else {
				// A value that is neither an object nor a collection (e.g. null partway along)
				// makes the remaining segments be skipped, and that value becomes the single
				// result.
				if(value instanceof DynamicObject) {
					value = ((DynamicObject)value).get(field);
				}else if(value instanceof DynamicObjectCollection){
					DynamicObjectCollection dyObjs = (DynamicObjectCollection)value;
					// An empty collection yields an empty list, which the reducing form turns into
					// null.
					if(dyObjs.isEmpty()) {
						return values;
					}
					List<String> fieldList = new ArrayList<String>(Arrays.asList(fields).subList(i, fields.length));
					String number = String.join(".", fieldList);
					for(DynamicObject dyObj : dyObjs) {
						
						if(fieldList.isEmpty()) {
							values.add(dyObj);
						}else {
							values.addAll(getFieldValue(number, dyObj));
						}
					}
					return values;
				}
			}
		}
		values.add(value);
		return values;
	}
	
	/**
	 * toPlainString keeps decimals out of exponent form, e.g. 1E+3 becomes "1000"; anything else,
	 * null included, goes through string concatenation.
	 */
	public static String parseString(Object mapValue) {
		String fieldValue;
		if(mapValue instanceof BigDecimal) {
			fieldValue = ((BigDecimal)mapValue).toPlainString();
		}else {
			fieldValue = mapValue+"";
		}
		return fieldValue;
	}
	
	
	
}
