/*
 * Static helpers that the operation plug-ins of change bills ("X bills") call at each stage of
 * save, submit, delete and audit. The prepare-properties steps add the fields that the later
 * stages read from each bill, then let each change model tied to the X bill entity extend that
 * list through a named hook. The begin-transaction steps pass each bill to a "before" hook of its
 * change model. The save and submit end steps mark the source bill as changing, check that the
 * change number is not held by another X bill, rebuild the change resume rows and then call an
 * "after" hook. The delete end step resets the source bill's change state, removes zero X bills
 * that are left alone and deletes their resume rows, while audit only runs the hooks.
 */
package yem.wm.base.com.change.op.common;

import com.alibaba.csp.sentinel.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import yem.wm.base.com.change.business.ChangeModelHelper;
import yem.wm.base.com.change.business.ChangeResumeLogHelper;
import yem.wm.base.com.change.common.consts.ChangeResumeFormConst;
import yem.wm.base.com.change.common.enums.BizChangeStatusEnum;
import yem.wm.base.com.change.utils.ChangsUtils;

/**
 * Holds no state: every method is static and works only on its event arguments and the data
 * services it calls.
 */
public class ChangeOppluginUtils {

	// 执行xBillSaveOp 操作的属性赋值
	public static void xBillSaveOpOnPreparePropertys(PreparePropertysEventArgs e, String xBillEntiyId) {
		// These keys are added so that the end-transaction step can read them from each bill, such
		// as the source bill id, the change number and the change model reference.
		e.getFieldKeys().add("yem_xsourcebillid");// 源单ID
		// 以下字段添加到属性赋值中，可以带到后端操作插件
		e.getFieldKeys().add("yem_changebillno");// 变更申请单单号
		e.getFieldKeys().add("yem_changebizdate");// 变更申请单业务日期
		e.getFieldKeys().add("yem_changereason");// 变更原因
		e.getFieldKeys().add("billno"); // 源头单据编号
		e.getFieldKeys().add("yem_version"); // 源头单据版本号
		e.getFieldKeys().add("yem_subversion");// 子版本号
		e.getFieldKeys().add("yem_activestatus"); // 源头单据版本失效态
		e.getFieldKeys().add("yem_sourcebillentity"); // 引用单据实体
		e.getFieldKeys().add("yem_changemodel");// 变更模型引用

		// 获取X单对应的所有变更模型
		ArrayList<DynamicObject> ChangeModellist = ChangeModelHelper.getChangeModelListXBill(xBillEntiyId);
		if (ChangeModellist != null) {
			for (DynamicObject changeModel : ChangeModellist) {
				ChangeModelHelper.excutePluginMethod(changeModel,
						"saveOpOnPreparePropertys", e);
			}
		}
	}

