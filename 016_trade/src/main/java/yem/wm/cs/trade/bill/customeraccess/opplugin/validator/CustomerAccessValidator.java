/*
 * Submit-time checks for a customer access bill. validate() returns at once for any operation
 * other than submit; otherwise, for each bill it makes nine check calls in a fixed order, and each
 * call adds its own error messages to that bill without stopping the others. Some checks query
 * existing customer, supplier, warehouse, location and customer access records through
 * QueryServiceHelper, one reads the bill's attachments, and the rest compare rows within the
 * bill's contact and bank entries. validateWarehouseUnique reads the warehouse collection once and
 * returns it, so the location check walks the same rows.
 */
package yem.wm.cs.trade.bill.customeraccess.opplugin.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import yem.base.common.utils.YEM;

/**
 * 客商准入提交校验
 */
public class CustomerAccessValidator extends AbstractValidator {
    @Override
    public void validate() {
        //关键字操作
        if (!"submit".equals(getOperateKey())) {
            // Any other operation key skips every check below.
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity client : dataEntities) {
            DynamicObject datum = client.getDataEntity();
            //保存联系人信息动态集合
            DynamicObjectCollection linkmanDc = datum.getDynamicObjectCollection("yem_cs_kszr_lxrxx");
            //保存银行账号信息动态集合
            DynamicObjectCollection bankDc = datum.getDynamicObjectCollection("yem_cs_kszr_yhzhxx");
            //客商名称唯一性
            uniqueMerchantsName(client, datum);
            //组织和基础信息唯一性校验
            uniqueOrgBaseData(client, datum);
            //银行账号唯一性
            uniqueBankCountName(client, bankDc);
            //仓库信息唯一性
            DynamicObjectCollection warehouseDc = validateWarehouseUnique(client, datum);
            //仓位信息唯一性
            validateLocationUnique(client, warehouseDc);
            //联系人至少有一个默认选项
            includeDefault(linkmanDc, "yem_isdefault_linkman", client);
            //银行账号信息至少有一个默认选项
            includeDefault(bankDc, "yem_isdefault_bank", client);
            //联系人信息里的联系电话，和邮箱不能重复
            linkmanValidate(client, linkmanDc);
            //勾选了危化品关联相应附件
            dangerousRelationAtt(client);
        }
    }

    /**
     * Flags repeated account numbers within the bank entries. HashSet.add returns false on each
     * repeat, so an account listed three times adds the error twice, and rows whose account is
     * null also count as repeats of each other.
     */
    private void uniqueBankCountName(ExtendedDataEntity client, DynamicObjectCollection bankDc) {
        Set<String> bankCount=new HashSet<>();
        for (DynamicObject dynamicObject : bankDc) {
            String bankAccount = dynamicObject.getString("yem_bankaccount");
            if(!bankCount.add(bankAccount)){
                addErrorMessage(client,"银行账号不能相同");
            }
        }
    }

    /**
     * 组织和基础信息唯一性校验
     */
    private void uniqueOrgBaseData(ExtendedDataEntity client, DynamicObject datum) {
        DynamicObject org = datum.getDynamicObject("org");
        DynamicObject yemClassifySupplier = datum.getDynamicObject("yem_classifysupplier");
        DynamicObject classIfyCustomer = datum.getDynamicObject("yem_classifycustomer");
        QFilter qfName = new QFilter("name", QCP.equals,datum.getString("yem_merchantstname"));
        // A match needs the same name, org and create org equal to this bill's org, and a
        // yem_customeraccessid different from this bill's id, so records linked to this bill are
        // not counted.
        QFilter qfDatumId=new QFilter("yem_customeraccessid", QCP.not_equals,datum.getPkValue());
        QFilter qfOrg = new QFilter("org.id", QCP.equals, org.getPkValue());
        QFilter qfCreateOrg = new QFilter("createorg.id", QCP.equals, org.getPkValue());
        // The customer check runs only when a customer classification is set, and the supplier
        // check only when a supplier classification is set; both can add an error for the same
        // bill.
        if (null != classIfyCustomer && QueryServiceHelper.exists("bd_customer", new QFilter[]{qfName, qfOrg, qfCreateOrg,qfDatumId})) {
            addErrorMessage(client, "组织下该客户已存在	切换组织或者重新输入客商名称");
        }
        if (null != yemClassifySupplier && QueryServiceHelper.exists("bd_supplier", new QFilter[]{qfName, qfOrg, qfCreateOrg,qfDatumId})) {
            addErrorMessage(client, "组织下该供应商已存在	切换组织或者重新输入客商名称");
        }
    }

