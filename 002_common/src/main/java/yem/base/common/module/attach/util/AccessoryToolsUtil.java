/*
 * Moves files into the platform attachment service and records them on a bill. Both
 * uploadAttachments overloads read each file from the temp-file cache and store it under a
 * tenant/account/month/app/form/pk path. They rewrite each info map in place and can add one
 * yem_attachmentinfo_e row per uid through buildAttachmentMap and setAttachmentValues. They then
 * bind the list to the attachment panel and run "save". The instance methods need FileUtil called
 * first to fix a local directory; downloadFile and newFile then write into it. doPreviewByUrl
 * turns a stored url into a signed preview address, probes it with sendGet and opens the result.
 */
package yem.base.common.module.attach.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;

import org.apache.commons.io.FilenameUtils;

import yem.base.common.utils.YEM;

public class AccessoryToolsUtil {

    /**
     * replaceSpeSymbol turns each of these into "_", so "a%b=c.txt" becomes "a_b_c.txt".
     */
    private static final String[] SPECIAL_SYMBOLS = new String[] { "%", "=", "+", "&" };

    /**
     * 判断服务器是不是Linux
     */
    private static boolean isLinux = isOSLinux();

    /**
     * 结果：true表示是Linux/ false表示是windos
     *
     * @return
     */
    public static boolean isLinux() {
        return isLinux;
    }

    /**
     * Taken when the instance is constructed, so a later FileUtil call still uses the construction
     * month's folder.
     */
    private String monthStr = getMonthStr();

    /**
     * Directory prefix ending in "/", assigned by FileUtil. newFile concatenates it directly, so
     * every instance file method depends on it being set first.
     */
    protected String realePath;

    /**
     * 上传附件
     * 
     * @param fileInfoList
     * @param view
     * @throws IOException
     */
    public static void uploadAttachments(List<Map<String, Object>> fileInfoList, IFormView view, String attachment,
            String AttachmentType, Boolean flag) throws IOException {
        // The app id and entity name become path segments, and the current entity's id becomes the
        // pk segment. All files of one call go under the same bill folder.
        IDataModel model = view.getModel();
        final String appId = model.getDataEntityType().getAppId();
        final String billname = model.getDataEntityType().getName();
        final String pkValue = String.valueOf(model.getDataEntity(true).getLong("id"));
        // On entry each url is a temp-cache key; on exit it is the file-service url. The maps are
        // changed in place, so the same list passed to AttachmentServiceHelper.upload carries the
        // stored url plus creator and modifytime.
        for (Map<String, Object> fileInfo : fileInfoList) {
            String url = (String)fileInfo.get("url");
            String name = (String)fileInfo.get("name");
            url = AccessoryToolsUtil.uploadFileItem(appId, billname, pkValue, name, url);
            fileInfo.put("url", url);
            fileInfo.put("creator", UserServiceHelper.getCurrentUserId());
            fileInfo.put("modifytime", new Date().getTime());
        }
        // buildAttachmentMap keys its result by uid, so two files with the same uid give a single
        // entry row, holding the last one's data.
        if (flag) {
            Map<String, Map<String, Object>> attachmentMap = buildAttachmentMap(fileInfoList, attachment);
            attachmentMap.forEach((uid, value) -> {
                // Rows go through the model's setValue by row index, so the open form shows them
                // before the save below persists them.
                int newRow = model.createNewEntryRow("yem_attachmentinfo_e");
                setAttachmentValues(view, newRow, uid, value, (String)value.get("attachmentpanelKey"), AttachmentType);
            });
        }
        // The upload binds the files to the panel named by attachment. The save that follows also
        // persists any entry rows added above, so the rows must be created first.
        AttachmentServiceHelper.upload(billname, pkValue, attachment, fileInfoList);
        OperationServiceHelper.executeOperate("save", billname, new DynamicObject[] {model.getDataEntity(true)});
    }

    public static String uploadFileItem(String appId, String formId, String pkId, String fileName, String filePath)
        throws IOException {
        // filePath is a key into the temp file cache, not a disk path; the cached stream is handed
        // to the private overload.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        return uploadFileItem(appId, formId, pkId, fileName, cache.getInputStream(filePath));
    }

