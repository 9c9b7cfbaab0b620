/*
 * Rebuilds a declaration's merged entry from its source entry after a merge operation finishes.
 * The operation key names the merge basic data. From that record, DeclMergeUtils reads the source
 * and target entry names and the field rules. The source rows are grouped by those rules, and the
 * target entry is cleared and refilled from the groups. Special calculations then run on the
 * result, a product mapping table is written, and the target entry is refreshed on screen.
 */
package yem.wm.cd.common.bill.declaredocx.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import yem.wm.cd.common.bd.mergerelation.common.MergeRelation;
import yem.wm.cd.common.bill.declaredocx.utils.DeclMergeUtils;

/**
 * 报关单合并
 */
public class DeclarationDataMergeBillPlugin extends AbstractBillPlugIn {

    private final static Log log = LogFactory.getLog(DeclarationDataMergeBillPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        // Any key with this prefix counts as a merge, and the whole key is used as the basic data
        // number.
        if (operateKey.startsWith("yem_bgsp_")) {
            handleMerge(operateKey, dataEntity);
        }
    }

    /**
     * 查询并合并表体（包含规则解析、数据分组、数据写入等核心流程）
     * @param basic 基础资料Number
     * @param dataEntity 当前表单数据实体
     */
    private void handleMerge(String basic, DynamicObject dataEntity) {
        // 查询合并基础资料及合并关系
        DynamicObject relation = DeclMergeUtils.queryMergeBasicAndRelation(basic, dataEntity.getDataEntityType().getName());
        // The target entry gets the merged rows; the source entry supplies the rows that are
        // grouped.
        String to = relation.getString("yem_after_mentry");
        String form = relation.getString("yem_before_mentry");
        // 构建字段 -> MergeRelation的映射
        Map<String, MergeRelation> role = DeclMergeUtils.parseMergeRules(relation);

        // 按合并规则分组，收集待合并数据
        Map<String, List<DynamicObject>> groupedData = DeclMergeUtils.groupDataByMergeRules(dataEntity, form, role);

        // 清空合并后表体原有数据（避免重复）
        DynamicObjectCollection afterDataCollection = dataEntity.getDynamicObjectCollection(to);
        // Clearing first means a repeated merge replaces the earlier result instead of appending
        // to it.
        afterDataCollection.clear();
        // 将合并数据写入表单
        DeclMergeUtils.mergeAndWriteData(dataEntity, to, groupedData, role);

        // Runs after the write, so the calculations see the newly merged rows.
        DeclMergeUtils.processSpecialCalculations(dataEntity, to);

        // 合并完成后，写入商品编码映射表
        DeclMergeUtils.writeProductMappingTable(basic, relation.getString("name"), dataEntity,groupedData, role);

        // 更新视图
        IFormView view = getView();
        // Only the target entry is refreshed, because that is the only part the merge rewrote.
        view.updateView(to);
        view.showSuccessNotification("操作成功！");
    }


}
