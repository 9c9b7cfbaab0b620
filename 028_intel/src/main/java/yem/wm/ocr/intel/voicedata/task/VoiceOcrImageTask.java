/*
 * Runs as a scheduled task for a single OCR record. It loads the yem_ocr_voicedata bill named by
 * the pkId parameter and logs in to the OCR gateway for a bearer token. It then posts the bill's
 * picture attachment, together with the yem_json and yem_remark prompt text, as a multipart
 * request and keeps the JSON the gateway returns. When the gateway answers with code "0", setBill
 * copies invoice header fields, line items and totals onto the bill, and setTree rebuilds the flat
 * yem_tree rows from the recognition template referenced by yem_recognize. Each attempt ends in
 * setResult, which sets status C or D and, for bills whose yem_src is B, writes that status back
 * to the upload entry row and its parent upload bill. The bill itself is saved once, after the try
 * block.
 */
package yem.wm.ocr.intel.voicedata.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.base.common.utils.HttpHelper;
import yem.wm.ocr.intel.voicedata.utils.VoiceHttpHelpUtils;

/**
 * Extends AbstractTask so the scheduler can call execute with the job's parameter map. It holds no
 * instance state; all data flows through the loaded bill and the maps passed between methods.
 */
public class VoiceOcrImageTask extends AbstractTask implements Plugin {
    /**
     * OCR地址
     */
    private static final String ocrUrl = "https://ocr-gateway.example/admin-api/system/ocr/";
    /**
     * Base path for the recognition service; execute appends "yemocr-image" to it and wraps the
     * result with VoiceHttpHelpUtils.gatewayUrl, as it does for the login URL.
     */
    private static final String deepseekocrUrl = "https://ocr-gateway.example/admin-api/system/DeepSeekocr/";
    /**
     * The login response is JSON whose data.accessToken becomes the Bearer token for the
     * recognition call.
     */
    private static final String loginUrl = "https://ocr-gateway.example/admin-api/system/auth/login";
    /**
     * OCR用户名密码
     */
    private static final String username="<USERNAME>";
    private static final String password="<PASSWORD>";

    private static final String mag = "";