    private static String uploadFileItem(String appId, String formId, String pkId, String fileName, InputStream in)
        throws IOException {

        // The path built here is
        // "/<tenant>/<account>/<yyyyMM>/<appId>/<formId>/<pkId>/attachments/<fileName>". For form
        // yem_x, pk 100 and file a.pdf it ends in ".../yem_x/100/attachments/a.pdf".
        Date today = new Date();
        DateFormat df = new SimpleDateFormat("yyyyMM");
        String NewDateStr = df.format(today);
        String attachmentPath = "/" + RequestContext.get().getTenantId() + "/" + RequestContext.get().getAccountId()
            + "/" + NewDateStr + "/" + appId + "/" + formId + "/" + pkId + "/attachments/";
        String url = "";
        FileService fs = FileServiceFactory.getAttachmentFileService();
        String path = attachmentPath + fileName;
        FileItem fi = new FileItem(fileName, path, in);
        // Asks the service to create a new file when the path already exists, so re-uploading a
        // name for the same bill is not refused. Callers store the returned url, not path.
        fi.setCreateNewFileWhenExists(true);
        url = fs.upload(fi);
        // A null or empty url is raised as an IOException naming the file. This stops the caller's
        // loop before any rows are added or the save runs.
        if (url == null || "".equals(url)) {
            throw new IOException("附件【" + fileName + "】上传失败！");
        }
        return url;
    }

    /**
     * 设置附件参数
     * 
     * @param view
     * @param uid
     *            血缘id
     * @param data
     *            附件文件信息 {attachmentpanelKey, url, name, creator etc.}
     */
    private static void setAttachmentValues(IFormView view, int row, String uid, Map<String, Object> data,
            String attachmentpanelKey, String AttachmentType) {
        // Writes through the view's model, so each row costs a form-metadata lookup by number to
        // fetch the form's localized display name.
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        String billName = dataEntity.getDataEntityType().getName();
        view.getModel().setValue("yem_attachmentname", data.get("name"), row);
        view.getModel().setValue("yem_atturl", UrlService.getAttachmentFullUrl((String)data.get("url")), row);
        view.getModel().setValue("yem_panel", attachmentpanelKey, row);
        view.getModel().setValue("yem_billno", view.getModel().getValue("billno"), row);
        view.getModel().setValue("yem_docid", billName, row);
        String id = MetadataDao.getIdByNumber(billName, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        String docname = formMeta.getName().getLocaleValue();
        view.getModel().setValue("yem_docname", docname, row);
        view.getModel().setValue("yem_billid", view.getModel().getValue("id"), row);
        view.getModel().setValue("yem_attachedid", uid, row);
        // createTime is the "yyyy-MM-dd HH:mm:ss" string from buildAttachmentMap, passed to
        // setValue as is. The DynamicObject overload parses it back into a Date instead.
        view.getModel().setValue("yem_uploaddate", data.get("createTime"), row);
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        view.getModel().setValue("yem_attacheduser", currentUserId, row);
        // The type is found by number in yem_bd_attachmenttype. When no record matches, the field
        // is explicitly set to null rather than left unchanged.
        QFilter qFilter = new QFilter("number", "=", AttachmentType);
        DynamicObject attachmenttype =
            BusinessDataServiceHelper.loadSingle("yem_bd_attachmenttype", qFilter.toArray());
        if (null != attachmenttype) {
            view.getModel().setValue("yem_attachmenttype", attachmenttype, row);
        } else {
            view.getModel().setValue("yem_attachmenttype", null, row);
        }
    }

    public static Map<String, Map<String, Object>> buildAttachmentMap(List<Map<String, Object>> fileInfoList,
            String attachment) {
        // Each entry needs createdate as a Long of epoch milliseconds; a missing one throws
        // NullPointerException when unboxed for new Date. The time is formatted in the JVM's
        // default zone.
        Map<String, Map<String, Object>> attachmentMap = new HashMap<>();
        for (Map<String, Object> attachmentData : fileInfoList) {
            String uid = (String)attachmentData.get("uid");
            String name = (String)attachmentData.get("name");
            String url = (String)attachmentData.get("url");
            Long createTime = (Long)attachmentData.get("createdate");
            String formattedTime =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(createTime));

            Object creator = attachmentData.get("creator");

            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("name", name);
            dataMap.put("url", url);
            dataMap.put("createTime", formattedTime);
            dataMap.put("creator", creator);
            dataMap.put("attachmentpanelKey", attachment);
            // A HashMap keyed by uid means duplicate uids keep the last entry and rows are
            // produced in hash order, not list order.
            attachmentMap.put(uid, dataMap);
        }
        return attachmentMap;
    }

