/*
 * Rebuilds a clause type's name whenever its numeral, clause name or English text changes.
 */
package yem.wm.cn.weboffice.contemp.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * 合同条款类型表单插件
 */
public class ClauseTypeBillPlugin extends AbstractBillPlugIn {


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A change to any of the three source fields rebuilds the name, so edits made in any order
        // stay in sync.
        switch (name) {
            case "yem_chinanum":
            case "yem_clausename":
            case "yem_english":
                setClauseName();
                break;
        }
    }

    private void setClauseName() {
        String chinanum = (String) getModel().getValue("yem_chinanum");
        String clausename = (String) getModel().getValue("yem_clausename");
        String english = (String) getModel().getValue("yem_english");
        // With English text the name becomes a two-language value: for example, numeral 3 and name
        // Price give 3、Price in Chinese plus the English text. Without English text, a plain
        // string is stored.
        if (StringUtils.isNotEmpty(english)) {
            LocaleString locStr = new LocaleString();
            locStr.setLocaleValue_zh_CN(chinanum + "、" + clausename);
            locStr.setLocaleValue_en(english);
            getModel().setValue("name", locStr);
        } else {
            getModel().setValue("name", chinanum + "、" + clausename);
        }
    }
}
