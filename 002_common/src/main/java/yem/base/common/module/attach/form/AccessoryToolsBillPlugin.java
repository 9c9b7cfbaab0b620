/*
 * Keeps the entry yem_attachmentinfo_e in step with the files held by a bill's attachment panels,
 * whose keys come from AccessoryToolsUtil.getAttachControl for the form's entity name. After an
 * upload, save or submit, attachmentForm builds a uid-keyed map of panel files and updates or
 * appends matching entry rows. After a remove, removeAttachmentContext deletes rows whose uid no
 * panel still holds. Outside ADDNEW status both paths run the save operation so the entry is
 * stored at once, and beforeAttachmentRemove blocks removing another user's file.
 */
package yem.base.common.module.attach.form;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import yem.base.common.module.attach.util.AccessoryToolsUtil;
import yem.base.common.utils.YEM;

public class AccessoryToolsBillPlugin extends AbstractBillPlugIn implements UploadListener, BeforeAttachmentRemoveListener {



    /**
     * Registers this plugin as upload and before-remove listener on each panel configured for this
     * entity; an empty config registers nothing.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String formName = getView().getModel().getDataEntity(true).getDynamicObjectType().getName();
        Set<String> attachmentkey = AccessoryToolsUtil.getAttachControl(formName).keySet();
        if (YEM.isEmpty(attachmentkey))
            return;
        for (String attachment : attachmentkey) {
            AttachmentPanel attachmentPanel = getView().getControl(attachment);
            if (null == attachmentPanel) {
                return;
            }
            attachmentPanel.addUploadListener(this);
            attachmentPanel.addBeforeRemoveListener(this);
        }
    }

    /**
     * After save or submit the entry is resynced, then every row's yem_billid is set to the bill's
     * id so all rows carry the id the bill holds after the operation.
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "submit":
            case "save":
                String formName = getView().getModel().getDataEntity(true).getDynamicObjectType().getName();
                Set<String> attachmentkey = AccessoryToolsUtil.getAttachControl(formName).keySet();
                attachmentForm("yem_attachmentinfo_e", attachmentkey);
                DynamicObjectCollection attachmentinfo_e = getView().getModel().getDataEntity(true).getDynamicObjectCollection("yem_attachmentinfo_e");
                for (int i = 0; i < attachmentinfo_e.size(); i++) {
                    model.setValue("yem_billid", model.getValue("id"), i);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each upload resyncs the entry from all configured panels, not only from the uploaded
        // file.
        UploadListener.super.afterUpload(evt);
        String formName = getView().getModel().getDataEntity(true).getDynamicObjectType().getName();
        Set<String> attachmentkey = AccessoryToolsUtil.getAttachControl(formName).keySet();
        attachmentForm("yem_attachmentinfo_e", attachmentkey);
    }

    @Override
    public void beforeAttachmentRemove(BeforeAttachmentRemoveEvent e) {
        FormShowParameter showParameter = getView().getFormShowParameter();
        String status = showParameter.getStatus().toString();
        // Outside ADDNEW only the uploader may remove a file: the row's creator name must equal
        // the current user's name, otherwise removal is cancelled with a message.
        if (!status.equals("ADDNEW")){
            //如果不是新建状态判断单据附件是否能删除，需要当前登录用户和上传用户相同才能删除
            long userId = UserServiceHelper.getCurrentUserId();
            // The current user's record is loaded once; only its name field takes part in the
            // comparison.
            DynamicObject bos_user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
            Map<String, Object> map = e.getAttachemnt();
            AttachmentPanel attachmentPanel = (AttachmentPanel) e.getSource();
            String uid = (String) map.get("uid");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            // Only the panel row whose uid equals the uid being removed is checked; rows with no
            // uid are skipped.
            for (Map<String, Object> data : attachmentData) {
                String uidAttachment = (String) data.get("uid");
                if (StringUtils.isEmpty(uidAttachment))
                    continue;
                if (!uidAttachment.equals(uid))
                    continue;
                // The creator's display name must match the current user's name exactly.
                Object creator = data.get("creator");
                String userName = bos_user.getString("name");
                // creator may arrive as a locale map, in which case any locale value equal to the
                // user's name matches; any other value is compared by its string form, so a null
                // creator becomes "null".
                boolean sameUser = creator instanceof Map
                        ? ((Map<?, ?>) creator).containsValue(userName)
                        : String.valueOf(creator).equals(userName);
                if (!sameUser){
                    e.setMsg("不能删除别人上传的附件!!!");
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        String formName = getView().getModel().getDataEntity(true).getDynamicObjectType().getName();
        Map<String, String> attachControl = AccessoryToolsUtil.getAttachControl(formName);
        Set<String> attachControlkey = attachControl.keySet();
        removeAttachmentContext(attachControlkey, formName);
    }

    /**
     * 附件数据存储逻辑
     *
     * @param yemAttachmentdetail 表单附件信息所在的单据体实体
     */
    private void attachmentForm(String yemAttachmentdetail, Set<String> attachmentkey) {
        // 获取表单中所有的附件控件
        Map<String, Map<String, Object>> attachmentMap = buildAttachmentMap(attachmentkey);
        // 从附件信息f7单据体中获取当前已存在的记录
        DynamicObjectCollection attachmentDetail = getView().getModel().getDataEntity(true).getDynamicObjectCollection(yemAttachmentdetail);
        //获取表单的number
        String formName = getView().getModel().getDataEntity(true).getDynamicObjectType().getName();
        // 将当前表单中已存在的附件信息与单据体中已存在的进行关联操作
        Set<String> existingUids = attachmentDetail.stream()
                .map(detail -> detail.getString("yem_attachedid"))
                .collect(Collectors.toSet());
        // A uid already in yem_attachedid rewrites that row and keeps its uploader; an unknown uid
        // appends a row stamped with the current user.
        attachmentMap.forEach((uid, value) -> {
            if (existingUids.contains(uid)) {
                updateExistingAttachment(attachmentDetail, uid, value, (String) value.get("attachmentpanelKey"));
            } else {
                createNewAttachment(yemAttachmentdetail, uid, value, (String) value.get("attachmentpanelKey"));
            }
            // Outside ADDNEW the bill is saved after each file is written, through the save
            // operation on the current data entity.
            FormShowParameter showParameter = getView().getFormShowParameter();
            if (!showParameter.getStatus().equals(OperationStatus.ADDNEW)) {
                // 保存单据
                OperationServiceHelper.executeOperate("save", formName, new DynamicObject[]{getView().getModel().getDataEntity(true)}, OperateOption.create());
            }
        });
    }

