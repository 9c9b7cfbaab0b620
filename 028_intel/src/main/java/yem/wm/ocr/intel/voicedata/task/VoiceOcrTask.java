/*
 * Runs a scheduled OCR job for one stored voice-data bill: it logs in to the OCR gateway for a
 * bearer token, uploads the bill's attached picture with prompt text, and writes the recognised
 * JSON back onto the bill. execute drives the flow. setBill maps invoice-style keys and totals
 * into header fields and detail rows, and setTree rebuilds a parent/child tree from the bill's
 * recognition template. setResult records success or failure and, for bills that came from a batch
 * upload, keeps the upload's entry row and overall status in step. The bill is saved once, after
 * the try block, so the outcome is persisted on both paths.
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
 * Runs as a scheduled task. All state lives in the loaded bill and the task parameter map, so one
 * instance holds nothing between runs.
 */
public class VoiceOcrTask extends AbstractTask implements Plugin {
	/**
	 * Gateway endpoints are passed through VoiceHttpHelpUtils.gatewayUrl before each request
	 * rather than used as written.
	 */
	private static final String ocrUrl = "https://ocr-gateway.example/admin-api/system/ocr/";
	private static final String deepseekocrUrl = "https://ocr-gateway.example/admin-api/system/DeepSeekocr/";
	private static final String loginUrl = "https://ocr-gateway.example/admin-api/system/auth/login";
	private static final String username = "YOUR_USERNAME";
	private static final String password = "YOUR_PASSWORD";
	private static final String mag = "";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// The task needs pkId in its parameters; when it is empty the method returns without
		// loading or saving anything.
		Object pkId = map.get("pkId");
		String formid = (String) map.get("formid");
		if (YEM.isNotEmpty(pkId)) {
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, "yem_ocr_voicedata");
			String pictureUrl = bill.getString("yem_picturefield");
			try {
				Map<String, String> header=new HashMap<>();
				// Only the login call sends this tenant header; it is replaced below by a header
				// that carries just the bearer token.
				header.put("tenant-id", "1");
				Map<String, Object> loginParam = new HashMap<>();
				loginParam.put("username", username);
				loginParam.put("password", password);
				String loginResult = HttpHelper.httpPost(VoiceHttpHelpUtils.gatewayUrl(loginUrl), header, JSON.toJSONString(loginParam));
				String token = "";
				if (YEM.isEmpty(loginResult)) {
					setResult(bill, false, "token获取为空");
				} else {
					JSONObject loginResultObj = JSONObject.parseObject(loginResult);
					// A login reply without a data object throws here, and the catch below records
					// the run as failed.
					token = loginResultObj.getJSONObject("data").getString("accessToken");
					header=new HashMap<>();
					header.put("Authorization", "Bearer " + token);
					FileService service = FileServiceFactory.getAttachmentFileService();
					String fileId;
                    // Values that contain a path separator are used as the file id unchanged. A
                    // bare name such as "abc.png" loses its extension and becomes "abc". Any other
                    // value is used as it is.
                    if (pictureUrl.contains("\\") || pictureUrl.contains("/")) {
						fileId = pictureUrl;
					} else if(pictureUrl.contains(".")) {
                        fileId = YEM.substringBeforeLast(pictureUrl, ".");
                    }else{
						fileId = pictureUrl;
					}
					FileServiceExt fileServiceExt = FileServiceExtFactory.getAttachFileServiceExt();
					String realPath = fileServiceExt.getRealPath(fileId);
					// The extension comes from the real storage path, not from the field.
					// "x/y/scan.PDF" gives "PDF". A path ending in "." gives an empty string,
					// which falls back to "jpg". A path with no dot at all yields the whole path,
					// because lastIndexOf returns -1 and the substring starts at 0.
					String extName = realPath.substring(realPath.lastIndexOf('.') + 1);
					extName=YEM.isEmpty(extName)?"jpg":extName;
					bill.set("yem_extname", extName);
					InputStream inputStream = service.getInputStream(fileId);
					MultipartEntityBuilder builder = MultipartEntityBuilder.create();
					builder.addBinaryBody("file", inputStream, ContentType.MULTIPART_FORM_DATA, "ocr." + extName);
                    ContentType contentType=ContentType.create("text/plain", StandardCharsets.UTF_8);
                    // The prompt is yem_json and yem_remark joined by a newline. Both keys must be
                    // in the task map, since calling toString on a missing value throws and the
                    // run is then recorded as failed.
                    builder.addTextBody("msg",map.get("yem_json").toString()+"\n"+ map.get("yem_remark").toString(),contentType);
					String ocrResult = HttpHelper.httpPost(VoiceHttpHelpUtils.gatewayUrl(deepseekocrUrl + "yemocr"), header, builder);
					JSONObject resultObj = JSONObject.parseObject(ocrResult);
					String code = resultObj.getString("code");
					// The gateway reports success with code "0"; any other code stores the raw
					// reply as the failure message.
					if ("0".equals(code)) {
						String jsonStr = resultObj.getString("data");
						// The raw data string is kept on the bill before parsing, so it survives
						// even if setBill cannot map it.
						bill.set("yem_json_tag", jsonStr);
						setBill(bill, jsonStr);
						if (bill != null) {
							DynamicObject yem_recognize = bill.getDynamicObject("yem_recognize");
							if (yem_recognize != null) {
								// Reloads the referenced recognition template by its key and
								// entity name, so setTree reads its nested entry collections as
								// stored.
								yem_recognize = BusinessDataServiceHelper.loadSingle(yem_recognize.getPkValue(),
										yem_recognize.getDynamicObjectType().getName());
								bill = setTree(yem_recognize, bill, jsonStr);
							}
						}
						Date submitdate = bill.getDate("yem_submitdate");
						Date finishdate = new Date();
						bill.set("yem_finishdate", finishdate);
						// Elapsed seconds as a fraction. For example, a submit at 10:00:00.000 and
						// a finish at 10:00:12.500 give 12500 / 1000 = 12.5. This is set before
						// setResult so a source upload row can copy the fresh value.
						bill.set("yem_seconds", (double) (finishdate.getTime() - submitdate.getTime()) / 1000);
						setResult(bill, true, ocrResult);
					} else {
						setResult(bill, false, ocrResult);
					}
				}
			} catch (Exception e) {
				// Failures from any step, including network, parsing or a missing submit date, end
				// up here with the exception text appended.
				setResult(bill, false, "任务执行异常，原因：\r\n" + YEM.exceptionToStr(e));
			}
			// Runs after both the success and failure paths, so the status and message written by
			// setResult are persisted either way.
			SaveServiceHelper.save(new DynamicObject[] { bill });
		}
	}

	/**
	 * Any exception while mapping is caught and ignored, so fields set before the failure stay on
	 * the bill and execute carries on.
	 */
	private void setBill(DynamicObject bill, String jsonStr) {
		try {
			JSONObject billObj = JSONObject.parseObject(jsonStr);
			bill.set("yem_payee", billObj.get("收票方名称"));
			bill.set("yem_seller", billObj.get("开票方名称"));
			bill.set("yem_currency", billObj.get("币种"));
			bill.set("yem_bank", billObj.get("银行"));
			bill.set("yem_accountname", billObj.get("账户名称"));
			bill.set("yem_accountno", billObj.get("账户号码"));
			bill.set("yem_swiftcode", billObj.get("Swift代码"));
			// totalAmt_s accumulates row totals at 2 decimals. taxRate_s keeps the first non-zero
			// row rate. For rates 0, 13 and 9 it ends as 13.
			BigDecimal totalAmt_s = BigDecimal.ZERO;
			BigDecimal taxRate_s = BigDecimal.ZERO;
			JSONArray jsonArray = billObj.getJSONArray("商品货物项目明细");
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("yem_entryentity");
			// The entry is cleared first so running this again on the same bill replaces the
			// detail rows instead of adding them a second time.
			entry.clear();
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject row = jsonArray.getJSONObject(i);
				DynamicObject addNew = entry.addNew();
				BigDecimal taxRate = BigDecimalUtils.toBigDecimal(row.get("税率"));
				BigDecimal amt = BigDecimalUtils.toBigDecimal(row.get("总价"));
				addNew.set("yem_qty", row.get("数量"));
				addNew.set("yem_unit", row.get("单位"));
				addNew.set("yem_material", row.get("货物"));
				addNew.set("yem_price", row.get("单价"));
				addNew.set("yem_taxrate", row.get("税率"));
				addNew.set("yem_taxamt", row.get("总价"));
				totalAmt_s = BigDecimalUtils.add(totalAmt_s, amt, 2);
				if (taxRate_s.compareTo(BigDecimal.ZERO) == 0) {
					taxRate_s = taxRate;
				}
			}
			String taxAmtStr = billObj.getString("总金额");
			String amountStr = billObj.getString("不含税金额");
			String taxStr = billObj.getString("税额");

			BigDecimal taxAmt = BigDecimalUtils.toBigDecimal(taxAmtStr);
			BigDecimal amount = BigDecimalUtils.toBigDecimal(amountStr);
			BigDecimal tax = BigDecimalUtils.toBigDecimal(taxStr);

			// When the header total is zero or absent, the sum of the row totals stands in and is
			// also used for the derivations below.
			if (taxAmt.compareTo(BigDecimal.ZERO) == 0) {
				taxAmt = totalAmt_s;
				bill.set("yem_totaltaxamt", taxAmt);
			} else {
				bill.set("yem_totaltaxamt", taxAmtStr);
			}

			if (amount.compareTo(BigDecimal.ZERO) == 0) {
				// Derives the net amount from the gross total and the first row rate. With a rate
				// of 13, the divisor is 13/100 + 1 = 1.13, and a total of 113.00 gives 100.00.
				BigDecimal rate = BigDecimalUtils.div(taxRate_s, new BigDecimal("100"), 10).add(BigDecimal.ONE);
				amount = BigDecimalUtils.div(taxAmt, rate, 2);
				bill.set("yem_totalamt", amount);
			} else {
				bill.set("yem_totalamt", amountStr);
			}

			// Tax is derived only when it was not supplied and the total is positive. Continuing
			// the example, 113.00 - 100.00 gives 13.00. Otherwise the supplied string is stored,
			// even when it is empty.
			if (tax.compareTo(BigDecimal.ZERO) == 0 && taxAmt.compareTo(BigDecimal.ZERO) > 0) {
				tax = BigDecimalUtils.sub(taxAmt, amount, 2);
				bill.set("yem_totaltax", tax);
			} else {
				bill.set("yem_totaltax", taxStr);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Status "C" marks success and "D" failure. The message is appended after any existing result
	 * text instead of replacing it.
	 */
	private void setResult(DynamicObject bill, boolean success, String msg) {
		String status = success ? "C" : "D";
		bill.set("yem_status", status);
		bill.set("yem_apiresult", success ? "请求成功。" : "请求失败。");
		if (!bill.getString("yem_apiresult_tag").isEmpty()) {
			bill.set("yem_apiresult_tag", bill.getString("yem_apiresult_tag") + "Json识别结果为：\r\n" + msg);
		} else {
			bill.set("yem_apiresult_tag", msg);
		}

		String src = bill.getString("yem_src");
		// Source "B" means the bill was created from a file-upload bill. Its matching upload row
		// is found by this bill's id through yem_ocrdataid.
		if ("B".equals(src)) {
			long srcId = bill.getLong("yem_srcid");
			long pkId = bill.getLong("id");
			QFilter qFilter = new QFilter("yem_ocrdataid", "=", pkId);
			String selectFields = DynamicObjectUtil.getSelectfieldsFast("yem_ocr_fileuploadentryf7");
			DynamicObject srcBillRow = BusinessDataServiceHelper.loadSingle("yem_ocr_fileuploadentryf7", selectFields,
					qFilter.toArray());
			if (srcBillRow != null) {
				srcBillRow.set("yem_status", status);
				// Elapsed seconds are copied only on success; on failure the row keeps its earlier
				// value.
				if ("C".equals(status)){
					srcBillRow.set("yem_seconds",bill.get("yem_seconds"));
				}
				SaveServiceHelper.update(srcBillRow);
			}
			boolean finish = true;
			DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcId, "yem_ocr_fileupload");
			DynamicObjectCollection entry = srcBill.getDynamicObjectCollection("yem_entryentity");
			// The upload bill is marked complete ("C") only when none of its rows is still in
			// status "B". Rows in any other status do not hold it open.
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
	 * Rebuilds yem_tree from scratch as a flat list linked by pid. Template containers become top
	 * nodes, one "entry" node is added per JSON element, and template fields become leaves that
	 * hold the recognised values. Containers and fields are used only when they are not deleted
	 * and are marked for splicing. The same bill is returned.
	 */
	public DynamicObject setTree(DynamicObject yem_recognize, DynamicObject bill, String jsonStr) {
		DynamicObjectCollection yem_ocr_sbmb_strq = yem_recognize.getDynamicObjectCollection("yem_ocr_sbmb_strq");
		DynamicObjectCollection yem_tree = bill.getDynamicObjectCollection("yem_tree");
		yem_tree.clear();

		boolean yem_idbatch = bill.getBoolean("yem_idbatch");
		// In batch mode the OCR result is a JSON array. Every kept container gets one entry node
		// per array element, whatever its entity type.
		if (yem_idbatch) {
			JSONArray jsonArray = JSON.parseArray(jsonStr);
			for (DynamicObject sbmbStrq : yem_ocr_sbmb_strq) {
				boolean yem_isdelete = sbmbStrq.getBoolean("yem_isdelete");
				boolean yem_splice = sbmbStrq.getBoolean("yem_splice");
				String yem_entitytype = sbmbStrq.getString("yem_entitytype");
				String yem_identifyentityname = sbmbStrq.getString("yem_identifyentityname");
				if (!yem_isdelete && yem_splice) {
					DynamicObject dynamicObject = yem_tree.addNew();
					// Each container and entry node gets a fresh id up front, because children
					// store it as their pid.
					dynamicObject.set("id", ID.genLongId());
					dynamicObject.set("yem_valueentity", sbmbStrq.getString("yem_entityformid"));
					dynamicObject.set("yem_valueentityfname", sbmbStrq.getString("yem_entityformname"));
					dynamicObject.set("yem_identifyname", yem_identifyentityname);
					dynamicObject.set("yem_valuefiledtype", yem_entitytype);
					dynamicObject.set("yem_physical", true);
					DynamicObjectCollection yem_ocr_sbmb_shzd = sbmbStrq.getDynamicObjectCollection("yem_ocr_sbmb_shzd");
					for (int i = 0; i < jsonArray.size(); i++) {
						DynamicObject dynamicObject1 = yem_tree.addNew();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						dynamicObject1.set("id", ID.genLongId());
						dynamicObject1.set("pid", dynamicObject.get("id"));
						dynamicObject1.set("yem_valueentity", sbmbStrq.getString("yem_entityformid"));
						dynamicObject1.set("yem_valuefiledtype", "entry");
						dynamicObject1.set("yem_physical", true);
						for (DynamicObject sbmbShzd : yem_ocr_sbmb_shzd) {
							boolean yem_subisdelete = sbmbShzd.getBoolean("yem_subisdelete");
							boolean yem_subsplice = sbmbShzd.getBoolean("yem_subsplice");
							String yem_identifyname = sbmbShzd.getString("yem_identifyname");
							if (!yem_subisdelete && yem_subsplice) {
								DynamicObject dynamicObject2 = yem_tree.addNew();
								dynamicObject2.set("pid", dynamicObject1.get("id"));
								dynamicObject2.set("yem_valueentity", sbmbShzd.getString("yem_erpfiledformid"));
								dynamicObject2.set("yem_valueentityfname", sbmbShzd.getString("yem_erpfiledformname"));
								dynamicObject2.set("yem_identifyname", yem_identifyname);
								dynamicObject2.set("yem_valuefiledtype", sbmbShzd.getString("yem_filedtype"));
								dynamicObject2.set("yem_identifierbasic", sbmbShzd.getString("yem_identifierbasic"));
								dynamicObject2.set("yem_valueypename", sbmbShzd.getString("yem_filedtypename"));
								dynamicObject2.set("yem_physical", false);
								// The field value and the actual value both start from the
								// element's value under the field's identify name. They are null
								// when that key is missing.
								dynamicObject2.set("yem_fieldvalue", jsonObject.get(yem_identifyname));
								dynamicObject2.set("yem_actualvalue", jsonObject.get(yem_identifyname));
								dynamicObject2.set("yem_defaultvalue", sbmbShzd.getString("yem_defaultvalue"));
							}
						}
					}
				}
			}
		} else {
			// In single mode the OCR result is one JSON object, and the container's entity type
			// chooses how its fields are read.
			JSONObject billObj = JSONObject.parseObject(jsonStr);
			for (DynamicObject sbmbStrq : yem_ocr_sbmb_strq) {
				boolean yem_isdelete = sbmbStrq.getBoolean("yem_isdelete");
				boolean yem_splice = sbmbStrq.getBoolean("yem_splice");
				String yem_entitytype = sbmbStrq.getString("yem_entitytype");
				String yem_identifyentityname = sbmbStrq.getString("yem_identifyentityname");
				if (!yem_isdelete && yem_splice) {
					DynamicObject dynamicObject = yem_tree.addNew();
					dynamicObject.set("id", ID.genLongId());
					dynamicObject.set("yem_valueentity", sbmbStrq.getString("yem_entityformid"));
					dynamicObject.set("yem_valueentityfname", sbmbStrq.getString("yem_entityformname"));
					dynamicObject.set("yem_identifyname", yem_identifyentityname);
					dynamicObject.set("yem_valuefiledtype", yem_entitytype);
					dynamicObject.set("yem_physical", true);
					DynamicObjectCollection yem_ocr_sbmb_shzd = sbmbStrq.getDynamicObjectCollection("yem_ocr_sbmb_shzd");
					// Type "A" containers take their leaves straight from top-level keys of the
					// object, with no entry level in between.
					if ("A".equals(yem_entitytype)) {
						for (DynamicObject sbmbShzd : yem_ocr_sbmb_shzd) {
							boolean yem_subisdelete = sbmbShzd.getBoolean("yem_subisdelete");
							boolean yem_subsplice = sbmbShzd.getBoolean("yem_subsplice");
							String yem_identifyname = sbmbShzd.getString("yem_identifyname");
							if (!yem_subisdelete && yem_subsplice) {
								DynamicObject dynamicObject1 = yem_tree.addNew();
								dynamicObject1.set("pid", dynamicObject.get("id"));
								dynamicObject1.set("yem_valueentity", sbmbShzd.getString("yem_erpfiledformid"));
								dynamicObject1.set("yem_valueentityfname", sbmbShzd.getString("yem_erpfiledformname"));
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
					// Type "B" containers read an array named by the container's identify name. A
					// missing array leaves the container node with no children.
					if ("B".equals(yem_entitytype)) {
						JSONArray jsonArray = billObj.getJSONArray(yem_identifyentityname);
						if (jsonArray != null) {
							for (int i = 0; i < jsonArray.size(); i++) {
								DynamicObject dynamicObject1 = yem_tree.addNew();
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								dynamicObject1.set("id", ID.genLongId());
								dynamicObject1.set("pid", dynamicObject.get("id"));
								dynamicObject1.set("yem_valueentity", sbmbStrq.getString("yem_entityformid"));
								dynamicObject1.set("yem_valuefiledtype", "entry");
								dynamicObject1.set("yem_physical", true);
								for (DynamicObject sbmbShzd : yem_ocr_sbmb_shzd) {
									boolean yem_subisdelete = sbmbShzd.getBoolean("yem_subisdelete");
									boolean yem_subsplice = sbmbShzd.getBoolean("yem_subsplice");
									String yem_identifyname = sbmbShzd.getString("yem_identifyname");
									if (!yem_subisdelete && yem_subsplice) {
										DynamicObject dynamicObject2 = yem_tree.addNew();
										dynamicObject2.set("pid", dynamicObject1.get("id"));
										// Leaves under an entry take their form and name from the
										// field template, while the entry node itself uses the
										// container's form id.
										dynamicObject2.set("yem_valueentity", sbmbShzd.getString("yem_erpfiledformid"));
										dynamicObject2.set("yem_valueentityfname",
												sbmbShzd.getString("yem_erpfiledformname"));
										dynamicObject2.set("yem_identifyname", yem_identifyname);
										dynamicObject2.set("yem_valuefiledtype", sbmbShzd.getString("yem_filedtype"));
										dynamicObject2.set("yem_identifierbasic",
												sbmbShzd.getString("yem_identifierbasic"));
										dynamicObject2.set("yem_valueypename",
												sbmbShzd.getString("yem_filedtypename"));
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
		// The same bill instance that came in is returned, with its tree replaced in place.
		return bill;
	}
}