    /**
     * 联系人信息里的联系电话和邮箱不能重复
     */
    private void linkmanValidate(ExtendedDataEntity client, DynamicObjectCollection linkmanDc) {
        // Rows with a blank phone or a blank email are skipped. The error fires only when both are
        // filled and equal after trimming, e.g. phone " 123 " and email "123". The reported row is
        // indexOf plus one, so the first entry row shows as row 1.
        for (DynamicObject linkmanDcRow : linkmanDc) {
            String phone = linkmanDcRow.getString("yem_phone");
            if(phone.trim().isEmpty()){
                continue;
            }
            String email = linkmanDcRow.getString("yem_email");
            if(email.trim().isEmpty()){
                continue;
            }
            if(email.trim().equals(phone.trim())){
                addErrorMessage(client,String.format(
                        "联系人分录第%d行联系电话和邮箱重复	重新提交电话和邮箱",
                        linkmanDc.indexOf(linkmanDcRow)+1
                ));
            }
        }
    }

    /**
     * 仓位信息唯一性校验
     */
    private void validateLocationUnique(ExtendedDataEntity client, DynamicObjectCollection warehouseDc) {
        for (DynamicObject warehouseDcRow : warehouseDc) {
            DynamicObjectCollection locationDc = warehouseDcRow.getDynamicObjectCollection("yem_cs_kszr_cwxx");
            for (DynamicObject locationRow : locationDc) {
                DynamicObject locationMain = locationRow.getDynamicObject("yem_bdlocaiton");
                // Rows already linked to a location record are skipped. The name and the code of
                // an unlinked row are each matched against all bd_location records with no org
                // filter, and each match adds its own error, so one row can add two.
                if (YEM.isEmpty(locationMain)) {//未关联仓位基础资料
                    String locationRowName = locationRow.getString("yem_positionname");//仓位信息名称
                    QFilter qfLocationName = new QFilter("name", QCP.equals, locationRowName);
                    if (QueryServiceHelper.exists("bd_location", new QFilter[]{qfLocationName})) {
                        // Both numbers are one-based: the first is the warehouse row's position in
                        // warehouseDc, and the second is the location row's position within that
                        // warehouse's own location entries.
                        addErrorMessage(client, String.format(
                                "仓库信息的%d行的仓位信息%d名称重复	重新编辑名称",
                                warehouseDc.indexOf(warehouseDcRow)+1, locationDc.indexOf(locationRow)+1
                        ));
                    }
                    String locationNum = locationRow.getString("yem_positioncode");
                    QFilter qfLocationNum = new QFilter("number", QCP.equals, locationNum);
                    if (QueryServiceHelper.exists("bd_location", new QFilter[]{qfLocationNum})) {
                        addErrorMessage(client, String.format(
                                "仓库信息的%d行的仓位信息%d编码重复	重新编辑编码",
                                warehouseDc.indexOf(warehouseDcRow)+1, locationDc.indexOf(locationRow)+1
                        ));
                    }
                }
            }
        }
    }

