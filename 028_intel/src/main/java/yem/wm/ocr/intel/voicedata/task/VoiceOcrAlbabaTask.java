/*
 * Runs as a scheduled task that sends the stored image of one yem_ocr_voicedata bill to a remote
 * recognition service and writes the answer back onto that bill. execute loads the bill, gets a
 * token through VoiceHttpHelpUtils.login, turns the attachment into a base64 data URI and posts it
 * with message text taken from the task parameters. On a success code, setBill maps the returned
 * JSON to header fields, detail rows and totals. When a recognition template is linked, setTree
 * also rebuilds the yem_tree node collection from the same JSON. setResult records the status and
 * message on the bill, and for bills whose yem_src is B also on the upload records they came from;
 * the bill is then saved.
 */
package yem.wm.ocr.intel.voicedata.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Base64;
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

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.base.common.utils.HttpHelper;
import yem.wm.ocr.intel.voicedata.utils.VoiceHttpHelpUtils;

/**
 * The scheduler calls execute with a parameter map. pkId selects the bill, and yem_json and
 * yem_remark make up the message text sent with the image.
 */
public class VoiceOcrAlbabaTask extends AbstractTask implements Plugin {
    private static final String ocrUrl = "https://mid.ocr-gateway.example/admin-api/system/ocr/";
    /**
     * Base address for the recognition call; execute appends the endpoint name and passes the
     * result through VoiceHttpHelpUtils.gatewayUrl before posting.
     */
    private static final String deepseekocrUrl = "https://mid.ocr-gateway.example/admin-api/system/DeepSeekocr/";
    private static final String loginUrl = "https://mid.ocr-gateway.example/admin-api/system/auth/login";
    private static final String username = "<username>";
    private static final String password = "<password>";
    private static final String mag = "";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // When pkId is missing or empty the task does nothing and saves nothing.
        Object pkId = map.get("pkId");
        String formid = (String) map.get("formid");
        // Maps each accepted file extension to the MIME type placed in the data URI. The lookup is
        // case-sensitive, so an upper-case extension such as JPG is rejected.
        Map<String,String> extNamemap=new HashMap<>();
        extNamemap.put("bmp","image/bmp");
        extNamemap.put("jpg","image/jpeg");
        extNamemap.put("jpe","image/jpeg");
        extNamemap.put("jpeg","image/jpeg");
        extNamemap.put("png","image/png");
        extNamemap.put("tif","image/tiff");
        extNamemap.put("tiff","image/tiff");
        extNamemap.put("webp","image/webp");
        extNamemap.put("heic","image/heic");

