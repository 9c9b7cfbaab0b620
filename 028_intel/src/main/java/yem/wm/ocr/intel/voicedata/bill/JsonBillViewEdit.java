/*
 * Shows a JSON text field of the bill as a pretty-printed source view and as a tree of key, value
 * and type rows, and turns a PDF attached to the bill into one PNG attachment per page. On bind,
 * and again whenever yem_json_tag changes, initData refreshes the code editor through getPrettyTag
 * and rebuilds the tree entry through the recursive createTreeRow, which passes an EntryIndex down
 * the nesting levels to decide where each row goes. The pdfsplitpic operation first saves the
 * bill, then clears the picture panel and streams the chosen attachment from the file service into
 * splitPdf2Images. Each rendered page is uploaded and then recorded in that panel by
 * saveAttachment.
 */
package yem.wm.ocr.intel.voicedata.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

/**
 * The framework drives this plugin through afterBindData, propertyChanged and afterDoOperation;
 * the two public static split methods need no form and can be called on their own.
 */
public class JsonBillViewEdit extends AbstractFormPlugin{

    public JsonBillViewEdit(){

    }

    /**
     * Passes false so that clearing and refilling the tree rows while the bill loads does not
     * leave it marked as modified.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initData(false);
    }

    /**
     * Rebuilds both views from the current yem_json_tag. Text that is not a JSON object, such as a
     * top-level array, plain text or null, makes the parse or createTreeRow throw, and the catch
     * then shows the whole pretty text in a single row keyed json instead of a tree.
     */
    private void initData(boolean dataChanged){
        IFormView view=this.getView();
        IDataModel model=this.getModel();
        String yem_json_tag=(String) model.getValue("yem_json_tag");
        String prettyTag=this.getPrettyTag(yem_json_tag);
        CodeEdit source=view.getControl("yem_sourceedit");
        source.setText(prettyTag);
        // Old rows are removed first, so repeated calls replace the tree rather than appending to
        // it.
        model.deleteEntryData("yem_treeentryentity");
        try{
            // Parsed without Feature.OrderedField, unlike getPrettyTag, so row order follows the
            // parsed object's iteration order and may differ from the source view.
            JSONObject rootJson=JSON.parseObject(yem_json_tag);
            // The root marker has level 0 and index -1 because no parent row exists; level 0 makes
            // every top-level key append a new row.
            this.createTreeRow(rootJson,new EntryIndex(0,-1,-1));
        }catch(Exception ignore){
            int rowIndex=model.createNewEntryRow("yem_treeentryentity");
            model.setValue("yem_fieldkey","json",rowIndex);
            model.setValue("yem_fieldvalue_tag",prettyTag,rowIndex);
        }
        model.setDataChanged(dataChanged);
        TreeEntryGrid treeGrid=this.getControl("yem_treeentryentity");
        treeGrid.setCollapse(false);//展开树的主节点
    }

    /**
     * Position state for one nesting level of createTreeRow, created fresh for each level.
     */
    static class EntryIndex{
        int level;//层级index，根节点为0，子节点加1，孙子加2
        int currIndex;//当前节点在分录中的index
        /**
         * The parent row handed in when the level starts; unlike currIndex it is never reassigned,
         * so the scalar keys of the level are inserted at it.
         */
        int insertIndex;

        public EntryIndex(int level,int currIndex,int insertIndex){
            this.level=level;
            this.currIndex=currIndex;
            this.insertIndex=insertIndex;
        }
    }

