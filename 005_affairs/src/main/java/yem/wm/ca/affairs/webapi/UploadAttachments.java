/*
 * Receives a Base64-encoded file through an OpenAPI POST, writes it to a temporary PDF, uploads it
 * to a remote file service and attaches the returned URL to the bill whose billno matches in the
 * given entity. cusdecUploadAttachments drives the flow. base64ToFile produces the file,
 * generateBizData calls postFileToCosmic for each file and wraps the URLs into bill, params and
 * attachment maps, and doExecute validates them, saves the attachment against the loaded bill and
 * writes an API log record. doExecute reports back through a shared list that the endpoint passes
 * in, and the endpoint builds its reply from it; the temporary file is deleted in a finally block.
 */
package yem.wm.ca.affairs.webapi;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.jetbrains.annotations.NotNull;

import yem.wm.conmmon.common.CommonUtils;
import yem.wm.conmmon.common.FileUploadService;

/**
 * Exposes one POST endpoint, /UploadAttachments, through the platform's OpenAPI annotations.
 */
@ApiController(value = "UploadAttachments",desc = "上传报关单附件")
public class UploadAttachments {

    private static final Log logger = LogFactory.getLog(UploadAttachments.class);
    @ApiPostMapping("/UploadAttachments")
    public CustomApiResult<Object> cusdecUploadAttachments(@ApiParam("单据编号") @NotNull String billno,
                                                              @ApiParam("token") @NotNull String accessToken,
                                                              @ApiParam("地址url") @NotNull String url,
                                                              @ApiParam("单据标识") @NotNull String entityNumber,
                                                              @ApiParam("模块标识") @NotNull String APPNUMBER,
                                                              @ApiParam("文件名称") @NotNull String FileName,
                                                              @ApiParam("文件Base64字符串") @NotNull String Base64,
                                                              @ApiParam("单据类型") @NotNull String setmeal

    ) throws IOException {
        // doExecute appends its result map to this list, so the list is synchronized and is
        // iterated below inside a synchronized block, as a synchronized list requires for
        // iteration.
        List<Object> resultlist = Collections.synchronizedList(new ArrayList<>());
            // Only a zero-length billno is rejected here, returning a 500 failure before any file
            // is written.
            if (billno != null && billno.length() == 0) {//当前传过来的为空则直接返回
                return CustomApiResult.fail("500", "接收到报关单号未空,请检查!");
            }
            File base64File = null;
            try{
                // Collects the request values under the keys that generateBizData reads back, so
                // those key strings must match it exactly.
                Map<String,Object> data = new HashMap<>();
                data.put("accessToken", accessToken);
                data.put("url", url);
                data.put("billno", billno);
                data.put("entityNumber",entityNumber);
                data.put("APPNUMBER", APPNUMBER);
                data.put("FileName", FileName);

                base64File = base64ToFile(Base64);
                if (base64File != null) {
                    List<File> fileList1 = new ArrayList<File> ();
                    fileList1.add(base64File);
                    Map<String, List<File>> files = new HashMap<String, List<File>> ();
                    // Files are grouped by attachment panel key; that key becomes the key of
                    // allAttachmentsData, which is handed to saveTempAttachments.
                    files.put("attachmentpanel", fileList1);
                    Map<String, Object> allBizBillData = generateBizData(files, data);
                    if (allBizBillData != null) {
                        JSONObject body = new JSONObject();
                        body.put("billData", allBizBillData.get("billData"));
                        body.put("allAttachmentsData", allBizBillData.get("allAttachmentsData"));
                        body.put("params", allBizBillData.get("params"));
                        // doExecute adds exactly one result map to resultlist, so the loop below
                        // decides on that single entry.
                        doExecute(body,resultlist);
                        synchronized (resultlist) {
                            for (Object result : resultlist) {
                                Map<String, Object> map = (Map<String, Object>) result;
                                if (null == map) {
                                    continue;
                                }
                                // The identity comparison works because doExecute autoboxes a
                                // primitive boolean, and Boolean.valueOf returns the cached
                                // Boolean.TRUE instance.
                                if (map.get("result") == Boolean.TRUE) {
                                    return CustomApiResult.success(resultlist);
                                } else {
                                    return CustomApiResult.fail("500", (String) map.get("description"));
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                // Decode errors, upload errors and lookup errors all end here, and the exception
                // message is returned to the caller.
                return CustomApiResult.fail("500", "附件上传失败: " + e.getMessage());
            }finally {
                if (base64File != null) {
                    // Runs on every exit, including the early returns inside the loop, so the
                    // decoded temporary file does not outlive the request.
                    base64File.delete();
                }
            }
        return null;
    }

    /**
     * Validates the bill, app and entity values and the attachment data, then saves the
     * attachments against the matching bill. The outcome is recorded both in resultlist and in a
     * yem_ca_apilog record.
     */
    public void doExecute(JSONObject jsonData, List<Object> resultlist ){
            Map<String, Object> resultMap = new HashMap<>();
            StringBuilder message = new StringBuilder();
            boolean synresult = true;
            String Fid ="";
            // fastjson's getJSONObject wraps the nested HashMaps put into the body by the
            // endpoint, so the String keys set in generateBizData are read back here.
            JSONObject bizObject = jsonData.getJSONObject("billData");
            String billno = bizObject.getString("billno");
            logger.info("单据数据信息: "+bizObject );
            JSONObject attachmentInfo = jsonData.getJSONObject("allAttachmentsData");
            logger.info("参数信息信息: "+attachmentInfo);
            JSONObject paramMap = jsonData.getJSONObject("params");
            String appId = paramMap.getString("appId");
            String entityNumber = paramMap.getString("entityName");
            logger.info("参数信息信息: "+paramMap);
            logger.info(">>> 上传附件 <<<");
            // Every check runs, even after an earlier one fails, so the description can list
            // several problems, one per line.
            if(billno.isEmpty()){
                message.append("唯一标识单号为空！").append("\n");
                synresult = false;
            }
        if(appId.isEmpty()){
            message.append("应用标识为空！").append("\n");
            synresult = false;
        }
        if(entityNumber.isEmpty()){
            message.append("单据标识为空！").append("\n");
            synresult = false;
        }
        if(attachmentInfo.isEmpty()){
            message.append("附件信息为空！").append("\n");
            synresult = false;
        }
        if(synresult){
            QFilter qFilter = new QFilter("billno", "=", billno);
            // Only id and billno are loaded, because only the primary key of the matched bill is
            // needed to save the attachment.
            DynamicObject[] bllDycol = BusinessDataServiceHelper.load(entityNumber, "id,billno", new QFilter[]{qFilter});
            if(bllDycol.length > 1){
                //单据不唯一
                message.append("单据不唯一请检查！").append("\n");
                synresult = false;
            }else if(bllDycol.length == 0){
                message.append("附件对应单据为空！").append("\n");
                synresult = false;
            }
            if (bllDycol.length > 0) {
                DynamicObject bllDy = bllDycol[0];
                Object pkId =bllDy.getPkValue();
                // attachmentInfo maps each panel key to its list of descriptors, each holding
                // name, url, size, status and uid, as built in generateBizData.
                DynamicObjectCollection collection = AttachmentServiceHelper.saveTempAttachments(entityNumber,pkId,appId,attachmentInfo);
                if(null != collection && collection.size() !=0){
                    message.append("单据").append(entityNumber).append(billno).append("附件上传成功").append("\n");
                    message.append("附件成功").append("\n");
                    // Fid ends up as the id of the last attachment in the returned collection.
                    for(int j = 0; j < collection.size(); ++j) {
                        DynamicObject attachment = collection.get(j);
                        Fid = attachment.getString("id");
                    }
                }else{
                    message.append("单据").append(entityNumber).append(billno).append("附件上传失败").append("\n");
                    synresult = false;
                }
            }

        }
            resultMap.put("description",message.toString());
            resultMap.put("result",synresult);
            resultMap.put("Fid",Fid);
            resultlist.add(resultMap);

            // 日志
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("yem_ca_apilog");
            DynamicObject dynamicObject = new DynamicObject(entityType);
            // The primary key is generated and set before insertion, because the log record is
            // built by hand rather than loaded.
            dynamicObject.getDataEntityType().getPrimaryKey().setValueFast(dynamicObject, ID.genLongId());
            dynamicObject.set("username", CommonUtils.getCurrentUser().getString("name"));
            dynamicObject.set("opname", "单一窗口同步附件");
            dynamicObject.set("opdesc", "将报关单相关附件同步至ERP系统");
            dynamicObject.set("opdate", new Date());
            if (resultMap.get("result") == Boolean.TRUE) {
                dynamicObject.set("yem_description", "同步成功");
                dynamicObject.set("yem_issuccess", "success");
            } else {
                dynamicObject.set("yem_description", "同步失败请查看详细信息");
                dynamicObject.set("yem_issuccess", "fail");
            }
            // Prefixes the accumulated description with the billno, for example "B001:" followed
            // by the messages.
            dynamicObject.set("yem_description_tag", billno + ":"
                    + resultMap.get("description"));
            dynamicObject.set("yem_datajson", billno);
            // Stores the full request body as JSON text, so a failed call can be inspected
            // together with its input.
            dynamicObject.set("yem_datajson_tag", jsonData.toJSONString());
            dynamicObject.set("yem_interfacetype", "UploadAttachments");
            List<DynamicObject> objects = new ArrayList<>();
            objects.add(dynamicObject);
            LogORM logORM = LogORM.create();
            logORM.insert(objects);

    }
    /**
     * The suffix is fixed, so every decoded file is written as a .pdf temp file whatever its
     * content. The basic decoder rejects characters outside the Base64 alphabet, including line
     * breaks, and throws IllegalArgumentException, which the endpoint turns into a failure reply.
     */
    public static File base64ToFile(String base64) throws Exception {
        String suffix = ".pdf";
        // 创建临时文件
        File file = File.createTempFile(UUID.randomUUID().toString(), suffix);
        // 创建缓冲对象
        BufferedOutputStream bos = null;
        // 创建文件输出流
        FileOutputStream fos = null;
        // Streams are closed in finally so the file handle is released even if decoding or writing
        // throws.
        try {
            // 用于解码base64字符串
            Base64.Decoder decoder = Base64.getDecoder();
            // 将base64字符串解码
            byte[] bytes = decoder.decode(base64);
            // 返回文件流
            fos = new FileOutputStream(file);
            // 生成缓冲对象
            bos = new BufferedOutputStream(fos);
            // 将流以字节的方式写
            bos.write(bytes);
        } finally {
            // Closing the buffered stream flushes the bytes into the file; the later close on fos
            // then has nothing left to write.
            if (bos!= null){
                try {
                    // 关闭文件写操作
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null){
                try {
                    // 关闭流文件操作
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 返回新文件
        return file;
    }

    /**
     * 转换数据,将源单数据及附件数据转换为json数据
     * @param allFiles
     * @param data
     * @return 单据数据、参数及附件信息
     */
    @SuppressWarnings({ "unused", "unchecked" })
    private Map<String, Object> generateBizData(Map<String, List<File>> allFiles, Map<String, Object> data) throws Exception {
        // Builds three maps that doExecute reads: billData with billno, params with appId and
        // entityName, and allAttachmentsData with one descriptor list per panel key.
        Map<String, Object> allBizBillData = new HashMap<>();
        Map<String, Object> billData = new HashMap<>();
        billData.put("billno",data.get("billno").toString());
        allBizBillData.put("billData", billData);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appId", data.get("APPNUMBER").toString());
        params.put("entityName", data.get("entityNumber").toString());
        allBizBillData.put("params", params);

        Map<String, Object> allAttachmentsData = new HashMap<String, Object>();
        List<Map<String, Object>> attachments = null;
        Map<String, Object> attachmentInfo = null;

        // The uid prefix is "rc-upload-", then the current time in milliseconds, then "-".
        StringBuffer uid = new StringBuffer();
        uid.append("rc-upload-").append(new Date().getTime()).append("-");
        // Math.random() lies in [0,1), so 1 + r*10 lies in [1,11) and the cast gives a start value
        // from 1 to 10. With a start of 7, two files get uids ending in "-7" and "-8".
        int index = (int) (1 + Math.random() * (10 - 1 + 1));

        for (String tempAttaKey : allFiles.keySet()) {
            List<File> files = allFiles.get(tempAttaKey);
            attachments = new ArrayList<>();
            for (File tempFile : files) {
                // Each file is uploaded before its descriptor is built, so a failed upload throws
                // and no attachment data is returned.
                String tempAttaUrl = this.postFileToCosmic(tempFile, data.get("accessToken").toString(), data.get("url").toString());

                attachmentInfo = new HashMap<>();
                attachmentInfo.put("entityNum",data.get("billno").toString());
                // Every file in the batch gets the same caller-supplied FileName as its display
                // name.
                attachmentInfo.put("name", data.get("FileName").toString());
                // 附件所在路径
                attachmentInfo.put("url", tempAttaUrl);
                // 文件大小
                attachmentInfo.put("size", tempFile.length());
                // Status is set to "success" without a check, because reaching this line means
                // postFileToCosmic returned without throwing.
                attachmentInfo.put("status", "success");
                attachmentInfo.put("uid", uid.toString() + (index++));

                attachments.add(attachmentInfo);
            }
            allAttachmentsData.put(tempAttaKey, attachments);
        }
        allBizBillData.put("allAttachmentsData", allAttachmentsData);

        return allBizBillData;
    }
    /**
     * 上传附件到文件服务
     * @param file：附件文件
     * @param accessToken：访问授权码
     * @param uploadurl
     * @return 上传后返回的附件路径
     * @throws Exception
     */
    private String postFileToCosmic(File file, String accessToken, String uploadurl) throws Exception {
        // uploadurl is joined without a separator, so it must end with "/". For example, "ierp/"
        // becomes "ierp/attachment/uploadFile.do".
        StringBuffer url = new StringBuffer();
        url.append(uploadurl).append("attachment/uploadFile.do");

        // The file service call takes no extra form fields, so an empty map is passed.
        Map<String, Object> param = new HashMap<>();
        return FileUploadService.getService().postFile(url.toString(), param, file, accessToken);
    }
}
