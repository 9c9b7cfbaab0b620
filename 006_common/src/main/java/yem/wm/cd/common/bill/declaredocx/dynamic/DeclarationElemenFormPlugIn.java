/*
 * Fills a pop-up form where customs declaration elements are entered, and hands the entered
 * elements back to the form that opened it. When new data is created, it reads custom parameters
 * from the show parameter. A customs code group id loads that group and builds one detail row per
 * numbered element. A bill form id together with material ids lists earlier audited declarations
 * of those materials, and any element text already filled in is stored. On the OK button it checks
 * the required rows, returns the filled elements joined by "|" to the parent view, and closes.
 */
package yem.wm.cd.common.bill.declaredocx.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeclarationElemenFormPlugIn extends AbstractFormPlugin {

    // 日志
    private static final Log log = LogFactory.getLog(DeclarationElemenFormPlugIn.class);

    /**
     * Each block below acts only when its own custom parameters are present, so a caller that
     * passes none gets a form with no detail or history rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // 获取当前界面
        IFormView view = this.getView();
        // 获取父界面
        IFormView parentView = view.getParentView();
        // 获取父界面Model
        IDataModel parentViewModel = parentView.getModel();
        // 获取参数
        FormShowParameter fsp = view.getFormShowParameter();
        // 海关编码分组id
        Object yem_hscode = fsp.getCustomParam("yem_hscode");
        if (yem_hscode != null) {
            // 加载对应的海关编码分组并赋值给model
            DynamicObject hscodeGroup = BusinessDataServiceHelper.loadSingle(yem_hscode, "yem_bd_hscodegroup");
            // If no group is found, the element detail entry stays empty, so the OK check later
            // finds no required rows.
            if (hscodeGroup != null) {
                String yem_element = hscodeGroup.getString("yem_element");
                String yem_g_model_required = hscodeGroup.getString("yem_g_model_required");
                model.setValue("yem_hscode", hscodeGroup);
                model.setValue("yem_elements_tag", yem_element); // 海关编码要素
                model.setValue("yem_required_tag", yem_g_model_required); // 海关编码要素-必填标志
                // The raw element and required-flag strings stay in the tag fields, and the parsed
                // rows are built from the same text.
                this.elementsdetail(yem_element, yem_g_model_required); // 海关编码要素详情
            }
        }

        // 已申报的海关编码
        Object formid = fsp.getCustomParam("formid"); // 单据id
        Object yem_material = fsp.getCustomParam("yem_material"); // 物料
        // Both values are needed: the form id names the entity to query, and the material ids
        // filter its entry rows.
        if (yem_material != null && formid != null){
            // 过滤
            QFilter filter = new QFilter("yem_materialentry.yem_material.id", "in", yem_material);
            filter.and(new QFilter("billstatus", "=", "C")); // 状态为审核

            // 查询
            DynamicObjectCollection yemCdgExpdeclaredoc = QueryServiceHelper.query(formid.toString(),
                    "id,billno,yem_materialentry.yem_hscode yem_hscode,yem_materialentry.yem_hscode.name yem_hscodename,yem_materialentry.yem_element yem_element",
                    filter.toArray());

            // Each returned record adds one yem_entryentity row holding its bill number, code id,
            // code name and element text; the view is refreshed once, after the loop.
            for (DynamicObject Expdeclaredoc : yemCdgExpdeclaredoc) {
                // 已申报的海关编码
                int rowIndex = this.getModel().createNewEntryRow("yem_entryentity");
                this.getModel().setValue("yem_billno", Expdeclaredoc.getString("billno"), rowIndex);
                this.getModel().setValue("yem_hscodehad", Expdeclaredoc.getLong("yem_hscode"), rowIndex);
                this.getModel().setValue("yem_hscodehadname", Expdeclaredoc.getString("yem_hscodename"), rowIndex);
                this.getModel().setValue("yem_elementshad", Expdeclaredoc.getString("yem_element"), rowIndex);
            }
            this.getView().updateView("yem_entryentity");
        }

        // Runs whether or not the blocks above did, and copies the caller's yem_element parameter
        // as passed.
        model.setValue("yem_oidelements_tag", fsp.getCustomParam("yem_element")); //已填写的要素信息

    }

    /**
     * Rows follow the parsed order, with the number in yem_no and the name in yem_decelementsname.
     * The required flag is copied only for numbers that also appear in the required string. For
     * example, elements 1, 2 and 3 with required text "1:1|3:0" give rows 1 and 3 a flag and leave
     * row 2 blank.
     */
    private void elementsdetail(String yem_element,String yem_required) {
        Map<String, String> element = parseDeclarationString(yem_element);
        Map<String, String> required = parseDeclarationString(yem_required);

        for (Map.Entry<String, String> entry : element.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            int rowIndex = this.getModel().createNewEntryRow("yem_elementsdetail");
            this.getModel().setValue("yem_no", key, rowIndex);
            this.getModel().setValue("yem_decelementsname", value, rowIndex);
            if (required.containsKey(key)){
                this.getModel().setValue("yem_isrecord", required.get(key), rowIndex); //是否必填
            }
        }
        this.getView().updateView("yem_elementsdetail");
    }

    /**
     * Turns text such as "1:a|x|2:b:c" into the ordered map 1→a, 2→"b:c". Pieces are split on "|",
     * each piece is split only at its first ":", and both sides are trimmed. Pieces with no colon,
     * or whose number is not all digits, are logged and skipped. Null or blank input gives an
     * empty map. A repeated number keeps its first position but takes the later value.
     */
    private Map<String, String> parseDeclarationString(String declarationStr) {
        Map<String, String> resultMap = new LinkedHashMap<>(); // 使用LinkedHashMap保持插入顺序

        // 空值处理
        if (declarationStr == null || declarationStr.trim().isEmpty()) {
            return resultMap;
        }

        // 按"|"分割字符串（反斜杠转义竖线）
        String[] elements = declarationStr.split("\\|");

        for (String element : elements) {
            // 跳过空字符串
            if (element.trim().isEmpty()) continue;

            // 按":"分割键值对（最多2个部分）
            String[] parts = element.split(":", 2);
            if (parts.length < 2) {
                // 非法格式处理
                log.info("格式错误，跳过: " + element);
                continue;
            }

            // 处理编号部分
            String keyStr = parts[0].trim();
            String value = parts[1].trim();

            // 验证编号格式
            if (!keyStr.matches("\\d+")) {
                // 编号非纯数字处理
                log.info("编号必须是数字，跳过: " + element);
                continue;
            }

            try {
                // 存入Map
                resultMap.put(keyStr, value);
            } catch (NumberFormatException e) {
                log.info("编号解析错误: " + keyStr);
            }
        }

        return resultMap;
    }


    /**
     * Without this listener, click never receives the OK button.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button button = this.getControl("btnok");
        button.addClickListener(this);
    }

    /**
     * Every row flagged "1" with an empty yem_decelements is collected by its yem_no; rows 2 and
     * 5, for example, produce a message listing "2,5", and nothing is returned. Otherwise the
     * non-empty values are joined by "|" in row order and sent back under yem_element.
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control) e.getSource();
        if ("btnok".equalsIgnoreCase(control.getKey())) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            List<String> isrecordlist = new ArrayList<>();
            List<String> decelementslist = new ArrayList<>();
            if (dataEntity != null){
                DynamicObjectCollection yem_elementsdetail = dataEntity.getDynamicObjectCollection("yem_elementsdetail");
                for (DynamicObject elementsdetail : yem_elementsdetail) {
                    String yem_isrecord = elementsdetail.getString("yem_isrecord");
                    String yem_no = elementsdetail.getString("yem_no");
                    String yem_decelements = elementsdetail.getString("yem_decelements");
                    if ("1".equals(yem_isrecord) && yem_decelements.length() == 0){
                        isrecordlist.add(yem_no);
                    }
                    // Empty values are dropped, so the returned string has no empty segments and
                    // does not keep row positions.
                    if (yem_decelements.length() > 0){
                        decelementslist.add(yem_decelements);
                    }
                }
            }
            if (isrecordlist.size() > 0){
                this.getView().showErrorNotification("要素序号【" + String.join(",", isrecordlist) + "】行申报要素为必填项，请修改后重试！");
                return;
            }
            // If no row has a value, the form stays open and the parent receives nothing.
            if (decelementslist.size() > 0){
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("yem_element", String.join("|", decelementslist));
                this.getView().returnDataToParent(customParams);
                this.getView().close();
            }
        }
    }
}