    //递归创建json树节点
    private void createTreeRow(JSONObject jsonObject,EntryIndex entryIndex){
        // Writes one row per key of jsonObject. Objects and arrays get key and type, then recurse
        // one level down with their own row as both indexes; scalars get key, value and type.
        // Example: for {"a":1,"b":{"c":2}} at level 0, a and b are appended as new rows, b gets
        // type JSONObject, and c is inserted at b's row with value 2 and type Integer.
        IDataModel model=this.getModel();
        for(Map.Entry<String,Object> entry:jsonObject.entrySet()){
            String fieldKey=entry.getKey();
            Object fieldValue=entry.getValue();
            if(fieldValue instanceof JSONObject){
                JSONObject subJson=(JSONObject)fieldValue;
                if(entryIndex.level==0){//根节点，当前树级别为0
                    entryIndex.currIndex=model.createNewEntryRow("yem_treeentryentity");//最后都加到根节点下面
                }else{
                    // At deeper levels a nested object is inserted at currIndex, which after the
                    // first nested sibling points to that sibling's row rather than to the parent.
                    entryIndex.currIndex=model.insertEntryRow("yem_treeentryentity",entryIndex.currIndex);//插入当前节点之后创建行
                }
                model.setValue("yem_fieldkey",fieldKey,entryIndex.currIndex);
                model.setValue("yem_valuetype",fieldValue.getClass().getSimpleName(),entryIndex.currIndex);
                // A fresh EntryIndex keeps the child level's changes to currIndex from leaking
                // back into this level.
                this.createTreeRow(subJson,new EntryIndex(entryIndex.level+1,entryIndex.currIndex,entryIndex.currIndex));
            }else if(fieldValue instanceof JSONArray){
                JSONArray subJsonArray=(JSONArray)fieldValue;
                if(entryIndex.level==0){//根节点，当前树级别为0
                    entryIndex.currIndex=model.createNewEntryRow("yem_treeentryentity");//最后都加到根节点下面
                }else{
                    entryIndex.currIndex=model.insertEntryRow("yem_treeentryentity",entryIndex.currIndex);//插入当前节点之后创建行
                }
                model.setValue("yem_fieldkey",fieldKey,entryIndex.currIndex);
                model.setValue("yem_valuetype",fieldValue.getClass().getSimpleName(),entryIndex.currIndex);
                // An array adds its own row. Only element 0 is expanded into child rows, and only
                // when it is a JSON object.
                if(!subJsonArray.isEmpty()&&subJsonArray.get(0) instanceof JSONObject){
                    //目前只取数组的第一个json对象
                    JSONObject subJsonObj=subJsonArray.getJSONObject(0);
                    this.createTreeRow(subJsonObj,new EntryIndex(entryIndex.level+1,entryIndex.currIndex,entryIndex.currIndex));
                }
            }else{
                if(entryIndex.level==0){//根节点，当前树级别为0
                    entryIndex.currIndex=model.createNewEntryRow("yem_treeentryentity");//最后都加到根节点下面
                }else{
                    // Scalars use insertIndex, the fixed parent row of this level, rather than
                    // currIndex.
                    entryIndex.currIndex=model.insertEntryRow("yem_treeentryentity",entryIndex.insertIndex);//插入当前节点之后创建行
                }
                model.setValue("yem_fieldkey",fieldKey,entryIndex.currIndex);
                // Value and text fields are set only for non-null values; a JSON null leaves them
                // empty and only records the type.
                if(fieldValue!=null){
                    model.setValue("yem_fieldvalue",fieldValue,entryIndex.currIndex);
                    model.setValue("yem_fieldvalue_tag",fieldValue,entryIndex.currIndex);
                    model.setValue("yem_valuetype",fieldValue.getClass().getSimpleName(),entryIndex.currIndex);
                }else{
                    model.setValue("yem_valuetype","null",entryIndex.currIndex);//值为空时类型记为null
                }
            }
        }
    }