        if (YEM.isNotEmpty(pkId)) {
            // Loads the full bill; yem_picturefield holds the stored image reference that the file
            // id is built from.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, "yem_ocr_voicedata");// 加载单据
            String pictureUrl = bill.getString("yem_picturefield");//原始图片
            try {
                // login is given the bill itself. An empty token ends the run as a failure, which
                // is still saved by the save after the try block.
                String token = VoiceHttpHelpUtils.login(bill);
                if (YEM.isEmpty(token)) {
                    setResult(bill, false, "token获取为空");
                } else {
                    //构建请求头
                    Map<String, String> header = new HashMap<>();
                    header.put("Authorization", "Bearer " + token);

                    //开始获取图片base64位编码
                    FileService service = FileServiceFactory.getAttachmentFileService();

                    String fileId;
                    // A value holding a path separator is used as the file id unchanged. A bare
                    // name loses its last extension, so abc.jpg becomes abc, while a bare name
                    // without a dot is used as is.
                    if (pictureUrl.contains("\\") || pictureUrl.contains("/")) {
                        fileId = pictureUrl;
                    } else {
                        if (pictureUrl.contains(".")) {
                            fileId = YEM.substringBeforeLast(pictureUrl, ".");
                        } else {
                            fileId = pictureUrl;
                        }
                    }
                    FileServiceExt fileServiceExt = FileServiceExtFactory.getAttachFileServiceExt();
                    // The extension is taken from the storage path returned for the file id, so
                    // the MIME type follows the stored file.
                    String realPath = fileServiceExt.getRealPath(fileId);
                    // With no dot in the path, lastIndexOf returns -1 and the whole path becomes
                    // extName, which then fails the lookup below. A path ending in a dot gives an
                    // empty extension that falls back to jpg.
                    String extName = realPath.substring(realPath.lastIndexOf('.') + 1);
                    extName = YEM.isEmpty(extName) ? "jpg" : extName;
                    // 验证是否支持的后缀类型
                    if (!extNamemap.containsKey(extName)) {
                        setResult(bill, false, "当前图片格式不支持，请修改后重试！");
                        // The return below skips the save at the end of execute, so the failure is
                        // saved here.
                        SaveServiceHelper.save(new DynamicObject[]{bill});
                        return;
                    }
                    // The extension is set before the request, so it is stored on the bill whether
                    // or not the call succeeds.
                    bill.set("yem_extname", extName);

                    InputStream inputStream = service.getInputStream(fileId);//输入流
                    // The whole file is read into memory before encoding; see inputStreamToBase64.
                    String base64 = inputStreamToBase64(inputStream); //转base64

                    JSONObject object = new JSONObject();
                    //阿里云版本
                    object.put("base64", "data:" + extNamemap.get(extName) + ";base64," + base64);
                    // The message text is yem_json and yem_remark from the task parameters, joined
                    // by a newline.
                    object.put("msg", map.get("yem_json").toString()+"\n"+map.get("yem_remark").toString());
                    String params = object.toString();
                    // The bearer token header authorises the call. The response body is parsed as
                    // JSON and read for a code and a data member.
                    String ocrResult = HttpHelper.httpPost(VoiceHttpHelpUtils.gatewayUrl(deepseekocrUrl + "yemalibabaocr"), header, params);
                    JSONObject resultObj = JSONObject.parseObject(ocrResult);
                    String code = resultObj.getString("code");
                    // Only code 0 counts as success. Any other code stores the whole response text
                    // as the failure message.
                    if ("0".equals(code)) {
                        String jsonStr = resultObj.getString("data");
                        // The raw data string is kept on the bill and then parsed separately by
                        // setBill and setTree, so both work from the same text.
                        bill.set("yem_json_tag",jsonStr);
                        //结果回写到发票页面
                        setBill(bill, jsonStr);
                        //建立关联关系树
                        if (bill!=null){
                            DynamicObject yem_recognize =  bill.getDynamicObject("yem_recognize");
                            if (yem_recognize!=null){

                                // The referenced template is reloaded by primary key and entity
                                // name before setTree reads its yem_ocr_sbmb_strq entries and
                                // their nested collections.
                                yem_recognize = BusinessDataServiceHelper.loadSingle(yem_recognize.getPkValue(), yem_recognize.getDynamicObjectType().getName());
                                bill=setTree(yem_recognize,bill,jsonStr);
                            }
                        }

                        Date submitdate = bill.getDate("yem_submitdate");
                        Date finishdate = new Date();
                        bill.set("yem_finishdate", finishdate);
                        // Elapsed time in seconds, with a fractional part. A bill submitted at
                        // 10:00:00.000 and finished at 10:00:45.500 gives 45500 / 1000.0 = 45.5.
                        bill.set("yem_seconds",  (finishdate.getTime() - submitdate.getTime())/ 1000.0);

                        // setResult runs after yem_seconds is set, so for a bill that came from an
                        // upload record the elapsed time can be copied to that record.
                        setResult(bill, true, ocrResult);
                    } else {
                        setResult(bill, false, ocrResult);
                    }
                }
            } catch (Exception e) {
                // An exception from login, file access, the HTTP call or parsing ends in a failure
                // result that carries the exception text.
                setResult(bill, false, "任务执行异常，原因：\r\n" + YEM.exceptionToStr(e));
            }
            // One save covers the success, failure and exception paths.
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    /**
     * 将返回的结果写入单据
     */
    private void setBill(DynamicObject bill, String jsonStr) {
        // Maps the recognised JSON object onto header fields and rebuilds yem_entryentity from the
        // item array. It then fills the three totals, deriving any that came back as zero from the
        // others.
        try {
            JSONObject billObj = JSONObject.parseObject(jsonStr);
            bill.set("yem_payee", billObj.get("收票方名称"));//收款人
            bill.set("yem_seller", billObj.get("开票方名称"));//开票人
            bill.set("yem_currency", billObj.get("币种"));//币种
            bill.set("yem_bank",billObj.get("银行"));//银行
            bill.set("yem_accountname",billObj.get("账户名称"));//户名
            bill.set("yem_accountno",billObj.get("账户号码"));//账号
            bill.set("yem_swiftcode",billObj.get("Swift代码"));//Swift

            BigDecimal  totalAmt_s=BigDecimal.ZERO;
            BigDecimal  taxRate_s=BigDecimal.ZERO;
            JSONArray jsonArray = billObj.getJSONArray("商品货物项目明细");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("yem_entryentity");
            // Rows from an earlier run are dropped first, so running recognition again does not
            // duplicate lines.
            entry.clear();
            //组装明细
            int i = 0;
            while (i < jsonArray.size()) {
                JSONObject row = jsonArray.getJSONObject(i);
                DynamicObject addNew = entry.addNew();
                // The rate is treated as a plain percentage number, so 13 stands for 13 percent
                // when totals are derived below.
                BigDecimal taxRate =BigDecimalUtils.toBigDecimal(row.get("税率"));//10%
                BigDecimal amt= BigDecimalUtils.toBigDecimal(row.get("总价"));//价税合计

                addNew.set("yem_qty",row.get("数量"));//数量
                addNew.set("yem_unit",row.get("单位"));//单位
                addNew.set("yem_material",row.get("货物"));//物料
                addNew.set("yem_price",row.get("单价"));//单价
                addNew.set("yem_taxrate",row.get("税率"));//税率
                addNew.set("yem_taxamt",row.get("总价"));//价税合计

                // Line totals are summed with scale 2. The sum is used as the gross total when the
                // response gives none.
                totalAmt_s= BigDecimalUtils.add(totalAmt_s,amt,2);
                // Only the first non-zero rate is kept, because this check passes again only while
                // every rate so far was zero; rows of 0, 13 and 9 give 13.
                if (taxRate_s.compareTo(BigDecimal.ZERO)==0){
                    //只取第一个
                    taxRate_s=taxRate;
                }
                i++;
            }

            String taxAmtStr=billObj.getString("总金额");
            String amountStr=billObj.getString("不含税金额");
            String taxStr=billObj.getString("税额");
            // Each total is read both as text and as a number. The number decides whether a value
            // must be derived, and the text is written back when it is non-zero.
            BigDecimal taxAmt=BigDecimalUtils.toBigDecimal(taxAmtStr);
            BigDecimal amount=BigDecimalUtils.toBigDecimal(amountStr);
            BigDecimal tax=BigDecimalUtils.toBigDecimal(taxStr);

            // When the gross total parses to zero, the summed line totals replace it, both on the
            // bill and for the derivations below.
            if (taxAmt.compareTo(BigDecimal.ZERO)==0){
                taxAmt=totalAmt_s;
                bill.set("yem_totaltaxamt", taxAmt);
            }else {
                bill.set("yem_totaltaxamt", taxAmtStr);
            }

            if (amount.compareTo(BigDecimal.ZERO)==0){
                // The net amount is derived as gross / (1 + rate/100): a gross of 113 with a rate
                // of 13 gives 113 / 1.13 = 100.00.
                BigDecimal rate = BigDecimalUtils.div(taxRate_s,new BigDecimal("100"),10);//转百分比
                rate = rate.add(BigDecimal.ONE);
                amount=BigDecimalUtils.div(taxAmt,rate,2);
                bill.set("yem_totalamt",amount);
            }else {
                bill.set("yem_totalamt",amountStr);
            }
            // Tax is derived only when it parsed to zero and the gross is positive, for example
            // 113 - 100.00 = 13.00. Otherwise the response text is stored as given.
            if (tax.compareTo(BigDecimal.ZERO)==0&&taxAmt.compareTo(BigDecimal.ZERO)>0){
                tax = BigDecimalUtils.sub(taxAmt,amount,2);
                bill.set("yem_totaltax", tax);
            }else {
                bill.set("yem_totaltax", taxStr);
            }
        } catch (Exception e) {

        }
    }

    /**
     * 更新结果，若来源单据为单据，则同步更新
     */
    private void setResult(DynamicObject bill, boolean success, String msg) {
        // Success maps to status C and failure to D. The same code is copied to the upload record
        // below.
        String status = success ? "C" : "D";
        bill.set("yem_status", status);
        bill.set("yem_apiresult", success ? "请求成功。" : "请求失败。");
        // An earlier result on the bill is kept and the new one appended after the label.
        if(!bill.getString("yem_apiresult_tag").isEmpty()){
            bill.set("yem_apiresult_tag", bill.getString("yem_apiresult_tag")+ "Json识别结果为：\r\n"+ msg);
        } else {
            bill.set("yem_apiresult_tag", msg);
        }

        String src = bill.getString("yem_src");
        // Only bills whose yem_src is B are tied to an upload record. That record is found through
        // yem_ocrdataid equal to this bill's id.
        if ("B".equals(src)) {
            long srcId = bill.getLong("yem_srcid");
            long pkId = bill.getLong("id");
            QFilter qFilter = new QFilter("yem_ocrdataid", "=", pkId);
            String selectFields = DynamicObjectUtil.getSelectfieldsFast("yem_ocr_fileuploadentryf7");
            DynamicObject srcBillRow = BusinessDataServiceHelper.loadSingle("yem_ocr_fileuploadentryf7",
                    selectFields, qFilter.toArray());

            if (srcBillRow != null) {
                srcBillRow.set("yem_status", status);
                // yem_seconds is copied only on success, since execute sets it just before a
                // successful setResult.
                if ("C".equals(status)) {
                    srcBillRow.set("yem_seconds", bill.get("yem_seconds"));
                }
                SaveServiceHelper.update(srcBillRow);
            }

            //判断单据是否已经识别完成
            boolean finish = true;
            // The upload bill is marked with yem_billstatus C once none of its yem_entryentity
            // rows is still at status B. It is saved even when nothing changed.
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcId, "yem_ocr_fileupload");
            DynamicObjectCollection entry = srcBill.getDynamicObjectCollection("yem_entryentity");
            for (DynamicObject row : entry) {
                String rowStatus = row.getString("yem_status");
                if ("B".equals(rowStatus)) {
                    finish = false;
                }
            }
            if (finish) {
                srcBill.set("yem_billstatus", "C");
            }
            SaveServiceHelper.update(srcBill);
        }
    }

