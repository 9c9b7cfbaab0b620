package yem.wm.base.com.change.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 变更模型插件基类。
 * 变更模型（yem_changemodel）插件分录登记的类由 ChangeModelHelper.excutePluginMethod 反射实例化，
 * 在单据变更、X单保存/提交/审核、变更生效各环节调用下列方法；子类按需覆盖，未覆盖的环节不做处理。
 */
public class XBillChangeService {

    /** 源单变更前 */
    public void beforeSrcBillChange(DynamicObject bill) {
    }

    /** 源单变更后（生成X单后） */
    public void afterSrcBillChange(DynamicObject bill) {
    }

    /** X单保存操作：准备属性 */
    public void saveOpOnPreparePropertys(PreparePropertysEventArgs e) {
    }

    /** X单保存前 */
    public void beforeXBillSave(DynamicObject bill) {
    }

    /** X单保存后 */
    public void afterXBillSave(DynamicObject bill) {
    }

    /** X单提交操作：准备属性 */
    public void submitOpOnPreparePropertys(PreparePropertysEventArgs e) {
    }

    /** X单提交前 */
    public void beforeXBillSubmit(DynamicObject bill) {
    }

    /** X单提交后 */
    public void afterXBillSubmit(DynamicObject bill) {
    }

    /** X单审核操作：准备属性 */
    public void auditOpOnPreparePropertys(PreparePropertysEventArgs e) {
    }

    /** X单审核前 */
    public void beforeXBillAudit(DynamicObject bill) {
    }

    /** X单审核后 */
    public void afterXBillAudit(DynamicObject bill) {
    }

    /** X单变更生效前 */
    public void beforeXBillBizValid(DynamicObject bill) {
    }

    /** X单变更生效后（回写源单后） */
    public void afterXBillBizValid(DynamicObject bill) {
    }

    /** X单变更生效操作执行完成后 */
    public void afterExecuteXBillBizValid(DynamicObject bill) {
    }
}
