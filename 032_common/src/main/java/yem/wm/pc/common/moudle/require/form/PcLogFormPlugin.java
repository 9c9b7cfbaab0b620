/*
 * Fills the log entry grid when the "afterShowSlideBill" event arrives. It reads pkId and billno
 * from the JSON event arguments, clears yem_entryentity and reloads the handling logs for that
 * bill, newest first. The query joins logs that carry the bill id with type "H" logs recorded
 * under the bill number. For each log it builds a message from the operator type, the handler and
 * the pending handlers, and maps the approval code to a localized label. The handling note becomes
 * a detail line. All rows are staged in a TableValueSetter and created in one batch.
 */
package yem.wm.pc.common.moudle.require.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

public class PcLogFormPlugin extends AbstractFormPlugin implements Plugin {

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventArgs = e.getEventArgs();
        //展开
        if (YEM.isNotEmpty(eventArgs) && "afterShowSlideBill".equals(e.getKey())) {
            // The arguments are a JSON object whose "params" member holds pkId and billno.
            Map<String, Object> evtParamsMap = SerializationUtils.fromJsonString(eventArgs, Map.class);
            Map<String, Object> params = (Map<String, Object>) evtParamsMap.get("params");
            AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
            // The entry is cleared before the pkId check, so an event without pkId leaves an empty
            // grid rather than the previous bill's logs.
            model.deleteEntryData("yem_entryentity");
            Object pkId = params.get("pkId");
            Object billno = params.get("billno");

            if (YEM.isNotEmpty(pkId)) {
                // billno goes through String.valueOf, so a missing billno becomes the text "null".
                operatorLogAssign(String.valueOf(pkId), model, String.valueOf(billno));
            }
        }

    }

    /**
     * 赋值
     */
    private void operatorLogAssign(String pkId, AbstractFormDataModel model, String billno) {
        String selectfields = DynamicObjectUtil.getSelectfields("yem_pc_handlelog");

        QFilter filter = new QFilter("yem_billid", "=", pkId);
        QFilter sourceBillFilter = new QFilter("yem_billno", "=", billno);
        sourceBillFilter.and("yem_operatortype","=","H");
        // The condition reads (yem_billid = pkId) OR (yem_billno = billno AND yem_operatortype =
        // "H"), so type "H" logs are found by bill number even without this bill id.
        filter = filter.or(sourceBillFilter);
        DynamicObject[] handleLogArray = BusinessDataServiceHelper.load("yem_pc_handlelog", selectfields,
                filter.toArray(), "yem_handledate desc");
        // When no logs match, no rows are created and the grid stays empty.
        if (YEM.isNotEmpty(handleLogArray)) {

            // Row index i follows the array index, so grid rows keep the newest-first order of the
            // query.
            TableValueSetter ts = new TableValueSetter();
            for (int i = 0; i < handleLogArray.length; i++) {
                DynamicObject logObject = handleLogArray[i];
                String operatorType = logObject.getString("yem_operatortype");
                DynamicObject handler = logObject.getDynamicObject("yem_handler");

                //获取处理人
                String handlerName = "";
                // Without a handler the name stays empty, so the message starts directly with the
                // action text.
                if (YEM.isNotEmpty(handler)) {
                    handlerName = handler.getString("name");
                }
                //获取待处理人
                DynamicObjectCollection yemWaithandlern = logObject.getDynamicObjectCollection("yem_waithandlern");
                StringBuilder waitHandlerName = new StringBuilder();
                // Pending handlers form a multi-value collection; each element's fbasedataid holds
                // the referenced record whose operatorname is joined with "、".
                for (DynamicObject dynamicObject : yemWaithandlern) {
                    DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                    if (YEM.isNotEmpty(fbasedataid)) {
                        waitHandlerName.append(fbasedataid.getString("operatorname")).append("、");
                    }
                }
                // Drops the trailing separator, e.g. "A、B、" becomes "A、B"; when no names were
                // added the builder is empty and nothing is removed.
                if (waitHandlerName.length() > 1) {
                    waitHandlerName.deleteCharAt(waitHandlerName.length() - 1);
                }

                StringBuilder msgBuilder = new StringBuilder();
                // Each operator type code selects one message template; codes not listed fall back
                // to the log's own yem_remark text. A String switch needs a non-null operatorType.
                switch (operatorType) {
                    case "A":
                        msgBuilder.append(handlerName).append(ResManager.loadKDString(" 分配任务给 ", "PscLogFormPlugin_0", "yem-pur", new Object[0])).append(waitHandlerName);
                        break;
                    case "B":
                        msgBuilder.append(handlerName).append(ResManager.loadKDString(" 转交任务给 ", "PscLogFormPlugin_1", "yem-pur", new Object[0])).append(waitHandlerName);
                        break;
                    case "C":
                        msgBuilder.append(handlerName).append(ResManager.loadKDString(" 合并了任务", "PscLogFormPlugin_2", "yem-pur", new Object[0]));
                        break;
                    case "D":
                        msgBuilder.append(handlerName).append(ResManager.loadKDString(" 拆分了任务", "PscLogFormPlugin_3", "yem-pur", new Object[0]));
                        break;
                    case "G":
                        msgBuilder.append(handlerName).append(ResManager.loadKDString(" 超额拆分了任务", "PscLogFormPlugin_4", "yem-pur", new Object[0]));
                        break;
                    case "E":
                        msgBuilder.append(handlerName).append(ResManager.loadKDString(" 退回了任务", "PscLogFormPlugin_14", "yem-pur", new Object[0]));
                        break;
                    case "F":
                        // Type F appends the stored yem_executiontype value unchanged.
                        msgBuilder.append(handlerName).append(ResManager.loadKDString("确认执行方式为：", "PscLogFormPlugin_5", "yem-pur", new Object[0])).append(logObject.getString("yem_executiontype"));
                        break;
                    case "J":
                        msgBuilder.append(handlerName).append(ResManager.loadKDString("超额关闭了任务", "PscLogFormPlugin_6", "yem-pur", new Object[0]));
                        break;
                    case "H":
                        // Type H leaves out the handler name and names only the pending handlers.
                        msgBuilder.append(ResManager.loadKDString("系统自动分配给 ", "PscLogFormPlugin_7", "yem-pur", new Object[0])).append(waitHandlerName);
                        break;
                    case "I":
                        BigDecimal yemApplyqty = logObject.getBigDecimal("yem_applyqty");
                        DynamicObject unit = logObject.getDynamicObject("yem_unit");
                        DynamicObject orgMaterial = logObject.getDynamicObject("yem_orgmaterial");
                        DynamicObject changeMaterial = logObject.getDynamicObject("yem_changematerial");
                        String unitName = "";
                        String orgName = "";
                        String changeName = "";
                        if (unit != null) {
                            unitName = unit.getString("name");
                        }
                        msgBuilder.append(handlerName).append("进行了需求变更");
                        if (orgMaterial != null && changeMaterial != null) {
                            orgName = orgMaterial.getString("name");
                            changeName = changeMaterial.getString("name");
                            // 比较两个物料是否相同
                            if (!orgMaterial.equals(changeMaterial)) {
                                msgBuilder.append(String.format("，将原需求物料%s变更为%s", orgName, changeName));
                            }
                        }
                        if (orgMaterial == null && changeMaterial != null) {
                            changeName = changeMaterial.getString("name");
                            msgBuilder.append(String.format("，将物料变更为%s", changeName));
                        }
                        if (orgMaterial != null && changeMaterial == null) {
                            orgName = orgMaterial.getString("name");
                            msgBuilder.append(String.format("，将原需求物料%s删除", orgName));
                        }
                        // Positive quantities read as an increase and negative ones as a decrease
                        // of the absolute value; zero adds nothing. Values are truncated to three
                        // decimals, e.g. -2.34567 shows as a decrease of 2.345.
                        if (yemApplyqty.compareTo(BigDecimal.ZERO) > 0) {
                            msgBuilder.append("，增加了数量：").append(yemApplyqty.setScale(3, RoundingMode.DOWN)).append(unitName);
                        } else if (yemApplyqty.compareTo(BigDecimal.ZERO) < 0) {
                            msgBuilder.append("，减少了数量：").append(yemApplyqty.abs().setScale(3, RoundingMode.DOWN)).append(unitName);
                        }
                        break;

                    case "K":
                        msgBuilder.append(handlerName).append("通过需求变更关闭了任务");
                        break;
                    case "L":
                        msgBuilder.append(handlerName).append("将计划紧急程度调整为：").append(logObject.getString("yem_planadjusturgency"));
                        break;
                    case "M":
                        // Year, month and day with Chinese unit characters; a null arrival date
                        // gives a "cleared" message instead.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
                        Date date = logObject.getDate("yem_arrivedatetime");
                        if (date != null) {
                            msgBuilder.append(handlerName).append("确认到场时间为：").append(format.format(date));
                        } else {
                            msgBuilder.append(handlerName).append("清空到场时间");
                        }
                        break;
                    default:
                        msgBuilder.append(logObject.getString("yem_remark"));
                        break;
                }

                String isApprove = logObject.getString("yem_isapprove");
                String approve = "";
                // A, B and D map to in approval, approved and rejected; C and any other code share
                // the no-approval label.
                switch (isApprove) {

                    case "A":
                        approve = ResManager.loadKDString("审批中","PscLogFormPlugin_9","yem-pur");
                        break;
                    case "B":
                        approve = ResManager.loadKDString("审批通过","PscLogFormPlugin_10","yem-pur");
                        break;
                    case "D":
                        approve = ResManager.loadKDString("审批驳回","PscLogFormPlugin_11","yem-pur");
                        break;
                    case "C":
                    default:
                        approve = ResManager.loadKDString("不审批","PscLogFormPlugin_12","yem-pur");
                        break;
                }


                ts.set("yem_remark",msgBuilder.toString(),i);
                ts.set("yem_isapprove",approve,i);
                // 更新处理意见字段
                String handlingnote = logObject.getString("yem_handlingnote");
                // A null or empty note leaves the detail blank instead of a prefix with nothing
                // after it.
                if (handlingnote != null && !handlingnote.isEmpty()) {
                    ts.set("yem_detail",String.format(ResManager.loadKDString("处理意见：%s","PscLogFormPlugin_13","yem-pur"),handlingnote),i);
                } else {
                    ts.set("yem_detail","",i);
                }
                // The handle date is copied as stored, without formatting.
                ts.set("yem_handledate",logObject.get("yem_handledate"),i);
            }
            // All staged rows are created together once the loop has finished.
            model.batchCreateNewEntryRow("yem_entryentity",ts);
        }
    }

}