    /**
     * Same upload loop as the view overload, but without a form view. attachMaping maps each uid
     * to a type object whose "number" selects the attachment type, and an unmapped uid passes an
     * empty number.
     */
    public static void uploadAttachments(List<Map<String, Object>> fileInfoList, String appId, DynamicObject dataEntity,
            String attachment, Map<String, DynamicObject> attachMaping, Boolean flag) throws IOException {
        final String billname = dataEntity.getDataEntityType().getName();
        final String pkValue = String.valueOf(dataEntity.getLong("id"));
        for (Map<String, Object> fileInfo : fileInfoList) {
            String url = (String)fileInfo.get("url");
            String name = (String)fileInfo.get("name");
            url = AccessoryToolsUtil.uploadFileItem(appId, billname, pkValue, name, url);
            fileInfo.put("url", url);
            fileInfo.put("creator", UserServiceHelper.getCurrentUserId());
            fileInfo.put("modifytime", new Date().getTime());
        }
        if (flag) {
            Map<String, Map<String, Object>> attachmentMap = buildAttachmentMap(fileInfoList, attachment);
            attachmentMap.forEach((uid, value) -> {
                DynamicObject dynamicObject = attachMaping.get(uid);
                setAttachmentValues(dataEntity, uid, value, (String)value.get("attachmentpanelKey"),
                    dynamicObject != null ? dynamicObject.getString("number") : "");
            });
        }
        AttachmentServiceHelper.upload(billname, pkValue, attachment, fileInfoList);

        // Sign-back user and date are set before the single save, so they persist in the same
        // operation as the new entry rows and panel binding.
        dataEntity.set("yem_signbackerid", YEM.getCurrentUserId());
        dataEntity.set("yem_signbackdate", new Date());
        OperationServiceHelper.executeOperate("save", billname, new DynamicObject[] {dataEntity});
    }

    public static void setAttachmentValues(DynamicObject dataEntity, String uid, Map<String, Object> data,
            String attachmentpanelKey, String AttachmentType) {
        // addNew appends the row to the in-memory entry collection only; nothing is stored until
        // the caller saves the entity.
        DynamicObject attachmentinfo = dataEntity.getDynamicObjectCollection("yem_attachmentinfo_e").addNew();
        String createTimeStr = (String)data.get("createTime");
        // 定义日期时间格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // 使用定义的格式将字符串解析为LocalDateTime对象
        LocalDateTime localDateTime = LocalDateTime.parse(createTimeStr, formatter);
        // Parsing in the same default zone that buildAttachmentMap formatted in gives back the
        // original instant, with milliseconds dropped.
        Date date = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
        String billName = dataEntity.getDataEntityType().getName();
        attachmentinfo.set("yem_attachmentname", data.get("name"));
        // File-service urls are relative and get the server prefix; urls already starting with
        // "http" are kept so they are not prefixed twice.
        if (!isFullUrl((String)data.get("url"))) {
            attachmentinfo.set("yem_atturl", UrlService.getAttachmentFullUrl((String)data.get("url")));
        } else {
            attachmentinfo.set("yem_atturl", data.get("url"));
        }
        attachmentinfo.set("yem_panel", attachmentpanelKey);
        attachmentinfo.set("yem_billno", dataEntity.get("billno"));
        attachmentinfo.set("yem_docid", billName);
        String id = MetadataDao.getIdByNumber(billName, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        String docname = formMeta.getName().getLocaleValue();
        attachmentinfo.set("yem_docname", docname);
        attachmentinfo.set("yem_billid", dataEntity.get("id"));
        attachmentinfo.set("yem_attachedid", uid);
        attachmentinfo.set("yem_uploaddate", date);
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        attachmentinfo.set("yem_attacheduser", currentUserId);
        QFilter qFilter = new QFilter("number", "=", AttachmentType);
        DynamicObject attachmenttype =
            BusinessDataServiceHelper.loadSingle("yem_bd_attachmenttype", qFilter.toArray());
        if (null != attachmenttype) {
            attachmentinfo.set("yem_attachmenttype", attachmenttype);
        } else {
            attachmentinfo.set("yem_attachmenttype", null);
        }
    }

    /**
     *
     * 判断附件的URL是否已是完整地址
     * 
     * @param url
     *            附件的URL
     * @return true 如果URL以 "http" 开头，否则 false
     */
    public static boolean isFullUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }

