/*
 * Hosts component bills inside a parent bill's containers and forwards the parent's operations to
 * them. After binding, it loads the component template for the bill's entity key. It then opens
 * each configured component form in its target container, passing the parent page id and, when a
 * component record with the parent's id exists, its primary key. Each component's page id is
 * stored in the page cache under "comp_" plus the component number. On submit, validate_legal runs
 * on every component first, and any failure cancels the submit. After each successful operation
 * other than delete, the same key runs on the components, which depends on the cache entries and
 * on the template kept in yem_billcompconfig.
 */
package yem.wm.base.com.component.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.base.com.component.utils.ComponentUtil;

/**
 * 组件模板单据插件
 */
public class ComponentBillPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String billKey = dataEntity.getDynamicObjectType().getName(); // 单据标识

        // 加载组件配置模板
        DynamicObject template = ComponentUtil.loadTemplate(billKey);

        QFilter filter = null;
        // When YEM.isNotEmpty rejects the id, filter stays null and the components open with no
        // record primary key set.
        long pkId = dataEntity.getLong("id");
        if (YEM.isNotEmpty(pkId)) {
            // The id is matched as a string because doOperation writes yem_parentid from
            // getString("id").
            filter = new QFilter("yem_parentid", "=", String.valueOf(pkId));
        }

        // 加载组件
        loadComponents(template, view, filter);

        // 设置组件配置模板
        model.setValue("yem_billcompconfig", template);
        model.setDataChanged(false); // 不触发数据有改变的提示
    }

    /**
     * 加载组件
     */
    private void loadComponents(DynamicObject template, IFormView view, QFilter filter) {
        // A null template opens no components and writes no cache entries, so later operations
        // find no component page ids.
        if (template != null) {
            String pageId = view.getPageId();
            IPageCache pageCache = view.getPageCache();
            OperationStatus opStatus = view.getFormShowParameter().getStatus();

            // 通过组件标识映射组件配置
            DynamicObjectCollection dynamicObjectCollection =
                    template.getDynamicObjectCollection("yem_com_djzj_zjxx");
            // Keyed by component number; a duplicate number keeps the first config row. A row with
            // no component is skipped.
            Map<String, DynamicObject> collect = dynamicObjectCollection.stream()
                    .filter(s -> s.getDynamicObject("yem_component") != null)
                    .collect(Collectors.toMap(s -> {
                        DynamicObject compObj =
                                s.getDynamicObject("yem_component");
                        return compObj.getString("number");
                    }, s -> s, (s1, s2) -> s1));

            // toMap promises no order, so the components may open in any order.
            for (Map.Entry<String, DynamicObject> entry : collect.entrySet()) {
                String compKey = entry.getKey();
                DynamicObject compConfigObj = entry.getValue();
                String targetKey = compConfigObj.getString("yem_targetcontainer");
                boolean isShowComp = compConfigObj.getBoolean("yem_isshowcomp"); // 是否显示组件
                DynamicObject compObj = compConfigObj.getDynamicObject("yem_component");
                boolean isCompEnable = compObj == null ? false : compObj.getBoolean("enable"); // 组件是否有效
                // The component is shown only when both the row's show flag and the component's
                // enable flag are set; it is still opened in its container while hidden.
                view.setVisible(isCompEnable && isShowComp, targetKey); // 是否显示组件
                BillShowParameter showParameter = new BillShowParameter(); // new界面显示参数对象
                // The component opens in the same operation status as the parent.
                showParameter.setStatus(opStatus); // 设置状态
                showParameter.getOpenStyle().setShowType(ShowType.InContainer); // 设置打开风格为是容器打开
                showParameter.getOpenStyle().setTargetKey(targetKey); // 设置显示容器
                showParameter.setFormId(compKey);
                showParameter.setCustomParam("parentPageId", pageId); // 设置父页面ID
                setBillPkId(showParameter, compKey, filter); // 设置组件单据主键ID
                view.showForm(showParameter);
                // doOperation finds this component's view again through this cache key.
                pageCache.put("comp_" + compKey, showParameter.getPageId()); // 存储组件标识和组件PageId的映射关系
            }
        }
    }

    /**
     * 设置组件单据主键ID
     */
    private void setBillPkId(BillShowParameter showParameter, String compKey, QFilter filter) {
        // The component entity is searched by yem_parentid, and the pk is set only when a record
        // is found.
        if (filter != null) {
            DynamicObject object =
                    BusinessDataServiceHelper.loadSingle(compKey, filter.toArray());
            if (object != null)
                showParameter.setPkId(object.getLong("id"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        if (!evt.isCancel()) {
            String operateKey = ((AbstractOperate) evt.getSource()).getOperateKey();
            IFormView view = this.getView();

            switch (operateKey) {
                case "save":
                    break;
                // Submit first runs validate_legal on every component; if any component fails,
                // doOperation has already shown the collected errors, and the parent submit is
                // cancelled.
                case "submit":
                    IDataModel model = this.getModel();
                    DynamicObject template =
                            (DynamicObject) model.getValue("yem_billcompconfig");
                    if (!doOperation("validate_legal", template, view)) {
                        evt.setCancel(true);
                        return;
                    }
                    break;
                case "delete":
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        IFormView view = this.getView();
        OperationResult operationResult = args.getOperationResult();

        // 操作成功才执行组件操作
        if (operationResult != null && operationResult.isSuccess()) {
            switch (operateKey) {
                // Delete is not forwarded; every other successful key, listed or not, falls
                // through to default and is forwarded, and the returned flag is ignored.
                case "delete":
                    break;
                case "submit":
                case "unsubmit":
                case "audit":
                case "unaudit":
                case "enable":
                case "disable":
                case "save":
                default:
                    IDataModel model = this.getModel();
                    DynamicObject template =
                            (DynamicObject) model.getValue("yem_billcompconfig");
                    // 执行扩展功能
                    doOperation(operateKey, template, view);
                    break;
            }
        }
    }

    /**
     * 执行扩展功能
     */
    private boolean doOperation(String opKey, DynamicObject template, IFormView view) {
        boolean success = true;
        List<IOperateInfo> operateInfos = new ArrayList<>();
        IPageCache pageCache = view.getPageCache();
        // 获取组件标识
        List<String> collect = ComponentUtil.getCompKeys(template);

        for (String compKey : collect) {
            // 获取组件PageId
            String compPageId = pageCache.get("comp_" + compKey);
            if (YEM.isNotEmpty(compPageId)) {
                DynamicObject dataEntity = view.getModel().getDataEntity(true);
                IFormView compView = view.getView(compPageId); // 组件视图
                String entityKey = compView.getEntityId();
                Map<String, String> opreateMap = this.getOpreateMap(entityKey);
                // 组件未定义该操作时执行空操作
                String compOpKey = opKey;
                // If the component entity has no operation with this key, "donothing" runs in its
                // place, so the component still goes through invocation and both sendFormAction
                // refreshes.
                if (null == opreateMap.get(opKey)) {
                    compOpKey = "donothing";
                }
                IDataModel compModel = compView.getModel();
                // 给组件单据附值, 表示其父页面, 父标识
                compModel.setValue("yem_parentid", dataEntity.getString("id"));
                compModel.setValue("yem_pentitykey", dataEntity.getDataEntityType().getName());
                // 更新组件视图模型, 对数据源引用的组件
                view.sendFormAction(compView);
                // 根据组件容器实例关键字组件关联业务操作
                OperateOption option = YEM.getOptionNoMsg();
                option.setVariableValue("currDoOperationKey", compOpKey);
                option.setVariableValue("isStrict", String.valueOf(false));
                option.setVariableValue("ishasright", String.valueOf(true));
                OperationResult compOpResult = compView.invokeOperation(compOpKey, option);
                // 更新组件视图模型, 对父页面引用的组件，从而更新父页面上的组件内容。
                view.sendFormAction(compView);
                // A null result counts as success; on failure the infos are collected and the loop
                // continues, so errors from all components are gathered.
                if (compOpResult != null && !compOpResult.isSuccess()) {
                    List<IOperateInfo> allErrorOrValidateInfo = compOpResult.getAllErrorOrValidateInfo();
                    operateInfos.addAll(allErrorOrValidateInfo);
                    success = false;
                }
            }
        }
        // 汇总所有操作结果统一返回给父页面
        if (!success) {
            // Errors from every failing component are merged into one result, with each info cast
            // to OperateErrorInfo, and shown once on the parent view.
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            for (IOperateInfo operateInfo : operateInfos) {
                result.addErrorInfo((OperateErrorInfo) operateInfo);
            }
            view.showOperationResult(result);
        }
        return success;
    }

    /**
     * 组装操作
     */
    private Map<String, String> getOpreateMap(String entityKey) {
        // Maps each operation key of the entity to its name in the current locale; doOperation
        // checks only the keys. A name may be a language map, a plain value or absent, in which
        // case a fixed placeholder is used.
        Map<String, String> opreateMap = new HashMap<>(8);
        List<Map<String, Object>> dataEntityOperate =
                EntityMetadataCache.getDataEntityOperate(entityKey);
        if (dataEntityOperate.isEmpty()) {
            return opreateMap;
        }
        LocaleString localeString;
        for (Map<String, Object> operate : dataEntityOperate) {
            String key = (String) operate.get("key");
            Object name = operate.get("name");
            if (name != null) {
                if (name instanceof Map) {
                    localeString = LocaleString.fromMap((Map<String, String>) name);
                } else {
                    localeString = new LocaleString(name.toString());
                }
            } else {
                localeString = new LocaleString("未命名操作");
            }
            opreateMap.put(key, localeString.getLocaleValue());
        }
        return opreateMap;
    }

}
