/*
 * Loads merge schemas and field-mapping tables and turns mapping rows into MergeRelation rules
 * keyed by source field. It groups entry rows by the joined values of their basis fields and
 * writes one merged target row per group, using the first value, the last value or a sum. A usual
 * flow is queryMergeBasicAndRelation, then parseMergeRules, groupDataByMergeRules and
 * mergeAndWriteData. The map of new row ids to source rows that mergeAndWriteData returns feeds
 * writeProductMappingTable, which saves a before/after log. Separately, autoMarchDeclAndSwin pairs
 * single-window entry rows with converted declaration rows by comparing key strings, and every
 * method is static with no shared fields.
 */
package yem.wm.cd.common.bill.declaredocx.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.compress.utils.Lists;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.YEM;
import yem.wm.cd.common.bd.mergerelation.common.MergeRelation;
import yem.wm.customs.common.utils.MetaDataUtils;

/**
 *
 * 关务报关相关合并规则工具类
 */
public class DeclMergeUtils {


	/**
	 * 根据合并编码和当前单据，查询基础资料和字段关联表
	 * @param basic
	 * @param formId
	 * @return
	 */
	public static DynamicObject queryMergeBasicAndRelation(String basic ,String formId) {
		// A schema matches only when both its bill id and its number match; if none is found a
		// KDBizException aborts the caller.
		QFilter[] filters = new QFilter[]{new QFilter("yem_billid", "=", formId), new QFilter("number", "=", basic)};
		DynamicObject single = BusinessDataServiceHelper.loadSingle("yem_cd_mergeschema", filters);
		if (YEM.isEmpty(single)) {
			throw new KDBizException("未找到编码为 " + basic + " 的合并方案！");
		}
		String name = single.getString("name");
		// Collects the field-entry ids listed in the schema's basis entry, and the linked set
		// drops duplicate ids.
		Set<Long> ids = new LinkedHashSet<>();
		//解析基础资料字段
		DynamicObjectCollection c = single.getDynamicObjectCollection("yem_cd_hbfa_hbyj");
		for (DynamicObject d : c) {
			ids.add(d.getLong("yem_fieldentryid"));
		}
		// The schema points at one mapping table by id, and that table's rows are then flagged
		// against the collected ids.
		long relationId = single.getLong("yem_mergerelationid");
		DynamicObject relation = BusinessDataServiceHelper.loadSingle("yem_cd_mergerelation", new QFilter[]{new QFilter("id", "=", relationId)});
		if (YEM.isEmpty(relation)) {
			throw new KDBizException("未找到ID为 " + relationId + " 的字段映射表！");
		}
		DynamicObjectCollection relaCollection = relation.getDynamicObjectCollection("yem_cd_hbfaziysb_zdgx");
		//处理分录字段是否为合并基准字段
		for (DynamicObject d : relaCollection) {
			// A mapping row becomes a basis exactly when its own entry id is in the schema's basis
			// list. For example, basis ids {11, 12} mark rows 11 and 12 true and every other row
			// false, overwriting any stored flag.
			long id = d.getLong("id");
			//查找ID是否在基础资料对应的子分录中
			if (ids.contains(id)) {
				//在基础资料中，isBasic设置为true
				d.set("yem_isbasic", true);
			} else {
				//不在基础资料中,isBasic设置为false
				d.set("yem_isbasic", false);
			}
		}
		//把合并方案名称写入关联关系映射表
		relation.set("name",name);
		// The returned table carries the basis flags and the schema name only in memory, because
		// this method does not save it.
		return relation;
	}
	/**
	 * 判断两个字段类型是否一致
	 * 分别处理LongProp和BigIntProp以及MaterielProp和BasedataProp的比较
	 * @param afterDatatype
	 * @param beforeDatatype
	 * @return
	 */
	public static boolean isSameDataType(String afterDatatype, String beforeDatatype) {
		// 如果两个字段都属于LongProp/BigIntProp，直接返回true
		if ("LongProp_BigIntProp".contains(afterDatatype) && "LongProp_BigIntProp".contains(beforeDatatype)) {
			// LongProp and BigIntProp are treated as one type, so a long field may map onto a
			// big-integer field.
			return true;
		}
		// 如果两个字段都属于MaterielProp/BasedataProp，也直接返回true
		if ("MaterielProp_BasedataProp".contains(afterDatatype) && "MaterielProp_BasedataProp".contains(beforeDatatype)) {
			// Material and base-data properties are treated alike here, and parseMergeRules
			// compares the base-data entity key separately.
			return true;
		}
		// 否则按常规进行字符串匹配
		return afterDatatype.equals(beforeDatatype);
	}

