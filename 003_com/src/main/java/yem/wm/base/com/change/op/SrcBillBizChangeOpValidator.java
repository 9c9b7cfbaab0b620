/*
 * Validates the "bizchange" operation on source bills. It reads a change model id from the
 * "changemode" operation option and loads the model through ChangeModelHelper. If no model is
 * found, or the model's source bill uses bill types but the model has no bill type mapping rows,
 * it reports one error and stops. Otherwise it reloads each selected row from the database and
 * checks three things: the row must be audited, must not already be in the changing state, and
 * must match the model's data range filter when one is built. A failing row gets one error and the
 * loop moves on, so each row gets at most one error.
 */
package yem.wm.base.com.change.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import yem.base.common.utils.StringUtils;
import yem.wm.base.com.change.business.ChangeModelHelper;
import yem.wm.base.com.change.common.enums.BizChangeStatusEnum;
import yem.wm.base.com.change.common.enums.StatusEnum;
import yem.wm.base.com.change.utils.ChangsUtils;

public class SrcBillBizChangeOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Any other operation key passes through with no checks at all.
        if (getOperateKey().equals("bizchange")) {

            // 判断前端选中行是否为空，选中行为空直接return
            if (dataEntities == null || dataEntities.length == 0) {
                return;
            }

            // 判断分录操作参数changemode是否为空，为空直接报错
            String changemodeid = getOption().getVariableValue("changemode", null);
            DynamicObject changeModel = null;
            if (!ChangsUtils.isNull(changemodeid)) {
                changeModel = ChangeModelHelper.getChangeModel(changemodeid);
            }
            if (changeModel == null) {
                // Model-level errors apply to every row alike, so they are attached only to the
                // first selected row and end the whole validation.
                addMessage(dataEntities[0],
                        ResManager.loadKDString("当前单据没有启用的变更模型，请联系开发服务人员维护变更模型数据。",
                                "SrcBillBizChangeOpValidator_2", "yem-yc-changemodel"),
                        ErrorLevel.Error);
                return;
            }

            DynamicObject srcBill = changeModel.getDynamicObject("srcbill");

            // 单据类型校验
            if (srcBill.getBoolean("billtype")
                    && changeModel.getDynamicObjectCollection("billtypeentity").size() == 0) {
                addMessage(dataEntities[0],
                        ResManager.loadKDString("当前单据已启用单据类型，但变更模型未维护单据类型映射关系！。",
                                "SrcBillBizChangeOpValidator_4", "yem-yc-changemodel"),
                        ErrorLevel.Error);
                return;
            }

            // 数据范围过滤条件
            FilterBuilder filterBuilder =
                    ChangeModelHelper.convertStringToQFilter(changeModel.getString("areaconditionjson_tag"), getEntityKey());

            // The range filter is built once from the model's condition JSON for the current
            // entity and reused for every row; a null builder means no range check is done.
            for (ExtendedDataEntity data : dataEntities) {
                DynamicObject bill = data.getDataEntity();
                Long pk = (Long) bill.getPkValue();

                // Only billstatus and yem_changstate are reloaded by primary key, so the checks
                // use the stored state rather than the values carried in the selected data entity.
                DynamicObject rBill = BusinessDataServiceHelper.loadSingle(pk, getEntityKey(),
                        "billstatus,yem_changstate");

                // billstatus必须是审核
                if (!StatusEnum.AUDIT.getValue().equals(rBill.getString("billstatus"))) {
                    addMessage(data,
                            ResManager.loadKDString("请选择已审核数据进行变更操作。",
                                    "SrcBillBizChangeOpValidator_0", "yem-yc-changemodel"),
                            ErrorLevel.Error);
                    // This skips the remaining checks for this row only; later rows are still
                    // checked.
                    continue;
                }

                // 变更状态不能为变更中
                if (rBill.getString("yem_changstate") != null
                        && BizChangeStatusEnum.CHANGING.getValue()
                        .equals(rBill.getString("yem_changstate"))) {
                    addMessage(data,
                            ResManager.loadKDString("不能选择正在变更的数据进行变更操作。",
                                    "SrcBillBizChangeOpValidator_1", "yem-yc-changemodel"),
                            ErrorLevel.Error);
                    continue;
                }

                // 数据范围过滤
                if (filterBuilder != null) {
                    // Combining the range filter with an id equality filter asks whether this one
                    // bill falls inside the range; exists is false when it does not.
                    QFilter[] qFilter =
                            new QFilter[] { filterBuilder.getQFilter(), new QFilter("id", "=", pk) };
                    if (!QueryServiceHelper.exists(bill.getDataEntityType().getName(), qFilter)) {

                        String errorInfo = ResManager.loadKDString("不符合变更条件，请检查变更模型的【数据范围】设置。",
                                "SrcBillBizChangeOpValidator_3", "yem-yc-changemodel");

                        // When the model has a non-empty localized range description, it replaces
                        // the default message, so the user sees the model's own wording of the
                        // range.
                        ILocaleString areaContionDesc =
                                changeModel.getLocaleString("mul_areaconditiondesc");
                        if (areaContionDesc != null
                                && StringUtils.isNotEmpty(areaContionDesc.toString()))
                            errorInfo = areaContionDesc.toString();

                        // Like the checks above, a range failure does not return, so later rows
                        // are still checked.
                        addMessage(data, errorInfo, ErrorLevel.Error);

                    }
                }

            }

        }

    }
}
