package yem.wm.cn.weboffice.contemp.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Submit validator that rejects a clause whose text holds a 【key】 placeholder with no matching
 * record in the yem_cn_clausecontrast field mapping.
 */
public class ContractTermsSubmitValidator extends AbstractValidator {


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntity = this.getDataEntities();

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            // 校验挖空内容是否存在
            this.checkHollowing(extendedDataEntity);
        }
    }


    private void checkHollowing(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        //校验
        queryFieldControl(extendedDataEntity, dataEntity);
    }

    private void queryFieldControl(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        //获取输入框内容
        String yem_clacontchina = dataEntity.getString("yem_clacontchina");

        List<String> clauseschina = new ArrayList<>();

        // Each pass removes one 【...】 pair, so the loop runs at most once per character, which is
        // always enough passes, and stops extracting once no 【 is left.
        if (StringUtils.isNotEmpty(yem_clacontchina)) {
            //循环条款
            for (int i = 0; i < yem_clacontchina.length(); i++) {
                //包含【,将内容取出
                if (yem_clacontchina.contains("【")) {
                    //将挖空的字段填入到list中，并修改输入框的内容
                    yem_clacontchina = cutOutString(yem_clacontchina, clauseschina);
                }
            }
        }

        //判断处理后的list中是否有值
        if (clauseschina.size() > 0) {
            //循环挖空的内容
            for (String str : clauseschina) {
                //去字段对照里面去匹配
                //对照
                DynamicObject clausecontrast = BusinessDataServiceHelper.loadSingle("yem_cn_clausecontrast", "id", new QFilter[]{new QFilter("yem_clausekey", "=", str)});

                // One error is added per unmatched key, so the same key used twice and unmatched
                // gives two messages.
                if (clausecontrast == null) {
                    //没有匹配到提示：挖空字段在字段对照中不存在
                    this.addErrorMessage(extendedDataEntity, String.format("挖空字段: %s在字段对照中不存在!!!", str));
                }

            }
        }

    }




    /**
     * Takes the text between the first 【 and the next 】 after it, adds it to the list and returns the text
     * with that bracketed part removed. Example: "a【x】b【y】" gives key "x" and returns "ab【y】".
     * If no 】 follows that 【, only the text before the 【 is returned and no key is added.
     */
    private String cutOutString(String tpv_clauseschina, List<String> clauseschina) {

        //取挖空字段 【zhandiandizhi】===》zhandiandizhi
        int start = tpv_clauseschina.indexOf("【");
        int end = tpv_clauseschina.indexOf("】", start);
        if (end < 0) {
            return tpv_clauseschina.substring(0, start);
        }
        String substring = tpv_clauseschina.substring(start + 1, end);

        //第一个 【 之前的内容
        String substring1 = tpv_clauseschina.substring(0, tpv_clauseschina.indexOf("【"));

        //第一个 【 之后第一个 】 之后的内容
        String substring2 = tpv_clauseschina.substring(end + 1);
        // The key itself is dropped from the returned text, so the caller's next pass finds the
        // next placeholder.
        tpv_clauseschina = substring1 + substring2;

        clauseschina.add(substring);

        return tpv_clauseschina;
    }

}
