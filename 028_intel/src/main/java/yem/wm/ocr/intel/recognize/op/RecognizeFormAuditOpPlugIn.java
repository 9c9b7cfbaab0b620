/*
 * Operation plugin for recognition maintenance bills that builds a JSON template from each bill's
 * entries, stores it in "yem_json_tag" and saves the bill. The build runs before the transaction
 * on "audit" and after the transaction on "save". When special rules are on, the special text is
 * stored as it stands. Otherwise each entry row is kept only if it is not deleted and marked for
 * splicing, and a type "A" row adds flat keys while a type "B" row adds a named array. With
 * "yem_idbatch", each row produces its own object in an array; without it, all rows merge into one
 * object. setTree builds a parent/child tree from the same entries in "yem_tree" without saving.
 */
package yem.wm.ocr.intel.recognize.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecognizeFormAuditOpPlugIn  extends AbstractOperationServicePlugIn {
	private static final Log log = LogFactory.getLog(RecognizeFormAuditOpPlugIn.class);
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		super.beforeExecuteOperationTransaction(e);
		//获取操作标识
		String operationKey = e.getOperationKey();
		//获取实体
		DynamicObject[] bills = e.getDataEntities();
		//循环实体
		for (DynamicObject bill : bills) {
			//判断是否为审核操作
			if ("audit".equals(operationKey)) {
			//调用json拼接方法
			 SplicingJson(bill);
		
			}
		}
	}
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		//获取操作标识
		String operationKey = e.getOperationKey();
		//获取实体
		DynamicObject[] bills = e.getDataEntities();
		//循环实体
		for (DynamicObject bill : bills) {
			//判断是否为保存操作
			if ("save".equals(operationKey)) {
				//调用json拼接方法
			  	SplicingJson(bill);
			}
		}
	}


	/**
	 * Works on a fresh copy loaded from the database rather than on the passed object, then saves
	 * that copy.
	 */
	public void SplicingJson(DynamicObject bill) {
		// 创建一个json对象
		JSONObject object=new JSONObject();
		// 创建一个json数组
		JSONArray jsonArray = new JSONArray();
		// 加载数据
		bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
		// 获取是否多ID批量识别复选框
		boolean yem_idbatch = bill.getBoolean("yem_idbatch");
		// 获取是否特殊规则复选框
		boolean yem_specialrules = bill.getBoolean("yem_specialrules");
		// 获取特殊规则多文本框
		String yem_special = bill.getString("yem_special_tag");
		// 判断字段是否为选中
		if (yem_specialrules) {
			// An empty special text aborts the operation with KDBizException, and a null one fails
			// on length().
			if (yem_special.length() <= 0) {
				throw new KDBizException("请维护特殊规则描述！");
			}
			// The special text is stored as it stands, without being parsed as JSON.
			bill.set("yem_json_tag", yem_special);
			log.info("拼接json为：" + yem_special);
		}else {
			// 获取识别识别维护单据体
			DynamicObjectCollection yem_ocr_sbmb_strq = bill.getDynamicObjectCollection("yem_ocr_sbmb_strq");
			//循环识别识别维护单据体
			for (DynamicObject dynamicObject : yem_ocr_sbmb_strq) {
				boolean yem_isdelete = dynamicObject.getBoolean("yem_isdelete");
				boolean yem_splice = dynamicObject.getBoolean("yem_splice");
				String yem_entityformname = dynamicObject.getString("yem_entityformname");
				String yem_entitytype = dynamicObject.getString("yem_entitytype");
				//判断是否为多Id批量识别
				if (yem_idbatch) {
					// 调用拼接方法
					JSONObject json = jplicedJson(new JSONObject(), yem_entitytype, yem_entityformname, yem_isdelete, yem_splice, dynamicObject);
					jsonArray.put(json);
				} else {
					// 调用拼接方法
					object = jplicedJson(object, yem_entitytype, yem_entityformname, yem_isdelete, yem_splice, dynamicObject);

				}
			}
			if (yem_idbatch) {
				bill.set("yem_json_tag", jsonArray);
				log.info("拼接json为：" + jsonArray);
			} else {
				bill.set("yem_json_tag", object);
				log.info("拼接json为：" + object);
			}
		}
		// For "save" this is a second save of the reloaded bill, made after the original
		// transaction.
		SaveServiceHelper.save(new DynamicObject[] {bill});
	}

	/**
	 * Mutates the passed object and returns that same object. Rows that are deleted, not spliced,
	 * or of a type other than "A" or "B" leave it unchanged.
	 */
	private JSONObject jplicedJson(JSONObject object,String yem_entitytype, String yem_entityformname, Boolean yem_isdelete,
			Boolean yem_splice, DynamicObject dynamicObject) {
		// 判断是否为单据头实体
		if ("A".equals(yem_entitytype) && !yem_isdelete && yem_splice) {
			// 获取识别识别维护实体树形
			DynamicObjectCollection yem_ocr_sbmb_shzd = dynamicObject.getDynamicObjectCollection("yem_ocr_sbmb_shzd");
			for (DynamicObject yemOcrSbmbShzd : yem_ocr_sbmb_shzd) {
				boolean yem_subisdelete = yemOcrSbmbShzd.getBoolean("yem_subisdelete");
				boolean yem_subsplice = yemOcrSbmbShzd.getBoolean("yem_subsplice");
				// 判断实体树形是否删除或拼接
				if (!yem_subisdelete && yem_subsplice) {
					// 获取识别识别维护实体树形--字段名称
					String yem_identifyentityname = yemOcrSbmbShzd.getString("yem_identifyname");
					// 获取识别识别维护实体树形--映射字段名称
					String yem_erpfiledformname = yemOcrSbmbShzd.getString("yem_erpfiledformname");
					// 获取识别识别维护实体树形--默认值
					String yem_defaultvalue = yemOcrSbmbShzd.getString("yem_defaultvalue");
					// 获取识别识别维护实体树形--字段类型
					String yem_filedtype = yemOcrSbmbShzd.getString("yem_filedtype");
					// 判断字段名称是否为空
					if (!yem_identifyentityname.isEmpty()) {
						// 判断默认值是否为空
						if (!yem_defaultvalue.isEmpty()) {
							// 判断默认字段字段类型是否为枚举
							if ("enum".equals(yem_filedtype)) {
								// An enum default keeps only the text before the first colon, so a
								// default of "x:y" writes "x".
								String[] split = yem_defaultvalue.split(":");
								object.put(yem_identifyentityname, split[0]);
							} else {
								object.put(yem_identifyentityname, yem_defaultvalue);
							}

						} else {
							// A field without a default still appears, with an empty string as its
							// value.
							object.put(yem_identifyentityname, "");
						}

					} else {
						// 判断默认值是否为空
						if (!yem_defaultvalue.isEmpty()) {
							// 判断默认字段字段类型是否为枚举
							if ("enum".equals(yem_filedtype)) {
								String[] split = yem_defaultvalue.split(":");
								object.put(yem_erpfiledformname, split[0]);
							} else {
								object.put(yem_erpfiledformname, yem_defaultvalue);
							}

						} else {
							object.put(yem_erpfiledformname, "");
						}

					}

				}

			}

		}
		// 其他实体json数组格式
		if ("B".equals(yem_entitytype) && !yem_isdelete && yem_splice) {
			// 其他实体
			JSONObject jsonObject = new JSONObject();
			// 其他实体json数组格式
			JSONArray jsonArrays = new JSONArray();
			// 获取识别识别维护实体树形
			DynamicObjectCollection yem_ocr_sbmb_shzd = dynamicObject.getDynamicObjectCollection("yem_ocr_sbmb_shzd");
			for (DynamicObject yemOcrSbmbShzd : yem_ocr_sbmb_shzd) {
				boolean yem_subisdelete = yemOcrSbmbShzd.getBoolean("yem_subisdelete");
				boolean yem_subsplice = yemOcrSbmbShzd.getBoolean("yem_subsplice");
				// 判断实体树形是否删除或拼接
				if (!yem_subisdelete && yem_subsplice) {
					// 获取识别识别维护实体树形--字段名称
					String yem_identifyname = yemOcrSbmbShzd.getString("yem_identifyname");
					// 获取识别识别维护实体树形--映射字段名称
					String yem_erpfiledformname = yemOcrSbmbShzd.getString("yem_erpfiledformname");
					// 判断字段名称是否为空
					if (!yem_identifyname.isEmpty()) {
						// Defaults and field types are not used here, so every value is an empty
						// string.
						jsonObject.put(yem_identifyname, "");
					} else {
						jsonObject.put(yem_erpfiledformname, "");
					}

				}
			}
			// 将其他实体添加到json数组
			jsonArrays.put(jsonObject);
			// 添加名称以及json数组的内容
			object.put(yem_entityformname, jsonArrays);
		}
		return object;
	}

	/**
	 * Clears "yem_tree" and adds one parent node (physical true) per kept entry row. It then adds
	 * one child node (physical false) per kept field, with its pid set to the parent's id, and
	 * returns the same bill unsaved.
	 */
	public DynamicObject setTree(DynamicObject bill) {
		// 获取实体树形
		DynamicObjectCollection yem_tree = bill.getDynamicObjectCollection("yem_tree");
		// 清空实体树形
		yem_tree.clear();
		// 获取识别识别维护单据体
		DynamicObjectCollection yem_ocr_sbmb_strq = bill.getDynamicObjectCollection("yem_ocr_sbmb_strq");
		// 循环单据体
		for (DynamicObject dynamicObject : yem_ocr_sbmb_strq) {
			boolean yem_isdelete = dynamicObject.getBoolean("yem_isdelete");
			boolean yem_splice = dynamicObject.getBoolean("yem_splice");
			String yem_entitytype = dynamicObject.getString("yem_entitytype");
			if (!yem_isdelete && yem_splice) {
				// 新增实体树形
				DynamicObject newdynamical = yem_tree.addNew();
				// 设置id
				newdynamical.set("id", ID.genLongId());
				// 设置值实体
				newdynamical.set("yem_valueentity", dynamicObject.getString("yem_entityformid"));
				// 设置值实体名称
				newdynamical.set("yem_valueentityfname", dynamicObject.getString("yem_entityformname"));
				// 设置字段
				newdynamical.set("yem_valuefiledtype", yem_entitytype);
				// 设置保存物理字段
				newdynamical.set("yem_physical", true);
				// 获取识别识别维护单据体--分录实体树形
				DynamicObjectCollection yem_ocr_sbmb_shzd = dynamicObject.getDynamicObjectCollection("yem_ocr_sbmb_shzd");
				//循环实体树形
				for (DynamicObject yemOcrSbmbShzd : yem_ocr_sbmb_shzd) {
					boolean yem_subisdelete = yemOcrSbmbShzd.getBoolean("yem_subisdelete");
					boolean yem_subsplice = yemOcrSbmbShzd.getBoolean("yem_subsplice");
					if (!yem_subisdelete && yem_subsplice) {
						//新增树形
						DynamicObject newsdynamical = yem_tree.addNew();
						//添加父id
						newsdynamical.set("pid", newdynamical.get("id"));
						// 设置值实体
						newsdynamical.set("yem_valueentity", yemOcrSbmbShzd.getString("yem_erpfiledformid"));
						// 设置值实体名称
						newsdynamical.set("yem_valueentityfname", yemOcrSbmbShzd.getString("yem_erpfiledformname"));
						// 设置字段
						newsdynamical.set("yem_valuefiledtype", yemOcrSbmbShzd.getString("yem_filedtype"));
						// 设置字段类型名称
						newsdynamical.set("yem_valueypename", yemOcrSbmbShzd.getString("yem_filedtypename"));
						// 设置保存物理字段
						newsdynamical.set("yem_physical", false);
					}
				}

			}
		}

		return bill;
	}
}
