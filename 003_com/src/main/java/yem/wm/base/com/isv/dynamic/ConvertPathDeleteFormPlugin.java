/*
 * Checks a delete on the conversion path form before it runs. It takes the source and target
 * entity numbers from the current entryentity row and loads every conversion rule between them.
 * When the yem_isvcheck app parameter is on, an enabled yem_com_wmtranrule record whose number
 * matches a rule id cancels the delete. If no such record exists and yem_isvcreate is on, the
 * yem_com_wmtranrule records with those numbers are deleted. The check runs in beforeDoOperation,
 * so setCancel stops the platform delete.
 */
package yem.wm.base.com.isv.dynamic;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.botp.ConvertRuleMetadata;
import kd.bos.metadata.botp.ConvertRuleReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import yem.base.common.utils.SystemParamUtil;

/**
 * 删除转化路线时，如果对应的规则已加入【外贸标准产品】则不允许删除
 */
public class ConvertPathDeleteFormPlugin extends AbstractFormPlugin {
    /**
     * 删除按钮不允许删除转化路线
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        // 判断是否为删除操作
        if ("delete".equals(operate.getOperateKey())) {
            // 删除转化路线引擎的规则
            doDelete(e);
        }
    }

    /**
     * 删除转化路线引擎
     *
     * @param e 事件参数
     */
    private void doDelete(BeforeDoOperationEventArgs e) {
        // 转化路线分录行索引
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        // 源单
        String sourceBill = (String) this.getModel().getValue("fsourceentitynumber", rowIndex);
        // 目标单
        String targetBill = (String) this.getModel().getValue("ftargetentitynumber", rowIndex);
        // 转化规则
        ConvertRuleReader reader = new ConvertRuleReader();
        // Rule ids are matched later against the number field of yem_com_wmtranrule, which holds
        // conversion rule ids.
        List<ConvertRuleMetadata> ruleMetadata = reader.loadMetas(sourceBill, targetBill);
        List<String> rules = ruleMetadata.stream().map(ConvertRuleMetadata::getId)
                .collect(Collectors.toList());
        // 【外贸标准产品】字段，yem_com_wmtranrule
        if (rules.size() > 0) {
            // 判断单据是否由外贸标准产品发布，如果是，则不允许删除
            boolean isvCheck = (boolean) SystemParamUtil.getAppParam("yem_com", "yem_isvcheck");
            if (isvCheck) {
                // Only enabled records block the delete; a disabled record with a matching number
                // does not.
                DynamicObject[] wmTranRule = BusinessDataServiceHelper.load("yem_com_wmtranrule", "id", new QFilter[]{
                        new QFilter("number", "in", rules),
                        new QFilter("enable", "=", "1")
                });
                if (wmTranRule.length > 0) {
                    this.getView().showTipNotification("删除失败：路线中包含有【外贸标准产品】开发的规则，不允许删除路线");
                    // Cancelling here stops the path delete, and no yem_com_wmtranrule records are
                    // touched.
                    e.setCancel(true);
                } else {
                    // 交易规则已删除，则此处删除对应的外贸转化引擎数据
                    // isvcreate
                    boolean isvcreate = (boolean) SystemParamUtil.getAppParam("yem_com", "yem_isvcreate");
                    // This delete filters only on number, so disabled matching records are removed
                    // too. It runs before the path delete itself completes.
                    if (isvcreate) {
                        // 删除外贸转化引擎
                        DeleteServiceHelper.delete("yem_com_wmtranrule", new QFilter[]{
                                new QFilter("number", "in", rules.toArray(new String[]{}))});
                    }
                }
            }
        }
    }
}