    /**
     * 建立关联关系树
     */
    public DynamicObject setTree(DynamicObject yem_recognize,DynamicObject bill,String jsonStr){
        // Rebuilds yem_tree from scratch as a flat list of nodes linked by id and pid. There is
        // one node per active template entry, with entry or field nodes beneath it holding values
        // read from the JSON by each field's yem_identifyname.
        DynamicObjectCollection yem_ocr_sbmb_strq = yem_recognize.getDynamicObjectCollection("yem_ocr_sbmb_strq");
        DynamicObjectCollection yem_tree = bill.getDynamicObjectCollection("yem_tree");//发票中的json树对象
        yem_tree.clear();

        // yem_idbatch decides the JSON shape. True expects a top-level array with one object per
        // row; false expects a single object.
        boolean yem_idbatch = bill.getBoolean("yem_idbatch");//是否多行
        if(yem_idbatch){
            JSONArray jsonArray = JSON.parseArray(jsonStr);//将字符串解析为 JSONArray
            //遍历父级单据
            for (DynamicObject sbmbStrq : yem_ocr_sbmb_strq) {
                boolean yem_isdelete = sbmbStrq.getBoolean("yem_isdelete");//是否废弃
                boolean yem_splice = sbmbStrq.getBoolean("yem_splice"); //是否拼装
                String yem_entitytype = sbmbStrq.getString("yem_entitytype");//实体类型（A-单表头；B-单表体）
                String yem_identifyentityname = sbmbStrq.getString("yem_identifyentityname");//识别单据名称
                // Template entries that are marked deleted, or not marked for splicing, are
                // skipped here and at every nested level.
                if (!yem_isdelete&&yem_splice){
                    //父级单据处理
                    DynamicObject dynamicObject = yem_tree.addNew();
                    // Parent and entry nodes get a generated id because child nodes refer to it
                    // through pid. Field nodes are given no id here.
                    dynamicObject.set("id",  ID.genLongId());//与关系表父级建立关联关系
                    dynamicObject.set("yem_valueentity", sbmbStrq.getString("yem_entityformid"));//实体ID
                    dynamicObject.set("yem_valueentityfname", sbmbStrq.getString("yem_entityformname"));//实体名称
                    dynamicObject.set("yem_identifyname", yem_identifyentityname); //识别实体名称
                    dynamicObject.set("yem_valuefiledtype", yem_entitytype);//实体类型
                    dynamicObject.set("yem_physical", true);

                    //子级单据从句处理
                    DynamicObjectCollection yem_ocr_sbmb_shzd = sbmbStrq.getDynamicObjectCollection("yem_ocr_sbmb_shzd");
                    // In batch mode every array element becomes an entry node under every active
                    // template entry, whatever its yem_entitytype. Two active entries and three
                    // rows therefore give six entry nodes.
                    for (int i= 0; i < jsonArray.size(); i++) {
                        DynamicObject dynamicObject1 = yem_tree.addNew();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);//获取json的子对象
                        dynamicObject1.set("id", ID.genLongId());//与关系表子级建立关联关系
                        dynamicObject1.set("pid", dynamicObject.get("id"));//与关系表父级建立关联关系
                        dynamicObject1.set("yem_valueentity", sbmbStrq.getString("yem_entityformid"));
                        dynamicObject1.set("yem_valuefiledtype", "entry");
                        dynamicObject1.set("yem_physical", true);
                        //遍历子级单据
                        for (DynamicObject sbmbShzd : yem_ocr_sbmb_shzd) {
                            boolean yem_subisdelete = sbmbShzd.getBoolean("yem_subisdelete");//是否废弃
                            boolean yem_subsplice = sbmbShzd.getBoolean("yem_subsplice");//是否拼装
                            String yem_identifyname = sbmbShzd.getString("yem_identifyname");//识别字段名
                            if (!yem_subisdelete&&yem_subsplice){
                                DynamicObject dynamicObject2 = yem_tree.addNew();
                                dynamicObject2.set("pid", dynamicObject1.get("id"));//与关系表父级建立关联关系
                                dynamicObject2.set("yem_valueentity", sbmbShzd.getString("yem_erpfiledformid"));
                                dynamicObject2.set("yem_valueentityfname",sbmbShzd.getString("yem_erpfiledformname"));
                                dynamicObject2.set("yem_identifyname", yem_identifyname);
                                dynamicObject2.set("yem_valuefiledtype", sbmbShzd.getString("yem_filedtype"));
                                dynamicObject2.set("yem_identifierbasic", sbmbShzd.getString("yem_identifierbasic"));
                                dynamicObject2.set("yem_valueypename", sbmbShzd.getString("yem_filedtypename"));
                                dynamicObject2.set("yem_physical", false);
                                // The same JSON value fills yem_fieldvalue and yem_actualvalue; a
                                // key absent from the row leaves both null.
                                dynamicObject2.set("yem_fieldvalue", jsonObject.get(yem_identifyname));
                                dynamicObject2.set("yem_actualvalue", jsonObject.get(yem_identifyname));
                                dynamicObject2.set("yem_defaultvalue", sbmbShzd.getString("yem_defaultvalue"));
                            }

                        }

                    }
                }
            }
        }else{
            // In single-object mode, how values are found depends on each template entry's
            // yem_entitytype.
            JSONObject billObj = JSONObject.parseObject(jsonStr);
            //遍历父级单据
            for (DynamicObject sbmbStrq : yem_ocr_sbmb_strq) {
                boolean yem_isdelete = sbmbStrq.getBoolean("yem_isdelete");//是否废弃
                boolean yem_splice = sbmbStrq.getBoolean("yem_splice"); //是否拼装
                String yem_entitytype = sbmbStrq.getString("yem_entitytype");//实体类型（A-单表头；B-单表体）
                String yem_identifyentityname = sbmbStrq.getString("yem_identifyentityname");//识别单据名称
                if (!yem_isdelete&&yem_splice){
                    //父级单据处理
                    DynamicObject dynamicObject = yem_tree.addNew();
                    dynamicObject.set("id",  ID.genLongId());//与关系表父级建立关联关系
                    dynamicObject.set("yem_valueentity", sbmbStrq.getString("yem_entityformid"));//实体ID
                    dynamicObject.set("yem_valueentityfname", sbmbStrq.getString("yem_entityformname"));//实体名称
                    dynamicObject.set("yem_identifyname", yem_identifyentityname); //识别实体名称
                    dynamicObject.set("yem_valuefiledtype", yem_entitytype);//实体类型
                    dynamicObject.set("yem_physical", true);

                    //子级单据从句处理
                    DynamicObjectCollection yem_ocr_sbmb_shzd = sbmbStrq.getDynamicObjectCollection("yem_ocr_sbmb_shzd");
                    //表头参数行
                    if ("A".equals(yem_entitytype)){
                        //遍历子级单据
                        for (DynamicObject sbmbShzd : yem_ocr_sbmb_shzd) {
                            boolean yem_subisdelete = sbmbShzd.getBoolean("yem_subisdelete");//是否废弃
                            boolean yem_subsplice = sbmbShzd.getBoolean("yem_subsplice");//是否拼装
                            String yem_identifyname = sbmbShzd.getString("yem_identifyname");//识别字段名

                            if (!yem_subisdelete&&yem_subsplice){
                                DynamicObject dynamicObject1 = yem_tree.addNew();
                                dynamicObject1.set("pid", dynamicObject.get("id"));//与关系表父级建立关联关系
                                dynamicObject1.set("yem_valueentity", sbmbShzd.getString("yem_erpfiledformid"));
                                dynamicObject1.set("yem_valueentityfname",sbmbShzd.getString("yem_erpfiledformname"));
                                dynamicObject1.set("yem_identifyname", yem_identifyname);
                                dynamicObject1.set("yem_valuefiledtype", sbmbShzd.getString("yem_filedtype"));
                                dynamicObject1.set("yem_valueypename", sbmbShzd.getString("yem_filedtypename"));
                                dynamicObject1.set("yem_physical", false);
                                dynamicObject1.set("yem_fieldvalue", billObj.get(yem_identifyname));
                                dynamicObject1.set("yem_actualvalue", billObj.get(yem_identifyname));
                                dynamicObject1.set("yem_identifierbasic", sbmbShzd.getString("yem_identifierbasic"));
                                dynamicObject1.set("yem_defaultvalue", sbmbShzd.getString("yem_defaultvalue"));
                            }

                        }
                    }
                    //表体参数行
                    if ("B".equals(yem_entitytype)){
                        // Body-type entries (B) read the array whose key equals
                        // yem_identifyentityname. A missing key adds no entry nodes, leaving only
                        // the parent node.
                        JSONArray jsonArray = billObj.getJSONArray(yem_identifyentityname);
                        if(jsonArray != null){
                            for (int i= 0; i < jsonArray.size(); i++) {
                                DynamicObject dynamicObject1 = yem_tree.addNew();
                                JSONObject jsonObject = jsonArray.getJSONObject(i);//获取json的子对象
                                dynamicObject1.set("id", ID.genLongId());//与关系表子级建立关联关系
                                dynamicObject1.set("pid", dynamicObject.get("id"));//与关系表父级建立关联关系
                                dynamicObject1.set("yem_valueentity", sbmbStrq.getString("yem_entityformid"));
                                dynamicObject1.set("yem_valuefiledtype", "entry");
                                dynamicObject1.set("yem_physical", true);
                                //遍历孙子级单据
                                for (DynamicObject sbmbShzd : yem_ocr_sbmb_shzd) {
                                    boolean yem_subisdelete = sbmbShzd.getBoolean("yem_subisdelete");//是否废弃
                                    boolean yem_subsplice = sbmbShzd.getBoolean("yem_subsplice");//是否拼装
                                    String yem_identifyname = sbmbShzd.getString("yem_identifyname");//识别字段名
                                    if (!yem_subisdelete&&yem_subsplice){
                                        DynamicObject dynamicObject2 = yem_tree.addNew();
                                        dynamicObject2.set("pid", dynamicObject1.get("id"));//与关系表父级建立关联关系
                                        dynamicObject2.set("yem_valueentity", sbmbShzd.getString("yem_erpfiledformid"));
                                        dynamicObject2.set("yem_valueentityfname",sbmbShzd.getString("yem_erpfiledformname"));
                                        dynamicObject2.set("yem_identifyname", yem_identifyname);
                                        dynamicObject2.set("yem_valuefiledtype", sbmbShzd.getString("yem_filedtype"));
                                        dynamicObject2.set("yem_identifierbasic", sbmbShzd.getString("yem_identifierbasic"));
                                        dynamicObject2.set("yem_valueypename", sbmbShzd.getString("yem_filedtypename"));
                                        dynamicObject2.set("yem_physical", false);
                                        dynamicObject2.set("yem_fieldvalue", jsonObject.get(yem_identifyname));
                                        dynamicObject2.set("yem_actualvalue", jsonObject.get(yem_identifyname));
                                        dynamicObject2.set("yem_defaultvalue", sbmbShzd.getString("yem_defaultvalue"));
                                    }

                                }

                            }
                        }

                    }

                }
            }
        }
        // The same bill instance is returned after its tree is filled, and execute assigns it back
        // to bill.
        return bill;
    }


    //转换为base64编码
    public static String inputStreamToBase64(InputStream inputStream) throws IOException {
        // 创建一个ByteArrayOutputStream来保存输入流的字节数据
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // 缓冲区大小为4KB
            byte[] buffer = new byte[4096];
            // Copies the stream through a 4 KB buffer until read returns -1, then encodes the
            // collected bytes with the standard Base64 encoder. The output has four characters for
            // every three bytes, rounded up, so 3000 bytes give 4000 characters. Only the byte
            // buffer is closed here.
            int bytesRead;

            // 循环读取输入流中的数据并写入到ByteArrayOutputStream中
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Only bytesRead bytes are written, since the last read usually fills just part of
                // the buffer.
                outputStream.write(buffer, 0, bytesRead);
            }

            // 将ByteArrayOutputStream中的数据转换为字节数组
            byte[] bytes = outputStream.toByteArray();

            // 使用Base64编码字节数组
            return Base64.getEncoder().encodeToString(bytes);
        }
    }

}
