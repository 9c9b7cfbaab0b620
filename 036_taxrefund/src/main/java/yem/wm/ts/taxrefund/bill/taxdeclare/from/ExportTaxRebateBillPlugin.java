/*
 * Reacts to operations on an export tax rebate declaration bill by sending the selected entry rows
 * to a remote declaration API and writing the results back onto those rows. Rows of entry
 * yem_cktssb_ckmx go through a status sequence in yem_fstatus. The data check sets "B". File
 * generation needs "B" and sets "C" along with the attachment id. Pushing needs "C" and one shared
 * file, then sets "D" along with a flow id, which the status query later reads. Each handler turns
 * rows into JSON through a field relation table read for its entry, then saves and refreshes the
 * bill. The other operations open login forms, log audit progress and fill tax rates into entry
 * yem_cktssb_jhmx.
 */
package yem.wm.ts.taxrefund.bill.taxdeclare.from;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import yem.base.common.utils.YEM;
import yem.wm.customs.common.utils.AttachmentUtil;
import yem.wm.ts.conmmon.utils.api.DataRelationConvertUtil;
import yem.wm.ts.conmmon.webapi.constant.DeclarationTypeEnum;
import yem.wm.ts.taxrefund.webapi.ApiCall;
import yem.wm.ts.taxrefund.webapi.declaration.auditprohress.DeclarationAuditProgressRespVO;
import yem.wm.ts.taxrefund.webapi.declaration.datacheck.DeclarationDataCheckType;
import yem.wm.ts.taxrefund.webapi.declaration.filegen.DeclarationFileGenType;
import yem.wm.ts.taxrefund.webapi.declaration.status.DeclarationStatusRespVO;
import yem.wm.ts.taxrefund.webapi.declaration.taxrefund.TaxRefundRateQueryRespVO;

/**
 * 类描述： 出口退税申报单
 */
public class ExportTaxRebateBillPlugin extends AbstractBillPlugIn {

