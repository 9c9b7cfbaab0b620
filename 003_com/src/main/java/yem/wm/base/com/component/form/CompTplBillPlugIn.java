/*
 * Fills a component bill with values from the page that hosts it. Before data binding, it looks up
 * the parent view in the session by page id. When the component is opened as new, it copies the
 * parent's entity key and id, the current user and the current time. On every open it also copies
 * the parent's org and billstatus, but only when the parent entity has those properties.
 */
package yem.wm.base.com.component.form;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

import yem.base.common.utils.YEM;

public class CompTplBillPlugIn extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 设置组件默认值
        IFormView parentView = getView().getParentView();
        if (null != parentView) {
            String pageId = parentView.getPageId();
            // The parent from getParentView is swapped for the view the session holds under the
            // same page id; if the session has none, no defaults are set.
            parentView = SessionManager.getCurrent().getView(pageId);
            if (null != parentView) {
                setDefaultData(parentView);
            }
        }
    }

    /**
     * 根据父页面设置默认数据
     */
    private void setDefaultData(IFormView parentView) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        BillShowParameter showParameter = (BillShowParameter) view.getFormShowParameter();
        OperationStatus status = showParameter.getStatus();

        DynamicObject parentEntity = parentView.getModel().getDataEntity();
        DynamicObjectType parentEntityType = parentEntity.getDynamicObjectType();
        DataEntityPropertyCollection parentProperties = parentEntityType.getProperties();
        // Parent links and creator fields are written only for a new component bill, so an
        // existing one keeps its stored values.
        if (status.equals(OperationStatus.ADDNEW)) {
            // 赋值父单据标识
            model.setValue("yem_pentitykey", parentEntityType.getName());
            // 赋值父单据ID
            model.setValue("yem_parentid", parentEntity.getString("id"));
            // 赋值创建人和创建时间
            model.setValue("creator", YEM.getCurrentUserId());
            model.setValue("createtime", new Date());
        }

        // 组织
        if (parentProperties.containsKey("org")) {
            // The org's primary key is copied into yem_mainorg only when the parent has an org
            // property and it holds a value.
            DynamicObject org = parentEntity.getDynamicObject("org");
            if (null != org) {
                model.setValue("yem_mainorg", org.getPkValue());
            }
        }

        // 单据状态
        if (parentProperties.containsKey("billstatus")) {
            // Unlike the parent links, the status mirrors the parent on every open, new or
            // existing.
            model.setValue("billstatus", parentEntity.getString("billstatus"));
        }
    }

}
