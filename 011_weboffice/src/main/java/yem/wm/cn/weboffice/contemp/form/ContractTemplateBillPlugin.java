/*
 * Maintains a contract template's terms entry. F7 filters restrict department and term choices,
 * and picking a term fills in its type, name and text. Each row keeps a large-text twin and an
 * adjusted flag in step with its text, and the terms are numbered in Chinese numerals, renumbered
 * when a clause type changes or rows are deleted or moved. Copies and change bills reset the
 * before-change text, so later edits are measured against the current text.
 */
package yem.wm.cn.weboffice.contemp.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.de.utils.F7Helper;
import yem.wm.base.com.change.business.ChangeModelHelper;
import cn.hutool.core.convert.NumberChineseFormatter;

/**
 * 合同文本模板库表单插件
 */
public class ContractTemplateBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Receives F7 events from the two controls registered in registerListener and adds a filter
     * according to the field name.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "yem_department":
                setDeptF7Filter(e);
                break;
            case "yem_termname":
                setTermF7Filter(e);
                break;
        }
    }


    @Override
    public void afterCopyData(EventObject e) {
        // A copied template starts with its current clause text reset to the stored before-change
        // text, in both plain and large-text form.
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("yem_cn_htmb_httk");
        for (DynamicObject entity : entryRows) {
            entity.set("yem_clausescontent", entity.getString("yem_contentbefore"));
            entity.set("yem_clausescontent_tag", entity.getString("yem_contentbefore_tag"));
        }
    }

    private void setTermF7Filter(BeforeF7SelectEvent e) {
        String tradetype = (String) getModel().getValue("yem_tradetype");
        // Terms are limited to those whose yem_foreigntrade equals the chosen trade type; with no
        // trade type chosen, all terms are offered.
        if (StringUtils.isNotEmpty(tradetype)) {
            F7Helper.addF7Filter(e, new QFilter("yem_foreigntrade", "=", tradetype));
        }
    }

    public void setDeptF7Filter(BeforeF7SelectEvent e) {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org != null) {
            // Matches departments whose structure full name contains the org name anywhere; for
            // example, an org named Sales matches any path containing Sales.
            QFilter qFilter = new QFilter("structure.fullname", "like", "%" + org.getString("name") + "%");
            F7Helper.addF7Filter(e, qFilter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit yem_departmentF7 = this.getControl("yem_department");
        yem_departmentF7.addBeforeF7SelectListener(this);
        RefBillEdit yem_termnameF7 = this.getControl("yem_termname");
        yem_termnameF7.addBeforeF7SelectListener(this);
        // Item clicks on this toolbar drive the renumbering in itemClick.
        this.addItemClickListeners("advcontoolbarap");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Row of the first changed item, used only by the entry-field cases.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            case "yem_termname":
                setTermData(rowIndex);
                break;
            case "yem_clausetype":
                setNewTermBillno();
                break;
            case "yem_contentbefore":
            case "yem_clausescontent":
                // Editing either text field recomputes the adjusted flag first; both cases then
                // mirror yem_clausescontent, not yem_contentbefore, into its tag field.
                setIsChange(rowIndex);
                setLargeText("yem_clausescontent", "yem_clausescontent_tag", rowIndex);
                break;
            case "yem_clausescontent_tag":
                // Mirroring in reverse keeps the twins equal whichever one is edited.
                setLargeText("yem_clausescontent_tag", "yem_clausescontent", rowIndex);
                break;
            case "yem_contentbefore_tag":
                setLargeText("yem_contentbefore_tag", "yem_contentbefore", rowIndex);
                break;
        }
    }

    private void setLargeText(String changeKey, String setKey, int rowIndex) {
        String yem_clausescontent = (String) getModel().getValue(changeKey, rowIndex);
        getModel().setValue(setKey, yem_clausescontent, rowIndex);
    }

    private void setIsChange(int rowIndex) {
        String contentbefore = (String) getModel().getValue("yem_contentbefore", rowIndex);
        String clausescontent = (String) getModel().getValue("yem_clausescontent", rowIndex);
        // Adjusted is true whenever the current clause text differs from the before-change text.
        Boolean isadjust = !StringUtils.equals(contentbefore, clausescontent);
        getModel().setValue("yem_adjust", isadjust, rowIndex);
    }

    /**
     * 根据所选条款带出条款类型、内容和名称
     *
     * @param index 分录行号
     */
    private void setTermData(int index) {
        DynamicObject termname = (DynamicObject) getModel().getValue("yem_termname", index);
        if (termname != null) {
            // Reloads the term by its primary key and entity name, so that its clause type and
            // text fields can be read.
            termname = BusinessDataServiceHelper.loadSingleFromCache(termname.getPkValue(), termname.getDynamicObjectType().getName());
            getModel().setValue("yem_clausetype", (termname.getDynamicObject("yem_clausetype")), index);
            String yem_clauseschina = termname.getString("yem_clacontchina");
            // The current text, the before-change text and both twins all start with the same
            // Chinese clause text.
            getModel().setValue("yem_clausescontent", yem_clauseschina, index);
            getModel().setValue("yem_clausescontent_tag", yem_clauseschina, index);
            getModel().setValue("yem_contentbefore", yem_clauseschina, index);
            getModel().setValue("yem_contentbefore_tag", yem_clauseschina, index);
            LocaleString locStr = new LocaleString();
            locStr.setLocaleValue_zh_CN(termname.getString("yem_clausechina"));
            // Only the Chinese value of the clause name is set.
            getModel().setValue("yem_clausename", locStr, index);
        }
    }

    private void setNewTermBillno() {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("yem_cn_htmb_httk");
        // Numbering is sequential: each row reads the number of the row above, which this same
        // pass has already updated.
        for (int i = 0; i < entryRows.size(); i++) {
            DynamicObject entity = entryRows.get(i);
            DynamicObject clausetype = entity.getDynamicObject("yem_clausetype");
            if (clausetype != null) {
                // The first row always starts at 二, so the sequence runs 二, 三, 四 and so on.
                if (i == 0) {
                    this.getModel().setValue("yem_termbillno", "二、" + clausetype.getString("yem_clausename"), i);
                } else {
                    DynamicObject entity1 = entryRows.get(i - 1);
                    String yem_termbillno = entity1.getString("yem_termbillno");
                    // When the row above has no number, for example because it has no clause type,
                    // this row keeps its old number.
                    if (StringUtils.isNotEmpty(yem_termbillno)) {
                        String termbillno = yem_termbillno.split("、")[0];
                        // Takes the numeral before 、: for example, 三、Price gives 三, which
                        // chineseToNumber turns into 3; adding 1 and formatting with plain,
                        // non-traditional, non-money numerals gives 四.
                        int num = NumberChineseFormatter.chineseToNumber(termbillno) + 1;
                        String format = NumberChineseFormatter.format(num, false, false);
                        getModel().setValue("yem_termbillno", format + "、" + clausetype.getString("yem_clausename"), i);
                    }
                }

            }

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            // Deleting or moving terms rows shifts their positions, so the numbering is rebuilt.
            case "yem_httk_del":
            case "yem_httk_up":
            case "yem_httk_dwn":
                setNewTermBillno();
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String name = getView().getEntityId();
        Boolean srcBill = ChangeModelHelper.getChangeModel4SrcBill(name);
        // Returns early when ChangeModelHelper flags the entity as a change source bill or does
        // not flag it as a change bill.
        if (srcBill || !ChangeModelHelper.getChangeModel4XBill(name)) {
            return;
        }
        String billstatus = (String) getModel().getValue("billstatus");
        // Only for billstatus A: clears yem_newtemplate, copies each row's current text into its
        // before-change text and resets the adjusted flag, so later edits are compared against
        // that text.
        if ("A".equals(billstatus)) {
            this.getModel().setValue("yem_newtemplate", false);
            DynamicObjectCollection entryRow = this.getModel().getEntryEntity("yem_cn_htmb_httk");
            for (int i = 0; i < entryRow.size(); i++) {
                DynamicObject entity = entryRow.get(i);
                this.getModel().setValue("yem_contentbefore", entity.getString("yem_clausescontent_tag"), i);
                this.getModel().setValue("yem_contentbefore_tag", entity.getString("yem_clausescontent_tag"), i);
                this.getModel().setValue("yem_adjust", false, i);
            }

        }
    }
}
