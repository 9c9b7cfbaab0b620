/*
 * On audit of a contract template, copies adjusted term rows into the contract-term records. For a
 * change bill, it then either creates a new template or closes the change against its source bill.
 * updateContractTermData runs first for every bill. Depending on the amend mode, it creates new
 * term records, or updates the linked ones and copies those updates into other audited templates
 * that use the same term. When the entity is a change bill, the new-template flag chooses between
 * createTemplate and running bizvalid, then setting the source bill's status to C.
 */
package yem.wm.cn.weboffice.contemp.opplugin.op;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.wm.base.com.change.business.ChangeModelHelper;

/**
 * @Description 合同模板变更，审核后更新
 **/
public class ContractTemplateAuditPlugin extends AbstractOperationServicePlugIn {

    // Runs inside the audit's transaction, so a failure here rolls back together with the audit.
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String key = e.getOperationKey();//operation key
        // Other operation keys pass through untouched.
        if ("audit".equals(key)) {
            DynamicObject[] dataEntity = e.getDataEntities();
            for (DynamicObject data : dataEntity) {
                String name = data.getDataEntityType().getName();
                // Replaces the loop variable with a freshly loaded full bill, so later reads and
                // saves use complete data.
                data = BusinessDataServiceHelper.loadSingleFromCache(data.getPkValue(), name);

                updateContractTermData(data);

                // Runs only where getChangeModel4SrcBill is false and getChangeModel4XBill is
                // true; for other entities processing ends after the term sync.
                if(!ChangeModelHelper.getChangeModel4SrcBill(name) && ChangeModelHelper.getChangeModel4XBill(name)){//变更流程
                    if(data.getBoolean("yem_newtemplate")){
                        createTemplate(data);
                    }else{
                        OperationServiceHelper.executeOperate("bizvalid", name, new DynamicObject[]{data}, OperateOption.create());

                        // The source bill is found through the change bill's stored source id and
                        // source entity name.
                        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(data.getLong("yem_xsourcebillid"),data.getString("yem_sourcebillentity"));
                        bill.set("billstatus", "C");
                        SaveServiceHelper.save(new DynamicObject[]{bill});
                    }
                }
            }
        }
    }

    /***************************************************************** private function *******************************************************************************************/

    /**
     * 创建合同变更的最新版
     * @param data
     */
    private void createTemplate(DynamicObject data){
        List<QFilter> qFilters = new ArrayList<>();
        // The duplicate check is by template name only, with one id excluded.
        qFilters.add(new QFilter("yem_templatename", "=",data.getString("yem_templatename")));

        String name = data.getDataEntityType().getName();
        // For a change bill the source template is excluded, so the template the change was made
        // from does not count as a duplicate; otherwise the bill itself is excluded.
        if(!ChangeModelHelper.getChangeModel4SrcBill(name) && ChangeModelHelper.getChangeModel4XBill(name)) {
            qFilters.add(new QFilter("id", "!=", data.getLong("yem_xsourcebillid")));
        }else{
            qFilters.add(new QFilter("id", "!=", data.getPkValue()));
        }

        DynamicObject contracttemplate = BusinessDataServiceHelper.loadSingle("yem_cn_conttemplate", "id,billno", qFilters.toArray(new QFilter[0]));
        // Any other template with this name aborts the audit with a KDBizException asking for a
        // new name.
        if (contracttemplate == null) {
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("yem_cn_conttemplate");
            // The new template starts as a copy of the audited bill and then gets its own status,
            // number and version.
            DynamicObjectUtil.copyDynamicObject(data, newDynamicObject);
            newDynamicObject.set("billstatus", "C");

            // The number comes from the code rule for the template entity, evaluated against the
            // copied object.
            String number = CodeRuleServiceHelper.getNumber("yem_cn_conttemplate", newDynamicObject, null);
            newDynamicObject.set("billno", number);
            newDynamicObject.set("yem_version",1);
            // Clearing the source link, the new-template flag and the row adjust flags makes the
            // copy a standalone version-1 template with no rows waiting to be synced.
            newDynamicObject.set("yem_xsourcebillid",null);
            newDynamicObject.set("yem_newtemplate", false);

            DynamicObjectCollection entryRows = newDynamicObject.getDynamicObjectCollection("yem_cn_htmb_httk");
            for (DynamicObject entity : entryRows) {
                entity.set("yem_adjust", false);
            }
            // Saved through the save operation; a failed result throws, which stops the rest of
            // this method.
            if (!OperationServiceHelper.executeOperate("save", "yem_cn_conttemplate", new DynamicObject[]{newDynamicObject}, OperateOption.create()).isSuccess()) {
                throw new KDBizException("合同模板审核生成新的合同模板时，新合同模板保存失败。");
            }

            // The change bill then records active status B, the current time as change and active
            // date, and the current user as changer and activator.
            data.set("yem_activestatus","B");
            data.set("yem_changedate",new Date());
            data.set("yem_activedate",new Date());
            data.set("yem_changer",UserServiceHelper.getCurrentUserId());
            data.set("yem_active",UserServiceHelper.getCurrentUserId());
            SaveServiceHelper.save(new DynamicObject[]{data});

            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(data.getLong("yem_xsourcebillid"),data.getString("yem_sourcebillentity"));
            // The source bill takes over the change bill's version number.
            bill.set("yem_version",data.getBigDecimal("yem_version"));
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }else{
            throw new KDBizException("合同模板审核生成新的合同模板时，模板名称不允许重复，请变更模板名称。");
        }
    }


    /**
     * 审核合同条款，更新存在的合同模板数据
     * @param data
     */
    private void updateContractTermData(DynamicObject data){
        String amend = data.getString("yem_amend");

        // An empty amend mode means nothing is synced. "A" creates a new term record per adjusted
        // row, "B" updates the row's existing term, and any other value does nothing.
        if(StringUtils.isNotEmpty(amend)){//有修订才做同步处理
            DynamicObjectCollection entryRows = data.getDynamicObjectCollection("yem_cn_htmb_httk");
            for (DynamicObject entity : entryRows) {
                // Only rows flagged as adjusted are synced.
                boolean tpv_adjust = entity.getBoolean("yem_adjust");
                if (tpv_adjust) {
                    //新建条款
                    if(amend.equals("A")){
                        termData(data,entity,true);
                    }else if(amend.equals("B")){//更新已有条款
                        termData(data,entity,false);

                        //同步已保存过这个字段的合同模板对应更新
                        updateHistoryTemplate(data,entity);
                    }
                }
            }
        }
    }


    /**
     * （修改合同名称，停用合同名称）更新存在的合同生成的模板
     */
    private void updateHistoryTemplate(DynamicObject data,DynamicObject entity){
        DynamicObject termname = entity.getDynamicObject("yem_termname");
        // Rows without a linked term are skipped.
        if(termname!=null){
            long termnameId = termname.getLong("id");
            termname = BusinessDataServiceHelper.loadSingleFromCache(termnameId,termname.getDynamicObjectType().getName());

            List<QFilter> qFilters = new ArrayList<>();
            // Finds audited (status C) templates, other than this one, that have an entry row
            // pointing at the term.
            qFilters.add(new QFilter("yem_cn_htmb_httk.yem_termname", "=",termnameId));
            qFilters.add(new QFilter("billstatus", "=","C"));
            qFilters.add(new QFilter("id", "!=", data.getLong("id")));
            DynamicObject[] cn_conttemplate = BusinessDataServiceHelper.load("yem_cn_conttemplate", "id", qFilters.toArray(new QFilter[0]));

            for (int i = 0; i < cn_conttemplate.length; i++){
                // The query loaded only ids, so each array element is replaced with the full
                // cached bill. The save at the end then writes these full objects with their
                // edited rows.
                DynamicObject conttemplate = cn_conttemplate[i] = BusinessDataServiceHelper.loadSingleFromCache(cn_conttemplate[i].getPkValue(),cn_conttemplate[i].getDynamicObjectType().getName());
                DynamicObjectCollection entityRow = conttemplate.getDynamicObjectCollection("yem_cn_htmb_httk");
                for (DynamicObject oldEntity : entityRow) {
                    DynamicObject oldtermname = oldEntity.getDynamicObject("yem_termname");
                    // Several rows in one template can match; each one gets the term's current
                    // values.
                    if(oldtermname != null && oldtermname.getLong("id")==termnameId){
                        DynamicObject clausetype = termname.getDynamicObject("yem_clausetype");
                        oldEntity.set("yem_clausetype", clausetype);

                        LocaleString locStr = new LocaleString();
                        locStr.setLocaleValue_zh_CN(termname.getString("yem_clausechina"));
                        oldEntity.set("yem_clausename", locStr);

                        // yem_termbillno takes the clause type's yem_clausename value, not a
                        // number from the term itself.
                        oldEntity.set("yem_termbillno", clausetype.getString("yem_clausename"));

                        // The term's tag content is copied into the current content, the before
                        // content and both their tags, so all four hold the same text afterwards.
                        String clacontchina = termname.getString("yem_clacontchina_tag");
                        oldEntity.set("yem_clausescontent", clacontchina);
                        oldEntity.set("yem_clausescontent_tag", clacontchina);
                        oldEntity.set("yem_contentbefore", clacontchina);
                        oldEntity.set("yem_contentbefore_tag", clacontchina);
                    }
                }
            }

            // Saved once for all matching templates together.
            SaveServiceHelper.save(cn_conttemplate);
        }

    }

    /**
     * 新建/更新合同条款
     * @param data
     * @param entity
     * @param iscreate
     */
    private void termData(DynamicObject data, DynamicObject entity, boolean iscreate) {
        DynamicObject termname = entity.getDynamicObject("yem_termname");
        if(termname!=null){
            termname = BusinessDataServiceHelper.loadSingleFromCache(termname.getPkValue(),termname.getDynamicObjectType().getName());
        }
        // When creating, any linked term is replaced by a new contract-term object, and the row is
        // relinked to that new record below.
        if(iscreate){
            termname = BusinessDataServiceHelper.newDynamicObject("yem_cn_contractterms");
        }

        if (termname != null) {
            termname.set("org", data.getDynamicObject("org"));
            termname.set("yem_department", data.getDynamicObject("yem_department"));

            // Organization, department and trade type are copied from the template header onto the
            // term.
            String tpv_tradetype = data.getString("yem_tradetype");
            termname.set("yem_foreigntrade", tpv_tradetype);

            termname.set("yem_clausetype", entity.getDynamicObject("yem_clausetype"));

            String clausescontent = entity.getString("yem_clausescontent_tag");
            // The same tag content fills both the content field and its tag, matching the
            // mirroring done on the term form.
            termname.set("yem_clacontchina", clausescontent);
            termname.set("yem_clausechina", entity.getString("yem_clausename"));//条款名称（中）

            termname.set("yem_clacontchina_tag", clausescontent);

            termname.set("billstatus", "C");
            OperationServiceHelper.executeOperate("save", "yem_cn_contractterms", new DynamicObject[]{termname}, OperateOption.create());

            // Linking the row to the saved term lets a later amend "B" audit update this same
            // record. The template is saved once for each synced row.
            entity.set("yem_termname",termname);
            SaveServiceHelper.save(new DynamicObject[]{data});
        }
    }
}