	// 执行xBill 保存操作的前置操作
	public static void xBillSaveOpBeginOperationTransaction(BeginOperationTransactionArgs e,
			AbstractOperationServicePlugIn operationPlugIn) {
		DynamicObject[] bills = e.getDataEntities();
		// A null or empty batch returns before any hook runs.
		if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
			return;
		}
		if (bills != null) {
			for (DynamicObject bill : bills) {
				// Bills without a change model are skipped; each other bill is passed to its own
				// model's beforeXBillSave hook inside the save transaction.
				DynamicObject changeModel = bill.getDynamicObject("yem_changemodel");
				if (changeModel != null) {
					// 执行 beforeXBillSave
					ChangeModelHelper.excutePluginMethod(changeModel,
							"beforeXBillSave", bill);
				}
			}
		}
	}

	// 执行xBill 保存完成后续的操作
	public static void XBillSaveOpEndOperationTransaction(EndOperationTransactionArgs e,
			AbstractOperationServicePlugIn operationPlugIn) {
		// For each bill it runs these steps in order: update the source bill's change state, check
		// the change number, rewrite the resume rows, then call afterXBillSave. A thrown
		// duplicate-number error ends the loop, so later bills in the batch get none of these
		// steps.
		DynamicObject[] bills = e.getDataEntities();
		if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
			return;
		}
		// 循环单据包
		if (bills != null) {
			for (DynamicObject bill : bills) {
				DynamicObject changeModel = bill.getDynamicObject("yem_changemodel");
				// A bill with no change model gets no state update, resume rows or after hook.
				if (ChangsUtils.isNull(changeModel)) {
					continue;
				}
				// A status of B or C skips only this bill, so it gets no state update, resume rows
				// or afterXBillSave call; later bills in the batch are still processed.
				if ("B".equals(bill.getString("yem_activestatus"))
						|| "C".equals(bill.getString("yem_activestatus"))) {
					// 如果变更单未生效或者已作废，就不需要回填状态。
					continue;
				}
				// 重新加载最新的变更模型
				changeModel = BusinessDataServiceHelper.loadSingleFromCache(changeModel.getPkValue(),
						changeModel.getDynamicObjectType().getName());
				// 更新原单的状态
				DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(
						bill.get("yem_xsourcebillid"), (String) changeModel.getDynamicObject("srcbill").getPkValue());
				// The source bill is loaded with the id from yem_xsourcebillid and the entity
				// named by the change model's srcbill key. Only two cases write the changer and
				// date: a source bill not yet CHANGING, which also gets its state set, or a
				// CHANGING one with an empty changer. A CHANGING bill that already has a changer
				// is left as it is and not saved.
				if (!BizChangeStatusEnum.CHANGING.getValue().equals(srcBill.get("yem_changstate"))) {
					// 原单不处于变更中,置为变更中并写入变更人和变更日期
					srcBill.set("yem_changstate", BizChangeStatusEnum.CHANGING.getValue());
					// Changer and change date are copied from the X bill's own yem_changer and
					// yem_changedate fields.
					srcBill.set("yem_changer", bill.get("yem_changer"));
					srcBill.set("yem_changedate", bill.get("yem_changedate"));
					SaveServiceHelper.update(new DynamicObject[] { srcBill });
				} else if (BizChangeStatusEnum.CHANGING.getValue().equals(srcBill.get("yem_changstate"))
						&& ChangsUtils.isNull(srcBill.get("yem_changer"))) {
					// 如果是正在变更的状态并且变更人为空,那么需要写入相关的变更数据
					srcBill.set("yem_changer", bill.get("yem_changer"));
					srcBill.set("yem_changedate", bill.get("yem_changedate"));
					SaveServiceHelper.update(new DynamicObject[] { srcBill });
				}
				// 已有主键的单据,需要判断变更申请编号是否被其他X单占用,如果是则抛出提示
				if (bill.getPkValue() != null) {
					// Loads a bill of the same X bill entity with the same change number. If it is
					// a different bill, the number is taken and the save is stopped. Example: bill
					// 100 with number N, and a match with id 200, throws.
					QFilter qFilter = new QFilter("yem_changebillno", "=", bill.get("yem_changebillno"));// 变更申请编号
					DynamicObject temp = BusinessDataServiceHelper.loadSingle(bill.getDataEntityType().getName(),
							"id", new QFilter[] { qFilter });
					if (temp != null && !temp.getPkValue().equals(bill.getPkValue())) {
						// The message text and key come from the resource bundle, so both must
						// stay in step with it.
						throw new KDBizException(ResManager.loadKDString("不能选择正在变更的数据进行变更操作。", "XBillSaveOp_0",
								"yem-yc-changemodel", new Object[0]));
					}
				}

				// 更新原单头后回填变更履历日志数据
				DynamicObject xBill = BusinessDataServiceHelper.loadSingleFromCache(bill.getPkValue(),
						(String) changeModel.getDynamicObject("xbill").getPkValue());
				// The (Long) casts need both primary keys to be Long values; these values are read
				// once and copied into the detail row and both kinds of resume rows.
				long srcbillid = (Long) srcBill.getPkValue();
				String srcBillEntity = srcBill.getDataEntityType().getName();
				String srcBillNo = srcBill.getString("billno");
				String srcBillVersion = srcBill.getString("yem_version");
				long xbillid = (Long) bill.getPkValue();
				String xbillno = bill.getString("yem_changebillno");
				String xbillentity = bill.getDataEntityType().getName();
				// The resume creator is the current user, loaded from bos_user, not the X bill's
				// own changer field.
				DynamicObject creator = BusinessDataServiceHelper.loadSingleFromCache(
						Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user");
				Date biztime = bill.getDate("yem_changebizdate");
				String xreason = bill.getString("yem_changereason");
				String srcBillSubVersion = srcBill.getString("yem_subversion");
				// 通过参数选项判断是否启用履历
				QFilter qFilter1 = new QFilter("srcbillid", "=", srcbillid);// 源单
				QFilter qFilter2 = new QFilter("xbillid", "=", xbillid);
				// The option defaults to "true" when the caller sets none. Any other value skips
				// all resume writing, but afterXBillSave still runs.
				String enableChangeResume = operationPlugIn.getOption().getVariableValue(
						ChangeResumeFormConst.ENABLE_CHANGERESUME, "true");
				if ("true".equals(enableChangeResume)) {
					// 以X 单 + 源单确定一个履历明细记录（每一个变更过程）,先删除现有的履历明细
					MainEntityType changeResumeDetailET = MetadataServiceHelper
							.getDataEntityType("yem_changeresumedetail");
					// Deleting first keeps one detail row per source bill and X bill pair, so
					// saving the same X bill again replaces its row rather than adding a second
					// one.
					DeleteServiceHelper.delete("yem_changeresumedetail", new QFilter[] { qFilter1,
							qFilter2 });
					// 重新生成一条变更履历明细
					DynamicObject resumeDetailDO = new DynamicObject(changeResumeDetailET);
					resumeDetailDO.set("srcbillid", srcbillid);
					resumeDetailDO.set("srcbillno", srcBillNo);
					resumeDetailDO.set("srcbillentity", srcBillEntity);
					resumeDetailDO.set("srcbillversion", srcBillVersion);
					resumeDetailDO.set("xbillid", xbillid);
					resumeDetailDO.set("xbillentity", xbillentity);
					resumeDetailDO.set("xbillno", xbillno);
					resumeDetailDO.set("xbiztime", biztime);
					resumeDetailDO.set("xcreator", creator);
					resumeDetailDO.set("xreason", xreason);
					// Head and entry JSON are built by ChangeResumeLogHelper from the source bill,
					// the X bill reloaded from cache and the change model, using that model's
					// entry and operation list for the entries.
					resumeDetailDO.set("crdheadjson_tag", ChangeResumeLogHelper.getBilljson(srcBill,
							xBill, changeModel));
					resumeDetailDO.set("crdentryjson_tag", ChangeResumeLogHelper.getBillEntryjson(
							srcBill, xBill, changeModel, ChangeModelHelper.getXBillEntryAndOp(changeModel)));
					SaveServiceHelper.save(new DynamicObject[] { resumeDetailDO });

					// 删除当前X单下变更次数不为0的变更履历,再重新生成
					QFilter qFilter3 = new QFilter("srcbillid", "=", srcbillid);
					QFilter qFilter4 = new QFilter("xbillid", "=", xbillid);
					QFilter qFilter5 = new QFilter("currentchangenumber", "!=", 0);
					// Removes only this X bill's numbered rows and keeps any row numbered 0. The
					// count below then holds only other X bills' rows, and a second save does not
					// double this bill's entry.
					DeleteServiceHelper.delete("yem_changeresume", new QFilter[] { qFilter3, qFilter4, qFilter5 });
					MainEntityType changeResumeET = MetadataServiceHelper
							.getDataEntityType("yem_changeresume");

					// 如果没有变更序号是0的履历且源单为初始版本,那么就需要生成一张零号X单及变更序号0的履历
					QFilter qFilterZero1 = new QFilter("srcbillid", "=", srcbillid);
					QFilter qFilterZero2 = new QFilter("currentchangenumber", "=", 0);
					boolean isExistsZero = QueryServiceHelper.exists("yem_changeresume", new QFilter[] {
							qFilterZero1, qFilterZero2 });
					// A zero X bill and a row numbered 0 are made only for an initial source bill
					// with no row numbered 0 yet. Example: version "1" and subversion "1" with no
					// such row builds one; version "2" does not. The strings are compared exactly,
					// so "1.0" does not match.
					if (!isExistsZero && "1".equals(srcBillVersion) && "1".equals(srcBillSubVersion)) {
						DynamicObject zeroXBill = ChangeModelHelper.generateXBilll(srcBillEntity, srcbillid, changeModel);
						if (zeroXBill != null) {
							// State "D" marks the zero X bill; the delete step finds zero X bills
							// by this state. The number is the source bill number plus "_0", e.g.
							// "SO-01" gives "SO-01_0".
							zeroXBill.set("yem_changstate", "D");// 设置变更状态
							zeroXBill.set("yem_changebillno", srcBillNo + "_0");// 设置变更单号
						}
						Object[] inDBZeroXBill = SaveServiceHelper.save(new DynamicObject[] { zeroXBill });
						// The row numbered 0 is written only when the save returned a saved
						// object, and it takes the key and number of that saved zero X bill.
						if (inDBZeroXBill != null && inDBZeroXBill.length > 0 && inDBZeroXBill[0] != null) {
							// 生成了一条单据,那么就回填变更履历数据
							MainEntityType changeReCordlist = MetadataServiceHelper
									.getDataEntityType("yem_changeresume");
							DynamicObject zeroChangeResumeDO = new DynamicObject(changeReCordlist);
							zeroChangeResumeDO.set("xbillid",
									((DynamicObject) inDBZeroXBill[0]).getPkValue());// 零号X单主键
							zeroChangeResumeDO.set("xbillno",
									((DynamicObject) inDBZeroXBill[0]).getString("yem_changebillno"));// 变更单号
							zeroChangeResumeDO.set("xvalidstatus",
									bill.getString("yem_activestatus"));
							zeroChangeResumeDO.set("xbillentity", xbillentity);
							zeroChangeResumeDO.set("xbiztime", biztime);
							zeroChangeResumeDO.set("xcreator", creator);
							zeroChangeResumeDO.set("srcbillid", srcbillid);
							zeroChangeResumeDO.set("srcbillentity", srcBillEntity);
							zeroChangeResumeDO.set("srcbillno", srcBillNo);
							zeroChangeResumeDO.set("srcbillversion", srcBillVersion);
							zeroChangeResumeDO.set("srcbillsubversion", srcBillSubVersion);
							zeroChangeResumeDO.set("changemodel", changeModel.getPkValue());
							zeroChangeResumeDO.set("currentchangenumber", 0);
							SaveServiceHelper.save(new DynamicObject[] { zeroChangeResumeDO });
						}
					}

					DynamicObject currentChangeResumeDO = new DynamicObject(changeResumeET);
					// Counts this source bill's numbered rows (not 0) that are left after this X
					// bill's rows were deleted.
					DynamicObjectCollection num = QueryServiceHelper.query("yem_changeresume",
							"currentchangenumber", new QFilter[] { qFilter3, qFilter5 }, "currentchangenumber");
					int currentChangeNumber = 0;
					// Both branches give the row count plus one. Example: 2 rows for other X bills
					// gives 3; none gives 1.
					if (num != null && num.size() > 0) { // 查询出一共有多少数据
						currentChangeNumber = num.size() + 1;
					} else {
						currentChangeNumber = 1;
					}

					currentChangeResumeDO.set("srcbillid", srcbillid);
					currentChangeResumeDO.set("srcbillentity", srcBillEntity);
					currentChangeResumeDO.set("srcbillno", srcBillNo);
					currentChangeResumeDO.set("srcbillversion", srcBillVersion);
					currentChangeResumeDO.set("srcbillsubversion", srcBillSubVersion);
					// The new row uses the number just worked out, so a re-saved X bill keeps its
					// place after the other X bills of the same source bill.
					currentChangeResumeDO.set("currentchangenumber", currentChangeNumber);
					currentChangeResumeDO
							.set("xvalidstatus", bill.getString("yem_activestatus"));
					currentChangeResumeDO.set("xbillid", xbillid);
					currentChangeResumeDO.set("xbillentity", xbillentity);
					currentChangeResumeDO.set("xbillno", xbillno);
					currentChangeResumeDO.set("xbiztime", biztime);
					currentChangeResumeDO.set("xreason", xreason);
					currentChangeResumeDO.set("xcreator", creator);
					currentChangeResumeDO.set("changemodel", changeModel.getPkValue());
					SaveServiceHelper.save(new DynamicObject[] { currentChangeResumeDO });
				}
				// 日志回填后执行后置操作
				ChangeModelHelper.excutePluginMethod(changeModel, "afterXBillSave",
						bill);
			}
		}
	}

	// 执行xBillDeleteOp 操作的属性赋值
	public static void XBillDeleteOpOnPreparePropertys(PreparePropertysEventArgs e, String xBillEntiyId) {
		// The delete end step reads these three fields from each deleted X bill.
		e.getFieldKeys().add("yem_xsourcebillid");// 源单ID
		e.getFieldKeys().add("yem_sourcebillentity");// 源单实体编码
		e.getFieldKeys().add("yem_changemodel");// 变更模型

	}

	// 执行XBillDeleteOp 执行前的操作
	public static void XBillDeleteOpBeginOperationTransaction(BeginOperationTransactionArgs e, AbstractOperationServicePlugIn operationPlugIn) {

	}

	// 执行XBillDeleteOp 执行后的操作；
	public static void XBillDeleteOpEndOperationTransaction(EndOperationTransactionArgs e,
			AbstractOperationServicePlugIn operationPlugIn) {
		// A null or empty batch returns before any source bill or resume row is touched.
		DynamicObject[] bills = e.getDataEntities();
		if (e.getDataEntities() == null || e.getDataEntities().length == 0
				|| (bills = e.getDataEntities()) == null || bills.length <= 0) {
			return;
		}

		// The first bill's entity type is used for the whole batch, both to query sibling X bills
		// and to delete zero X bills.
		IDataEntityType xbillET = bills[0].getDataEntityType();
		// srcBills gathers source bills for one update call; xBillPks gathers the keys whose
		// resume rows are deleted; zeroXBillArSum gathers zero X bills to delete.
		ArrayList<DynamicObject> srcBills = new ArrayList<DynamicObject>();
		ArrayList<Object> xBillPks = new ArrayList<Object>();
		ArrayList<Object> zeroXBillArSum = new ArrayList<Object>();
		// 根据每一个单据更新对应源单的变更状态

		for (DynamicObject bill : bills) {
			// Reset for each bill, so it holds only the zero X bills of this bill's source bill.
			ArrayList<Object> zeroXBillAr = new ArrayList<Object>();
			// The deleted bill's key is added before the entity check, so its resume rows are
			// removed even when it has no source entity.
			xBillPks.add(bill.getPkValue());
			long sourceBillId = bill.getLong("yem_xsourcebillid");
			String sourceBillEntity = bill.getString("yem_sourcebillentity");

			// Without a source entity, the bill's source bill is neither loaded nor updated.
			if (!StringUtil.isEmpty(sourceBillEntity)) {
				QFilter QFilter1 = new QFilter("yem_xsourcebillid", "=", sourceBillId);
				// Looks for the other X bills of the same source bill, leaving out the bill being
				// deleted.
				QFilter QFilter2 = new QFilter("id", "<>", bill.getPkValue());
				DynamicObjectCollection XBillDOCol = QueryServiceHelper.query(xbillET.getName(),
						"id,yem_xsourcebillid,yem_changstate", new QFilter[] { QFilter1, QFilter2 }, null);
				for (DynamicObject XBillDO : XBillDOCol) {
					String yem_changstate = XBillDO.getString("yem_changstate");
					if ("D".equals(yem_changstate)) {
						zeroXBillAr.add(XBillDO.get("id"));
					}
				}
				DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceBillId), sourceBillEntity);
				// If every remaining X bill is a zero X bill, or none remains, the source bill
				// goes back to UNCHANGE; otherwise it becomes CHANGED. Example: one zero bill left
				// gives 1 == 1, so UNCHANGE; a zero bill plus a normal one gives 1 != 2, so
				// CHANGED.
				if (zeroXBillAr.size() == XBillDOCol.size()) {
					// 除零号X单外不存在其他X单,源单恢复为未变更
					srcBill.set("yem_changstate", BizChangeStatusEnum.UNCHANGE.getValue());
				} else {
					srcBill.set("yem_changstate", BizChangeStatusEnum.CHANGED.getValue());
				}
				srcBills.add(srcBill);
				// Zero X bills are removed only when they are all that is left, and their keys
				// join the resume deletion list.
				if (zeroXBillAr.size() == XBillDOCol.size()) {
					xBillPks.addAll(zeroXBillAr);
					zeroXBillArSum.addAll(zeroXBillAr); // 在循环完成后一次性删除零号X单
				}
			}
		}
		if (zeroXBillArSum.size() != 0) {
			// All zero X bills in the batch are deleted in one call after the loop.
			DeleteServiceHelper.delete(xbillET, zeroXBillArSum.toArray());
		}

		// 更新源单的变更状态
		if (srcBills.size() != 0) {
			// All source bills are written in one call after their states are set.
			SaveServiceHelper.update(srcBills.toArray(new DynamicObject[0]));
		}

		// Resume rows are deleted only when getChangeModel4XBill returns true for this X bill
		// entity.
		if (xBillPks.size() != 0 && ChangeModelHelper.getChangeModel4XBill(xbillET.getName())) {
			// 将变更履历及履历明细中的数据进行删除
			QFilter qFilter = new QFilter("xbillid", "in", xBillPks);
			DeleteServiceHelper.delete("yem_changeresume", new QFilter[] { qFilter });
			DeleteServiceHelper.delete("yem_changeresumedetail", new QFilter[] { qFilter });
		}

	}

	/**
	 * 添加X单的校验器 ·
	 * 
	 * @param e            ：添加校验器事件参数
	 * @param billEntityType ：当前单据实体类型
	 * @param opkey          ：操作编码
	 */
	public static void XBillOpOnAddValidators(AddValidatorsEventArgs e, MainEntityType billEntityType, String opkey) {
		// A null entity type adds no validators.
		if (billEntityType != null) {
			DynamicObject[] bills = e.getDataEntities();
			for (DynamicObject bill : bills) {
				// 获取本次操作对应的变更模型实例
				DynamicObject changeModel = bill.getDynamicObject("yem_changemodel");
				// The condition validations come from each bill's change model for the given
				// operation key. One ConditionValidator is added per validation for each bill, so
				// bills that share a model each add the set again.
				List<ConditionValidation> vallist = ChangeModelHelper.getValidConditionList(opkey, changeModel);
				if (vallist != null && vallist.size() > 0) {
					// 循环构建校验器
					for (ConditionValidation conditionValidation : vallist) {
						ConditionValidator XBillCV = new ConditionValidator();
						XBillCV.setValidation(conditionValidation.createValidate());
						e.addValidator(XBillCV);
					}
				}
			}
		}

	}

	// 执行XBillSubmitOp 操作的属性赋值
	public static void XBillSubmitOpOnPreparePropertys(PreparePropertysEventArgs e, String xBillEntiyId) {
		// Same field list as the save step, so the submit end step can read the same values.
		e.getFieldKeys().add("yem_xsourcebillid");// 源单ID
		// 以下字段添加到属性赋值中，可以带到后端操作插件
		e.getFieldKeys().add("yem_changebillno");// 变更申请单单号
		e.getFieldKeys().add("yem_changebizdate");// 变更申请单业务日期
		e.getFieldKeys().add("yem_changereason");// 变更原因
		e.getFieldKeys().add("billno"); // 源头单据编号
		e.getFieldKeys().add("yem_version"); // 源头单据版本号
		e.getFieldKeys().add("yem_subversion"); // 源头单据子版本号
		e.getFieldKeys().add("yem_activestatus"); // 源头单据版本失效态
		e.getFieldKeys().add("yem_sourcebillentity"); // 引用单据实体
		e.getFieldKeys().add("yem_changemodel");// 变更模型引用

		// 获取X单对应的所有变更模型
		ArrayList<DynamicObject> ChangeModellist = ChangeModelHelper.getChangeModelListXBill(xBillEntiyId);
		if (ChangeModellist != null) {
			for (DynamicObject changeModel : ChangeModellist) {
				ChangeModelHelper.excutePluginMethod(changeModel, "submitOpOnPreparePropertys",
						e);
			}
		}
	}

	// 执行xBill 提交操作的前置操作
	public static void XBillSubmitOpBeginOperationTransaction(BeginOperationTransactionArgs e, AbstractOperationServicePlugIn operationPlugIn) {
		DynamicObject[] bills = e.getDataEntities();
		// A null or empty batch returns before any hook runs.
		if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
			return;
		}
		if (bills != null) {
			for (DynamicObject bill : bills) {
				// Only bills with a change model reach beforeXBillSubmit.
				DynamicObject changeModel = bill.getDynamicObject("yem_changemodel");
				if (changeModel != null) {
					// 执行 beforeXBillSubmit
					ChangeModelHelper.excutePluginMethod(changeModel, "beforeXBillSubmit",
							bill);
				}
			}
		}
	}

	// 执行xBill 提交后置操作
	public static void XBillSubmitOpEndOperationTransaction(EndOperationTransactionArgs e, AbstractOperationServicePlugIn operationPlugIn) {
		// Runs the same steps as the save end step, with two differences. A source bill already
		// CHANGING never gets its changer filled. The duplicate change-number check runs only in
		// that CHANGING branch.
		DynamicObject[] bills = e.getDataEntities();
		if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
			return;
		}
		// 循环单据包
		if (bills != null) {
			for (DynamicObject bill : bills) {
				DynamicObject changeModel = bill.getDynamicObject("yem_changemodel");
				// Bills without a change model are skipped, with no state update, resume rows or
				// after hook.
				if (ChangsUtils.isNull(changeModel)) {
					continue;
				}
				// A status of B or C skips only this bill, so it gets no afterXBillSubmit call;
				// later bills in the batch are still processed.
				if ("B".equals(bill.getString("yem_activestatus"))
						|| "C".equals(bill.getString("yem_activestatus"))) {
					// 如果变更单未生效或者已作废，就不需要回填状态。
					continue;
				}
				// 重新加载最新的变更模型
				changeModel = BusinessDataServiceHelper.loadSingleFromCache(changeModel.getPkValue(),
						changeModel.getDynamicObjectType().getName());
				// 更新原单的状态
				DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(
						bill.get("yem_xsourcebillid"), (String) changeModel.getDynamicObject("srcbill").getPkValue());
				// A source bill not yet CHANGING is set to CHANGING with the X bill's changer and
				// date and saved at once.
				if (!BizChangeStatusEnum.CHANGING.getValue().equals(srcBill.get("yem_changstate"))) {
					srcBill.set("yem_changstate", BizChangeStatusEnum.CHANGING.getValue());
					srcBill.set("yem_changer", bill.get("yem_changer"));
					srcBill.set("yem_changedate", bill.get("yem_changedate"));
					SaveServiceHelper.update(new DynamicObject[] { srcBill });
				} else {
					// 如果源单已经处于变更中,已有主键的单据需要判断变更申请编号是否被其他X单占用,如果是则抛出提示
					if (bill.getPkValue() != null) {
						// Same duplicate test as in the save step; a match with a different key
						// stops the submit.
						QFilter qFilter = new QFilter("yem_changebillno", "=", bill.get("yem_changebillno"));// 变更申请编号
						DynamicObject temp = BusinessDataServiceHelper.loadSingle(bill.getDataEntityType().getName(),
								"id", new QFilter[] { qFilter });
						if (temp != null && !temp.getPkValue().equals(bill.getPkValue())) {
							// Uses the same message and resource key as the save step.
							throw new KDBizException(ResManager.loadKDString("不能选择正在变更的数据进行变更操作。", "XBillSaveOp_0",
									"yem-yc-changemodel", new Object[0]));
						}
					}

				}

				// 更新原单头后回填变更履历日志数据
				DynamicObject xBill = BusinessDataServiceHelper.loadSingleFromCache(bill.getPkValue(),
						(String) changeModel.getDynamicObject("xbill").getPkValue());
				long srcbillid = (Long) srcBill.getPkValue();
				String srcBillEntity = srcBill.getDataEntityType().getName();
				String srcBillNo = srcBill.getString("billno");
				String srcBillVersion = srcBill.getString("yem_version");
				long xbillid = (Long) bill.getPkValue();
				String xbillno = bill.getString("yem_changebillno");
				String xbillentity = bill.getDataEntityType().getName();
				DynamicObject creator = BusinessDataServiceHelper.loadSingleFromCache(
						Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user");
				Date biztime = bill.getDate("yem_changebizdate");
				String xreason = bill.getString("yem_changereason");
				String srcBillSubVersion = srcBill.getString("yem_subversion");
				// 通过参数选项判断是否启用履历
				QFilter qFilter1 = new QFilter("srcbillid", "=", srcbillid);// 源单
				QFilter qFilter2 = new QFilter("xbillid", "=", xbillid);
				// The same option and the same "true" default as in the save step decide whether
				// resume rows are written.
				String enableChangeResume = operationPlugIn.getOption().getVariableValue(
						ChangeResumeFormConst.ENABLE_CHANGERESUME, "true");
				if ("true".equals(enableChangeResume)) {
					// 以X 单 + 源单确定一个履历明细记录（每一个变更过程）,先删除现有的履历明细
					MainEntityType changeResumeDetailET = MetadataServiceHelper
							.getDataEntityType("yem_changeresumedetail");
					// Replaces the single detail row for this source bill and X bill pair.
					DeleteServiceHelper.delete("yem_changeresumedetail", new QFilter[] { qFilter1,
							qFilter2 });
					// 重新生成一条变更履历明细
					DynamicObject resumeDetailDO = new DynamicObject(changeResumeDetailET);
					resumeDetailDO.set("srcbillid", srcbillid);
					resumeDetailDO.set("srcbillno", srcBillNo);
					resumeDetailDO.set("srcbillentity", srcBillEntity);
					resumeDetailDO.set("srcbillversion", srcBillVersion);
					resumeDetailDO.set("xbillid", xbillid);
					resumeDetailDO.set("xbillentity", xbillentity);
					resumeDetailDO.set("xbillno", xbillno);
					resumeDetailDO.set("xbiztime", biztime);
					resumeDetailDO.set("xcreator", creator);
					resumeDetailDO.set("xreason", xreason);
					resumeDetailDO.set("crdheadjson_tag", ChangeResumeLogHelper.getBilljson(srcBill,
							xBill, changeModel));
					resumeDetailDO.set("crdentryjson_tag", ChangeResumeLogHelper.getBillEntryjson(
							srcBill, xBill, changeModel, ChangeModelHelper.getXBillEntryAndOp(changeModel)));
					SaveServiceHelper.save(new DynamicObject[] { resumeDetailDO });

					// 删除当前X单下变更次数不为0的变更履历,再重新生成
					QFilter qFilter3 = new QFilter("srcbillid", "=", srcbillid);
					QFilter qFilter4 = new QFilter("xbillid", "=", xbillid);
					QFilter qFilter5 = new QFilter("currentchangenumber", "!=", 0);
					// Deletes this X bill's numbered rows before counting, just as in the save
					// step.
					DeleteServiceHelper.delete("yem_changeresume", new QFilter[] { qFilter3, qFilter4, qFilter5 });
					MainEntityType changeResumeET = MetadataServiceHelper
							.getDataEntityType("yem_changeresume");

					// 如果没有变更序号是0的履历且源单为初始版本,那么就需要生成一张零号X单及变更序号0的履历
					QFilter qFilterZero1 = new QFilter("srcbillid", "=", srcbillid);
					QFilter qFilterZero2 = new QFilter("currentchangenumber", "=", 0);
					boolean isExistsZero = QueryServiceHelper.exists("yem_changeresume", new QFilter[] {
							qFilterZero1, qFilterZero2 });
					// A zero X bill and a row numbered 0 are made only for a source bill at
					// version "1" and subversion "1" that has no row numbered 0 yet.
					if (!isExistsZero && "1".equals(srcBillVersion) && "1".equals(srcBillSubVersion)) {
						DynamicObject zeroXBill = ChangeModelHelper.generateXBilll(srcBillEntity, srcbillid, changeModel);
						if (zeroXBill != null) {
							zeroXBill.set("yem_changstate", "D");// 设置变更状态
							zeroXBill.set("yem_changebillno", srcBillNo + "_0");// 设置变更单号
						}
						Object[] inDBZeroXBill = SaveServiceHelper.save(new DynamicObject[] { zeroXBill });
						if (inDBZeroXBill != null && inDBZeroXBill.length > 0 && inDBZeroXBill[0] != null) {
							// 生成了一条单据,那么就回填变更履历数据
							MainEntityType changeReCordlist = MetadataServiceHelper
									.getDataEntityType("yem_changeresume");
							DynamicObject zeroChangeResumeDO = new DynamicObject(changeReCordlist);
							zeroChangeResumeDO.set("xbillid",
									((DynamicObject) inDBZeroXBill[0]).getPkValue());// 零号X单主键
							zeroChangeResumeDO.set("xbillno",
									((DynamicObject) inDBZeroXBill[0]).getString("yem_changebillno"));// 变更单号
							zeroChangeResumeDO.set("xvalidstatus",
									bill.getString("yem_activestatus"));
							zeroChangeResumeDO.set("xbillentity", xbillentity);
							zeroChangeResumeDO.set("xbiztime", biztime);
							zeroChangeResumeDO.set("xcreator", creator);
							zeroChangeResumeDO.set("srcbillid", srcbillid);
							zeroChangeResumeDO.set("srcbillentity", srcBillEntity);
							zeroChangeResumeDO.set("srcbillno", srcBillNo);
							zeroChangeResumeDO.set("srcbillversion", srcBillVersion);
							zeroChangeResumeDO.set("srcbillsubversion", srcBillSubVersion);
							zeroChangeResumeDO.set("changemodel", changeModel.getPkValue());
							zeroChangeResumeDO.set("currentchangenumber", 0);
							SaveServiceHelper.save(new DynamicObject[] { zeroChangeResumeDO });
						}
					}

					DynamicObject currentChangeResumeDO = new DynamicObject(changeResumeET);
					DynamicObjectCollection num = QueryServiceHelper.query("yem_changeresume",
							"currentchangenumber", new QFilter[] { qFilter3, qFilter5 }, "currentchangenumber");
					int currentChangeNumber = 0;
					// The same numbering as in the save step: the count of remaining numbered rows
					// plus one, e.g. 4 rows gives 5.
					if (num != null && num.size() > 0) { // 查询出一共有多少数据
						currentChangeNumber = num.size() + 1;
					} else {
						currentChangeNumber = 1;
					}

					currentChangeResumeDO.set("srcbillid", srcbillid);
					currentChangeResumeDO.set("srcbillentity", srcBillEntity);
					currentChangeResumeDO.set("srcbillno", srcBillNo);
					currentChangeResumeDO.set("srcbillversion", srcBillVersion);
					currentChangeResumeDO.set("srcbillsubversion", srcBillSubVersion);
					currentChangeResumeDO.set("currentchangenumber", currentChangeNumber);
					currentChangeResumeDO
							.set("xvalidstatus", bill.getString("yem_activestatus"));
					currentChangeResumeDO.set("xbillid", xbillid);
					currentChangeResumeDO.set("xbillentity", xbillentity);
					currentChangeResumeDO.set("xbillno", xbillno);
					currentChangeResumeDO.set("xbiztime", biztime);
					currentChangeResumeDO.set("xreason", xreason);
					currentChangeResumeDO.set("xcreator", creator);
					currentChangeResumeDO.set("changemodel", changeModel.getPkValue());
					SaveServiceHelper.save(new DynamicObject[] { currentChangeResumeDO });
				}
				// 日志回填后执行后置操作
				ChangeModelHelper.excutePluginMethod(changeModel, "afterXBillSubmit",
						bill);
			}
		}

	}

	// 执行 xBill 审核操作的属性赋值
	public static void XBillAuditOpOnPreparePropertys(PreparePropertysEventArgs e, String xBillEntiyId) {
		// Same field list as the save and submit steps.
		e.getFieldKeys().add("yem_xsourcebillid");// 源单ID
		// 以下字段添加到属性赋值中，可以带到后端操作插件
		e.getFieldKeys().add("yem_changebillno");// 变更申请单单号
		e.getFieldKeys().add("yem_changebizdate");// 变更申请单业务日期
		e.getFieldKeys().add("yem_changereason");// 变更原因
		e.getFieldKeys().add("billno"); // 源头单据编号
		e.getFieldKeys().add("yem_version"); // 源头单据版本号
		e.getFieldKeys().add("yem_subversion"); // 源头单据子版本号
		e.getFieldKeys().add("yem_activestatus"); // 源头单据版本失效态
		e.getFieldKeys().add("yem_sourcebillentity"); // 引用单据实体
		e.getFieldKeys().add("yem_changemodel");// 变更模型引用

		// 获取X单对应的所有变更模型
		ArrayList<DynamicObject> ChangeModellist = ChangeModelHelper.getChangeModelListXBill(xBillEntiyId);
		if (ChangeModellist != null) {
			for (DynamicObject changeModel : ChangeModellist) {
				ChangeModelHelper.excutePluginMethod(changeModel, "auditOpOnPreparePropertys",
						e);
			}
		}
	}

	/**
	 * Passes each bill that has a change model to that model's beforeXBillAudit hook; a null or
	 * empty batch returns at once.
	 */
	public static void XBillAuditOpBeginOperationTransaction(BeginOperationTransactionArgs e, AbstractOperationServicePlugIn operationPlugIn) {
		DynamicObject[] bills = e.getDataEntities();
		if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
			return;
		}
		if (bills != null) {
			for (DynamicObject bill : bills) {
				DynamicObject changeModel = bill.getDynamicObject("yem_changemodel");
				if (changeModel != null) {
					// 执行 beforeXBillAudit
					ChangeModelHelper.excutePluginMethod(changeModel, "beforeXBillAudit",
							bill);
				}
			}
		}

	}

	// 执行 xBill 审核后操作
	public static void XBillAuditOpEndOperationTransaction(EndOperationTransactionArgs e,
			AbstractOperationServicePlugIn operationPlugIn) {
		DynamicObject[] bills = e.getDataEntities();
		if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
			return;
		}

		bills[0].getDataEntityType().getName();

		// Audit only calls afterXBillAudit for each bill with a change model; it changes no source
		// bill state and writes no resume rows.
		for (DynamicObject bill : bills) {
			DynamicObject changeModel = bill.getDynamicObject("yem_changemodel");
			if (changeModel != null) {
				// 执行 afterXBillAudit
				ChangeModelHelper.excutePluginMethod(changeModel, "afterXBillAudit",
						bill);
			}
		}
	}
}
