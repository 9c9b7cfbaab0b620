/*
 * Draws a pie chart of this year's yem_ca_homedate quantities for the "KFM" value of yem_diggings,
 * split by yem_needtype. afterCreateNewData passes that fixed key to setData. setData queries the
 * records, groups them and sums quantities per type, then hands one slice per group to the
 * yem_piechartap control.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Random;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DateUtil;

public class CenterHomeKFM extends AbstractBillPlugIn implements Plugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String className = this.getClass().getName();
        IFormView view = this.getView();
        setData(className,view,"KFM");
    }
    /**
     * Counts only records whose yem_diggings equals param and whose yem_date lies within
     * DateUtil's current-year bounds. groupBy leaves one row per yem_needtype with its summed
     * yem_qty, and param also prefixes the series title.
     */
    public void setData(String className, IFormView view, String param) {
        Date yearFirst = DateUtil.getYearFirst(new Date());
        Date yearLast = DateUtil.getYearLast(new Date());
        DataSet data = ORM.create().queryDataSet(className,"yem_ca_homedate","yem_needtype,yem_qty",new QFilter[]{
                new QFilter("yem_diggings","=",param),
                new QFilter("yem_date",">=",yearFirst),
                new QFilter("yem_date","<=",yearLast),
        });
        data = data.groupBy(new String[]{"yem_needtype"}).sum("yem_qty").finish();
        DynamicObjectCollection result = ORM.create().toPlainDynamicObjectCollection(data);
        CenterHomeKFM.getRandColor(result);
        // 创建饼图
        PieChart pieChart = this.getControl("yem_piechartap");
        // Clearing first removes slices left from any earlier call before the new series is added.
        pieChart.clearData();
        pieChart.setShowTooltip(true);
        PieSeries series = pieChart.createPieSeries(param + "需求占比");
        // An inner radius of 0 draws a full pie rather than a ring.
        series.setRadius("0", "100");
        List<ItemValue> dataList = new ArrayList();
        for (DynamicObject obj : result) {
            String needtype = obj.getString("yem_needtype");
            // Type "A" gets the first label in green, and every other type code gets the second
            // label in blue-grey. Two different non-A codes would therefore show as two slices
            // with the same label and colour.
            String msg = needtype.equals("A") ? "运营类需求" : "项目类需求";
            String color = needtype.equals("A") ? "#1BC85E" : "#496283";
            ItemValue itemValues  = new ItemValue(msg,obj.getBigDecimal("yem_qty"),color);
            dataList.add(itemValues);
        }
        series.setData(dataList.toArray(new ItemValue[0]));
    }
    /**
     * Builds one random "#RRGGBB" string per row. Each channel is 0–255 in upper-case hex,
     * left-padded to two digits, so for example 10 becomes "0A" rather than "A".
     */
    public static String[] getRandColor(DynamicObjectCollection rows){
        String [] colors= new String[rows.size()];
        for(int i=0;i< colors.length;i++){
            Random random = new  Random();
            String  r = Integer.toHexString(random.nextInt(256)).toUpperCase();
            String  g = Integer.toHexString(random.nextInt(256)).toUpperCase();
            String  b = Integer.toHexString(random.nextInt(256)).toUpperCase();
            r =r.length() == 1 ?  "0" + r : r ;
            g =g.length() == 1 ?  "0" + g : g ;
            b =b.length() == 1 ?  "0" + b : b ;
            colors[i]="#" + r + g + b;
        }
        return colors;
    }
}