	/**
	 * 解析字段合并规则
	 * @param relation
	 * @return
	 */
	public static Map<String, MergeRelation> parseMergeRules(DynamicObject relation) {
		// Rules are built in mapping-row order before they are keyed.
		Set<MergeRelation> mergeRelations = new LinkedHashSet<>();
		DynamicObjectCollection collection = relation.getDynamicObjectCollection("yem_cd_hbfaziysb_zdgx");
		for (DynamicObject d : collection) {
			boolean isbasic = d.getBoolean("yem_isbasic");
			String mergetype = d.getString("yem_mergetype");
			String afterName = d.getString("yem_after_name");
			String afterNumber = d.getString("yem_after_number");
			String afterDatatype = d.getString("yem_after_datatype");
			String afterBdkey = d.getString("yem_after_bdkey");
			String beforeName = d.getString("yem_before_name");
			String beforeNumber = d.getString("yem_before_number");
			String beforeDatatype = d.getString("yem_before_datatype");
			String beforeBdkey = d.getString("yem_before_bdkey");
			// When an expression is set, the first- and last-row merge types in mergeAndWriteData
			// read that path instead of the before field.
			String expressvalue = d.getString("yem_expressvalue");
			// 进行字段类型一致性检查
			if (YEM.isNotEmpty(afterDatatype) && YEM.isNotEmpty(beforeDatatype) &&
					!isSameDataType(afterDatatype, beforeDatatype)) {
				// Types are compared only when both sides declare one, and a single mismatch
				// rejects the whole mapping table.
				throw new KDBizException(String.format("%s 和 %s 字段类型不一致，不能合并！", afterName, beforeName));
			}

			// 检查基础资料类型是否一致（如果都是基础资料类型的话）
			if (YEM.isNotEmpty(afterBdkey) && YEM.isNotEmpty(beforeBdkey) &&
					!afterBdkey.equals(beforeBdkey)) {
				// Both base-data fields must also point at the same base-data entity key, so two
				// fields that reference different entities cannot be merged.
				throw new KDBizException(String.format("%s 和 %s 字段基础资料类型不一致，不能合并！", afterName, beforeName));
			}
			// Constructor arguments run in this order: before field, after field, merge type,
			// basis flag, expression.
			MergeRelation real = new MergeRelation(beforeNumber,afterNumber,mergetype,isbasic,expressvalue);
			mergeRelations.add(real);
		}
		// 将Set转换为Map的时候，添加过滤操作，过滤掉fromNumber和express都为null或空的对象
		return mergeRelations.stream()
				.filter(real -> {
					// Rows with neither a source field nor an expression are dropped, since there
					// is nothing to read a value from.
					String fromNumber = real.getFromNumber();
					String express = real.getExpress();
					// 检查fromNumber或express是否有值
					return (fromNumber != null && !fromNumber.isEmpty()) || (express != null && !express.isEmpty());
				})
				.collect(Collectors.toMap(
						real -> {
							// The key is the source field number, falling back to the expression
							// when there is none. When two rules share a key, the merge function
							// keeps the first one.
							String fromNumber = real.getFromNumber();
							// 如果fromNumber有值就用它，否则用express
							return (fromNumber != null && !fromNumber.isEmpty()) ? fromNumber : real.getExpress();
						},
						real -> real,
						(existing, replacement) -> existing
				));
	}
	/**
	 * 解析合并后字段规则，当前未实现，始终返回null
	 * @param relation
	 * @return
	 */
	public static  Map<String, MergeRelation>  parseMergeRulesAfter(DynamicObject relation) {
		return null;
	}

