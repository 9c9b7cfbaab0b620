/*
 * Runs as a scheduled task that loads one `yem_ocr_voicedata` record, uploads its stored picture
 * to a remote OCR endpoint with a prompt asking for markdown output, and writes the returned JSON,
 * markdown, timing and result text back onto that record before saving it. A login token from
 * VoiceHttpHelpUtils must be obtained before the upload. Each failure after the record is loaded,
 * whether an empty token, a non-zero response code or an exception, is written as a failed result
 * on the same record instead of being thrown. Two further methods map recognition JSON onto the
 * record: one fills invoice-style header fields and detail lines and derives missing totals, the
 * other rebuilds a parent/child tree collection from template rules.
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
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.YEM;
import yem.base.common.utils.HttpHelper;
import yem.wm.ocr.intel.voicedata.utils.VoiceHttpHelpUtils;

/**
 * Scheduled task plugin; it keeps no instance state, and the only shared value is the fixed
 * service base URL that the endpoint path is appended to.
 */
public class VoiceOcrMarkdownTask extends AbstractTask implements Plugin {
    // deepseek解析服务地址
    private static final String deepseekocrUrl = "https://mid.ocr-service.example/admin-api/system/DeepSeekocr/";
    /**
     * Reads pkId, formid and yem_markdown from the job parameters; formid is read but not used
     * below.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Object pkId = map.get("pkId");
        String formid = (String)map.get("formid");
        Boolean yem_markdown = (Boolean)map.get("yem_markdown");
        // The record is loaded and saved only when pkId is non-empty and the markdown flag is
        // true; otherwise the task returns without touching any data.
        if(YEM.isNotEmpty(pkId) && yem_markdown ){
            // 这里调用http发送请求解析图片
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, "yem_ocr_voicedata");
            // The picture field holds either a path (containing a slash or backslash) or a bare
            // file name, and the branches below turn it into a file-service id.
            String pictureUrl = bill.getString("yem_picturefield");
            try{
                // Login happens before any file access, so a login failure never opens the picture
                // stream.
                String token = VoiceHttpHelpUtils.login(bill);
                // An empty token is recorded as a failure, and the record is still saved by the
                // save call after the try block.
                if(YEM.isEmpty(token)){
                    VoiceHttpHelpUtils.setResult(bill,false,"token获取为空");
                }else{
                    Map<String, String> header = new HashMap<>();
                    // The token travels as a standard bearer authorization header on the upload
                    // request.
                    header.put("Authorization","Bearer "+token);
                    // 获取图片推送第三方支持解析
                    FileService service = FileServiceFactory.getAttachmentFileService();
                    String fileId;
                    // Path-like values are used unchanged as the file id; a bare name has its last
                    // extension removed, so "abc.png" becomes "abc" and "a.b.jpg" becomes "a.b",
                    // while a name without a dot is used as it is.
                    if( pictureUrl.contains("\\") || pictureUrl.contains("/") ){
                        fileId = pictureUrl;
                    }else {
                        if(pictureUrl.contains(".")){
                            fileId = YEM.substringBeforeLast(pictureUrl,".");
                        }else{
                            fileId = pictureUrl;
                        }
                    }
                    FileServiceExt fileServiceExt = FileServiceExtFactory.getAttachFileServiceExt();
                    // The real storage path is looked up only to learn the file's extension; the
                    // content itself is read through the attachment service using the same id.
                    String realPath = fileServiceExt.getRealPath(fileId);
                    // Takes the text after the last dot, so "/x/y/img.png" gives "png"; a path
                    // ending in a dot gives an empty string, which the next line replaces with
                    // "jpg".
                    String extName = realPath.substring(realPath.lastIndexOf('.') + 1);
                    extName = YEM.isEmpty(extName)?"jpg":extName;
                    // 赋值上传文件类型
                    bill.set("yem_extname",extName);

                    // The stream is handed to the multipart builder and read when the request is
                    // sent, so it must stay open until the post completes.
                    InputStream inputStream = service.getInputStream(fileId);
                    // 创建MultipartEntityBuilder，用于组装multipart请求
                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    // 设置文件参数
                    builder.addBinaryBody("file", inputStream, ContentType.MULTIPART_FORM_DATA, "ocr."+extName);
                    // 字符参数
                    ContentType stringContentType = ContentType.create("text/plain", StandardCharsets.UTF_8);
                    // The msg part carries the prompt, which asks the service to recognise the
                    // image and return its content formatted as markdown; the text is sent as
                    // UTF-8 plain text so the Chinese characters survive.
                    builder.addTextBody("msg","识别图像内容，根据内容用markdown格式整理输出",stringContentType);
                    // first_page and last_page are both sent as "0".
                    builder.addTextBody("first_page","0",stringContentType);
                    builder.addTextBody("last_page","0",stringContentType);

                    // 调用HttpHelper.httpPost发送请求 构建的上传文件请求
                    String ocrResult = HttpHelper.httpPost(VoiceHttpHelpUtils.gatewayUrl(deepseekocrUrl+"yemdeepseekocr"), header, builder);
                    // The whole response is parsed as a JSON object; a body that is not valid JSON
                    // throws and ends up in the catch block as a failed result.
                    JSONObject jsonObject = JSONObject.parseObject(ocrResult);
                    // A code of "0" is treated as success; any other code stores the raw response
                    // text as a failed result.
                    String code = jsonObject.getString("code");
                    // 设置时间
                    if ("0".equals(code)) {
                        // The data node supplies two strings: the structured result goes into the
                        // JSON tag field and the markdown text into the markdown tag field.
                        JSONObject data = jsonObject.getJSONObject("data");
                        bill.set("yem_json_tag",data.getString("json"));
                        bill.set("yem_markdown_tag",data.getString("markdown"));
                        // Elapsed seconds run from the stored submit date to now with fractional
                        // precision; for example, a submit at 10:00:00.000 and a finish at
                        // 10:00:42.500 give 42500 / 1000.0 = 42.5. A missing submit date throws
                        // and is recorded as a failure.
                        Date submitdate = bill.getDate("yem_submitdate");
                        Date finishdate = new Date();
                        bill.set("yem_finishdate",finishdate);
                        bill.set("yem_seconds",(finishdate.getTime()-submitdate.getTime())/1000.0);
                        // When an earlier API result text is already present, the markdown
                        // response is appended after it, separated by CRLF and a heading line;
                        // otherwise the response alone becomes the result text.
                        if(!bill.getString("yem_apiresult_tag").isEmpty()){
                            VoiceHttpHelpUtils.setResult(bill,true,bill.getString("yem_apiresult_tag")+"\r\nMarkDown识别结果为：\r\n"+ocrResult);
                        }else {
                            VoiceHttpHelpUtils.setResult(bill,true,ocrResult);
                        }
                    }else{
                        // The unparsed response text is stored so the service's own error message
                        // is kept on the record.
                        VoiceHttpHelpUtils.setResult(bill,false,ocrResult);
                    }
                }
            }catch (Exception e){
                // Any exception from login, file lookup, the upload or parsing is converted to
                // text and stored as a failed result together with the reason.
                VoiceHttpHelpUtils.setResult(bill,false,"任务执行异常，原因：\r\n"+ YEM.exceptionToStr(e));
            }
            // Saving happens on every path once the record has been loaded, so success and failure
            // results are both persisted.
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    /**
     * Maps an invoice-style JSON object with fixed Chinese keys onto header fields, appends one
     * detail line per goods item, and fills the three totals, deriving any total that parses to
     * zero. Every exception is swallowed, so a failure midway leaves whatever fields were already
     * set, and the totals stay unset.
     */
    private void setBill(DynamicObject bill,String jsonStr){
        try{
            JSONObject jsonObject = JSONObject.parseObject(jsonStr);

            // Header values are copied as raw JSON values without conversion; a missing key simply
            // sets null.
            bill.set("yem_payee",jsonObject.get("收票方名称"));
            bill.set("yem_seller",jsonObject.get("开票方名称"));
            bill.set("yem_currency",jsonObject.get("币种"));
            bill.set("yem_bank",jsonObject.get("银行"));
            bill.set("yem_accountname",jsonObject.get("账户名称"));
            bill.set("yem_accountno",jsonObject.get("账户号码"));
            bill.set("yem_swiftcode",jsonObject.get("Swift代码"));

            // Running sum of item totals and the first non-zero item tax rate, both used only when
            // the document-level totals parse to zero.
            BigDecimal totalAmt_s = BigDecimal.ZERO;  // 识别的总价金额
            BigDecimal taxRate_s = BigDecimal.ZERO;  // 识别的税率

            // A missing item array makes the loop throw, which the catch swallows before any total
            // is written.
            JSONArray jsonArray = jsonObject.getJSONArray("商品货物项目明细");
            // Lines are appended to the existing entry collection without clearing it, so repeated
            // calls add duplicate lines.
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("yem_entryentity");
            for(int z = 0; z < jsonArray.size(); z++){
                JSONObject item = jsonArray.getJSONObject(z);
                DynamicObject addNew = entry.addNew();

                // The rate and total are converted to numbers only for the running sums; the line
                // fields below keep the raw JSON values.
                BigDecimal taxRate = BigDecimalUtils.toBigDecimal(item.get("税率"));
                BigDecimal amt = BigDecimalUtils.toBigDecimal(item.get("总价"));


                addNew.set("yem_qty",item.get("数量"));
                addNew.set("yem_unit",item.get("单位"));
                addNew.set("yem_material",item.get("货物"));
                addNew.set("yem_price",item.get("单价"));
                addNew.set("yem_taxrate",item.get("税率"));
                addNew.set("yem_taxamt",item.get("总价"));

                // 直接累加
                totalAmt_s = BigDecimalUtils.add(totalAmt_s, amt,2);
                // Keeps the first non-zero rate seen; with item rates 0, 13 and 9, the result is
                // 13.
                if(taxRate_s.compareTo(BigDecimal.ZERO)==0){
                    taxRate_s = taxRate;
                }

            }

            // The raw strings are kept so that values that parse as non-zero can be stored exactly
            // as recognised.
            String taxAmtStr = jsonObject.getString("总金额");
            String amountStr = jsonObject.getString("不含税金额");
            String taxStr = jsonObject.getString("税额");

            BigDecimal taxAmt = BigDecimalUtils.toBigDecimal(taxAmtStr);
            BigDecimal amount = BigDecimalUtils.toBigDecimal(amountStr);
            BigDecimal tax = BigDecimalUtils.toBigDecimal(taxStr);

            // 判断下含税金额是否有字段，是否值是否能取到
            if(taxAmt.compareTo(BigDecimal.ZERO)==0){
                // A zero tax-inclusive total falls back to the sum of the item totals, which were
                // added at scale 2.
                taxAmt = totalAmt_s;
                bill.set("yem_totaltaxamt",taxAmt);
            }else {
                // A non-zero recognised total is stored as the original string rather than the
                // parsed number.
                bill.set("yem_totaltaxamt",taxAmtStr);
            }

            // 不含税金额取不到时，按税率由含税金额倒算
            if(amount.compareTo(BigDecimal.ZERO)==0){
                // Back-calculates the net amount from the tax-inclusive total; with a rate of 13
                // the divisor is 13/100 + 1 = 1.13, so a total of 113.00 gives 100.00. A rate of 0
                // makes the divisor 1, and the net amount then equals the total.
                BigDecimal rate = BigDecimalUtils.div(taxRate_s,new BigDecimal("100"),10).add(BigDecimal.ONE);
                amount = BigDecimalUtils.div(taxAmt,rate,2);
                bill.set("yem_totalamt",amount);
            }else {
                bill.set("yem_totalamt",amountStr);
            }

            // 判断税额是否有字段
            if(tax.compareTo(BigDecimal.ZERO)==0 && taxAmt.compareTo(BigDecimal.ZERO)>0){
                // Tax is derived only when it parsed to zero and the total is positive, for
                // example 113.00 - 100.00 = 13.00; otherwise the recognised tax string is stored,
                // even if it is empty.
                tax = BigDecimalUtils.sub(taxAmt,amount,2);
                bill.set("yem_totaltax",tax);
            }else {
                bill.set("yem_totaltax",taxStr);
            }

        }catch (Exception e){
            // 识别数据不完整时忽略
        }
    }