    /**
     * 更新附件数据在附件信息单据体中的记录逻辑
     *
     * @param rows             附件信息单据体所有记录
     * @param uid              附件uid 表示表单中每个附件的唯一性
     * @param attachmentpanelKey 附件控件所在的表单上的key
     */
    private void updateExistingAttachment(DynamicObjectCollection rows, String uid, Map<String, Object> data, String attachmentpanelKey) {
        // The first row whose yem_attachedid equals uid is rewritten with flag 0, so
        // yem_attacheduser keeps its value.
        for (DynamicObject row : rows) {
            if (uid.equals(row.getString("yem_attachedid"))) {
                int rowIndex = rows.indexOf(row);
                setAttachmentValues(this, rowIndex, uid, data, attachmentpanelKey, 0L);
                break;
            }
        }
    }

    /**
     * 新增附件数据在附件信息单据体中的记录逻辑
     *
     * @param entryKey         表单附件信息所在的单据体实体
     * @param uid              附件uid 表示表单中每个附件的唯一性
     * @param attachmentpanelKey 附件控件所在的表单上的key
     */
    private void createNewAttachment(String entryKey, String uid, Map<String, Object> data, String attachmentpanelKey) {
        // The row index from createNewEntryRow is filled with flag 1, which records the current
        // user as uploader.
        int newRow = getView().getModel().createNewEntryRow(entryKey);
        setAttachmentValues(this, newRow, uid, data, attachmentpanelKey, 1L);
    }