    /**
     * The parameter map must carry pkId, and on the request path also yem_json and yem_remark,
     * because their toString is called directly. A missing one throws a NullPointerException,
     * which the catch below records as a failed recognition.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //将表单ID获取出来
        Object pkId = map.get("pkId");
        String formid=(String)map.get("formid");
        // With an empty pkId nothing is loaded, changed or saved.
        if(YEM.isNotEmpty(pkId)) {
            //加载单据数据包
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId,"yem_ocr_voicedata");
            //首先处理图片数据地址
            String pictureUrl = bill.getString("yem_picturefield");

            // Login, file reading, the recognition call and the mapping share one try, so any
            // exception ends in setResult(false) with the exception text. The bill is still saved
            // after the block.
            try {
                // 先行登录获取token
                // 创建获取token参数集
                Map<String, String> header = new HashMap<>();
                // This header map is used only for the login request and is replaced after login,
                // so the recognition call carries only the Authorization header.
                header.put("tenant-id","1");
                Map<String, Object> mapBodyParam = new HashMap<>();
                mapBodyParam.put("username", username);
                mapBodyParam.put("password", password);
                // 进行http请求
                String loginResult = HttpHelper.httpPost(VoiceHttpHelpUtils.gatewayUrl(loginUrl),header,JSON.toJSONString(mapBodyParam));
                // An empty login response is recorded as a failure without throwing. A non-empty
                // response lacking a data object throws on the next lines and is handled by the
                // catch.
                if(YEM.isEmpty(loginResult)){
                    //失败,设置识别失败
                    setResult(bill, false, "token获取为空");
                }else{
                    JSONObject loginResultObj = JSONObject.parseObject(loginResult);
                    String token = loginResultObj.getJSONObject("data").getString("accessToken");
                    // 重新把token放入header中 调用其他接口
                    header = new HashMap<>();
                    header.put("Authorization", "Bearer " + token);
                    // 通过pictureUrl获取文件流
                    FileService service =  FileServiceFactory.getAttachmentFileService();
                    String fileId;
                    // A value containing a slash or backslash is treated as a path and used
                    // unchanged. A bare name has its last extension removed, so "abc123.png"
                    // becomes "abc123", while "abc123" stays as it is.
                    if(pictureUrl.contains("\\") || pictureUrl.contains("/")){
                        fileId = pictureUrl;
                    }else{
                        if(pictureUrl.contains(".")){
                            fileId = YEM.substringBeforeLast(pictureUrl, ".");
                        }else{
                            fileId = pictureUrl;
                        }
                    }
                    FileServiceExt fileServiceExt = FileServiceExtFactory.getAttachFileServiceExt();
                    // The extension is the text after the last dot of the real storage path, so
                    // "/x/y/abc.pdf" gives "pdf". The jpg fallback applies only when that text is
                    // empty.
                    String realPath = fileServiceExt.getRealPath(fileId);
                    String extName = realPath.substring(realPath.lastIndexOf('.') + 1);
                    extName = YEM.isEmpty(extName) ? "jpg":extName;
                    // The extension is recorded on the bill; it also names the uploaded part
                    // below.
                    bill.set("yem_extname", extName);
                    // The stream is handed to the builder unread and is consumed only when the
                    // request is sent.
                    InputStream inputStream = service.getInputStream(fileId);
                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    // Sent as part "file" with the file name "ocr.<ext>", so the receiving side
                    // sees the real extension.
                    builder.addBinaryBody("file", inputStream, ContentType.MULTIPART_FORM_DATA, "ocr."+extName);
                    ContentType contentType = ContentType.create("text/plain", StandardCharsets.UTF_8);
                    // The msg part is the yem_json text and the yem_remark text joined by a
                    // newline, sent as UTF-8 plain text so non-ASCII prompt text is kept intact.
                    builder.addTextBody("msg", map.get("yem_json").toString() + "\n"+ map.get("yem_remark").toString(), contentType);
                    String ocrResult = HttpHelper.httpPost(VoiceHttpHelpUtils.gatewayUrl(deepseekocrUrl+"yemocr-image"),header, builder);
                    JSONObject resultObj = JSONObject.parseObject(ocrResult);
                    // Only the string "0" counts as success. Any other code, including a missing
                    // one, stores the whole response as the failure message.
                    String code = resultObj.getString("code");
                    if ("0".equals(code)){
                        // The raw recognized JSON is stored in yem_json_tag before mapping, so it
                        // is kept even when setBill stops partway through.
                        String jsonStr = resultObj.getString("data");
                        bill.set("yem_json_tag",jsonStr);
                        setBill(bill, jsonStr);
                        //对单据进行执行树的映射
                        if(bill != null){
                            // Tree mapping runs only when the bill references a recognition
                            // template. The template is reloaded by its primary key and entity
                            // name to read its yem_ocr_sbmb_strq entries and their nested field
                            // collections.
                            DynamicObject yem_recognize = bill.getDynamicObject("yem_recognize");
                            if(yem_recognize != null){
                                yem_recognize = BusinessDataServiceHelper.loadSingle(yem_recognize.getPkValue(), yem_recognize.getDynamicObjectType().getName());
                                bill = setTree(yem_recognize,bill,jsonStr);
                            }
                        }
                        //比较开始时间与完成时间，设置识别耗时
                        Date submitdate = bill.getDate("yem_submitdate");
                        Date finishdate = new Date();
                        bill.set("yem_finishdate",finishdate);
                        bill.set("yem_seconds",(finishdate.getTime()-submitdate.getTime()) / 1000.0);
                        // Runs after yem_seconds is set, because setResult copies that value to
                        // the source entry row on success.
                        setResult(bill, true,ocrResult);
                    }else{
                        //失败,设置识别失败
                        setResult(bill, false,ocrResult);
                    }
                }
            } catch(Exception e) {
                //中断或执行异常，设置异常信息
                setResult(bill, false, "任务执行异常，原因：\r\n"+YEM.exceptionToStr(e));
            }
            //保存单据
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
    }

    //将JSON转换成单据
    private void setBill (DynamicObject bill,String jsonStr){
        // Any exception stops the mapping at that point and leaves the fields already set on the
        // bill; execute carries on regardless and still reports success.
        try {
            JSONObject billObj = JSONObject.parseObject(jsonStr);
            // Header values are copied as raw JSON values; a missing key sets the field to null.
            bill.set("yem_payee", billObj.get("收票方名称"));
            bill.set("yem_seller", billObj.get("开票方名称"));
            bill.set("yem_currency", billObj.get("币种"));
            bill.set("yem_bank", billObj.get("银行"));
            bill.set("yem_accountname", billObj.get("账户名称"));
            bill.set("yem_accountno", billObj.get("账户号码"));
            bill.set("yem_swiftcode", billObj.get("Swift代码"));
            //定义合计变量
            BigDecimal totalAmt_s = BigDecimal.ZERO;
            BigDecimal taxRate_s = BigDecimal.ZERO;
            // If the line-item array key is missing, jsonArray is null and size() throws into the
            // silent catch, after the header fields are already set.
            JSONArray jsonArray = billObj.getJSONArray("商品货物项目明细");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("yem_entryentity");
            // The entries are cleared first, so a rerun replaces the rows instead of appending to
            // them.
            entry.clear();
            for(int i = 0; i < jsonArray.size(); i++){
                JSONObject row = jsonArray.getJSONObject(i);
                DynamicObject addNew = entry.addNew();
                //合计金额
                BigDecimal taxRate = BigDecimalUtils.toBigDecimal(row.get("税率"));
                BigDecimal amt = BigDecimalUtils.toBigDecimal(row.get("总价"));
                addNew.set("yem_qty", row.get("数量"));
                addNew.set("yem_unit", row.get("单位"));
                addNew.set("yem_material", row.get("货物"));
                addNew.set("yem_price", row.get("单价"));
                // Rate and line total are stored as the raw JSON values; the line total goes into
                // yem_taxamt.
                addNew.set("yem_taxrate", row.get("税率"));
                addNew.set("yem_taxamt", row.get("总价"));
                totalAmt_s = BigDecimalUtils.add(totalAmt_s,amt,2);
                // Only the first non-zero rate is kept; rows with a zero rate leave the search
                // open for later rows.
                if(taxRate_s.compareTo(BigDecimal.ZERO) == 0){
                    taxRate_s = taxRate;
                }
            }
            String taxAmtStr = billObj.getString("总金额");
            String amountStr = billObj.getString("不含税金额");
            String taxStr = billObj.getString("税额");
            BigDecimal taxAmt = BigDecimalUtils.toBigDecimal(taxAmtStr);
            BigDecimal amount = BigDecimalUtils.toBigDecimal(amountStr);
            BigDecimal tax = BigDecimalUtils.toBigDecimal(taxStr);
            //总价
            if(taxAmt.compareTo(BigDecimal.ZERO) == 0){
                //未识别,合计项目明细属性
                taxAmt = totalAmt_s;
                bill.set("yem_totaltaxamt",taxAmt);
            }else{
                //识别到，用识别到的结果
                bill.set("yem_totaltaxamt",taxAmtStr);
            }
            //不含税
            if(amount.compareTo(BigDecimal.ZERO) == 0){
                //未识别，计算
                BigDecimal rate = BigDecimalUtils.div(taxRate_s,new BigDecimal("100"),10).add(BigDecimal.ONE);
                amount = BigDecimalUtils.div(taxAmt,rate,2);
                bill.set("yem_totalamt",amount);
            }else{
                //识别到，用识别到的结果
                bill.set("yem_totalamt",amountStr);
            }
            //税额
            if(tax.compareTo(BigDecimal.ZERO) == 0 && taxAmt.compareTo(BigDecimal.ZERO) > 0){
                tax = BigDecimalUtils.sub(taxAmt, amount,2);
                bill.set("yem_totaltax",tax);
            }else{
                bill.set("yem_totaltax",taxStr);
            }
        }catch(Exception e){}
    }
    //设置结果，并回写来源单据状态
    private void setResult(DynamicObject bill, boolean success,String msg) {
        // C marks success and D marks failure; the same code is written to the source entry row
        // below.
        String status = success ? "C" : "D";
        bill.set("yem_status",status);
        bill.set("yem_apiresult",(success ? "请求成功。" : "请求失败。"));
        //填写返回的json文件
        if(!bill.getString("yem_apiresult_tag").isEmpty()){

            // A first message is stored as it is; later messages are appended after a fixed label,
            // so the text accumulates across calls.
            bill.set("yem_apiresult_tag",bill.getString("yem_apiresult_tag") + "Json识别结果为：\r\n"+msg);
        }
        else {

            bill.set("yem_apiresult_tag",msg);
        }


        // Write-back happens only for yem_src "B"; for any other source only the bill fields
        // change, and execute's save persists them.
        String src = bill.getString("yem_src");
        if("B".equals(src)) {
            long srcId = bill.getLong("yem_srcid");
            long pkId = bill.getLong("id");
            //查找来源单据,并回写状态
            QFilter qFilter = new QFilter("yem_ocrdataid", "=", pkId);
            String selectFields = DynamicObjectUtil.getSelectfieldsFast("yem_ocr_fileuploadentryf7");
            DynamicObject srcBillRow = BusinessDataServiceHelper.loadSingle("yem_ocr_fileuploadentryf7",selectFields,qFilter.toArray());
            if(srcBillRow != null) {
                srcBillRow.set("yem_status",status);
                // The duration is copied only on success, which relies on execute having set
                // yem_seconds before calling this method.
                if("C".equals(status)) {
                    srcBillRow.set("yem_seconds", bill.get("yem_seconds"));
                }
                SaveServiceHelper.update(srcBillRow);
            }
            // The parent upload bill is loaded after the row update, so the row's new status is
            // already included in the check below.
            boolean finish = true;
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcId,"yem_ocr_fileupload");
            DynamicObjectCollection entry = srcBill.getDynamicObjectCollection("yem_entryentity");
            for(DynamicObject row : entry){
                String rowStatus = row.getString("yem_status");
                // Any entry row still at status B keeps finish false; rows at any other status
                // count as done.
                if("B".equals(rowStatus)){
                    finish = false;
                }
            }
            //发送识别结束单据状态
            if(finish){
                // The parent is marked C only when no row is pending; otherwise its status is left
                // as it is, but it is still updated.
                srcBill.set("yem_billstatus", "C");
            }
            //更新至数据中心
            SaveServiceHelper.update(srcBill);
        }
    }

    //根据识别结果填充执行树,此处的识别数据为从json执行过来的数据
    public DynamicObject setTree(DynamicObject yem_recognize,DynamicObject bill,String jsonStr) {
        //识别项目属性 yem_ocr_sbmb_strq,
        DynamicObjectCollection yem_ocr_sbmb_strq = yem_recognize.getDynamicObjectCollection("yem_ocr_sbmb_strq");
        //加载本体树集合
        DynamicObjectCollection yem_tree = bill.getDynamicObjectCollection("yem_tree");
        // The tree is a flat collection linked through id and pid. Each selected template entity
        // gets a structural row; value rows hang under it directly, or under one entry row per
        // JSON element.
        yem_tree.clear();
        // When true, jsonStr must be a JSON array, and every element becomes an entry row under
        // each selected entity regardless of entity type. When false, jsonStr is parsed as a
        // single object.
        boolean yem_idbatch = bill.getBoolean("yem_idbatch");
        if(yem_idbatch){
            //批量识别时，识别结果为JSON数组
            JSONArray jsonArray = JSON.parseArray(jsonStr);
            for(DynamicObject sbmbStrq:yem_ocr_sbmb_strq){
                //是否删除
                boolean yem_isdelete = sbmbStrq.getBoolean("yem_isdelete");
                //是否勾选
                boolean yem_splice = sbmbStrq.getBoolean("yem_splice");
                //实体类型
                String yem_entitytype = sbmbStrq.getString("yem_entitytype");
                //识别实体标识名称
                String yem_identifyentityname = sbmbStrq.getString("yem_identifyentityname");

                // Template entities marked deleted or not spliced produce no rows; the same rule
                // applies to each field through yem_subisdelete and yem_subsplice.
                if (!yem_isdelete) {
                    //列实体的执行状态
                    if (yem_splice) {
                        //保存本体树行
                        DynamicObject parentRow = yem_tree.addNew();

                        //赋值上级行的对应值
                        parentRow.set("id", ID.genLongId());
                        //识别实体
                        parentRow.set("yem_valueentity", sbmbStrq.getString("yem_entityformid"));
                        //识别实体名称
                        parentRow.set("yem_valueentityfname", sbmbStrq.getString("yem_entityformname"));
                        //识别实体标识名称
                        parentRow.set("yem_identifyname", yem_identifyentityname);
                        //实体类型
                        parentRow.set("yem_valuefiledtype", yem_entitytype);
                        // Structural rows (entities and entries) are flagged true, while value
                        // rows are flagged false.
                        parentRow.set("yem_physical", true);

                        //识别字段映射的具体集合列表
                        DynamicObjectCollection yem_ocr_sbmb_shzd = sbmbStrq.getDynamicObjectCollection("yem_ocr_sbmb_shzd");
                        //循环赋值分录
                        for (int i = 0; i < jsonArray.size(); i++) {
                            // One entry row is created per array element, linked to the entity row
                            // through pid and typed "entry".
                            DynamicObject entryRow = yem_tree.addNew();
                            //取出当前分录jsonJSON串
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            //识别对象范本值 yem_ocr_sbmb_shzd
                            entryRow.set("id",ID.genLongId());
                            // Uses the id generated above for the entity row, so the parent must
                            // be created and given its id before its children.
                            entryRow.set("pid", parentRow.get("id"));
                            entryRow.set("yem_valueentity", sbmbStrq.getString("yem_entityformid"));
                            entryRow.set("yem_valuefiledtype", "entry");
                            entryRow.set("yem_physical", true);

                            //循环处理识别完成后的值
                            for (DynamicObject sbmbShzd : yem_ocr_sbmb_shzd) {
                                boolean yem_subisdelete = sbmbShzd.getBoolean("yem_subisdelete");
                                boolean yem_subsplice = sbmbShzd.getBoolean("yem_subsplice");
                                String yem_identifyname = sbmbShzd.getString("yem_identifyname");
                                if (!yem_subisdelete) {
                                    if (yem_subsplice) {
                                        //将识别出来的值放到树结构的分录明细中
                                        DynamicObject fieldRow = yem_tree.addNew();
                                        //从属上级ID
                                        fieldRow.set("pid", entryRow.get("id"));
                                        fieldRow.set("yem_valueentity", sbmbShzd.getString("yem_erpfiledformid"));
                                        fieldRow.set("yem_valueentityfname", sbmbShzd.getString("yem_erpfiledformname"));
                                        //识别标识名称
                                        fieldRow.set("yem_identifyname", yem_identifyname);
                                        //值类型
                                        fieldRow.set("yem_valuefiledtype", sbmbShzd.getString("yem_filedtype"));
                                        fieldRow.set("yem_identifierbasic", sbmbShzd.getString("yem_identifierbasic"));
                                        //识别值类型
                                        fieldRow.set("yem_valueypename", sbmbShzd.getString("yem_filedtypename"));
                                        fieldRow.set("yem_physical", false);
                                        // The value is looked up in the current element by the
                                        // field's identify name; a missing key yields null.
                                        // yem_fieldvalue and yem_actualvalue start out equal.
                                        fieldRow.set("yem_fieldvalue", jsonObject.get(yem_identifyname));
                                        fieldRow.set("yem_actualvalue", jsonObject.get(yem_identifyname));
                                        //设置默认值
                                        fieldRow.set("yem_defaultvalue", sbmbShzd.getString("yem_defaultvalue"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }else{
            // In non-batch mode the recognized JSON is a single object holding both header keys
            // and named arrays.
            JSONObject billObj = JSONObject.parseObject(jsonStr);
            //循环识别集合
            for(DynamicObject sbmbStrq:yem_ocr_sbmb_strq){
                //是否删除
                boolean yem_isdelete = sbmbStrq.getBoolean("yem_isdelete");
                //是否勾选
                boolean yem_splice = sbmbStrq.getBoolean("yem_splice");
                //实体类型
                String yem_entitytype = sbmbStrq.getString("yem_entitytype");
                //识别实体标识名称
                String yem_identifyentityname = sbmbStrq.getString("yem_identifyentityname");

                //单头级别与分录分别处理
                if(!yem_isdelete){
                    //列实体的执行状态
                    if(yem_splice){
                        //保存本体树行
                        DynamicObject parentRow = yem_tree.addNew();
                        //赋值上级行的对应值
                        parentRow.set("id",ID.genLongId());
                        //识别实体
                        parentRow.set("yem_valueentity",sbmbStrq.getString("yem_entityformid"));
                        //识别实体名称
                        parentRow.set("yem_valueentityfname", sbmbStrq.getString("yem_entityformname"));
                        //识别实体标识名称
                        parentRow.set("yem_identifyname", yem_identifyentityname);
                        //实体类型
                        parentRow.set("yem_valuefiledtype", yem_entitytype);
                        parentRow.set("yem_physical", true);
                        //识别字段映射的具体集合列表
                        DynamicObjectCollection yem_ocr_sbmb_shzd = sbmbStrq.getDynamicObjectCollection("yem_ocr_sbmb_shzd");
                        //单头属性识别，获取单头层属性的接到的属性，并装载到对应字段上
                        if("A".equals(yem_entitytype)){
                            //循环处理识别完成后的值
                            for(DynamicObject sbmbShzd:yem_ocr_sbmb_shzd){
                                boolean yem_subisdelete = sbmbShzd.getBoolean("yem_subisdelete");
                                boolean yem_subsplice = sbmbShzd.getBoolean("yem_subsplice");
                                String yem_identifyname = sbmbShzd.getString("yem_identifyname");
                                if(!yem_subisdelete){
                                    if(yem_subsplice){
                                        //将识别出来的值放到树结构的分录明细中
                                        DynamicObject fieldRow = yem_tree.addNew();
                                        //从属上级ID
                                        fieldRow.set("pid",parentRow.get("id"));
                                        fieldRow.set("yem_valueentity",sbmbShzd.getString("yem_erpfiledformid"));
                                        fieldRow.set("yem_valueentityfname", sbmbShzd.getString("yem_erpfiledformname"));
                                        //识别标识名称
                                        fieldRow.set("yem_identifyname", yem_identifyname);
                                        //值类型
                                        fieldRow.set("yem_valuefiledtype", sbmbShzd.getString("yem_filedtype"));
                                        //识别值类型
                                        fieldRow.set("yem_valueypename", sbmbShzd.getString("yem_filedtypename"));
                                        fieldRow.set("yem_physical", false);
                                        fieldRow.set("yem_fieldvalue", billObj.get(yem_identifyname));
                                        fieldRow.set("yem_actualvalue", billObj.get(yem_identifyname));
                                        fieldRow.set("yem_identifierbasic", sbmbShzd.getString("yem_identifierbasic"));
                                        //设置默认值
                                        fieldRow.set("yem_defaultvalue", sbmbShzd.getString("yem_defaultvalue"));
                                    }
                                }

                            }
                        }
                        // Type B entities read the array stored under their identify name and
                        // build one entry row per element. Any other entity type yields only the
                        // entity row.
                        if("B".equals(yem_entitytype)){
                            //循环处理识别完成后的值
                            JSONArray jsonArray = billObj.getJSONArray(yem_identifyentityname);
                            // When the named array is missing, the entity row is left with no
                            // children.
                            if(jsonArray != null){
                                //循环赋值分录
                                for(int i = 0; i <jsonArray.size();i++){
                                    //保存本体树行
                                    DynamicObject entryRow = yem_tree.addNew();
                                    //取出当前分录jsonJSON串
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    //识别对象范本值 yem_ocr_sbmb_shzd
                                    entryRow.set("id",ID.genLongId());
                                    entryRow.set("pid",parentRow.get("id"));
                                    entryRow.set("yem_valueentity",sbmbStrq.getString("yem_entityformid"));
                                    entryRow.set("yem_valuefiledtype","entry");
                                    entryRow.set("yem_physical", true);
                                    //循环处理识别完成后的值
                                    for(DynamicObject sbmbShzd:yem_ocr_sbmb_shzd){
                                        boolean yem_subisdelete = sbmbShzd.getBoolean("yem_subisdelete");
                                        boolean yem_subsplice = sbmbShzd.getBoolean("yem_subsplice");
                                        String yem_identifyname = sbmbShzd.getString("yem_identifyname");
                                        if(!yem_subisdelete){
                                            if(yem_subsplice){
                                                //将识别出来的值放到树结构的分录明细中
                                                DynamicObject fieldRow = yem_tree.addNew();
                                                //从属上级ID
                                                fieldRow.set("pid",entryRow.get("id"));
                                                fieldRow.set("yem_valueentity",sbmbShzd.getString("yem_erpfiledformid"));
                                                fieldRow.set("yem_valueentityfname", sbmbShzd.getString("yem_erpfiledformname"));
                                                //识别标识名称
                                                fieldRow.set("yem_identifyname", yem_identifyname);
                                                //值类型
                                                fieldRow.set("yem_valuefiledtype", sbmbShzd.getString("yem_filedtype"));
                                                fieldRow.set("yem_identifierbasic", sbmbShzd.getString("yem_identifierbasic"));
                                                //识别值类型
                                                fieldRow.set("yem_valueypename", sbmbShzd.getString("yem_filedtypename"));
                                                fieldRow.set("yem_physical", false);
                                                fieldRow.set("yem_fieldvalue", jsonObject.get(yem_identifyname));
                                                fieldRow.set("yem_actualvalue", jsonObject.get(yem_identifyname));
                                                //设置默认值
                                                fieldRow.set("yem_defaultvalue", sbmbShzd.getString("yem_defaultvalue"));
                                            }
                                        }

                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
        // Returns the same bill instance that was modified in place; execute's reassignment keeps
        // that same object.
        return bill;
    }

}