    /**
     * Rebuilds the record's tree collection from the recognition template's rules and the
     * recognition JSON, then returns the same record it was given. The record's batch flag decides
     * the JSON shape: an array of row objects in batch mode, or a single object otherwise. Only
     * rules and sub-rules that are not deleted and are marked for splicing produce nodes.
     */
    public DynamicObject setTree( DynamicObject yem_recognize , DynamicObject bill , String jsonStr ){

        // 获取识别模板界面设置的规则，然后填充到树上
        DynamicObjectCollection yem_ocr_sbmb_strq = yem_recognize.getDynamicObjectCollection("yem_ocr_sbmb_strq");
        DynamicObjectCollection yem_tree = bill.getDynamicObjectCollection("yem_tree");
        // The tree is cleared first so a rerun replaces the nodes instead of adding to them.
        yem_tree.clear();
        // 判断这个识别单据界面配置的是批次还是单据的过度拖拉树
        boolean yem_idbatch = bill.getBoolean("yem_idbatch");
        // Batch mode: each active rule gets a header node, then one row node per array element,
        // and each row gets one leaf per active sub-rule holding that element's value.
        if(yem_idbatch){
            // 识别返回字符串为数组对象结构，根据数组遍历生成批次单据
            JSONArray jsonArray = JSON.parseArray(jsonStr);
            // 遍历规则，组装树对象值
            for (DynamicObject dynamicObject : yem_ocr_sbmb_strq) {
                boolean yem_isdelete = dynamicObject.getBoolean("yem_isdelete");
                boolean yem_splice = dynamicObject.getBoolean("yem_splice");
                String yem_entitytype = dynamicObject.getString("yem_entitytype");
                String yem_identifyentityname = dynamicObject.getString("yem_identifyentityname");// 识别出分录单据体名称
                // Deleted or non-splice rules are skipped entirely, with no header node.
                if( !yem_isdelete && yem_splice ){
                    // 组装头字段，单据表头
                    DynamicObject addNew = yem_tree.addNew();
                    // The header and row nodes get generated ids so their children can point to
                    // them through pid; the leaf nodes set only pid here.
                    addNew.set("id",ID.genLongId());
                    addNew.set("yem_valueentity",dynamicObject.getString("yem_entityformid"));  // 字段最终使用的体系，区分规则是往表单还是单据体插入
                    addNew.set("yem_valueentityfname",dynamicObject.getString("yem_entityformname"));  // 字段最终使用的单据体名称，区分规则是往表单还是单据体插入
                    addNew.set("yem_identifyname",yem_identifyentityname);   // 控制提取的根据标识
                    addNew.set("yem_valuefiledtype",yem_entitytype);  // 字段最终使用属于单据体还是表头的属性，将往这个字段插入最终值
                    addNew.set("yem_physical",true);     // 物理属性，不存值，标识的（等于注释）而已
                    // 获取规则的子字段
                    DynamicObjectCollection yem_ocr_sbmb_shzd = dynamicObject.getDynamicObjectCollection("yem_ocr_sbmb_shzd");
                    // 遇到一个单据体
                    // 组装行字段
                    for(int z = 0 ; z < jsonArray.size() ; z++){
                        // Every active rule repeats the rows for the whole array, so two active
                        // rules produce two full sets of rows.
                        DynamicObject addNew1 = yem_tree.addNew();
                        JSONObject jsonObject = jsonArray.getJSONObject(z);
                        addNew1.set("id",ID.genLongId());
                        addNew1.set("pid",addNew.get("id"));
                        addNew1.set("yem_valueentity",dynamicObject.getString("yem_entityformid"));  // 字段最终使用的单据体名称，区分规则是往表单还是单据体插入
                        addNew1.set("yem_valuefiledtype","entry");  // 字段最终使用属于单据体还是表头的属性，将往这个字段插入最终值
                        addNew1.set("yem_physical",true);     // 物理属性，不存值，标识的（等于注释）而已
                        // 遍历规则子字段，组装树对象值，组装行字段
                        for (DynamicObject shzd : yem_ocr_sbmb_shzd) {
                            boolean yem_subisdelete = shzd.getBoolean("yem_subisdelete");
                            boolean yem_subsplice = shzd.getBoolean("yem_subsplice");
                            String yem_identifyname = shzd.getString("yem_identifyname");
                            if( !yem_subisdelete && yem_subsplice ){
                                // 组装行内字段
                                DynamicObject addNew2 = yem_tree.addNew();
                                addNew2.set("pid",addNew1.get("id"));
                                addNew2.set("yem_valueentity",shzd.getString("yem_erpfiledformid"));  // 字段最终使用的单据体名称，区分规则是往表单还是单据体插入
                                addNew2.set("yem_valueentityfname",shzd.getString("yem_erpfiledformname"));  // 字段最终使用的单据体名称，区分规则是往表单还是单据体插入
                                addNew2.set("yem_identifyname",yem_identifyname);   // 控制提取的根据标识
                                addNew2.set("yem_valuefiledtype",shzd.getString("yem_filedtype"));  // 字段最终使用属于单据体还是表头的属性，将往这个字段插入最终值
                                addNew2.set("yem_identifierbasic",shzd.getString("yem_identifierbasic"));  // 识别规则的识别标识
                                addNew2.set("yem_valueypename",shzd.getString("yem_filedtypename"));  // 字段最终类型名称
                                addNew2.set("yem_physical",false);     // 物理属性，不存值，标识的（等于注释）而已
                                // The recognised value is looked up by the sub-rule's identify
                                // name, and the same value seeds both the field value and the
                                // actual value; a missing key gives null.
                                addNew2.set("yem_fieldvalue",jsonObject.get(yem_identifyname));  // 识别返回信息
                                addNew2.set("yem_actualvalue",jsonObject.get(yem_identifyname));  // 识别返回信息
                                addNew2.set("yem_defaultvalue",shzd.getString("yem_defaultvalue"));  // 默认值
                            }
                        }

                    }

                }
            }
        }
        // 识别返回字段已标识规则的名称为key对应识别的值，组装树对象值
        else {
            // Non-batch mode parses a single object, and the rule's entity type then chooses how
            // its children are built.
            JSONObject jsonObject = JSONObject.parseObject(jsonStr);
            // 遍历规则，组装树对象值
            for (DynamicObject dynamicObject : yem_ocr_sbmb_strq) {
                boolean yem_isdelete = dynamicObject.getBoolean("yem_isdelete");
                boolean yem_splice = dynamicObject.getBoolean("yem_splice");
                String yem_entitytype = dynamicObject.getString("yem_entitytype");
                String yem_identifyentityname = dynamicObject.getString("yem_identifyentityname");// 识别出分录单据体名称
                if( !yem_isdelete && yem_splice ){
                    // 组装头字段，单据表头
                    DynamicObject addNew = yem_tree.addNew();
                    addNew.set("id",ID.genLongId());
                    addNew.set("yem_valueentity",dynamicObject.getString("yem_entityformid"));  // 字段最终使用的单据体名称，区分规则是往表单还是单据体插入
                    addNew.set("yem_valueentityfname",dynamicObject.getString("yem_entityformname"));  // 字段最终使用的单据体名称，区分规则是往表单还是单据体插入
                    addNew.set("yem_identifyname",yem_identifyentityname);   // 控制提取的根据标识
                    addNew.set("yem_valuefiledtype",yem_entitytype);  // 字段最终使用属于单据体还是表头的属性，将往这个字段插入最终值
                    addNew.set("yem_physical",true);     // 物理属性，不存值，标识的（等于注释）而已
                    // 获取规则的子字段
                    DynamicObjectCollection yem_ocr_sbmb_shzd = dynamicObject.getDynamicObjectCollection("yem_ocr_sbmb_shzd");
                    // Type "A" places the leaves directly under the header node, with values read
                    // from the top-level object.
                    if("A".equals(yem_entitytype)){
                        // 直接从预留规则找值
                        for (DynamicObject shzd : yem_ocr_sbmb_shzd) {
                            boolean yem_subisdelete = shzd.getBoolean("yem_subisdelete");
                            boolean yem_subsplice = shzd.getBoolean("yem_subsplice");
                            String yem_identifyname = shzd.getString("yem_identifyname");
                            if( !yem_subisdelete && yem_subsplice ){
                                // 组装头字段，单据表头
                                DynamicObject addNew2 = yem_tree.addNew();
                                addNew2.set("pid",addNew.get("id"));
                                addNew2.set("yem_valueentity",shzd.getString("yem_erpfiledformid"));  // 字段最终使用的单据体名称，区分规则是往表单还是单据体插入
                                addNew2.set("yem_valueentityfname",shzd.getString("yem_erpfiledformname"));  // 字段最终使用的单据体名称，区分规则是往表单还是单据体插入
                                addNew2.set("yem_identifyname",yem_identifyname);   // 控制提取的根据标识
                                addNew2.set("yem_valuefiledtype",shzd.getString("yem_filedtype"));  // 字段最终使用属于单据体还是表头的属性，将往这个字段插入最终值
                                addNew2.set("yem_valueypename",shzd.getString("yem_filedtypename"));  // 字段最终类型名称
                                addNew2.set("yem_physical",false);     // 物理属性，不存值，标识的（等于注释）而已
                                addNew2.set("yem_fieldvalue",jsonObject.get(yem_identifyname));  // 识别返回信息
                                addNew2.set("yem_actualvalue",jsonObject.get(yem_identifyname));  // 识别返回信息
                                addNew2.set("yem_identifierbasic",shzd.getString("yem_identifierbasic"));  // 识别规则的识别标识
                                addNew2.set("yem_defaultvalue",shzd.getString("yem_defaultvalue"));  // 默认值
                            }
                        }
                    }

                    // Type "B" reads an array stored under the rule's entity name and builds row
                    // and leaf nodes as in batch mode; a missing array leaves only the header
                    // node. Types other than "A" or "B" also produce only the header node.
                    if( "B".equals(yem_entitytype) ){
                        JSONArray jsonArray = jsonObject.getJSONArray(yem_identifyentityname);
                        if(jsonArray != null){
                            // 遇到一个单据体
                            // 组装行字段
                            for(int z = 0 ; z < jsonArray.size() ; z++){
                                DynamicObject addNew1 = yem_tree.addNew();
                                // Leaf values in this branch come from the current row object, not
                                // from the top-level object.
                                JSONObject jsonObject1 = jsonArray.getJSONObject(z);
                                addNew1.set("id",ID.genLongId());
                                addNew1.set("pid",addNew.get("id"));
                                addNew1.set("yem_valueentity",dynamicObject.getString("yem_entityformid"));  // 字段最终使用的单据体名称，区分规则是往表单还是单据体插入
                                addNew1.set("yem_valuefiledtype","entry");  // 字段最终使用属于单据体还是表头的属性，将往这个字段插入最终值
                                addNew1.set("yem_physical",true);     // 物理属性，不存值，标识的（等于注释）而已
                                // 遍历规则子字段，组装树对象值，组装行字段
                                for (DynamicObject shzd : yem_ocr_sbmb_shzd) {
                                    boolean yem_subisdelete = shzd.getBoolean("yem_subisdelete");
                                    boolean yem_subsplice = shzd.getBoolean("yem_subsplice");
                                    String yem_identifyname = shzd.getString("yem_identifyname");
                                    if( !yem_subisdelete && yem_subsplice ){
                                        // 组装行内字段
                                        DynamicObject addNew2 = yem_tree.addNew();
                                        addNew2.set("pid",addNew1.get("id"));
                                        addNew2.set("yem_valueentity",shzd.getString("yem_erpfiledformid"));  // 字段最终使用的单据体名称，区分规则是往表单还是单据体插入
                                        addNew2.set("yem_valueentityfname",shzd.getString("yem_erpfiledformname"));  // 字段最终使用的单据体名称，区分规则是往表单还是单据体插入
                                        addNew2.set("yem_identifyname",yem_identifyname);   // 控制提取的根据标识
                                        addNew2.set("yem_valuefiledtype",shzd.getString("yem_filedtype"));  // 字段最终使用属于单据体还是表头的属性，将往这个字段插入最终值
                                        addNew2.set("yem_identifierbasic",shzd.getString("yem_identifierbasic"));  // 识别规则的识别标识
                                        addNew2.set("yem_valueypename",shzd.getString("yem_filedtypename"));  // 字段最终类型名称
                                        addNew2.set("yem_physical",false);     // 物理属性，不存值，标识的（等于注释）而已
                                        addNew2.set("yem_fieldvalue",jsonObject1.get(yem_identifyname));  // 识别返回信息
                                        addNew2.set("yem_actualvalue",jsonObject1.get(yem_identifyname));  // 识别返回信息
                                        addNew2.set("yem_defaultvalue",shzd.getString("yem_defaultvalue"));  // 默认值
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
        // Returns the record that was passed in, with its tree already modified in place; nothing
        // is saved here.
        return bill;
    }
}