    /**
     * 数据构建逻辑
     *
     * @param row  分录行
     * @param uid  附属id
     * @param data 所有附件数据
     */
    private static void setAttachmentValues(AbstractBillPlugIn form, int row, String uid, Map<String, Object> data, String attachmentpanelKey, Long newRowFlag) {
        // All fields are written through the given plugin's view model at the given row.
        DynamicObject dataEntity = form.getView().getModel().getDataEntity(true);
        String billName = dataEntity.getDataEntityType().getName();
        // modeltype comes from the bos_entityobject record numbered with the entity name; base
        // data supply number, bills supply billno, and any other model type leaves yem_billno
        // empty.
        String modeltype = BusinessDataServiceHelper.loadSingle("bos_entityobject", new QFilter("number", "=", billName).toArray()).getString("modeltype");
        String billno = "";
        //区分基础资料和单据
        if (modeltype.equals("BaseFormModel")) {
            billno = (String) form.getView().getModel().getValue("number");
        } else if (modeltype.equals("BillFormModel")) {
            billno = (String) form.getView().getModel().getValue("billno");
        }
        // createTime is the string built in buildAttachmentMap; parsing it in the system zone
        // gives a Date in whole seconds, as its milliseconds were dropped when it was formatted.
        String str = (String) data.get("createTime");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime = LocalDateTime.parse(str, formatter);
        // 转换为 Date 对象
        Date date = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
        form.getView().getModel().setValue("yem_attachmentname", data.get("name"), row);
        form.getView().getModel().setValue("yem_atturl", data.get("url"), row);
        form.getView().getModel().setValue("yem_panel", attachmentpanelKey, row);
        form.getView().getModel().setValue("yem_billno", billno, row);
        form.getView().getModel().setValue("yem_docid", billName, row);
        // yem_docname takes the localized name from the form's runtime metadata, looked up by the
        // entity number.
        String id = MetadataDao.getIdByNumber(billName, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        String docname = formMeta.getName().getLocaleValue();
        form.getView().getModel().setValue("yem_docname", docname, row);
        form.getView().getModel().setValue("yem_billid", form.getView().getModel().getValue("id"), row);
        form.getView().getModel().setValue("yem_attachedid", uid, row);
        form.getView().getModel().setValue("yem_uploaddate", date, row);
        // Flag 1 marks a new row; any other value leaves the uploader untouched.
        if (newRowFlag == 1) {
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            form.getView().getModel().setValue("yem_attacheduser", currentUserId, row);
        } else if (newRowFlag == 0) {
            // 不给附件创建人赋值，直接覆盖
        }
    }

    /**
     * 构建附件数据映射
     *
     * @param attachmentkey 附件控件的key
     * @return Map<String, Map < String, Object>>
     */
    private Map<String, Map<String, Object>> buildAttachmentMap(Set<String> attachmentkey) {
        // 存放单据中的所有attachmentpanel控件 及其中包含的附件信息
        Map<String, Map<String, Object>> attachmentMap = new HashMap<>();
        // Files are keyed by uid across all panels, so a uid found in two panels keeps only the
        // data from the panel visited last.
        for (String attachmentpanelKey : attachmentkey) {
            //附件控件
            AttachmentPanel attachmentPanel = this.getView().getControl(attachmentpanelKey);
            //获取控件内的所有附件数据
            List<Map<String, Object>> attachmentDatas = attachmentPanel.getAttachmentData();
            for (Map<String, Object> attachmentData : attachmentDatas) {
                String uid = (String) attachmentData.get("uid");
                String name = (String) attachmentData.get("name");
                String url = (String) attachmentData.get("url");
                // createdate must be present as a Long millisecond value; it is formatted as
                // yyyy-MM-dd HH:mm:ss in the system zone.
                Long createTime = (Long) attachmentData.get("createdate");
                String formattedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(createTime));
                Map<String, Object> creator = (Map<String, Object>) attachmentData.get("creator");
                // Only the zh_CN value of the creator map is kept.
                String creatorName = creator != null ? (String) creator.get("zh_CN") : null;
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("name", name);
                dataMap.put("url", url);
                dataMap.put("createTime", formattedTime);
                dataMap.put("creator", creatorName);
                dataMap.put("attachmentpanelKey", attachmentpanelKey);
                attachmentMap.put(uid, dataMap);
            }
        }
        return attachmentMap;
    }

    /**
     * 删除附件数据在附件信息单据体中的记录逻辑
     */
    private void removeAttachmentContext(Set<String> attachmentpanelKey, String formName) {
        // 获取所有控件的附件数据信息
        // 存放所有控件附件的附件id信息
        Set<String> uidSet = new HashSet<>();
        // 遍历本单据所有的附件控件
        for (String attachmentpanel : attachmentpanelKey) {
            // 获取当前附件控件的所有附件数据
            AttachmentPanel attachment = getView().getControl(attachmentpanel);
            // The set collects every uid still shown in any configured panel.
            List<Map<String, Object>> attachmentDatas = attachment.getAttachmentData();
            for (Map<String, Object> attachmentData : attachmentDatas) {
                uidSet.add((String) attachmentData.get("uid"));
            }
        }
        // 从附件信息f7单据体中获取当前已存在的记录，以便进行数据校验以及后期删除多余的数据
        DynamicObjectCollection attachmentDetail = getView().getModel().getDataEntity(true).getDynamicObjectCollection("yem_attachmentinfo_e");
        // 存放需要删除的行
        List<Integer> toDelete = new ArrayList<>();
        // 找到并确定需要删除的行数
        for (int i = 0; i < attachmentDetail.size(); i++) {
            // Indexes are gathered in ascending order before any deletion, so all refer to the
            // entry as it stood and go to one deleteEntryRows call.
            DynamicObject attachment = attachmentDetail.get(i);
            if (!uidSet.contains(attachment.getString("yem_attachedid"))) {
                toDelete.add(i);
            }
        }
        if (!toDelete.isEmpty()) {
            // 转为到数组
            int[] array = toDelete.stream().mapToInt(Integer::intValue).toArray();
            getView().getModel().deleteEntryRows("yem_attachmentinfo_e", array);
        }
        // An existing bill is saved so the removal is stored at once; in ADDNEW the rows only
        // change in the model.
        FormShowParameter showParameter = getView().getFormShowParameter();
        if (!showParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            OperationServiceHelper.executeOperate("save", formName, new DynamicObject[]{getView().getModel().getDataEntity(true)}, OperateOption.create());
        }
    }


}