    /**
     * Used only by the audit progress query, which logs the API response as JSON.
     */
    private static final Log log = LogFactory.getLog(ExportTaxRebateBillPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String operateKey = e.getOperateKey();

        if ("yem_ckmx_datacheck".equals(operateKey)) {
            // The check result for this entry goes into yem_fstatus, the field that file
            // generation and push read later.
            this.handleCheckDeclarationData(model, view, "yem_cktssb_ckmx", "yem_fstatus");
        }

        if ("yem_chmx_datacheck".equals(operateKey)) {
            this.handleCheckDeclarationData(model, view, "yem_cktssb_jhmx", "");
        }

        if ("yem_ckmx_genfile".equals(operateKey)) {
            this.handleGenerateReportFile(model, view);
        }

        if ("yem_ckmx_datapush".equals(operateKey)) {
            this.handlePushDeclarationData(model, view);
        }

        if ("yem_ckmx_taxlogin".equals(operateKey)) {
            // Both login operations open a modal form and pass their own operation key as
            // "opType", so the opened form can tell which operation launched it.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("yem_ts_chinataxlogin");
            parameter.setCustomParam("opType", operateKey);
            view.showForm(parameter);
        }

        if ("yem_ckmx_qrcodelogin".equals(operateKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("yem_ts_chinataxlogin_qr");
            parameter.setCustomParam("opType", operateKey);
            view.showForm(parameter);
        }

        if ("yem_ckmx_status".equals(operateKey)) {
            this.handleQueryDeclarationStatus(model, view);
        }

        if ("yem_ckmx_auditstatus".equals(operateKey)) {
            this.handleQueryDeclarationAuditStatus(model, view);
        }

        if ("yem_ckmx_querytaxrrate".equals(operateKey)) {
            this.handleQueryTaxRefundRate(model, view);
        }

    }

    /**
     * 根据分录标识，获取校验申报数据所需的数据
     *
     * @param model   model
     * @param entryId entryId
     */
    private void handleCheckDeclarationData(IDataModel model, IFormView view, String entryId, String statusField) {

        // Grid selection indexes are used directly as positions in the model's entry collection.
        EntryGrid entryControl = getControl(entryId);
        DynamicObject head = model.getDataEntity(true);
        DynamicObjectCollection entity = model.getEntryEntity(entryId);
        int[] rows = entryControl.getSelectRows();

        if (rows.length == 0) {
            view.showErrorNotification("请选择需要执行的数据！");
            return;
        }

        // Maps entry fields to API field names for the conversion below; with no mapping there is
        // nothing to send, so the method stops.
        DynamicObjectCollection relation = DataRelationConvertUtil.readFieldRelation(entryId);
        if (YEM.isEmpty(relation)) {
            view.showErrorNotification("未找到对应关系，请检查是否维护该分录的接口字段中间表！");
            return;
        }

        // The entry id picks the check type; any other entry id stops with an error before any API
        // call.
        DeclarationDataCheckType type = null;
        if ("yem_cktssb_ckmx".equals(entryId)) {
            type = DeclarationDataCheckType.MTS_TSSB;
        }
        if ("yem_cktssb_jhmx".equals(entryId)) {
            type = DeclarationDataCheckType.MTS_TSJH;
        }
        if (type == null) {
            view.showErrorNotification("未知分录标识！");
            return;
        }

        JSONArray array = new JSONArray();

        // Every selected row starts as passed and loses that mark if the API reports an error for
        // it; the LinkedHashSet keeps selection order for the success message.
        Set<Integer> passRow = new LinkedHashSet<>();
        for (int row : rows) {
            DynamicObject d = entity.get(row);
            JSONObject convert = DataRelationConvertUtil.convertEntry2ApiObject(head, relation, d);
            array.add(convert);
            passRow.add(row);
        }

        JSONArray errors = new JSONArray();
        StringBuilder sb = new StringBuilder();
        // A failed call leaves errors as an empty array and clears passRow, so no row is marked as
        // checked, and the failure text is added to the error notification.
        try {
            errors = ApiCall.declarationDataCheck(array, type);
        } catch (Exception e) {
            sb.append(String.format("接口调用失败，失败原因：%s", e.getMessage()));
            passRow.clear();
        }

        for (Object error : errors) {
            JSONObject rowErr = (JSONObject) error;
            if (rowErr.containsKey("index") && rowErr.containsKey("error")) {
                Integer idx = rowErr.getInteger("index");
                JSONArray rowErrArr = rowErr.getJSONArray("error");
                int rowNo = rows[idx];
                passRow.remove(rowNo);
                sb.append(String.format("第 %s 行数据校验未通过，错误：\r\n", rowNo + 1));
                for (Object errMsg : rowErrArr) {
                    sb.append(errMsg).append("\r\n");
                }
            }
        }

        // 将校验成功的状态置为已校验
        for (Integer row : passRow) {
            DynamicObject d = entity.get(row);
            d.set(statusField, "B");
        }

        if (sb.length() > 0) {
            view.showErrorNotification(sb.toString());
        }

        if (!passRow.isEmpty()) {
            view.showSuccessNotification(String.format("第 %s 行检查通过，未发现错误！",
                    Arrays.toString(passRow.stream().map(x -> x + 1).toArray(Integer[]::new))));
        }
        // Save and refresh run even when every row failed or the call threw, so status changes
        // made above are persisted.
        view.invokeOperation("save");
        view.invokeOperation("refresh");
    }

    /**
     * Sends the selected yem_cktssb_ckmx rows plus their linked yem_cktssb_jhmx rows to the file
     * generation API, attaches the returned file to the bill, and marks the rows with the
     * attachment id.
     */
    private void handleGenerateReportFile(IDataModel model, IFormView view) {
        // 进口分录标识
        String importEntryId = "yem_cktssb_ckmx";
        // 出口分录标识
        String exportEntryId = "yem_cktssb_jhmx";

        EntryGrid importEntry = getControl(importEntryId);
        DynamicObject head = model.getDataEntity(true);
        DynamicObjectCollection entity = model.getEntryEntity(importEntryId);
        int[] rows = importEntry.getSelectRows();

        if (rows.length == 0) {
            view.showErrorNotification("请选择需要执行的数据！");
            return;
        }

        // 进口分录转接口对象用的字段对应关系，需要查询进口明细、出口明细 构造
        DynamicObjectCollection importRelation = DataRelationConvertUtil.readFieldRelation(importEntryId);
        if (YEM.isEmpty(importRelation)) {
            view.showErrorNotification("未找到进口明细对应关系，请检查是否维护该分录的接口字段中间表！");
            return;
        }
        DynamicObjectCollection exportRelation = DataRelationConvertUtil.readFieldRelation(exportEntryId);
        if (YEM.isEmpty(exportRelation)) {
            view.showErrorNotification("未找到出货明细对应关系，请检查是否维护该分录的接口字段中间表！");
            return;
        }
        Map<String, JSONArray> data = new HashMap<>();
        // 进口明细分录的关联号，用于定位出口明细分录
        Set<String> relationNo = new HashSet<>();
        // 进口明细 检查 + 汇总
        JSONArray importData = new JSONArray();
        StringBuilder sb = new StringBuilder();
        // The loop keeps going after a bad status so that all offending rows appear in one
        // message; any row not in "B" aborts the whole generation at the check below.
        for (int row : rows) {
            DynamicObject d = entity.get(row);
            // 申报表状态 已校验 B 才能执行下一步
            String status = d.getString("yem_fstatus");
            if (!"B".equals(status)) {
                sb.append(String.format("第 %s 行未检查通过，或已生成申报文件，请检查！\r\n", row + 1));
            }
            // Linking numbers collected here select rows of the other entry by yem_fglhs further
            // down.
            relationNo.add(d.getString("yem_fglh"));
            JSONObject convert = DataRelationConvertUtil.convertEntry2ApiObject(head, importRelation, d);
            importData.add(convert);
        }

        if (sb.length() > 0) {
            view.showErrorNotification(sb.toString());
            return;
        }

        // The payload is keyed by file type code: MTS_TSSB holds the selected rows and MTS_TSJH
        // holds the matched rows of the other entry.
        data.put(DeclarationFileGenType.MTS_TSSB.getCode(), importData);

        JSONArray exportData = new JSONArray();
        DynamicObjectCollection exportEntryData = model.getEntryEntity(exportEntryId);
        // Every row of yem_cktssb_jhmx is scanned, not only selected ones; a row is included when
        // its yem_fglhs equals the yem_fglh of any selected row.
        for (DynamicObject exdata : exportEntryData) {
            String fglhs = exdata.getString("yem_fglhs");
            if (relationNo.contains(fglhs)) {
                JSONObject convert = DataRelationConvertUtil.convertEntry2ApiObject(head, exportRelation, exdata);
                exportData.add(convert);
            }
        }

        data.put(DeclarationFileGenType.MTS_TSJH.getCode(), exportData);

        String fsbym = head.getString("yem_fsbym");
        String fsbpc = head.getString("yem_fsbpc");
        File file = null;
        try {
            // On failure file stays null, so the upload and the status update below are both
            // skipped after the error is shown.
            file = ApiCall.declarationFileGen(DeclarationTypeEnum.WMSB.getCode(), fsbym, fsbpc, data);
        } catch (Exception e) {
            view.showErrorNotification(String.format("接口调用失败，失败原因：%s", e.getMessage()));
        }

        // 文件上传到附件面板
        DynamicObject attachment = null;
        if (file != null) {
            FormShowParameter fsp = view.getFormShowParameter();
            String appId = fsp.getAppId();
            try {
                // Stores the file in the bill's "attachmentpanel", keyed by the bill's entity name
                // and id; on IOException attachment stays null and no row changes.
                attachment = AttachmentUtil.uploadAttachment(appId,
                        head.getDataEntityType().getName(), head.getString("id"),
                        "attachmentpanel", file.getName(), file.getAbsolutePath());
            } catch (IOException e) {
                view.showErrorNotification(String.format("文件上传失败，失败原因：%s", e.getMessage()));
            }

        }

        /*
         * 文件上传成功后，需要将出口退税申报单各行执行状态 执行行置为C，已生成申报文件， 同时将附件标识写入分录 申报文件字段，以供后续申报数据推送从文件中读取所有数据
         * 写入完毕后保存并刷新
         */
        if (attachment != null) {
            // Each selected row gets the attachment id and status "C", the two values the push
            // step checks before sending.
            String id = attachment.getString("id");
            for (int row : rows) {
                DynamicObject d = entity.get(row);
                d.set("yem_declardoc", id);
                d.set("yem_fstatus", "C");
            }
            view.invokeOperation("save");
            view.invokeOperation("refresh");
        }
    }

    /**
     * Pushes the generated declaration file referenced by the selected yem_cktssb_ckmx rows and
     * records the returned flow id on them.
     */
    private void handlePushDeclarationData(IDataModel model, IFormView view) {
        String entryId = "yem_cktssb_ckmx";
        EntryGrid entryControl = getControl("yem_cktssb_ckmx");
        DynamicObject head = model.getDataEntity(true);
        DynamicObjectCollection entity = model.getEntryEntity("yem_cktssb_ckmx");
        int[] rows = entryControl.getSelectRows();

        if (rows.length == 0) {
            view.showErrorNotification("请选择需要执行的数据！");
            return;
        }

        DynamicObjectCollection relation = DataRelationConvertUtil.readFieldRelation(entryId);
        if (YEM.isEmpty(relation)) {
            view.showErrorNotification("未找到对应关系，请检查是否维护该分录的接口字段中间表！");
            return;
        }

        StringBuilder sb = new StringBuilder();
        Set<String> fileIds = new HashSet<>();
        // Every row needs status "C" and a non-empty yem_declardoc; the file ids of all rows are
        // gathered so the shared-file rule can be checked afterwards.
        for (int row : rows) {
            DynamicObject d = entity.get(row);
            String status = d.getString("yem_fstatus");
            String declardoc = d.getString("yem_declardoc");
            // 如果状态不是 C已生成申报文件 或者未生成申报文件 都提示
            if (!"C".equals(status) || YEM.isEmpty(declardoc)) {
                sb.append(String.format("第 %s 行数据为找到申报文件，请检查！\r\n", row + 1));
            }
            fileIds.add(declardoc);
        }

        if (sb.length() > 0) {
            view.showErrorNotification(sb.toString());
            return;
        }

        // The API takes one file id, so all selected rows must point at the same file: ids {a, a}
        // give size 1 and pass, ids {a, b} give size 2 and are rejected.
        if (fileIds.size() != 1) {
            view.showErrorNotification("只允许选中申报文件相同的行！");
            return;
        }

        String fsbym = head.getString("yem_fsbym");
        String fsbpc = head.getString("yem_fsbpc");
        String flowId = null;
        try {
            // If the call throws, flowId stays null and the rows are left unchanged.
            flowId = ApiCall.declarationFilePush(fsbym, fsbpc, fileIds.iterator().next());
        } catch (Exception e) {
            view.showErrorNotification("接口调用异常：" + e.getMessage());
        }

        // The flow id goes into yem_lcslid and the status becomes "D"; the status query reads
        // yem_lcslid from the current row.
        if (YEM.isNotEmpty(flowId)) {
            for (int row : rows) {
                DynamicObject d = entity.get(row);
                d.set("yem_fstatus", "D");
                d.set("yem_lcslid", flowId);
            }
            view.invokeOperation("save");
            view.invokeOperation("refresh");
        }
    }

    /**
     * Uses the focused row of yem_cktssb_ckmx, not the grid selection, and shows each response
     * body on its own line.
     */
    private void handleQueryDeclarationStatus(IDataModel model, IFormView view) {

        int idx = model.getEntryCurrentRowIndex("yem_cktssb_ckmx");
        String flowId = (String) model.getValue("yem_lcslid", idx);
        if (YEM.isEmpty(flowId)) {
            view.showErrorNotification("所选行未找到有效的流程实例ID！");
            return;
        }

        StringBuilder sb = new StringBuilder();
        try {
            List<DeclarationStatusRespVO> respVOS = ApiCall.declarationStatus(DeclarationTypeEnum.WMSB, flowId);
            for (DeclarationStatusRespVO respVO : respVOS) {
                String body = respVO.getBody();
                sb.append(body).append("\r\n");
            }
        } catch (Exception e) {
            // Failures are raised as a business exception rather than a notification, so the
            // message is not shown.
            throw new KDBizException("接口调用异常" + e.getMessage());
        }
        view.showMessage(sb.toString());
    }


    /**
     * Reads the header's period and batch number; a successful response is only written to the
     * log, and nothing is shown to the user.
     */
    private void handleQueryDeclarationAuditStatus(IDataModel model, IFormView view) {
        String date = (String) model.getValue("yem_fsbym");
        String no = (String) model.getValue("yem_fsbpc");
        if (YEM.isEmpty(date) || YEM.isEmpty(no)) {
            view.showErrorNotification("所属期或批次号位空，请检查！");
            return;
        }
        DeclarationAuditProgressRespVO response = null;
        try {
            response = ApiCall.declarationAuditStatus(date, no);
        } catch (Exception e) {
            view.showErrorNotification("接口调用失败：" + e.getMessage());
        }
        if (YEM.isNotEmpty(response)) {
            log.info(JSON.toJSONString(response));
        }
    }


    /**
     * Queries tax rates for the commodity codes of the selected rows and writes them onto every
     * matching row of yem_cktssb_jhmx.
     */
    private void handleQueryTaxRefundRate(IDataModel model, IFormView view) {
        EntryGrid entryControl = getControl("yem_cktssb_ckmx");
        DynamicObjectCollection entity = model.getEntryEntity("yem_cktssb_ckmx");
        int[] rows = entryControl.getSelectRows();

        if (rows.length == 0) {
            view.showErrorNotification("请选择需要执行的数据！");
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Joins the codes of the selected rows with commas, and the trailing comma is removed
        // afterwards: codes "A" and "B" become "A,B".
        for (int row : rows) {
            DynamicObject d = entity.get(row);
            String code = d.getString("yem_fcmcodes");
            sb.append(code).append(",");
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        List<TaxRefundRateQueryRespVO> response;
        try {
            response = ApiCall.queryTaxRefundRate(sb.toString(), null);
        } catch (Exception e) {
            throw new KDBizException("接口调用异常：" + e.getMessage());
        }
        // Collectors.toMap throws IllegalStateException if two responses share the same code.
        Map<String, TaxRefundRateQueryRespVO> codeRateMap =
                response.stream().collect(
                        Collectors.toMap(
                                TaxRefundRateQueryRespVO::getCode,
                                r -> r
                        )
                );

        String exportEntryId = "yem_cktssb_jhmx";
        int exportEntryRowCount = model.getEntryRowCount(exportEntryId);
        // Rows whose yem_fckspdms matches a returned code get the levy rate in yem_fzssl and the
        // refund rate in yem_ftsl; rows without a match keep their old values.
        for (int i = 0; i < exportEntryRowCount; i++) {
            // 出货明细分录 出口商品代码 和 退税率查询哪里的key对应
            String fcmcodes = (String) model.getValue("yem_fckspdms", i);
            if (codeRateMap.containsKey(fcmcodes)) {
                TaxRefundRateQueryRespVO rate = codeRateMap.get(fcmcodes);
                model.setValue("yem_fzssl", rate.getLevyRate(), i);
                model.setValue("yem_ftsl", rate.getTaxRefundRate(), i);
            }
        }
        // Redraws the grid so the new values show; this handler does not save the bill.
        view.updateView(exportEntryId);
    }

}
