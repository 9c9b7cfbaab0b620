/*
 * Calls the tax-refund gateway's HTTP endpoints for export tax refund declaration work: checking
 * declaration data, generating and uploading declaration files, logging in to the tax site by
 * password, SMS or QR code, and querying status, audit progress, feedback, refund rates and
 * company registration. Each public method builds its endpoint from the yem.ts.gateway.url system
 * property (or a built-in default), turns a request VO or JSONObject into JSON, and passes it to
 * execute. execute posts the request, checks and decrypts the response, and logs both sides. Each
 * public method then reads its own fields out of the JSONObject that execute returns.
 */
package yem.wm.ts.taxrefund.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

import yem.base.common.utils.YEM;
import yem.wm.ts.conmmon.utils.api.ApiCallUtil;
import yem.wm.ts.conmmon.utils.api.ApiLogUtil;
import yem.wm.ts.conmmon.webapi.constant.DeclarationTypeEnum;
import yem.wm.ts.conmmon.webapi.constant.ErrorCodeEnum;
import yem.wm.ts.conmmon.webapi.constant.LoginMethodEnum;
import yem.wm.ts.conmmon.webapi.constant.RequestEntity;
import yem.wm.ts.taxrefund.webapi.declaration.auditprohress.DeclarationAuditProgressReqVO;
import yem.wm.ts.taxrefund.webapi.declaration.auditprohress.DeclarationAuditProgressRespVO;
import yem.wm.ts.taxrefund.webapi.declaration.datacheck.DeclarationDataCheckReqVO;
import yem.wm.ts.taxrefund.webapi.declaration.datacheck.DeclarationDataCheckType;
import yem.wm.ts.taxrefund.webapi.declaration.feedback.FeedBackDataQueryReqVO;
import yem.wm.ts.taxrefund.webapi.declaration.filegen.DeclarationFileGenReqVO;
import yem.wm.ts.taxrefund.webapi.declaration.filepush.DeclarationFilePushReqVO;
import yem.wm.ts.taxrefund.webapi.declaration.register.CompanyRegisterReqVO;
import yem.wm.ts.taxrefund.webapi.declaration.status.DeclarationStatusReqVO;
import yem.wm.ts.taxrefund.webapi.declaration.status.DeclarationStatusRespVO;
import yem.wm.ts.taxrefund.webapi.declaration.taxlogin.ChinaTaxLoginReqVO;
import yem.wm.ts.taxrefund.webapi.declaration.taxrefund.TaxRefundRateQueryReqVO;
import yem.wm.ts.taxrefund.webapi.declaration.taxrefund.TaxRefundRateQueryRespVO;

/**
 * Stateless holder of static methods; nothing is shared between calls except the logger.
 */
public class ApiCall {
    private static final Log log = LogFactory.getLog(ApiCall.class);

    /**
     * Sends one request and returns the decrypted body as a JSONObject; all public methods go
     * through here, so request wrapping, status checking, decryption and logging are done in one
     * place.
     */
    private static JSONObject execute(JSONObject originRequestContent, String url) throws Exception {
        ApiLogUtil apiLog = new ApiLogUtil(url);
        // The wrapped RequestEntity's jsonString is what goes on the wire, while the plain
        // originRequestContent is only logged beside it.
        RequestEntity cryptRequestContent = new RequestEntity(originRequestContent);

        HttpPost post = new HttpPost(url);
        post.setHeader("Content-Type", "application/json");
        post.setEntity(new StringEntity(cryptRequestContent.jsonString(), StandardCharsets.UTF_8));
        apiLog.logRequest(originRequestContent.toJSONString(), cryptRequestContent.jsonString());

        JSONObject originResponseContent = new JSONObject();
        Object decryptResponseContent = new Object();
        try {
            originResponseContent = ApiCallUtil.doRequest(post);
            // The status check is called with a flag from isIgnore, so the one URL listed there is
            // checked with that flag set to true and every other URL with it false.
            ApiCallUtil.verifyStatusCode(originResponseContent, isIgnore(url));
            decryptResponseContent = ApiCallUtil.decryptResponseContent(originResponseContent);

            //构建返回对象内容
            if (decryptResponseContent instanceof JSONArray){
                // A top-level array is put under the key "data" so callers always get a
                // JSONObject; declarationStatus depends on this when it reads "data".
                JSONObject addExData = new JSONObject();
                addExData.put("data", decryptResponseContent);
                apiLog.logResponse(originResponseContent.toJSONString(), addExData.toJSONString());
                return addExData;
            }else if (decryptResponseContent instanceof JSONObject){
                JSONObject content = (JSONObject) decryptResponseContent;
                apiLog.logResponse(originResponseContent.toJSONString(), content.toJSONString());
                return content;
            }
        }finally {
            // Runs on success and on failure, so the response is logged a second time after a
            // normal return; if the request threw, it logs the empty initial object and an empty
            // string.
            apiLog.logResponse(originResponseContent.toJSONString(), YEM.isEmpty(decryptResponseContent) ? "" : decryptResponseContent.toString());
        }
        // Reached only when the decrypted content is neither a JSONArray nor a JSONObject, so
        // callers see an empty object and their key checks fail.
        return new JSONObject();
    }

