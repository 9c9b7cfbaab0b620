/*
 * Converts Word attachments to PDF through an external preview service and builds storage paths
 * for the converted files. saveAsPdf turns an attachment id into a full download URL and encrypts
 * the session into it. It then URL-encodes that link with getEncodeUrl and sends it to the
 * service, whose base address is read from a system property. getDefaultPath gives each file a
 * unique path under its tenant and account.
 */
package yem.wm.cn.weboffice.utils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;

import yem.base.common.utils.HttpHelper;

public class FileViewUitl {

    private final static Log log = LogFactory.getLog(FileViewUitl.class);

    public static final String KEY_URL_CONVERT = "yunpan.previewUrl";
    /**
     * These two values are read once, from the request context that is active when the class is
     * first initialized; getDefaultPath reads the context again on each call instead.
     */
    public static final String tenantId = RequestContext.get().getTenantId();
    public static final String accountId = RequestContext.get().getAccountId();
    public static final String language="zh_CN";


    public static ByteArrayInputStream saveAsPdf(String docFileId, long attId) throws Exception {

        String attachmentFullUrl = UrlService.getAttachmentFullUrl(docFileId);
        String encryptUrl = EncreptSessionUtils.encryptSession(attachmentFullUrl);
        String convertUrl = getCovertUrl();
        // The service receives the encrypted, URL-encoded download link plus the attachment id,
        // and ext is always sent as docx whatever the file is.
        String httpUrl = String.format("%s/api/officeToPdf?download_url=%s&id=%s&ext=docx", convertUrl, getEncodeUrl(encryptUrl), attId);
        byte[] httpGet = HttpHelper.httpGet2(httpUrl, null);
        // A null body from the HTTP call becomes a RuntimeException that tells the user to check
        // the preview conversion service.
        if (httpGet != null) {
            return new ByteArrayInputStream(httpGet);
        } else {
            throw new RuntimeException("文件转换PDF失败，请检查预览转换服务是否正常。");
        }
    }

    public static String getEncodeUrl(String redirectUrl) {
        try {
            // If the encoding fails, the error is logged and the URL is returned unencoded, so the
            // conversion goes on instead of stopping.
            return URLEncoder.encode(redirectUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error(e);
            return redirectUrl;
        }
    }



    private static String getCovertUrl() {

        return System.getProperty(KEY_URL_CONVERT);
    }

    /**
     * Description: 获取默认路径
     *
     * @param fileName：文件名称
     * @return String
     */
    public static String getDefaultPath(String fileName) {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String dateStr = new SimpleDateFormat("yyyyMM").format(new Date());
        // The result has the shape /tenant/account/yyyyMM/32-hex-uuid/word2pdf/fileName, so the
        // same file name used twice in one month still gets two distinct paths.
        return String.format("/%s/%s/%s/%s/%s/%s", tenantId, accountId, dateStr, uuid, "word2pdf", fileName);
    }

}