	//使用内置的配置表，配置分组规则
	public static Map<String, List<DynamicObject>> groupDataByMergeRules(DynamicObject dataEntity, String form,
																  Map<String,MergeRelation> role) {
		//创建一个返回集合
		Map<String, List<DynamicObject>> merge = new LinkedHashMap<>();
		//获取指定的分录
		DynamicObjectCollection formCollection = dataEntity.getDynamicObjectCollection(form);
		//遍历当前数据的子分录集合，即报关单物料分录
		for (DynamicObject d:formCollection){
			// Builds this row's grouping key from the basis rules only; non-basis rules are
			// ignored here.
			StringBuilder sb = new StringBuilder();
			//key为被合并字段，value为合并关系模型
			for (Map.Entry<String, MergeRelation> entrySet : role.entrySet()) {
				String key = entrySet.getKey();
				MergeRelation value = entrySet.getValue();//取值
				//如果是合并基准字段，从原单获取值拼接为分组依据
				if (value.isBasic()) {
					// The map key is the source field name or an expression, and it is read
					// directly from the row.
					Object v = d.get(key);
					//值是基础资料，dynamic，则使用ID作为合并依据
					if (v instanceof DynamicObject && YEM.isNotEmpty(v)) {
						// A base-data value contributes its id, so rows that reference the same
						// record fall into one group.
						sb.append(((DynamicObject) v).getString("id"));
					} else {
						if (YEM.isNotEmpty(v)) {
							// Empty values add nothing, and values are joined with no separator.
							// For example, material id 100 and spec "X" give the key "100X".
							sb.append(v);
						}
					}
				}
			}
			String base = sb.toString();
			// When all basis values of a row are empty, its key is empty and the row joins no
			// group, so it produces no merged row.
			if (YEM.isNotEmpty(base)) {
				// The linked map keeps groups in the order in which each group's first row appears
				// in the entry.
				merge.computeIfAbsent(base, k -> new ArrayList<>()).add(d);
			}
		}
		return merge;
	}

