/*
 * Runs the bizchange operation on source bills: it generates change bills from a change model,
 * marks the sources as changing and, after the transaction, copies attachments onto the new change
 * bills. The model id comes in through the operation option "changemode". The hooks hand results
 * on through the same option: "changemodel" and "xBillEntityID" are written at the end of the
 * transaction, and attachment reads "xBillEntityID" afterwards. On the first change of a source at
 * version 1 / subversion 1, it also saves a hidden snapshot copy of the change bill and a baseline
 * change-resume record numbered 0. Change-model plugin methods are called before and after the
 * change for each bill.
 */
package yem.wm.base.com.change.op;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import yem.base.common.utils.DynamicObjUtils;
import yem.base.common.utils.StringUtils;
import yem.base.common.utils.YEM;
import yem.wm.base.com.change.business.ChangeModelHelper;
import yem.wm.base.com.change.common.consts.ChangeResumeFormConst;
import yem.wm.base.com.change.common.enums.BizChangeStatusEnum;
import yem.wm.base.com.change.common.enums.StatusEnum;
import yem.wm.base.com.change.utils.ChangsUtils;

public class SrcBillBizChangeOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Used only to log the bill count and timing of bizchange.
     */
    public static Log logger = LogFactory.getLog(SrcBillBizChangeOpPlugin.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SrcBillBizChangeOpValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // yem_changstate is written back to the source bills in endOperationTransaction, so it
        // must be loaded with the operation's data entities.
        e.getFieldKeys().add("yem_changstate");
        e.getFieldKeys().add("yem_changemodel");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
            return;
        }
        DynamicObject[] Bills = e.getDataEntities();
        //获取变更模型
        String changemodeid = getOption().getVariableValue("changemode", null);
        DynamicObject changeModel = null;
        if (!ChangsUtils.isNull(changemodeid))
        {
            changeModel = ChangeModelHelper.getChangeModel(changemodeid);
        }
        if (changeModel == null) {
            return;
        }
        //执行插件方法
        for (DynamicObject Bill : Bills) {
            // Called once per source bill inside the transaction, before any change bill exists.
            ChangeModelHelper.excutePluginMethod(changeModel, "beforeSrcBillChange", Bill);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        OperateOption Option = OperateOption.create();
        // This option goes only to the source-bill update below; the change-bill saves use the
        // defaults.
        Option.setVariableValue("updateModifyDate", String.valueOf(false));
        // Every other operation key skips this whole block, including the after-change plugin
        // calls at the end.
        if ("bizchange".equals(e.getOperationKey()) && e.getDataEntities() != null
                && e.getDataEntities().length != 0) {
            DynamicObject[] bills = e.getDataEntities();
            logger.info("bills.length : " + bills.length);
            long beginTime = System.currentTimeMillis();
            logger.info("bizchange begin :" + new Date(beginTime));
            //获取变更模型
            String changemodeid = getOption().getVariableValue("changemode", null);
            DynamicObject changeModel = null;
            if (!ChangsUtils.isNull(changemodeid)) {
                // Long.valueOf throws NumberFormatException if the option holds a non-numeric id.
                QFilter qf1 = new QFilter("id", "=", Long.valueOf(changemodeid));
                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("yem_changemodel",
                        new QFilter[] {
                                qf1 });
                if (!ChangsUtils.isNull(map)) {
                    ArrayList<DynamicObject> list = new ArrayList<>(map.values());
                    // Only the first model of the loaded map is used; an id filter normally
                    // matches at most one.
                    changeModel = list.get(0);
                }
            }
            //生成变更单
            DynamicObject[] xBills = ChangeModelHelper.generateXBilll(bills, changeModel);
            String xBillEntityID = "";
            // Without change bills or a model, nothing is saved and the option variables stay
            // unset, so attachment later returns early.
            if (!ChangsUtils.isNull(xBills) && !ChangsUtils.isNull(changeModel)) {
                // The entity name is taken from the first change bill alone, so all generated
                // change bills are expected to share one entity.
                xBillEntityID = xBills[0].getDataEntityType().getName();
                for (DynamicObject Bill : bills) {
                    Bill.set("yem_changstate", BizChangeStatusEnum.CHANGING.getValue());
                }
                for (DynamicObject xBill : xBills) {
                    xBill.set("yem_changemodel", changeModel);
                }
                //保存变更单
                SaveServiceHelper.save(xBills);
                //更新源单
                SaveServiceHelper.update(bills, Option);
                for (DynamicObject xBill : xBills) {
                    long sourceBillId = xBill.getLong("yem_xsourcebillid");
                    // Every source is loaded using the entity name of the first source bill.
                    DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(sourceBillId), bills[0].getDataEntityType().getName());
                    String enableChangeResume = getOption().getVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, "true");
                    // An existing record numbered 0 for this source means the baseline was already
                    // captured, which keeps the snapshot from being made twice.
                    boolean isExistsZero = QueryServiceHelper.exists("yem_changeresume", new QFilter[] {
                            new QFilter("srcbillid", "=", sourceBillId),
                            new QFilter("currentchangenumber", "=", 0) });
                    // The after-change method runs here once per change bill and again per source
                    // bill below, each time with a different object.
                    ChangeModelHelper.excutePluginMethod(changeModel, "afterSrcBillChange", xBill);
                    // The snapshot is made only for a source still at version "1" and subversion
                    // "1"; for example, version "1" with subversion "2" skips it.
                    if (changeModel != null && ("true".equalsIgnoreCase(enableChangeResume)) && srcBill != null && !isExistsZero && "1".equals(srcBill.getString("yem_version"))
                            && "1".equals(srcBill.getString("yem_subversion"))) {
                        DynamicObject zeroXBill = (DynamicObject) new CloneUtils(false, true)
                                .clone(xBill.getDataEntityType(), xBill);
                        // State "D" hides the snapshot from the change-bill list and from the
                        // attachment lookup, which filters out "D".
                        zeroXBill.set("yem_changstate", "D");
                        // For example, source bill number "AB001" gives the snapshot number
                        // "AB001_0".
                        zeroXBill.set("yem_changebillno", srcBill.getString("billno") + "_0");
                        Object[] inDBZeroXBill = SaveServiceHelper.save(new DynamicObject[] {
                                zeroXBill });
                        // The first saved object supplies the snapshot's generated primary key and
                        // stored values for the resume record.
                        if (inDBZeroXBill != null && inDBZeroXBill.length > 0 && inDBZeroXBill[0] != null) {
                            DynamicObject zeroXBillDO = (DynamicObject) inDBZeroXBill[0];
                            MainEntityType changeResumeET = MetadataServiceHelper
                                    .getDataEntityType("yem_changeresume");
                            DynamicObject changeResumeDO = new DynamicObject(changeResumeET);
                            // The resume record links the snapshot to its source; versions 0/0 and
                            // change number 0 mark it as the baseline that the list plugin
                            // excludes when opening history.
                            changeResumeDO.set("xbillid", zeroXBillDO.getPkValue());
                            changeResumeDO.set("xbillno", zeroXBillDO.getString("yem_changebillno"));
                            changeResumeDO.set("xvalidstatus", zeroXBillDO.getString("yem_activestatus"));
                            changeResumeDO.set("xbillentity", xBill.getDataEntityType().getName());
                            changeResumeDO.set("xbiztime", xBill.getDate("yem_changebizdate"));
                            // The current user is loaded as the creator of the resume record.
                            DynamicObject creator = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user");
                            changeResumeDO.set("xcreator", creator);
                            changeResumeDO.set("srcbillid", sourceBillId);
                            changeResumeDO.set("srcbillentity", srcBill.getDataEntityType().getName());
                            changeResumeDO.set("srcbillno", srcBill.getString("billno"));
                            changeResumeDO.set("srcbillversion", 0);
                            changeResumeDO.set("srcbillsubversion", 0);
                            changeResumeDO.set("changemodel", changeModel.getPkValue());
                            changeResumeDO.set("currentchangenumber", 0);
                            SaveServiceHelper.save(new DynamicObject[] {
                                    changeResumeDO });
                        }
                    }
                }
                this.getOperationResult().setSuccess(true);
                long endTime = System.currentTimeMillis();
                logger.info("bizchange end :" + new Date(endTime));
                logger.info("bizchange usetime(ms): " + (endTime - beginTime));
                // These values are written only when change bills were saved, and attachment uses
                // "xBillEntityID" to find the new change bill.
                getOption().setVariableValue("changemodel", changeModel != null ? changeModel.getPkValue().toString() : "");
                getOption().setVariableValue("xBillEntityID", xBillEntityID);
            }
            // Runs for every source bill of a bizchange, even when no change bill was saved.
            for (DynamicObject Bill : bills) {
                ChangeModelHelper.excutePluginMethod(changeModel, "afterSrcBillChange", Bill);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] Bills = e.getDataEntities();
        // Runs for every operation key; attachment itself decides whether there is work to do.
        attachment(Bills);
    }

    public void attachment(DynamicObject[] Bills) {
        // When bizchange saved nothing, this is "" or unset, and there is nothing to copy.
        String xBillEntityID = getOption().getVariableValue("xBillEntityID", "");
        if (StringUtils.isEmpty(xBillEntityID)) {
            return;
        }
        for (DynamicObject Bill : Bills) {
            long id = Bill.getLong("id");
            QFilter q1 = new QFilter("yem_xsourcebillid", "=", id);
            QFilter q2 = new QFilter("billstatus", "=", StatusEnum.SAVE.getValue());
            // This finds the source's change bill that is still in save status and is not the "D"
            // snapshot.
            QFilter q3 = new QFilter("yem_changstate", "!=", "D");
            DynamicObject xbill = BusinessDataServiceHelper.loadSingleFromCache(xBillEntityID,
                    new QFilter[] {
                            q1, q2, q3 });
            if (xbill == null) {
                // Sources without such a change bill are skipped silently.
                continue;
            }
            DynamicObject yem_changemodel = xbill.getDynamicObject("yem_changemodel");
            // Attachments are copied only when the change bill's model has yem_setattachment
            // enabled.
            if (yem_changemodel != null && yem_changemodel.getBoolean("yem_setattachment")) {
                // Both bills are reloaded by primary key before copying, so the copy works on
                // freshly loaded objects instead of the operation's data entities or the cached
                // change bill.
                Bill = BusinessDataServiceHelper.loadSingle(Bill.getPkValue(), Bill.getDynamicObjectType().getName());
                xbill = BusinessDataServiceHelper.loadSingle(xbill.getPkValue(),
                        xbill.getDynamicObjectType().getName());

                uploadAttachmentPanel(Bill, xbill);
            }
        }
    }

    public static void uploadAttachmentPanel(DynamicObject from, DynamicObject to) {
        DynamicObjectCollection yem_attachmentpanelentityColfrom = from
                .getDynamicObjectCollection("yem_attachmentinfo_e");
        DynamicObjectCollection yem_attachmentpanelentityColto = to
                .getDynamicObjectCollection("yem_attachmentinfo_e");

        // The target entry is emptied before rebuilding, but the cleared state reaches the
        // database only through the save inside the loop below.
        yem_attachmentpanelentityColto.clear();
        // 获取源附件
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachmentsByExport(
                from.getDataEntityType().getName(), from.getLong("id"));

        // 获取目标附件名称
        List<Map<String, Object>> toattachments = AttachmentServiceHelper.getAttachmentsByExport(
                to.getDynamicObjectType().getName(), to.getLong("id"));
        // The names of attachments already on the target; a source attachment with the same name
        // is not copied again.
        List<String> toname = toattachments.stream().map(x -> (String) (x.get("name"))).collect(Collectors.toList());

        // 遍历处理
        for (Map<String, Object> map : attachments) {

            String uid = (String) map.get("uid");
            String fileName = (String) map.get("name");
            if (fileName != null && !toname.contains(fileName)) { // 若目标附件库中没有源附件，才写进去，有的先不管
                DynamicObject newAtt = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                // The new id also builds fnumber, for example id 123 gives "upload_123", and that
                // number becomes the entry row's yem_attachedid.
                Long id = ORM.create().genLongId("bos_attachment");
                newAtt.set("id", id);
                newAtt.set("fnumber", "upload_" + id);
                newAtt.set("FBillType", to.getDataEntityType().getName());
                newAtt.set("FInterID", to.getString("id"));
                newAtt.set("FModifyTime", map.get("lastModified"));
                newAtt.set("fcreatetime", map.get("createdate"));

                newAtt.set("FaliasFileName", fileName);
                newAtt.set("FAttachmentName", fileName);
                newAtt.set("FFileId", map.get("url"));
                newAtt.set("FExtName", map.get("type"));
                newAtt.set("FATTACHMENTSIZE", map.get("size"));
                newAtt.set("fattachmentpanel", map.get("fattachmentpanel"));
                newAtt.set("fdescription", map.get("description"));

                // 将关联的附件面板对象，写入目标对象中
                DynamicObject attach = yem_attachmentpanelentityColto.addNew();
                DynamicObject yem_attacheduser = null;
                for (DynamicObject yem_attachmentpanelentityfrom : yem_attachmentpanelentityColfrom) {
                    String yem_attachedid = yem_attachmentpanelentityfrom.getString("yem_attachedid");
                    // A source row matches on attachment uid or file name and needs a non-empty
                    // yem_attachedid; when several rows match, the last one's values and user win.
                    if (!StringUtils.isEmpty(yem_attachedid) && (yem_attachedid.equals(uid)
                            || fileName.equals(yem_attachmentpanelentityfrom.getString("yem_attachmentname")))) {

                        yem_attacheduser = yem_attachmentpanelentityfrom.getDynamicObject("yem_attacheduser");
                        attach.set("yem_attachedid", newAtt.get("fnumber"));
                        attach.set("yem_atturl", yem_attachmentpanelentityfrom.getString("yem_atturl"));
                        attach.set("yem_attachmentname", yem_attachmentpanelentityfrom
                                .getLocaleString("yem_attachmentname"));
                        attach.set("yem_attachmenttype", yem_attachmentpanelentityfrom
                                .getDynamicObject("yem_attachmenttype"));
                        attach.set("yem_uploaddate", yem_attachmentpanelentityfrom.getDate("yem_uploaddate"));
                        attach.set("yem_attacheduser", yem_attachmentpanelentityfrom
                                .getDynamicObject("yem_attacheduser"));
                        attach.set("yem_panel", yem_attachmentpanelentityfrom.getString("yem_panel"));
                        attach.set("yem_docid", yem_attachmentpanelentityfrom.getString("yem_docid"));
                        attach.set("yem_docname", yem_attachmentpanelentityfrom.getString("yem_docname"));
                        attach.set("yem_billno",
                                yem_attachmentpanelentityfrom.getString("yem_billno"));
                        attach.set("yem_billid", yem_attachmentpanelentityfrom.getString("yem_billid"));
                    }
                }
                // The creator name comes from the attachment's own creator, then from the matched
                // row's attached user, and is otherwise empty.
                String creatorName;
                if (map.get("creator") != null) {
                    creatorName = map.get("creator").toString();
                } else {
                    creatorName = yem_attacheduser != null ? yem_attacheduser.getString("name") : "";
                }
                DynamicObject User = YEM.getCurrentUser(creatorName);
                // When no user is found for that name, FCREATEMEN is left unset.
                if (User != null) {
                    newAtt.set("FCREATEMEN", User.getString("id"));
                }
                SaveServiceHelper.save(new DynamicObject[] { newAtt });

                Map<String, String> map1 = new HashMap<>();
                map1.put("yem_attachmentinfo_e", "");
                // Sequence numbers of the rebuilt entry are reset before each save, so the target
                // is saved once per copied attachment.
                DynamicObjUtils.resetSeq(to, map1);
                SaveServiceHelper.save(new DynamicObject[] { to });
            }
        }
    }
}
