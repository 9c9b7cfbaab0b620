/*
 * Serves the file callbacks that an online WPS editor calls under /v3/3rd: file metadata read from
 * the bos_attachment table, a download address carrying a token, and a fixed permission set. Each
 * handler fills a JSONObject, wraps it with code "0" in a ResultModel and returns it as a success.
 * Each handler also catches any exception and returns a failure with code ERROR_API_FILES and the
 * exception text, so callers never receive a thrown error.
 */
package yem.wm.cn.weboffice.weboffice2.webapi;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

import yem.base.common.utils.TokenUtil;
import yem.base.common.utils.YEM;
import yem.wm.cn.weboffice.weboffice2.webapi.model.ResultModel;

/**
 * WPS在线编辑
 */
@ApiController(value = "yem_base", desc = "WPS WebOffice")
@ApiMapping("/v3/3rd")
public class WPSWebOfficeAPI {
    private static final Log log = LogFactory.getLog(WPSWebOfficeAPI.class);

    /**
     * 获取文件信息
     */
    @ApiGetMapping("/files/{file_id}")
    public CustomApiResult<ResultModel> filesGet(@ApiParam("file_id") String file_id) {
        try {
            // Looks up the attachment whose ffileid equals the path id, reading only the columns
            // used below; the path id itself is echoed back as id, not the row's own id.
            DynamicObject attachment = BusinessDataServiceHelper.loadSingle("bos_attachment"
                    , "id,fattachmentname,fattachmentsize,fcreatetime,fmodifytime", new QFilter("ffileid", "=", file_id).toArray());
            JSONObject data = new JSONObject();
            data.put("id", file_id);
            data.put("name", attachment.getString("fattachmentname"));
            // Version, creator and modifier are constants, not values read from the attachment, so
            // every file reports version 1 and user "1".
            data.put("version", 1);
            data.put("size", attachment.getLong("fattachmentsize"));
            // Times are sent as epoch milliseconds through Date.getTime(); a null date here throws
            // and the call ends in the failure branch below.
            data.put("create_time", attachment.getDate("fcreatetime").getTime());
            data.put("modify_time", attachment.getDate("fmodifytime").getTime());
            data.put("creator_id", "1");
            data.put("modifier_id", "1");

            ResultModel resultModel = new ResultModel("0", data);
            return CustomApiResult.success(resultModel);
        } catch (Exception e) {
            // Any failure, including one from the lookup or the field reads, becomes this error
            // result with the exception rendered as text.
            return CustomApiResult.fail("ERROR_API_FILES", "接口内部异常：" + YEM.exceptionToStr(e));
        }
    }

    /**
     * 获取文件地址
     */
    @ApiGetMapping("/files/{file_id}/download")
    public CustomApiResult<ResultModel> filesDownload(@ApiParam("file_id") String file_id) {
        try {
            // The platform download URL for the attachment is passed through TokenUtil, and only
            // the token-bearing form is returned in data.url.
            String url = UrlService.getAttachmentDownloadUrl(file_id);
            String urlWithToken = TokenUtil.getEncreptURL(url);

            JSONObject data = new JSONObject();
            data.put("url", urlWithToken);

            ResultModel resultModel = new ResultModel("0", data);
            return CustomApiResult.success(resultModel);
        } catch (Exception e) {
            return CustomApiResult.fail("ERROR_API_FILES", "接口内部异常：" + YEM.exceptionToStr(e));
        }
    }

    /**
     * 获取文件权限
     */
    @ApiGetMapping("/files/{file_id}/permission")
    public CustomApiResult<ResultModel> filesPermission(@ApiParam("file_id") String file_id) {
        try {
            JSONObject data = new JSONObject();
            // The answer is the same for every file id: user "1" with each permission flag set to
            // 1; file_id is not read.
            data.put("user_id", "1");
            // 可以把所有权限都先放开
            data.put("read", 1);
            data.put("update", 1);
            data.put("download", 1);
            data.put("rename", 1);
            data.put("history", 1);
            data.put("copy", 1);
            data.put("print", 1);
            data.put("saveas", 1);

            // 批注
            data.put("comment", 1);

            ResultModel resultModel = new ResultModel("0", data);
            return CustomApiResult.success(resultModel);
        } catch (Exception e) {
            return CustomApiResult.fail("ERROR_API_FILES", "接口内部异常：" + YEM.exceptionToStr(e));
        }
    }
}