	/**
	 *自动匹配 本展元数据和其转换后数据，并再次进行分组，循环匹配
	 * @param matchRule 本展元数据和其转换后数据匹配集合规则
	 * @param sWindowData 单一窗口元数据集合
	 * @param dataEntity 转换后数据集合
	 * @return 可写入 匹配规则 的集合 Map<单一窗口元数据ID, List<转换后数据ID>>
	 */
	public static Map<Long, List<Long>> autoMarchDeclAndSwin(Collection<DynamicObject> matchRule, Collection<DynamicObject> sWindowData, DynamicObject dataEntity) {
		//获取一个匹配规则单据集合中的第一个元素，只执行一次
		DynamicObject rule = matchRule.iterator().next();
		// Only the first matching-rule bill is read, and an empty collection makes next() throw
		// NoSuchElementException.
		DynamicObjectCollection c = rule.getDynamicObjectCollection("yem_cd_bgdsjppgz_ppgz");
		// The rule names which entry to read on the declaration side and on the single-window
		// side.
		String declEntryId = rule.getString("yem_decl_entry");
		String swinEntryId = rule.getString("yem_swin_entry");
		Map<String,String> expressDecl = Maps.newLinkedHashMap();
		Map<String,String> expressSwin = Maps.newLinkedHashMap();

		for (DynamicObject d : c) {
			String declField = d.getString("yem_decl_field");
			String declType = d.getString("yem_decl_type");
			String declProp = d.getString("yem_decl_prop");
			// For a base-data declaration field with a configured property, the path "field.prop"
			// reads that property; otherwise the field itself is read.
			if (MetaDataUtils.isBaseData(declType)&& YEM.isNotEmpty(declProp)) {
				expressDecl.put(declField, declField+"."+declProp);
			}else {
				expressDecl.put(declField, declField);
			}
			String swinField = d.getString("yem_swin_field");
			// Single-window fields are always read directly, with no property path.
			expressSwin.put(swinField, swinField);
		}

		//对单一窗口申报表体数据集合进行分组,Map<匹配规则字段值,单一窗口表体数据集合>
		Map<String, List<DynamicObject>> mergeSwin = new LinkedHashMap<>();
		for (DynamicObject sWindow : sWindowData) {
			// The entries of all single-window bills are pooled into one grouping.
			DynamicObjectCollection sSwinEntry = sWindow.getDynamicObjectCollection(swinEntryId);
			for (DynamicObject d : sSwinEntry) {
				StringBuilder sb = new StringBuilder();
				// The two expression maps keep the order of the rule rows, so both sides
				// concatenate their fields in the same order.
				for (Map.Entry<String, String> exp : expressSwin.entrySet()) {
					String field = exp.getKey();
					String express = exp.getValue();
					Object v = d.get(express);
					//值是基础资料，dynamic，则使用ID作为合并依据
					if (v instanceof DynamicObject && YEM.isNotEmpty(v)) {
						sb.append(((DynamicObject) v).getString("id"));
					} else {
						if (YEM.isNotEmpty(v)) {
							sb.append(v);
						}
					}
				}
				// Rows whose key is empty are left out and so are never matched.
				String base = sb.toString();
				if (YEM.isNotEmpty(base)) {
					mergeSwin.computeIfAbsent(base, k -> new ArrayList<>()).add(d);
				}
			}
		}
		//校验分组之后单一元数据的长度 不为1 则匹配规则有问题
		for (Map.Entry<String, List<DynamicObject>> swinGroup : mergeSwin.entrySet()) {
			List<DynamicObject> value = swinGroup.getValue();
			// Each single-window key must identify exactly one row. Any key shared by two rows
			// aborts the matching, because a declaration group could not then be paired with a
			// single row.
			if (value.size()>1){
				throw new KDBizException("单一窗口报关单按照合并规则分组之后，存在多条合并的情况，无法自动匹配，请检查报关单自动合并规则！");
			}
		}
		//对转换后数据，表体数据集合，进行分组，Map<匹配规则字段值,转换后表体数据集合>
		Map<String,List<DynamicObject>> mergeDecl = new LinkedHashMap<>();
		// Converted rows are grouped with the same key construction, but here several rows may
		// share a key.
		DynamicObjectCollection declEntry = dataEntity.getDynamicObjectCollection(declEntryId);
		for (DynamicObject d : declEntry) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> exp : expressDecl.entrySet()) {
				String field = exp.getKey();
				String express = exp.getValue();
				Object v = d.get(express);
				//值是基础资料，dynamic，则使用ID作为合并依据
				if (v instanceof DynamicObject && YEM.isNotEmpty(v)) {
					sb.append(((DynamicObject) v).getString("id"));
				} else {
					if (YEM.isNotEmpty(v)) {
						sb.append(v);
					}
				}
			}
			String base = sb.toString();
			if (YEM.isNotEmpty(base)) {
				mergeDecl.computeIfAbsent(base, k -> new ArrayList<>()).add(d);
			}
		}
		//定义一个存储 单一窗口ID-本展元数据集合id 的集合
		Map<Long,List<Long>> result = Maps.newHashMap();
		//遍历单一窗口ID元数据集合
		for (Map.Entry<String, List<DynamicObject>> swinEntry : mergeSwin.entrySet()) {
			String key = swinEntry.getKey();
			// Each single-window row gets a result entry, which is an empty list when no
			// declaration group has the same key.
			List<Long> declIds = Lists.newArrayList();
			//分组中唯一的单一窗口表体行
			DynamicObject value = swinEntry.getValue().get(0);
			//判断本展元数据map的key里面是否存在相同的key字段
			if (mergeDecl.containsKey(key)){
				//遍历
				for (DynamicObject d : mergeDecl.get(key)) {
					long declId = d.getLong("id");
					declIds.add(declId);
				}
			}
			// The result is keyed by the single-window entry row id, and declaration rows whose
			// key has no single-window partner do not appear in it.
			long swinId=value.getLong("id");
			result.put(swinId,declIds);
		}
		return result;
	}
	/**
	 * 合并并写数据，声明的数据自动合并
	 * @param dataEntity   当前操作的单据
	 * @param to     合并目标
	 * @param groupedData 合并数据
	 * @param fieldRelations 字段合并关系，key为被合并字段
	 * @return Map<新生成的目标分录ID, 被合并的数据集合>
	 */
	public static Map<String, List<DynamicObject>> mergeAndWriteData(DynamicObject dataEntity, String to, Map<String, List<DynamicObject>> groupedData,
													   Map<String, MergeRelation> fieldRelations) {
		// Target rows are appended to this entry, and rows already there are kept.
		DynamicObjectCollection afterDataCollection = dataEntity.getDynamicObjectCollection(to);
		//定义一个新的k 替换 分组集合中的key
		Map<String, List<DynamicObject>> replaceKeyWithNewKey = new HashMap<>();
		//维护新分录id和被合并数据对应关系的map
		for (List<DynamicObject> beforeData : groupedData.values()) {
			// One new target row is added per group, following the iteration order of groupedData.
			DynamicObject afterData = afterDataCollection.addNew();
			for (Map.Entry<String, MergeRelation> filedSet : fieldRelations.entrySet()) {
				// Keys are source field numbers or expressions, as produced by parseMergeRules.
				String beforeNo = filedSet.getKey();
				//如果有合并关系，表映射合并数据
				MergeRelation rel = filedSet.getValue();
				String afterNo = rel.getToNumber();
				String express = rel.getExpress();
				//安全校验
				if (!YEM.isEmpty(rel) && !YEM.isEmpty(afterNo) && !YEM.isEmpty(beforeNo)) {
					//合并类型
					String type = rel.getType();
					//第一条   A
					if ("A".equals(type)) {
						// Type A copies from the group's first source row, reading the expression
						// path instead of the source field when one is set.
						if (YEM.isNotEmpty(express)){
							afterData.set(afterNo, beforeData.get(0).get(express));
						}else {
							afterData.set(afterNo, beforeData.get(0).get(beforeNo));
						}
					}
					//最后一条   B
					if ("B".equals(type)) {
						if (YEM.isNotEmpty(express)){
							// Type B takes the group's last row; a group of three rows, for
							// example, uses index 2.
							afterData.set(afterNo, beforeData.get(beforeData.size() - 1).get(express));
						}else {
							afterData.set(afterNo, beforeData.get(beforeData.size() - 1).get(beforeNo));
						}
					}
				//累加  C
					if ("C".equals(type)) {
						// Type C sums the source field over all rows of the group and ignores the
						// expression. For example, quantities 2 and 3 give 5.
						BigDecimal sum = BigDecimal.ZERO;
						for (DynamicObject d : beforeData) {
							sum = sum.add(d.getBigDecimal(beforeNo));
						}
						afterData.set(afterNo, sum);
					}
				}
			}
			// A fresh long id is set on the row at once so it can key the returned map before
			// anything is saved.
			long id = DB.genLongId("");
			afterData.set("id", id);
			// The returned map is a HashMap, so its iteration order need not follow the order in
			// which the rows were added.
			replaceKeyWithNewKey.put(String.valueOf(id), beforeData);
		}
		return replaceKeyWithNewKey;
	}

	/**
	 * 处理特殊计算 单价、毛重、净重、体积，用合并后的数据的总价/总数量
	 * @param dataEntity 操作单据数据包
	 * @param to   目标分录
	 */
	public static void processSpecialCalculations(DynamicObject dataEntity, String to) {
		// Walks every row of the target entry and recomputes per-unit values from the merged
		// totals.
		DynamicObjectCollection afterDataCollection = dataEntity.getDynamicObjectCollection(to);
		for (DynamicObject d : afterDataCollection){
			BigDecimal amounts = d.getBigDecimal("yem_amounts");
			BigDecimal qtys = d.getBigDecimal("yem_qtys");
			// Unit price is total amount divided by total quantity, so amounts 100 and qtys 8 give
			// 12.5.
			BigDecimal price = BigDecimalUtils.div(amounts,qtys,4);
			d.set("yem_prices",price);
			BigDecimal totalgross = d.getBigDecimal("yem_totalgross");
			//毛重
			BigDecimal Gross = BigDecimalUtils.div(totalgross,qtys,4);
			d.set("yem_bggrossweight",Gross);
			BigDecimal totalnet = d.getBigDecimal("yem_totalnet");
			//净重
			BigDecimal weight = BigDecimalUtils.div(totalnet,qtys,4);
			d.set("yem_bgnetweight",weight);
			//总体积
			BigDecimal totalvolumem3 = d.getBigDecimal("yem_totalvolumem3");
			//平均总体积
			BigDecimal vol = BigDecimalUtils.div(totalvolumem3,qtys,4);
			d.set("yem_cubicmeters",vol);
		}
	}

	/**
	 * 报关声明合并前后关系映射日志
	 * @param basic         合并编码
	 * @param name          合并名称
	 * @param dataEntity       操作单据数据包
	 * @param groupedData    合并后的数据
	 * @param role 匹配规则
	 */
	public static  void  writeProductMappingTable(String basic, String name, DynamicObject dataEntity, Map<String, List<DynamicObject>> groupedData,
												   Map<String, MergeRelation> role) {
		// The existing log for this bill is reused when one exists, so a repeated merge overwrites
		// it instead of adding a new one.
		DynamicObject logBill = queryOrCreateRelationLog(dataEntity);
		logBill.set("billno",dataEntity.getString("billno"));
		logBill.set("yem_schemaid",basic);
		logBill.set("yem_schemaname",name);
		// The entries are cleared before they are rebuilt, so the log holds only the latest merge.
		DynamicObjectCollection logEntry = logBill.getDynamicObjectCollection("yem_bgspgxb_spdzb");
		//清空子分录
		logEntry.clear();
		//获取物料的合并类型
		String type = "A";
		// The material rule's type decides which name is logged as the merged name: type A takes
		// the group's first row and any other type takes its last row. Without a material rule,
		// first-row naming is used.
		if (role.containsKey("yem_material")){
			MergeRelation relation = role.get("yem_material");
			type = relation.getType();
		}
		//按照集合创建映射日志
		int idx = 0;
		// idx counts groups from 1 and becomes the after-sequence shared by every source row of
		// that group, so all rows of the second group get 2.
		for (Map.Entry<String, List<DynamicObject>> entrySet : groupedData.entrySet()) {
			//序号
			++idx;
			List<DynamicObject> value = entrySet.getValue();
			for (DynamicObject e: value){
				DynamicObject d = logEntry.addNew();
				// Each source row gets its own log line holding its seq, id and material.
				d.set("yem_before_seq",e.getString("seq"));
				d.set("yem_before_id",e.getString("id"));
				d.set("yem_before_name",e.getDynamicObject("yem_material"));
				d.set("yem_after_seq",idx);
				if ("A".equals(type)){
					d.set("yem_after_name",value.get(0).getString("yem_material.name"));
				}else {
					d.set("yem_after_name",value.get(value.size()-1).getString("yem_material.name"));
				}
			}
		}
		// If the save fails, a KDBizException is thrown and the log stays unsaved.
		OperationResult result = OperationServiceHelper.executeOperate("save", "yem_cd_mergelog", new DynamicObject[]{logBill}, YEM.getOption());
		if (!result.isSuccess()){
			throw  new KDBizException("保存报关商品关系表失败！");
		}
	}

	/**
	 * 查询或创建映射表
	 * @param dataEntity 数据包
	 * @return DynamicObject
	 */
	public static DynamicObject  queryOrCreateRelationLog(DynamicObject dataEntity) {
		//先根据entityID查询
		String name = dataEntity.getDataEntityType().getName();
		// The log is keyed by entity name plus primary key, and an empty key is rejected.
		Long id = (Long)dataEntity.getPkValue();
		if (YEM.isEmpty(id)){
			throw new RuntimeException("创建匹配关系底表时，获取不到原单ID，请检查");
		}
		QFilter[] filters = new QFilter[]{new QFilter("yem_opbill.number", "=", name), new QFilter("yem_customsid", "=", id)};
		// A log is found by the operated bill's entity-object number together with the bill id.
		DynamicObject logTable = BusinessDataServiceHelper.loadSingle("yem_cd_mergelog", filters);
		if (YEM.isEmpty(logTable)){
			// A new log is built only in memory here; the caller saves it, as
			// writeProductMappingTable does.
			DynamicObject newLogTable = BusinessDataServiceHelper.newDynamicObject("yem_cd_mergelog");
			newLogTable.set("yem_customsid",id);
			// The operated bill's entity-object record is loaded by entity name to fill in this
			// reference.
			newLogTable.set("yem_opbill",BusinessDataServiceHelper.loadSingle("bos_entityobject", new QFilter[]{new QFilter("number", "=", name)}));
			newLogTable.set("org",YEM.getCurrentOrgId());
			newLogTable.set("billstatus","A");
			return newLogTable;
		}else {
			return logTable;
		}

	}

	/**
	 * 根据显示表单标识，查询合并关系字段映射表，
	 * 将字段映射表中的isbasic字段重新set为正确的有效性,返回查询到且经过正确有效性判断的合并关系字段映射表
	 * @param parentModel
	 * @return
	 */
	public static DynamicObject queryMergeRelation(IDataModel parentModel){
		//获取当前单据标识
		String formId = parentModel.getDataEntityType().getName();
		// The mapping table is chosen by matching the form name against yem_billtext, and a single
		// record is loaded.
		DynamicObject relation = BusinessDataServiceHelper.loadSingle("yem_cd_mergerelation", new QFilter[]{new QFilter("yem_billtext", "=", formId)});
		if (YEM.isEmpty(relation)) {
			throw new KDBizException("未找到当前单据的 合并方案字段映射表");
		}
		//解析字段合并关系
		DynamicObjectCollection relaCollection = relation.getDynamicObjectCollection("yem_cd_hbfaziysb_zdgx");
		//处理分录字段是否为合并基准字段
		for (DynamicObject d : relaCollection) {
			// Basis rows are decided by field name here: only a row whose before field is
			// "yem_custombasic" becomes a basis, and every other row is reset to false.
			String before_number = d.getString("yem_before_number");
			//判断是不是自定义基础 yem_custombasic
			if("yem_custombasic".equals(before_number)){
				//是自定义基础字段，isBasic设置为true
				d.set("yem_isbasic",true);
			}else{
				//不是自定义基础字段,isBasic设置为false
				d.set("yem_isbasic",false);
			}
		}
		// The basis flags are changed only in memory and are not saved here.
		return relation;
	}

	/**
	 * 解析匹配规则，获取匹配规则条目中配置的 本展报关单字段 集合
	 * @param matchRule 匹配规则
	 * @return Set<String> 本展报关单字段集合
	 */
	private static Set<String> parseIsBasicFromMatchRule(Collection<DynamicObject> matchRule) {
		Set<String> result = new HashSet<>();
		//解析匹配规则集合，将条目中的 本展报关单字段 写入集合最后返回
		for (DynamicObject rule : matchRule){
			DynamicObjectCollection c = rule.getDynamicObjectCollection("yem_cd_bgdsjppgz_ppgz");
			for (DynamicObject d : c) {
				result.add(d.getString("yem_decl_field"));
			}
		}
		return result;
	}
	/**
	 * 写入单一窗口ID
	 * @param model 本展报关单模型
	 * @param view 本展报关单原视图
	 * @param swinId 单一窗口报关单主id
	 * @param swinentryId 单一窗口报关单表体id
	 * @param groupedData 分组后的集合
	 * @param to 写入的目标分录 yem_declarationgoods
	 */
	public static void writeASingleWindowID(IDataModel model, IFormView view, Long swinId, Long swinentryId,
											Map<String, List<DynamicObject>> groupedData,String to) {
		//按批次写入，需要拿到分组后的所有表体行ID的集合
		Set<Long> currentOperationDataID = Sets.newHashSet();
		// Collects the ids of all rows in all groups, so the written ids apply to the whole batch.
		for(List<DynamicObject> value:groupedData.values()){
			for(DynamicObject d:value){
				currentOperationDataID.add(d.getLong("id"));
			}
		}
		// 获取转换后单据视图，遍历匹配，用最原始的单据view 的parentView
		IFormView parentView = view.getParentView();
		IDataModel parentModel = parentView.getModel();
		int formEntryCount = parentModel.getEntryRowCount(to);
		for (int i = 0; i < formEntryCount; i++) {
			Long entryId = (Long) parentModel.getValue("yem_declarationgoods", i);
			if (currentOperationDataID.contains(entryId)) {
				// Each matching parent row gets the single-window head id and entry id.
				parentModel.setValue("yem_swinhead_id",swinId,i);
				parentModel.setValue("yem_swine_id",swinentryId,i);
			}
		}
		int dynamicEntryCount = model.getEntryRowCount("yem_matchinfo");
		for (int i = 0; i < dynamicEntryCount; i++) {
			// Match-info rows are matched by their stored declaration entry id and receive the
			// same two ids.
			Long declentryId = (Long) model.getValue("yem_declentry_id", i);
			if (currentOperationDataID.contains(declentryId)) {
				//原表体分录id属于本次操作的数据时，写入单一窗口表头ID和表体ID
				model.setValue("yem_swinhead_id",swinId,i);
				model.setValue("yem_swine_id",swinentryId,i);
			}
		}
	}

	/**
	 * Re-keys the given rules with the same filter and key as parseMergeRules: the source field
	 * number, else the expression, with the first rule winning on duplicates.
	 */
	public static Map<String, MergeRelation> convertToAfterField(Map<String, MergeRelation> role) {
		return role.values().stream()
				.filter(real -> {
					String fromNumber = real.getFromNumber();
					String express = real.getExpress();
					// 检查fromNumber或express是否有值
					return (fromNumber != null && !fromNumber.isEmpty()) || (express != null && !express.isEmpty());
				})
				.collect(Collectors.toMap(
						real -> {
							String fromNumber = real.getFromNumber();
							// 如果fromNumber有值就用它，否则用express
							return (fromNumber != null && !fromNumber.isEmpty()) ? fromNumber : real.getExpress();
						},
						real -> real,
						(existing, replacement) -> existing
				));
	}

	/**
	 * 根据配置的匹配条件，对单一窗口数据集合进行分组，当前未实现，始终返回null
	 * @param matchRule dsjppgz
	 * @param sWindowData
	 * @return
	 */
	public static Map<String,List<DynamicObject>> groupSwinDataByCustomsDeclarationDataMatchingRules(Collection<DynamicObject> matchRule, Collection<DynamicObject> sWindowData) {
		//获取一个匹配规则单据集合中的第一个元素，只执行一次
		DynamicObject rule = matchRule.iterator().next();
		String declEntryId = rule.getString("yem_decl_entry");
		String swinEntryId = rule.getString("yem_swin_entry");

		DynamicObjectCollection c = rule.getDynamicObjectCollection("yem_cd_bgdsjppgz_ppgz");
		for (DynamicObject d : c){
			String swinField = d.getString("yem_swin_field");
		}
		return null;
	}
}