        return startsWithHttp(url);
    }

    private static boolean startsWithHttp(String url) {
        // 检查 URL 是否以 "http" 开头
        if (url.startsWith("http")) {
            return true;
        }

        return false;
    }

    // 根据URL控制附件预览
    public static void doPreviewByUrl(String url, String fId, IFormView view) {
        // 获取允许访问的地址，并加密校验
        String attachmentFullUrl = getEncreptURL(UrlService.getAttachmentFullUrl(URLEncoder.encode(url)));
        // Only the endpoint name changes, so all signed parameters carry over to the preview
        // address.
        attachmentFullUrl = attachmentFullUrl.replace("download.do", "preview.do");// 下载改为预览
        // Encryption is applied a second time only when the "&kdedcba=" parameter is still missing
        // after the first.
        if (!attachmentFullUrl.contains("&kdedcba=")) {
            attachmentFullUrl = EncreptSessionUtils.encryptSession(attachmentFullUrl);
        }
        // fId is appended after signing, so it is not covered by the encrypted session part.
        attachmentFullUrl = attachmentFullUrl + "&fId=" + fId;

        // The preview address is probed first. An "error" status shows its description and opens
        // nothing; a "success" status swaps in the returned url. Any other body or a parse or cast
        // failure is swallowed, and the probed address itself is opened.
        String resutlt = sendGet(attachmentFullUrl, null);
        try {
            JSONObject resultMap = (JSONObject)JSON.parse(resutlt);
            if (resultMap != null && "error".equals(resultMap.get("status"))) {
                view.showTipNotification(resultMap.get("description").toString());
                return;
            } else if (resultMap != null && "success".equals(resultMap.get("status"))) {
                attachmentFullUrl = resultMap.get("url").toString();
            }
        } catch (Exception e) {
        }
        view.openUrl(attachmentFullUrl);
    }

    /**
     * 获取附件加密后的地址
     *
     * @param url
     *            预览地址
     * @return 加密后地址
     */
    private static String getEncreptURL(String url) {
        return EncreptSessionUtils.encryptSession(url);
    }

    /*
     * 功能：向指定的URL发送GET请求 参数：String url-发送请求的URL 参数：String param-请求URL后面携带的参数 返回：发送GET请求得到的响应结果
     *
     */
    private static String sendGet(String url, String param) {
        // The current request's user agent is forwarded so the probe looks like the user's own
        // client.
        String userAgent = RequestContext.get().getUserAgent();
        // 请求返回结果字符串
        StringBuilder result = new StringBuilder();
        // 拼装URL
        String urlNameString = url;
        // param is appended after "?" only when it has non-blank text; the one caller passes null.
        if (param != null && param.trim().length() > 0) {
            urlNameString = urlNameString + "?" + param;
        }
        // 打开链接
        BufferedReader in = null;
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            URL realUrl = new URL(urlNameString);
            connection = (HttpURLConnection)realUrl.openConnection();
            connection.setRequestMethod("GET");
            // Allows 15 seconds to connect and 60 seconds per read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            // 设置通用请求属性
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", userAgent);
            connection.connect();
            // 判断请求是否成功
            if (connection.getResponseCode() == 200) {
                // 获取输入流
                is = connection.getInputStream();
                // 通过输入流获取浏览器响应的信息
                in = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = in.readLine()) != null) {
                    result.append(line);
                }
                return result.toString();
            }
        } catch (IOException e) {
            // I/O failures reach the caller as a KDBizException carrying only the message.
            throw new KDBizException(e.getMessage());
        } finally {
            // The reader, the raw stream and the connection are each released on every path,
            // success or exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result.toString();
    }

    /**
     * 通过地址下载文件并上传至附件服务
     * 
     * @param downloadUrl
     * @return
     * @throws IOException
     */
    public String downloadFile2FileItem(String appId, String formId, String pkId, String fileName, String downloadUrl)
        throws IOException {
        // FileUtil must be called before this method so that realePath is set. The local file
        // written by downloadFile is then read and uploaded to the attachment service.
        try (InputStream in = new FileInputStream(downloadFile(fileName, downloadUrl))) {
            // try-with-resources closes only the stream after uploading; the downloaded local file
            // stays on disk.
            return AccessoryToolsUtil.uploadFileItem(appId, formId, pkId, fileName, in);
        }
    }

    /**
     * 通过地址下载文件并创建一个新的本地文件
     * 
     * @param downloadUrl
     * @return 文件路径
     * @throws IOException
     */
    public String downloadFile(String downloadUrl) throws IOException {
        String fileName = FilenameUtils.getName(downloadUrl);

        return downloadFile(fileName, downloadUrl);
    }

    /**
     * 通过地址下载文件并创建一个新的本地文件
     * 
     * @param fileName
     *            新的本地文件名
     * @param downloadUrl
     * @return 文件路径
     * @throws IOException
     */
    public String downloadFile(String fileName, String downloadUrl) throws IOException {
        // newFile applies symbol replacement and the directory-containment check before anything
        // is downloaded.
        return AccessoryToolsUtil.downloadFile(newFile(fileName), downloadUrl);
    }

    /**
     * 通过地址下载文件并创建一个新的本地文件
     *
     * @param file
     * @param downloadUrl
     * @return 文件路径
     * @throws IOException
     */
    public static String downloadFile(File file, String downloadUrl) throws IOException {
        // 1.构造URL
        URL url = new URL(downloadUrl);
        // 2.打开url连接
        URLConnection urlConnection = url.openConnection();
        // 将URLConnection强转为HttpURLConnection
        HttpURLConnection httpURLConnection = (HttpURLConnection)urlConnection;
        // Five-second connect timeout.
        httpURLConnection.setConnectTimeout(5 * 1000);
        // 设置允许输出
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
        httpURLConnection.setRequestProperty("Charset", "UTF-8");
        // 连接
        httpURLConnection.connect();
        // The length is -1 when the server sends none, and integer division prints it as 0K. A
        // 2,500,000-byte file prints as 2441K.
        int fileLength = httpURLConnection.getContentLength();
        // 打印文件大小
        System.out.println("您要下载的文件大小为:" + fileLength / 1024 + "K");
        // 创建文件夹和文件
        AccessoryToolsUtil.createNewFile(file);
        // 3.获取url返回的数据
        InputStream inputStream = httpURLConnection.getInputStream();
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        //使用字节数据流把各序列字节文件保存
        //当读取到的内容长度不为-1时一直循环读取
        BufferedInputStream bin = new BufferedInputStream(inputStream);
        /*
         * read只读取完流里面数据，后续无数据返回-1，否则一直读取读取数据是一次把一部分数据 读取到bin中，bin中最大只读取1024字节数
         */
        int size = 0;
        byte[] buf = new byte[1024];
        // Copies in 1024-byte chunks and writes only size bytes each pass, because the last read
        // is usually partial.
        while ((size = bin.read(buf)) != -1) {
            //write方法一直写入到文件中直到读取不到数据
            fileOutputStream.write(buf, 0, size);
        }
        //关闭流
        bin.close();
        fileOutputStream.close();
        return file.getPath();
    }

    // 初始化目录构造器
    public void FileUtil(String formId) {
        // 月份生成目录
        // 目录生成
        String uuid = createUUID();
        if (isLinux) {// 如果是Linux环境
            realePath = String.format("/kingdee/yem/files/%s/%s/%s/", monthStr, formId, uuid);
        } else {
            realePath = String.format("C:/kingdee/yem/files/%s/%s/%s/", monthStr, formId, uuid);
        }
    }

    private static boolean isOSLinux() {
        Properties prop = System.getProperties();

        String os = prop.getProperty("os.name");
        // os.name is lower-cased and searched for "linux"; a missing property counts as not Linux
        // and selects the C: path.
        if (null != os && os.toLowerCase().indexOf("linux") > -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 返回文件对象
     * 
     * @param fileName
     * @return
     */
    public File newFile(String fileName) {
        // Both paths are made absolute and normalized before comparing. With base ".../u/", the
        // name "../../a" normalizes outside u and is rejected. Path.startsWith compares whole
        // segments, so a sibling "u2" would not pass as inside "u".
        File file = new File(realePath + replaceSpeSymbol(fileName));
        Path basePath = Paths.get(realePath == null ? "" : realePath).toAbsolutePath().normalize();
        Path filePath = file.toPath().toAbsolutePath().normalize();
        if (!filePath.startsWith(basePath)) {
            throw new IllegalArgumentException("文件名不合法：" + fileName);
        }
        return file;
    }

    /**
     * 将文件名里面的特殊字符(%、=、+、&)全部转换成_
     * 
     * @param text
     * @return
     */
    public static String replaceSpeSymbol(String text) {
        // Each symbol is replaced in array order; a null text throws NullPointerException at
        // contains.
        for (int i = 0; i < SPECIAL_SYMBOLS.length; i++) {
            if (text.contains(SPECIAL_SYMBOLS[i])) {
                text = text.replace(SPECIAL_SYMBOLS[i], "_");
            }
        }
        return text;
    }

    /**
     * 获取月份的字符串yyyyMM
     * 
     * @return
     */
    public static String getMonthStr() {
        // A new formatter per call, using the JVM default zone.
        return new SimpleDateFormat("yyyyMM").format(new Date());
    }

    /**
     * 创建一个新文件
     * 
     * @param fileName
     * @return
     * @throws IOException
     */
    public File createNewFile(String fileName) throws IOException {
        // Goes through newFile, so the name is sanitized and containment-checked before the file
        // is created.
        File file = newFile(fileName);
        createNewFile(file);
        return file;
    }

    /**
     * 调用 {@link File#createNewFile()} 之前创建文件夹
     * 
     * @param file
     * @return
     * @throws IOException
     */
    public static boolean createNewFile(File file) throws IOException {
        File fileParent = file.getParentFile();
        // If the directories cannot be made, file.createNewFile below throws IOException.
        if (!fileParent.exists()) {
            fileParent.mkdirs();
        }
        boolean created = file.createNewFile();
        // 权限处理
        if (isLinux) {
            file.setExecutable(true);
            file.setReadable(true);
            file.setWritable(true);
        }
        return created;
    }

    /**
     * 生成32位的UUID
     * 
     * @return
     */
    public static String createUUID() {
        // A 36-character UUID minus its 4 hyphens leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 获取单据的附件控件清单
     *
     * @param formName
     * @return
     */
    public static Map<String, String> getAttachControl(String formName) {
        // The form name is resolved to its entity type, then to runtime form metadata. The result
        // maps the key of each attachment panel among the form's items to the String.valueOf of
        // its name.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formName);
        FormMetadata taskMeta = (FormMetadata)MetadataDao.readRuntimeMeta(
            MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> items = taskMeta.getItems();
        final Map<String, String> attachmentPanelAp = new HashMap<>();
        items.forEach(item -> {
            if (item instanceof AttachmentPanelAp) {
                AttachmentPanelAp attachmentPanel = (AttachmentPanelAp)item;
                attachmentPanelAp.put(attachmentPanel.getKey(), String.valueOf(attachmentPanel.getName()));
            }
        });
        return attachmentPanelAp;
    }

}
