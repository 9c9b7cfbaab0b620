/*
 * Formats numeric field values for the document according to a configured format kind and scale,
 * which dataEntity reads from the config row and prepareConfigFields writes back.
 */
package yem.wm.cn.weboffice.weboffice2.common.wo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Map;

import cn.hutool.core.convert.NumberWordFormatter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.CnUpperCaser;

/**
 * @className: DecimalWO
 * @description: Decimal
 */
public class DecimalWO extends EntityWO{

    private String mathtype;
    private int scale;

    public void dataEntity(DynamicObject dataEntity){
        super.dataEntity(dataEntity);

        mathtype = dataEntity.getString("yem_mathtype");  //格式化方式
        scale = dataEntity.getInt("yem_scale");  //格式化精度
    }

    public Map<String, Object> prepareConfigFields(){
        Map<String, Object> configFields = super.prepareConfigFields();
        configFields.put("yem_mathtype", mathtype);
        configFields.put("yem_scale", scale);
        return configFields;
    }

    /**
     * Rounds to scale, then formats by mathtype: "A" groups thousands with a fixed number of
     * decimals, while "ZH" and "EN" spell the rounded number out. Any other mathtype keeps the
     * original unrounded value, which the parent then turns into a string.
     */
    public String formatValue(Object value){
        //数据格式化
        BigDecimal bigDecimal = BigDecimalUtils.toBigDecimal(value);
        // HALF_UP means 2.345 with scale 2 becomes 2.35.
        bigDecimal = bigDecimal.setScale(this.scale, RoundingMode.HALF_UP);
        // An empty mathtype is changed to "A" on the object itself, so getMathtype returns "A"
        // afterwards.
        if(StringUtils.isEmpty(this.mathtype)) this.mathtype = "A";
        switch (this.mathtype) {
            case "A":
                String zeroStr = "";
                // Example: scale 2 gives pattern "###,##0.00", so 1234.5 prints as "1,234.50";
                // scale 0 gives "###,##0".
                if(this.scale!=0) zeroStr = "."+String.format("%0"+this.scale+"d", 0);
                String pattern = "###,##0"+zeroStr;
                DecimalFormat df1 = new DecimalFormat(pattern);
                value = df1.format(bigDecimal);
                break;
            case "ZH":
                value = CnUpperCaser.getCnString(bigDecimal.toString());
                break;
            case "EN":
                String engNumber = NumberWordFormatter.format(bigDecimal.toString());
                value = engNumber.toUpperCase();
                break;
        }
        return super.formatValue(value);
    }

    public String getMathtype() {
        return mathtype;
    }

    public void setMathtype(String mathtype) {
        this.mathtype = mathtype;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
