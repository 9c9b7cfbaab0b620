/*
 * After an operation's transaction completes, each affected record is checked against a
 * configuration record in yem_com_setfightattach that matches the record's entity type name and
 * the operation key and is enabled. When one is found, the record is printed to PDF with the
 * configured template. A descriptor for that PDF is written onto the record's attachment fields
 * through AccessoryToolsUtil and uploaded to the configured attachment panel. A save operation is
 * then run on the record.
 */
package yem.base.common.module.attach.opplugin.op;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.url.UrlService;

import yem.base.common.module.attach.util.AccessoryToolsUtil;

public class SetfightattachOpPlugin extends AbstractOperationServicePlugIn {
    private final static Log log= LogFactory.getLog(SetfightattachOpPlugin.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adding id makes sure getPkValue is loaded, because the print task and the upload both
        // depend on it.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Records are handled one at a time, so an exception raised for one record stops
        // processing of the records after it.
        for (DynamicObject dataEntity : dataEntities) {
            upLoadPrint(dataEntity,operationKey);
        }
    }

    private void upLoadPrint(DynamicObject dataEntity, String operationKey) {
        String name = dataEntity.getDataEntityType().getName();
        // The configuration matches when its invoice number equals the entity type name, enable is
        // "1" and yem_operate equals the current operation key.
        QFilter qFilter = new QFilter("yem_invoices.number", "=", name);
        qFilter.and("enable","=","1");
        qFilter.and("yem_operate", "=", operationKey);
        DynamicObject yemComSetfightattach = BusinessDataServiceHelper.loadSingle("yem_com_setfightattach", qFilter.toArray());
        // With no matching configuration, the record is neither printed nor saved.
        if(null==yemComSetfightattach){
            return;
        }
        try {
            printFile(name,dataEntity,yemComSetfightattach);
        } catch (IOException ex) {
            // The IOException is wrapped because the overridden event method cannot declare
            // checked exceptions.
            throw new RuntimeException(ex);
        }
        // The save persists the attachment values that printFile set on the in-memory record.
        OperationServiceHelper.executeOperate("save", name,
                new DynamicObject[] { dataEntity }, OperateOption.create());
    }

    private void printFile(String name, DynamicObject dataEntity, DynamicObject yemComSetfightattach) throws IOException {
        String accessorypanel = yemComSetfightattach.getString("yem_accessorypanel");
        DynamicObject yemPrinttemplates = yemComSetfightattach.getDynamicObject("yem_printtemplates");
        DynamicObject attachmenttype = yemComSetfightattach.getDynamicObject("yem_attachmenttype");
        // When no attachment type is configured, number and typeName become empty, so the file
        // name is only the date.
        String number = null!=attachmenttype?attachmenttype.getString("number"):"";
        String typeName = null!=attachmenttype?attachmenttype.getString("name"):"";
        // The print template must be configured, because its primary key becomes the template id.
        String id = String.valueOf(yemPrinttemplates.getPkValue());
        //定义打印参数：模板、主键ID、参数
        List<Object> pkIds =new ArrayList<>();
        pkIds.add(dataEntity.getPkValue());

        List<PrintTask> taskList =new ArrayList<>();
        PrintTask printTask =new PrintTask();
        printTask.setTplId(id);
        printTask.setPkIds(pkIds);
        printTask.setPrintType("billForm");
        // The form id is the entity type being printed.
        printTask.setFormId(name);
        taskList.add(printTask);
        PrintWork printWork =new PrintWork();
        //打印模板多语言地区
        printWork.setPrintLang("zh_CN");
        //生成PDF格式
        printWork.setExpType("pdf");
        //设置参数
        printWork.setTaskList(taskList);
        //调用BOS方法生成PDF文件
        PrtAttach doPrint = BosPrintServiceHelper.doPrint(printWork);
        //获取生成的文件对象列表
        List<PrtAttach.AttachDetail> attachDetails = doPrint.getAttachDetail();
        //获取生成的相对路径文件
        PrtAttach.AttachDetail attachDetail = attachDetails.get(0);
        String path =attachDetail.getFilePath();

        List<Map<String, Object>> atts =new ArrayList<>();
        // The name is the attachment type name directly followed by the date as yyyy-MM-dd;
        // createAttInfo appends ".pdf".
        StringBuilder fileName=new StringBuilder();
        fileName.append(typeName);
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
        String currentDate=dateFormat.format(new Date());
        fileName.append(currentDate);
        UrlService.getAttachmentFullUrl(attachDetail.getFilePath());
        Map<String, Object> map = createAttInfo(attachDetail, fileName.toString(), path);
        atts.add(map);

        // The descriptors are grouped by uid, and each group carries its panel key under
        // attachmentpanelKey.
        Map<String, Map<String, Object>> attachmentMap = AccessoryToolsUtil.buildAttachmentMap(atts, accessorypanel);

        attachmentMap.forEach((uid, value) -> AccessoryToolsUtil.setAttachmentValues(dataEntity, uid, value, (String)value.get("attachmentpanelKey"),number));

        AttachmentServiceHelper.upload(name,dataEntity.getPkValue(),accessorypanel,atts);
    }

    /**
     * Builds the attachment descriptor map used by AccessoryToolsUtil and the upload; one
     * millisecond timestamp supplies createdate, lastModified and the uid.
     */
    public static Map<String, Object> createAttInfo(PrtAttach.AttachDetail attachDetail, String fileName,String path) {
        Map<String, Object> att = new HashMap();
        long time = (new Date()).getTime();
        System.currentTimeMillis();
        att.put("createdate", time);
        att.put("lastModified", time);
        att.put("status", "success");
        String attType=attachDetail.getFileType();
        att.put("type", attType);
        new SimpleDateFormat("HHmmss");


        att.put("name", fileName+".pdf");

        FileService fs=FileServiceFactory.getAttachmentFileService();
        // The size is found by reading the whole stored file; if that read fails, the error is
        // logged and the map has no size entry.
        try (InputStream in = fs.getInputStream(path)) {
            byte[] attByte = InputStreamToByte(in);
            att.put("size", attByte.length);
        } catch (IOException e1) {
            log.error(e1);
        }
        // uid in the format used by the upload control
        String uid ="rc-upload-"+time+"-1";
        att.put("uid", uid);
        att.put("url", attachDetail.getFilePath());
        return att;
    }
    /**
     * Copies the stream one byte at a time until read returns -1; the caller is responsible for
     * closing the input stream.
     */
    public static byte[] InputStreamToByte(InputStream in) throws IOException {
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1) {
            bytestream.write(ch);
        }
        byte imgdata[] = bytestream.toByteArray();
        bytestream.close();
        return imgdata;
    }


}