    /**
     * 仓库信息唯一性校验
     */
    private DynamicObjectCollection validateWarehouseUnique(ExtendedDataEntity client, DynamicObject datum) {
        DynamicObjectCollection warehouseDc = datum.getDynamicObjectCollection("yem_cs_kszr_ckxx");
        DynamicObject createOrg = datum.getDynamicObject("org");
        // Warehouse names are compared only with bd_warehouse records whose create org is this
        // bill's org, and rows with a linked warehouse are skipped. Each clash adds the same
        // message, without a row number.
        QFilter qfWarehouse = new QFilter("createorg.id", QCP.equals, createOrg.getPkValue());
        for (DynamicObject warehouseRow : warehouseDc) {
            DynamicObject mainWarehouseRow = warehouseRow.getDynamicObject("yem_warehouse");
            if (YEM.isEmpty(mainWarehouseRow)) {
                String warehouseRowName = warehouseRow.getString("yem_warehousename");
                QFilter qfWarehouseName = new QFilter("name", QCP.equals, warehouseRowName);
                if (QueryServiceHelper.exists("bd_warehouse", new QFilter[]{qfWarehouse, qfWarehouseName})) {
                    addErrorMessage(client, "组织下已有这个仓库 ");
                }
            }
        }
        // Returned so validate() hands the same collection to validateLocationUnique.
        return warehouseDc;
    }

    /**
     * 客商名称唯一性校验
     */
    private void uniqueMerchantsName(ExtendedDataEntity client, DynamicObject datum) {
        String merchantsName = datum.getString("yem_merchantstname");
        // This bill is excluded by id, so resubmitting a saved bill does not match itself; any
        // other customer access bill with the same merchant name fails the check.
        boolean onlyClientName = QueryServiceHelper.exists("yem_cs_customeraccess", new QFilter[]{
                new QFilter("yem_merchantstname", QCP.equals, merchantsName),
                new QFilter("id",QCP.not_equals,datum.getPkValue())
        });
        if (onlyClientName) {
            addErrorMessage(client, "客商名称已存在,请修改客商姓名后重新提交");
        }
    }

    /**
     * 动态集合里的默认行验证
     *
     * @param dc           动态集合
     * @param defaultValue 动态集合里对应的字段
     * @param client       数据实体
     */
    private void includeDefault(DynamicObjectCollection dc, String defaultValue, ExtendedDataEntity client) {
        if (!YEM.isEmpty(dc)) {
            // Collects the rows whose default flag is true. The error fires only when the
            // collection has rows but none are flagged, so an entry with no rows passes. The
            // switch picks the message by field key, and a key other than the two cases adds no
            // error.
            Set<DynamicObject> includeDefault = dc.stream().filter(e -> {
                e.getBoolean(defaultValue);
                return e.getBoolean(defaultValue);
            }).collect(Collectors.toSet());
            if ((includeDefault.isEmpty() && !dc.isEmpty())) {
                switch (defaultValue) {
                    case "yem_isdefault_linkman":
                        addErrorMessage(client, "填写联系人必须设置一行为默认行,请设置默认联系人\n");
                        break;
                    case "yem_isdefault_bank":
                        addErrorMessage(client, "填写银行信息必须设置一行为默认行,请设置默认银行信息行\n");
                        break;
                }
            }
        }
    }

    /**
     * 校验危化品关联的相应附件
     */
    private void dangerousRelationAtt(ExtendedDataEntity client) {
        // When the hazardous-goods flag is set, the attachments stored for this bill's id in the
        // panel keyed attachmentpanel are fetched, and an empty list adds the error.
        Boolean dangerous = (Boolean) client.getValue("yem_dangerous");
        if (dangerous) {
            Object billPkId = client.getBillPkId();
            //附件面板标识
            String attachment = "attachmentpanel";
            //返回附件
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("yem_cs_customeraccess", billPkId, attachment, false);
            if (attachments.isEmpty()) {
                addErrorMessage(client, "危化品被选中必须要上传相应的附件");
            }
        }
    }
}