    /**
     * 判断是否跳过校验
     * @param url 接口地址
     * @return boolean
     */
    private static boolean isIgnore(String url) {
        Set<String> set = new HashSet<>();
        set.add("https://gateway.example/qst/enterprise/000000000000000000/dzswj-cxzt");
        // 取接口路径，与集合中的第一个地址比较
        int idx = url.lastIndexOf("/");
        // Takes the text from the last slash up to, but not including, the final character: a URL
        // ending "/dzswj-cxzt" gives "/dzswj-cxz", which the listed address contains, so the
        // result is true; "/ckts-jcsbsj" gives "/ckts-jcsbs" and the result is false.
        String path = url.substring(idx,url.length()-1);
        // The return inside the loop means only the first element of the set is ever compared.
        for (String s : set) {
            return s.contains(path);
        }
        return false;
    }

    /**
     * 退税申报 - 申报数据校验
     * @param data 入参JSON数组参数
     * @param type 申报类型
     * @return JSONArray
     */
    public static JSONArray declarationDataCheck(JSONArray data, DeclarationDataCheckType type) throws Exception {
        // Setting the system property changes the gateway host for every endpoint in this class;
        // the enterprise path segment is appended unchanged.
        String url = System.getProperty("yem.ts.gateway.url", "https://gateway.example") + "/qst/enterprise/000000000000000000/ckts-jcsbsj";
        DeclarationDataCheckReqVO originRequestContent = new DeclarationDataCheckReqVO(type.getCode(), data);
        JSONObject response = execute(originRequestContent.jsonObject(), url);
        // An empty array means the gateway reported no errors for the checked data.
        if (response.containsKey("errors")) {
            return response.getJSONArray("errors");
        }
        return new JSONArray();
    }