    /**
     * Only a change to yem_json_tag is handled; it rebuilds both views with dataChanged true so
     * the edit still counts as a change to the bill.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key=e.getProperty().getName();
        switch(key){
            case "yem_json_tag":
                this.initData(true);
                break;
            default:
        }
    }

    /**
     * Runs the PDF split only after the pdfsplitpic operation has finished; other operation keys
     * do nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key=e.getOperateKey();
        switch (key){
            case "pdfsplitpic":{
                this.pdfSplit2Pic();
                break;
            }
            default:
        }
    }

    /**
     * The save runs first so the bill has a primary key and its attachments are stored, since both
     * the query and the delete filter bos_attachment by FInterID equal to that key as text. A
     * failed save stops here and shows the save message.
     */
    private void pdfSplit2Pic(){
        IDataModel model=this.getModel();
        IFormView view=this.getView();
        OperationResult opRet=view.invokeOperation("save", YEM.getOptionNoMsg());
        if(opRet.isSuccess()){
            DynamicObject billObj=model.getDataEntity(true);
            Object billId=billObj.getPkValue();
            String attachmentFields= DynamicObjectUtil.getSelectfieldsFast("bos_attachment");
            QFilter idFilter=new QFilter("FInterID","=",String.valueOf(billId));
            QFilter billTypeFilter=new QFilter("fbilltype","=","yem_jsonbillview");
            QFilter panelFilter=new QFilter("fattachmentpanel","=","yem_picattachmentpanel");
            // The attachment list is loaded from the other panels of this bill before the delete. The
            // delete below removes only rows in the picture panel.
            DynamicObject[] attachments= BusinessDataServiceHelper.load("bos_attachment",attachmentFields,new QFilter[]{idFilter,billTypeFilter,new QFilter("fattachmentpanel","!=","yem_picattachmentpanel")});
            // Generated page images in the picture panel are deleted before new ones are made, so
            // rerunning the operation replaces them instead of piling them up.
            DeleteServiceHelper.delete("bos_attachment",new QFilter[]{idFilter,billTypeFilter,panelFilter});//删除此附件面板下的所有附件
            // The first PDF attachment found is converted, since splitPdf2Images parses it with
            // PDFBox. When none is marked as a PDF, the first attachment is tried.
            DynamicObject attachment=attachments.length!=0?attachments[0]:null;
            for(DynamicObject item:attachments){
                if("pdf".equalsIgnoreCase(item.getString("fextname"))){
                    attachment=item;
                    break;
                }
            }
            if(attachment!=null){
                String fileId= attachment.getString("ffileid");
                try{
                    FileService fileService=FileServiceFactory.getAttachmentFileService();//文件服务
                    InputStream inputStream=fileService.getInputStream(fileId);
                    // The panel key passed here becomes fattachmentpanel of each new row in
                    // saveAttachment, which is what lets the panel filter above match those rows
                    // on the next run.
                    JsonBillViewEdit.splitPdf2Images("yem_jsonbillview",billId,"yem_picattachmentpanel",inputStream);//按页拆分为图片
                }catch (IOException ioEx){
                    view.showMessage("附件转换失败，原因："+ YEM.exceptionToStr(ioEx));
                }
                view.invokeOperation("refresh");//刷新附件面板
            }else{
                view.showMessage("未查询到附件。");
            }
        }else{
            view.showMessage("自动保存失败，原因："+YEM.getOpMsg(opRet));
        }
    }

