/*
 * Builds an invoicing remark string by filling a remark template with values read from a business
 * document. It confirms the document exists, loads it in full, and then loads the template's entry
 * rows. Each row holds three groups, and each group has display text, a delimiter, a field name
 * and a precision. Rows are written in order, with every group's parts appended in a fixed
 * sequence and numeric field values scaled to the group's precision, and each row ends with a
 * newline. Zero ids, a document that is not found or a template that is not found all give an
 * empty string.
 */
package yem.wm.conmmon.common;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.StringUtils;

/**
 * 获取开票备注
 */
public class InvoicingRemarksUtils {


    /**
     * @param invoicingRemarksId 开票备注ID
     * @param customsBillId      具体单据专ID
     * @param customsBillType    具体单据专类型
     * @return String  开票备注
     */
    public static String getRemarks(long invoicingRemarksId, long customsBillId, String customsBillType) {
        String remarks = "";
        if (0 != invoicingRemarksId && 0 != customsBillId) {
            DynamicObject customsBill = null;
            QFilter qFilter = new QFilter("id", "=", customsBillId);
            // This first load selects only the id and serves as an existence check, so an unknown
            // id returns the empty string before the template is read.
            DynamicObject[] customsBillArray = BusinessDataServiceHelper.load(customsBillType,
                    "id", new QFilter[]{qFilter});
            if (null != customsBillArray && customsBillArray.length > 0) {
                customsBill = customsBillArray[0];
                // The document is loaded again in full so that any field name the template holds
                // can be read from it by name below.
                customsBill = BusinessDataServiceHelper.loadSingle(customsBillId, customsBillType);
            }
            if (null == customsBill) {
                return remarks;
            }
            qFilter = new QFilter("id", "=", invoicingRemarksId);
            // Only the id and the twelve entry fields that the loop reads are selected: display,
            // delimiter, field name and precision for each of the three groups.
            DynamicObject[] yem_invoicingremarks_s = BusinessDataServiceHelper.load("yem_invoicingremarks",
                    "id,yem_ir_entry,yem_ir_entry.yem_display,yem_ir_entry.yem_delimiter,yem_ir_entry.yem_customsfield,yem_ir_entry.yem_precision," +
                            "yem_ir_entry.yem_display1,yem_ir_entry.yem_delimiter1,yem_ir_entry.yem_customsfield1,yem_ir_entry.yem_precision1," +
                            "yem_ir_entry.yem_display2,yem_ir_entry.yem_delimiter2,yem_ir_entry.yem_customsfield2,yem_ir_entry.yem_precision2",
                    new QFilter[]{qFilter});
            if (null != yem_invoicingremarks_s && yem_invoicingremarks_s.length > 0) {
                DynamicObject yem_invoicingremarks = yem_invoicingremarks_s[0];
                // Rows are processed in collection order, and each row becomes one line of the
                // result.
                DynamicObjectCollection yem_ir_entryCollection = yem_invoicingremarks.getDynamicObjectCollection("yem_ir_entry");

                StringBuffer remarksBuffer = new StringBuffer();
                for (int i = 0; i < yem_ir_entryCollection.size(); i++) {
                    DynamicObject yem_ir_entry = yem_ir_entryCollection.get(i);
                    // Within a group the order is fixed: display text, then delimiter, then the
                    // field value; an empty part is simply skipped.
                    String yem_display = yem_ir_entry.getString("yem_display");
                    if (StringUtils.isNotEmpty(yem_display)) {
                        remarksBuffer.append(yem_display);
                    }

                    String yem_delimiter = yem_ir_entry.getString("yem_delimiter");
                    if (StringUtils.isNotEmpty(yem_delimiter)) {
                        remarksBuffer.append(yem_delimiter);
                    }

                    String yem_customsfield = yem_ir_entry.getString("yem_customsfield");
                    if (StringUtils.isNotEmpty(yem_customsfield)) {
                        String yem_precision = yem_ir_entry.getString("yem_precision");
                        // Scale stays 0 when the precision is null, empty or the literal "无", and
                        // that 0 is what is passed to BigDecimalUtils.
                        int scale = 0;
                        if (null != yem_precision && !"".equals(yem_precision) && !"无".equals(yem_precision)) {
                            // The precision text is parsed by BigDecimalUtils and cut to an int,
                            // so a precision of "2" gives scale 2.
                            scale = BigDecimalUtils.toBigDecimal(yem_precision).intValue();
                        }
                        String val = "";
                        // Decimal values are printed with toPlainString, so a value like 1E+3
                        // appears as "1000" rather than in exponent form.
                        if (customsBill.get(yem_customsfield) instanceof BigDecimal) {
                            val = BigDecimalUtils.toBigDecimal(customsBill.get(yem_customsfield), scale).toPlainString();
                        }else {
                            // In this first group only, a missing value sets remarks to "Err"
                            // followed by the document's yem_entryid, and an empty value is
                            // appended.
                            if (customsBill.get(yem_customsfield) == null) {
                                remarks = "Err"+customsBill.getString("yem_entryid");
                            }else {
                                // Any other non-null value, such as a string or a date, is
                                // appended using its toString form.
                                val = customsBill.get(yem_customsfield).toString();
                            }
                        }
                        remarksBuffer.append(val);
                    }

                    String yem_display1 = yem_ir_entry.getString("yem_display1");
                    if (StringUtils.isNotEmpty(yem_display1)) {
                        remarksBuffer.append(yem_display1);
                    }

                    String yem_delimiter1 = yem_ir_entry.getString("yem_delimiter1");
                    if (StringUtils.isNotEmpty(yem_delimiter1)) {
                        remarksBuffer.append(yem_delimiter1);
                    }

                    String yem_customsfield1 = yem_ir_entry.getString("yem_customsfield1");
                    if (StringUtils.isNotEmpty(yem_customsfield1)) {
                        String yem_precision1 = yem_ir_entry.getString("yem_precision1");
                        int scale = 0;
                        if (null != yem_precision1 && !"".equals(yem_precision1) && !"无".equals(yem_precision1)) {
                            scale = BigDecimalUtils.toBigDecimal(yem_precision1).intValue();
                        }
                        String val = "";
                        // A null value here and in the third group appends an empty value.
                        if (customsBill.get(yem_customsfield1) instanceof BigDecimal) {
                            val = BigDecimalUtils.toBigDecimal(customsBill.get(yem_customsfield1), scale).toPlainString();
                        } else if (customsBill.get(yem_customsfield1) != null) {
                            val = customsBill.get(yem_customsfield1).toString();
                        }
                        remarksBuffer.append(val);
                    }

                    String yem_display2 = yem_ir_entry.getString("yem_display2");
                    if (StringUtils.isNotEmpty(yem_display2)) {
                        remarksBuffer.append(yem_display2);
                    }

                    String yem_delimiter2 = yem_ir_entry.getString("yem_delimiter2");
                    if (StringUtils.isNotEmpty(yem_delimiter2)) {
                        remarksBuffer.append(yem_delimiter2);
                    }

                    String yem_customsfield2 = yem_ir_entry.getString("yem_customsfield2");
                    if (StringUtils.isNotEmpty(yem_customsfield2)) {
                        String yem_precision2 = yem_ir_entry.getString("yem_precision2");
                        int scale = 0;
                        if (null != yem_precision2 && !"".equals(yem_precision2) && !"无".equals(yem_precision2)) {
                            scale = BigDecimalUtils.toBigDecimal(yem_precision2).intValue();
                        }
                        String val = "";
                        if (customsBill.get(yem_customsfield2) instanceof BigDecimal) {
                            val = BigDecimalUtils.toBigDecimal(customsBill.get(yem_customsfield2), scale).toPlainString();
                        } else if (customsBill.get(yem_customsfield2) != null) {
                            val = customsBill.get(yem_customsfield2).toString();
                        }
                        remarksBuffer.append(val);
                    }

                    // The newline is added even when every group in the row is empty, so the
                    // output has one line per entry row, including a trailing newline.
                    remarksBuffer.append("\n");
                }
                // The buffer becomes the result only when the template was found; otherwise the
                // value set earlier is returned.
                remarks = remarksBuffer.toString();
            }
        }
        return remarks;
    }
}