    /**
     * 退税申报 - 生成申报文件
     * @param declarationType 申报类型
     * @param date 申报日期
     * @param batch 申报批次
     * @param data 申报文件生成数据
     * @return File
     */
    public static File declarationFileGen(String declarationType, String date, String batch, Map<String, JSONArray> data) throws Exception {
        String url = System.getProperty("yem.ts.gateway.url", "https://gateway.example") + "/qst/enterprise/000000000000000000/ckts-scsbwj";
        DeclarationFileGenReqVO originRequestContent = new DeclarationFileGenReqVO(declarationType, date, batch, data);
        JSONObject response = execute(originRequestContent.jsonObject(), url);
        // The file payload may come nested under "sbwjData" or at the top level; both shapes are
        // accepted.
        if(response.containsKey("sbwjData"))
            response = response.getJSONObject("sbwjData");
        if (response.containsKey("fileName") && response.containsKey("fileData")) {
            String fileName = response.getString("fileName");
            String fileData = response.getString("fileData");
            File tempDir = new File(System.getProperty("java.io.tmpdir"));
            File outputFile = new File(tempDir, fileName);
            Path basePath = tempDir.toPath().toAbsolutePath().normalize();
            Path outputPath = outputFile.toPath().toAbsolutePath().normalize();
            // Rejects names that resolve outside the temp directory or to the directory itself;
            // for example, a fileName of "../x" normalizes to the temp directory's parent and
            // throws here.
            if (!outputPath.startsWith(basePath) || outputPath.equals(basePath)) {
                throw new RuntimeException("响应体中的文件名无效!");
            }
            byte[] decodedBytes = Base64.getDecoder().decode(fileData);
            // Writes to a fixed name in the shared temp directory, so a later call that returns
            // the same fileName overwrites the earlier file.
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                fos.write(decodedBytes);
            }
            return outputFile;
        }
        throw new RuntimeException("响应体中没有有效数据!");
    }

    /**
     * 退税申报 - 上传申报文件
     * @param date 申报日期
     * @param batch 申报批次
     * @param fileId 文件id
     * @return String
     */
    public static String declarationFilePush(String date, String batch, String fileId) {
        String url = System.getProperty("yem.ts.gateway.url", "https://gateway.example") + "/qst/enterprise/000000000000000000/ckts-bssbwj";

        //通过fileId获取文件流
        AttachmentDto attDao = AttachmentServiceHelper.getAttachmentInfoByAttPk(fileId);
        String fileUrl = attDao.getResourcePath();
        String filename = attDao.getFilename();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole attachment is buffered in memory before encoding, so memory use grows with
        // file size.
        FileServiceFactory.getAttachmentFileService().download(fileUrl, out, null);
        InputStream in = new ByteArrayInputStream(out.toByteArray());

        //文件进行Base64编码
        String base64 = null;
        try {
            base64 = ApiCallUtil.convertToBase64(in);
        } catch (IOException e) {
            throw new RuntimeException("文件进行Base64编码错误：" + e.getMessage());
        }

        //组织请求参数对象
        DeclarationFilePushReqVO originRequestContent = new DeclarationFilePushReqVO(DeclarationTypeEnum.WMSB, filename, base64);
        JSONObject response = null;
        try {
            response = execute(originRequestContent.jsonObject(), url);
        } catch (Exception e) {
            // Only the message of the checked exception is kept; the original stack trace is
            // dropped.
            throw new RuntimeException("接口调用异常：" + e.getMessage());
        }

        //解析响应参数
        if (response.containsKey("lcslid") && response.getString("lcslid") !=  null) {
            return response.getString("lcslid");
        }else if (response.containsKey("code")) {
            String code = response.getString("code");
            if (response.containsKey("message")) {
                String message = response.getString("message");
                throw new RuntimeException("接口调用失败：" + code + message);
            }else {
                throw new RuntimeException("接口响应码 " + code + ErrorCodeEnum.message(code));
            }
        }else {
            throw new RuntimeException("接口响应中未发现有效数据！");
        }
    }

    /**
     * 中国税务网登录
     * @param data 入参请求参数
     * @param step 登录步骤
     * @return JSONObject
     */
    public static JSONObject chinaTaxLogin(ChinaTaxLoginReqVO data, String step) throws Exception {
        String url = System.getProperty("yem.ts.gateway.url", "https://gateway.example") + "/qst/enterprise/000000000000000000/dzswj-kjdl";
        // A null step is treated as "-1", the first, plain login step.
        if (step == null) step = "-1";
        // A step outside "-1" to "3" leaves whatever stepName the caller already set on data; note
        // that data is modified in place.
        switch (step) {
            case "-1":
                data.setStepName(LoginMethodEnum.LOGIN.getCode());
                break;
            case "1":
                data.setStepName(LoginMethodEnum.SEND_SMS.getCode());
                break;
            case "2":
                data.setStepName(LoginMethodEnum.SELECT_ROLE.getCode());
                break;
            case "3":
                data.setStepName(LoginMethodEnum.SMS_LOGIN.getCode());
                break;
        }
        return execute(data.jsonObject(), url);
    }

    /**
     * 中国税务网二维码登录
     * @return String 二维码图片上传后的地址
     */
    public static String chinaTaxQrCodeLogin() throws Exception {
        String url = System.getProperty("yem.ts.gateway.url", "https://gateway.example") + "/qst/enterprise/000000000000000000/dzswj-smdl";
        JSONObject data = new JSONObject();
        // The first step of the QR flow; checkLoginStatus sends "verify_qrcode" to the same
        // endpoint afterwards to learn whether the code was scanned.
        data.put("stepName", "create_qrcode");
        JSONObject response = execute(data, url);
        if (response.containsKey("qrImage")) {
            String qrImage = response.getString("qrImage");
            File file = convertBase64ToTempFile(qrImage);
            FileService imageFileService = FileServiceFactory.getImageFileService();
            // The upload path uses the MD5-based file name, so the same image maps to the same
            // stored path; the returned value is whatever the image file service's upload returns.
            FileItem fileItem = new FileItem(file.getAbsolutePath(), "/images/qrCodeTemporary/" + file.getName(), Files.newInputStream(file.toPath()));
            return imageFileService.upload(fileItem);
        }else {
            throw new RuntimeException("响应参数中没有有效数据！");
        }
    }

    /**
     * Polls the QR login once and returns true only when the gateway answers with stepCode "0"; a
     * missing stepCode counts as not logged in.
     */
    public static boolean checkLoginStatus() throws Exception {
        String url = System.getProperty("yem.ts.gateway.url", "https://gateway.example") + "/qst/enterprise/000000000000000000/dzswj-smdl";
        JSONObject data = new JSONObject();
        data.put("stepName", "verify_qrcode");
        JSONObject response = execute(data, url);
        if (response.containsKey("stepCode")) {
            String code = response.getString("stepCode");
            return "0".equals(code);
        }
        return false;
    }

    private static File convertBase64ToTempFile(String base64Data) throws Exception {
        //格式一：data:image/png;base64,xxxxxxxxxxxxx
        String[] parts = base64Data.split(",");
        // Removes a data-URI prefix: "data:image/png;base64,AAAA" splits into two parts and gives
        // "AAAA", while plain Base64 contains no comma and is used whole.
        String base64Content = parts.length > 1 ? parts[1] : parts[0];
        //将Base64解码为二进制数据
        byte[] imageBytes = Base64.getDecoder().decode(base64Content);
        //根据二进制数据生成MD5哈希作为文件名
        String fileName = generateMD5Hash(imageBytes) + ".png";
        //创建临时文件
        Path tempDir = Files.createTempDirectory("temp_images");
        File imageFile = new File(tempDir.toFile(), fileName);
        //将二进制数据写入文件
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            fos.write(imageBytes);
        }
        return imageFile;
    }

    //生成二进制数据的MD5值
    private static String generateMD5Hash(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(data);
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than
                // "ffffffff"; a single-digit result such as "a" is padded to "0a", giving 32 hex
                // characters in total.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            throw new RuntimeException("生成MD5哈希失败", e);
        }
    }

    /**
     * 查询申报结果
     * @param type 申报类型
     * @param flowId 申报流id
     * @return List<DeclarationStatusRespVO>
     */
    public static List<DeclarationStatusRespVO> declarationStatus(DeclarationTypeEnum type, String flowId) throws Exception {
        String url = System.getProperty("yem.ts.gateway.url", "https://gateway.example") + "/qst/enterprise/000000000000000000/ckts-cxsbzt";
        List<DeclarationStatusRespVO> result = new ArrayList<>();
        DeclarationStatusReqVO originRequestContent = new DeclarationStatusReqVO(type.getCode(), flowId);
        JSONObject response = execute(originRequestContent.jsonObject(), url);
        // Throws when "data" is missing or empty; each element is mapped to the response VO by
        // fastjson field binding.
        if (response.containsKey("data") && !response.getJSONArray("data").isEmpty()) {
            JSONArray data = response.getJSONArray("data");
            for (int i = 0; i < data.size(); i++) {
                JSONObject object = data.getJSONObject(i);
                DeclarationStatusRespVO respVO = object.toJavaObject(DeclarationStatusRespVO.class);
                result.add(respVO);
            }
            return result;
        }else {
            throw new RuntimeException("未找到有效数据！");
        }
    }

    /**
     * 申报审核结果查询
     * @param date 申报日期
     * @param no 申报批号
     * @return DeclarationAuditProgressRespVO
     */
    public static DeclarationAuditProgressRespVO declarationAuditStatus(String date, String no) throws Exception {
        String url = System.getProperty("yem.ts.gateway.url", "https://gateway.example") + "/qst/enterprise/000000000000000000/ckts-cxshjd";
        DeclarationAuditProgressReqVO originRequestContent = new DeclarationAuditProgressReqVO(date, no);
        JSONObject response = execute(originRequestContent.jsonObject(), url);
        // The whole response object is bound to the VO; fields the gateway leaves out stay at
        // their defaults.
        return response.toJavaObject(DeclarationAuditProgressRespVO.class);
    }

    /**
     * 退税率查询
     * @param code 商品编码
     * @param name 商品名称
     * @return List<TaxRefundRateQueryRespVO>
     */
    public static List<TaxRefundRateQueryRespVO> queryTaxRefundRate(String code, String name) throws Exception {
        String url = System.getProperty("yem.ts.gateway.url", "https://gateway.example") + "/qst/enterprise/000000000000000000/tslwk";
        TaxRefundRateQueryReqVO originRequestContent = new TaxRefundRateQueryReqVO(code, name);
        JSONObject response = execute(originRequestContent.jsonObject(), url);
        List<TaxRefundRateQueryRespVO> result = new ArrayList<>();
        if (response.containsKey("records")) {
            JSONArray records = response.getJSONArray("records");
            for (Object record : records) {
                JSONObject object = (JSONObject) record;
                // Missing fields default to an empty product code and zero rates, so every record
                // yields one VO and none is skipped.
                String productCode = "";
                if (object.containsKey("spdm"))
                    productCode = object.getString("spdm");
                BigDecimal tsl = BigDecimal.ZERO;
                if (object.containsKey("tsl"))
                    tsl = object.getBigDecimal("tsl");
                BigDecimal zssl = BigDecimal.ZERO;
                if (object.containsKey("zssl"))
                    zssl = object.getBigDecimal("zssl");
                TaxRefundRateQueryRespVO data = new TaxRefundRateQueryRespVO(productCode, tsl, zssl);
                result.add(data);
            }
        }
        // An empty list is returned when "records" is absent, instead of an error.
        return result;
    }

    /**
     * 查询申报过程中的反馈数据
     * @param flowId 申报流id
     * @param fileId 文件id
     * @return JSONObject
     */
    public static JSONObject queryFeedbackData(String flowId, String fileId) throws Exception {
        String url = System.getProperty("yem.ts.gateway.url", "https://gateway.example") + "/qst/enterprise/000000000000000000/ckts-cxfksj";
        FeedBackDataQueryReqVO originRequestContent = new FeedBackDataQueryReqVO(flowId, fileId);
        // The response is returned unparsed; the caller interprets the feedback fields.
        return execute(originRequestContent.jsonObject(), url);
    }

    /**
     * 查询登录状态
     * @return JSONObject
     */
    public static JSONObject queryLoginStatus() throws Exception {
        String url = System.getProperty("yem.ts.gateway.url", "https://gateway.example") + "/qst/enterprise/000000000000000000/dzswj-cxzt";
        JSONObject originRequestContent = new JSONObject();
        // This is the endpoint that isIgnore matches, so its status check is called with the
        // ignore flag set to true.
        originRequestContent.put("scope", "etax");
        return execute(originRequestContent, url);
    }

    /**
     * 企业注册
     */
    public static boolean registerCompany(CompanyRegisterReqVO originRequestContent) throws Exception {
        String url = System.getProperty("yem.ts.gateway.url", "https://gateway.example") + "/qst/enterprise/000000000000000000/sqqy";
        JSONObject response = execute(originRequestContent.jsonObject(), url);
        if (response.containsKey("success")) {
            Boolean success = response.getBoolean("success");
            // Returns true only for success true. When success is false and "msg" is present, that
            // message is thrown; every other case ends in the generic error below.
            if (success) {
                return true;
            } else if (response.containsKey("msg")) {
                String msg = response.getString("msg");
                throw new RuntimeException("注册失败：" + msg);
            }
        }
        throw new RuntimeException("没有有效响应数据");
    }
}