    /**
     * Renders each page at 300 DPI into an in-memory PNG, uploads it and records it with
     * saveAttachment before moving on, so a failure partway leaves the earlier pages saved. Page
     * index i is 0-based while the name is 1-based: i=0 gives page_1.png stored at /page_1.png. An
     * A4 page at 300 DPI is about 2480 by 3508 pixels.
     */
    public static void splitPdf2Images(String billKey,Object billId,String attachmentFieldName,InputStream inputStream) throws IOException{
        try(PDDocument document= PDDocument.load(inputStream)){
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                BufferedImage bufferedImage = renderer.renderImageWithDPI(i, 300);
                String fileName=String.format("page_%s.png", i+1);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(bufferedImage,"png", baos);
                InputStream iStream = new ByteArrayInputStream(baos.toByteArray());
                // For a ByteArrayInputStream that has not been read, available returns the whole
                // buffer length, so this is the PNG size in bytes.
                int fileLength=iStream.available();
                String filePath = "/"+fileName;
                FileService fileService=FileServiceFactory.getAttachmentFileService();
                FileItem fileItem = new FileItem(fileName, filePath, iStream);
                //同名文件已存在时创建新文件，保证每页得到不同的fileid
                fileItem.setCreateNewFileWhenExists(true);
                String fileId=fileService.upload(fileItem);
                JsonBillViewEdit.saveAttachment(billKey,billId,attachmentFieldName,fileName,fileId,fileLength);
            }
        }
    }

    /**
     * Same flow as splitPdf2Images, but each page is copied into its own one-page PDF named
     * page_N.pdf instead of being rendered to an image.
     */
    public static void splitPdf2Pages(String billKey,Object billId,String attachmentFieldName,InputStream inputStream) throws IOException {
        try(PDDocument document= PDDocument.load(inputStream)){
            int numberOfPages = document.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                // 创建只包含当前页的新 PDDocument
                PDDocument singlePageDocument = new PDDocument();
                // The page object comes from the source document, so the source must stay open
                // until the single-page copy is saved; the outer try closes it only after the
                // loop.
                singlePageDocument.addPage(document.getPage(i));
                String fileName=String.format("page_%s.pdf", i+1);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                singlePageDocument.save(baos);
                InputStream iStream = new ByteArrayInputStream(baos.toByteArray());

                int fileLength=iStream.available();
                String filePath = "/"+fileName;
                FileService fileService=FileServiceFactory.getAttachmentFileService();
                FileItem fileItem = new FileItem(fileName, filePath, iStream);
                //同名文件已存在时创建新文件，保证每页得到不同的fileid
                fileItem.setCreateNewFileWhenExists(true);
                String fileId=fileService.upload(fileItem);
                JsonBillViewEdit.saveAttachment(billKey,billId,attachmentFieldName,fileName,fileId,fileLength);
                // 关闭当前页的文档
                singlePageDocument.close();
            }
        }
    }

    /**
     * Creates and saves one bos_attachment row that links an uploaded file to the bill given by
     * billKey and billId, in the panel attachmentFieldName. The id from genLongId also builds the
     * number: id 123 gives rc-upload-123.
     */
    private static void saveAttachment(String billKey, Object billId,String attachmentFieldName, String fileName,String fileId,int fileLength) throws UnsupportedEncodingException {
        DynamicObject attachment=BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        Date currDate=new Date();
        long attachmentEntryId= ORM.create().genLongId("bos_attachment");
        fileName=  URLDecoder.decode(fileName, "utf-8");
        // The extension is the text after the last dot: page_1.png gives png. A name with no dot
        // gives lastIndexOf -1, so the whole name becomes the extension.
        String extName =fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
        attachment.set("id", attachmentEntryId);
        attachment.set("FNUMBER","rc-upload-"+attachmentEntryId);
        attachment.set("FBillType",billKey);
        attachment.set("FInterID",billId);
        attachment.set("FModifyTime",currDate);
        attachment.set("fcreatetime",currDate);
        attachment.set("FaliasFileName",fileName);
        attachment.set("FAttachmentName",fileName);
        attachment.set("FExtName", extName);
        // Size in bytes as measured by the caller before upload.
        attachment.set("FATTACHMENTSIZE",fileLength);
        attachment.set("FCREATEMEN", RequestContext.get().getCurrUserId());
        attachment.set("fattachmentpanel",attachmentFieldName);//附件面板
        attachment.set("fdescription","");//描述
        attachment.set("FFileId",fileId);
        SaveServiceHelper.save(new DynamicObject[]{attachment});
    }












    /**
     * Builds the source editor text. Text starting with { is parsed into a LinkedHashMap with
     * OrderedField, so keys print in source order; text starting with [ is parsed as an array.
     * Anything else, including text with leading whitespace or invalid JSON, is shown as trimmed
     * plain text through toText.
     */
    private String getPrettyTag(String jsonText){
        Object obj=null;
        try{
            if(jsonText!=null){
                if(jsonText.startsWith("{")){
                    obj=JSONObject.parseObject(jsonText,LinkedHashMap.class,Feature.OrderedField);
                }else if(jsonText.startsWith("[")){
                    obj=JSONObject.parseArray(jsonText);
                }
            }
        }catch(Exception ignore){
            //不是合法json时按普通文本显示
        }
        String str=null;
        if(obj!=null){
            // WriteMapNullValue keeps keys whose value is null, which the serializer would
            // otherwise drop from the output.
            str= JSON.toJSONString(obj, SerializerFeature.PrettyFormat,SerializerFeature.WriteMapNullValue);
        }else{
            str=this.toText(jsonText);
        }
        return this.subStringAndConcatTip(str);
    }

    /**
     * Caps the text at 100*1024 = 102400 characters. A 150000-character string keeps its first
     * 102400 characters, followed by four line breaks and a notice that the rest was cut; shorter
     * text is returned unchanged.
     */
    private String subStringAndConcatTip(String param){
        if(YEM.isNotEmpty(param)&&param.length()>100*1024){
            param=param.substring(0,100*1024);//最多100K
            StringBuilder sb=new StringBuilder();
            sb.append(param).append("\n\n\n\n请注意：因内容太长，后续部分被自动截断，请联系管理员去后台查看...");
            return sb.toString();
        }
        return param;
    }

    /**
     * Turns a value into display text. A BigDecimal is written without exponent notation, so 1E+3
     * gives 1000; anything else is trimmed; null or blank input becomes null.
     */
    private String toText(Object o) {
        if (o == null) {
            return null;
        }else if (o instanceof BigDecimal) {
            return ((BigDecimal) o).toPlainString();
        }else{
            String text = o.toString();
            if (text == null) {
                return null;
            }
            text = text.trim();
            return (text.length() == 0)?null:text;
        }
    }

}
