/*
 * Uploads a local file into one attachment panel of a bill in two stages: the file's bytes go into
 * the temp file cache to get a temporary URL, and AccessoryToolsUtil moves that into permanent
 * storage under the app, form and bill. A single attachment record is then built from the stored
 * URL and the file's metadata and saved against the panel through AttachmentServiceHelper. The
 * first saved row is returned, or null when the service saves none.
 */
package yem.wm.customs.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import yem.base.common.module.attach.util.AccessoryToolsUtil;

/**
 * 附件工具
 */
public class AttachmentUtil {

    /**
     * 将本地文件上传到单据的附件面板
     * @param appId 应用标识
     * @param formId 单据标识
     * @param pkId 单据主键
     * @param attachKey 附件面板标识
     * @param fileName 文件名
     * @param filePath 本地文件路径
     * @return 附件面板中新增的附件(bos_attachment)，其id即附件主键
     * @throws IOException 读取文件或上传失败
     */
    public static DynamicObject uploadAttachment(String appId, String formId, String pkId, String attachKey,
            String fileName, String filePath) throws IOException {
        // The same File is read for the upload and later for the size. A missing path makes
        // FileInputStream throw an IOException before anything is cached or uploaded.
        File file = new File(filePath);
        // 先放入临时文件缓存，再按附件路径上传到附件服务器
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String tempUrl;
        // try-with-resources closes the stream even when saveAsUrl throws.
        try (InputStream in = new FileInputStream(file)) {
            tempUrl = cache.saveAsUrl(fileName, in, 7200);
        }
        // The temporary URL is only consumed here. The returned URL is the one recorded on the
        // attachment.
        String url = AccessoryToolsUtil.uploadFileItem(appId, formId, pkId, fileName, tempUrl);

        long now = System.currentTimeMillis();
        Map<String, Object> attachment = new HashMap<>();
        // Millisecond time plus a fresh UUID keeps the uid distinct even for two uploads in the
        // same millisecond.
        attachment.put("uid", "rc-upload-" + now + "-" + AccessoryToolsUtil.createUUID());
        attachment.put("name", fileName);
        attachment.put("url", url);
        attachment.put("size", file.length());
        // The extension is taken after the last dot: "a.tar.gz" gives "gz", "README" gives "", and
        // "a." gives "".
        attachment.put("type", fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
        attachment.put("createdate", now);
        attachment.put("lastModified", now);
        attachment.put("creator", UserServiceHelper.getCurrentUserId());
        List<Map<String, Object>> attachments = new ArrayList<>();
        attachments.add(attachment);
        Map<String, Object> panels = new HashMap<>();
        panels.put(attachKey, attachments);
        DynamicObjectCollection saved = AttachmentServiceHelper.saveTempAttachments(formId, pkId, appId, panels);
        return saved.isEmpty() ? null : saved.get(0);
    }
}
