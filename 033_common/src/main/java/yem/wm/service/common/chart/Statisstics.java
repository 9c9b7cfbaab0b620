/*
 * Fills counters on a bill form with counts of yem_ca_cusdec records. On new data it sets the date
 * range from the first day of the current month to now, then writes three counts: all records,
 * records dated within the current calendar month, and records dated today. When the type code or
 * either date bound changes, propertyChanged recomputes the same three fields, filtering by bill
 * type name for two codes. Each figure written, including the one in yem_blueinvoiceamount, is the
 * row count of a QueryServiceHelper.query result.
 */
package yem.wm.service.common.chart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class Statisstics extends AbstractBillPlugIn {
    public void afterCreateNewData(EventObject e) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(System.currentTimeMillis());
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(new Date());
        int years = startCal.get(Calendar.YEAR);
        int month = startCal.get(Calendar.MONTH);
        // Year, zero-based month and day of today, reused below for both the month window and the
        // today window.
        int datE = startCal.get(Calendar.DATE);
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, 0);
        // Day 1 of this month, formatted as yyyy-MM-dd, becomes the range start as a string, while
        // the range end is set to the current Date including its time of day.
        calendar.set(Calendar.DATE, 1);
//      获取该月的第一天
        String firstDay = formatter.format(calendar.getTime());
//        设置起始日期
        this.getModel().setValue("daterangefield_startdate", firstDay);
//        设置结束日期为当日
        this.getModel().setValue("daterangefield_enddate", date);
//       开票数量
        DynamicObjectCollection dy = QueryServiceHelper.query("yem_ca_cusdec", "null", null);
        // The query passes no filter, so its size is the count of every yem_ca_cusdec record
        // regardless of date or type.
        this.getModel().setValue("yem_blueinvoicetax", dy.size());
//      开票金额
        Calendar endCal = Calendar.getInstance();
        // The month window starts on the first day at 00:00:00.000.
        startCal.set(years, month, 1, 0, 0, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        endCal.set(Calendar.YEAR, years);
        // Month + 1 with day 0 makes the lenient Calendar roll back to the last day of the current
        // month. For a March date, April day 0 becomes March 31; in December, month 12 rolls into
        // the next January, and day 0 then yields December 31.
        endCal.set(Calendar.MONTH, month + 1);
        endCal.set(Calendar.DAY_OF_MONTH, 0);
        // The end of that day is 23:59:59, and the millisecond field keeps whatever value
        // getInstance gave it.
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("yem_fddatets", ">=", startCal.getTime()));
        list.add(new QFilter("yem_fddatets", "<=", endCal.getTime()));
        DynamicObjectCollection dym = QueryServiceHelper.query("yem_ca_cusdec", "yem_fddatets", list.toArray(new QFilter[0]));
        // Stores the number of records in this month's window.
        this.getModel().setValue("yem_blueinvoiceamount", dym.size());
//  今日开票统计
        Calendar cale = Calendar.getInstance();
        Calendar calen = Calendar.getInstance();
        // The today window runs from midnight to 23:59:59 of the current date, and both filters
        // are inclusive.
        cale.set(years, month, datE, 0, 0, 0);
        cale.set(Calendar.MILLISECOND, 0);
        calen.set(Calendar.YEAR, years);
        calen.set(Calendar.MONTH, month);
        calen.set(Calendar.DAY_OF_MONTH, datE);
        calen.set(Calendar.HOUR_OF_DAY, 23);
        calen.set(Calendar.MINUTE, 59);
        calen.set(Calendar.SECOND, 59);
        List<QFilter> cifList = new ArrayList<>();
        cifList.add(new QFilter("yem_fddatets", ">=", cale.getTime()));
        cifList.add(new QFilter("yem_fddatets", "<=", calen.getTime()));
        DynamicObjectCollection dynam = QueryServiceHelper.query("yem_ca_cusdec", "yem_fddatets", cifList.toArray(new QFilter[0]));
        // Count of records dated today, by the same window.
        this.getModel().setValue("yem_blueinvoicenum", dynam.size());

    }


    /**
     * Recomputes the counters when the type code or either range bound changes. Codes other than
     * the three tested leave the fields as they were.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
//        判断触发查询的字段
        if (propertyName.equals("yem_invoicetype") || propertyName.equals("daterangefield_startdate") || propertyName.equals("daterangefield_enddate")) {
            // The form's bounds drive only the range count; the today count always uses the
            // current day.
            Date startdate = (Date) this.getModel().getValue("daterangefield_startdate");
            Date enddate = (Date) this.getModel().getValue("daterangefield_enddate");
//      前端查询条件过滤
            Object receipt = this.getModel().getValue("yem_invoicetype");
//          判断出口或者其他时候的过滤
            if (receipt.equals("026")) {
//          出口
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(new Date());
                int years = startCal.get(Calendar.YEAR);
                int month = startCal.get(Calendar.MONTH);
                int datE = startCal.get(Calendar.DATE);
//          今日开票
                Calendar cale = Calendar.getInstance();
                Calendar calen = Calendar.getInstance();
                cale.set(years, month, datE, 0, 0, 0);
                cale.set(Calendar.MILLISECOND, 0);
                calen.set(Calendar.YEAR, years);
                calen.set(Calendar.MONTH, month);
                calen.set(Calendar.DAY_OF_MONTH, datE);
                calen.set(Calendar.HOUR_OF_DAY, 23);
                calen.set(Calendar.MINUTE, 59);
                calen.set(Calendar.SECOND, 59);
                // The filters below match on the bill type's name field, so a record counts only
                // if that name equals rece exactly.
                String rece = "出口报关单";
//          根据类型查询今日开票
                List<QFilter> list = new ArrayList<>();
                list.add(new QFilter("yem_billtypefield.name", "=", rece));
                list.add(new QFilter("yem_fddatets", ">=", cale.getTime()));
                list.add(new QFilter("yem_fddatets", "<=", calen.getTime()));
                DynamicObjectCollection dynam = QueryServiceHelper.query("yem_ca_cusdec", "yem_fddatets,yem_billtypefield.name", list.toArray(new QFilter[0]));
                this.getModel().setValue("yem_blueinvoicenum", dynam.size());
//      开票数量
                List<QFilter> qfilist = new ArrayList<>();
                qfilist.add(new QFilter("yem_billtypefield.name", "=", rece));
                // Total count for this bill type, ignoring dates.
                DynamicObjectCollection dy = QueryServiceHelper.query("yem_ca_cusdec", "yem_billtypefield", qfilist.toArray(new QFilter[0]));
                this.getModel().setValue("yem_blueinvoicetax", dy.size());
//      开票金额
                List<QFilter> qflist = new ArrayList<>();
                qflist.add(new QFilter("yem_billtypefield.name", "=", rece));
                // The range count for this type uses the form's start and end dates, both
                // inclusive.
                qflist.add(new QFilter("yem_fddatets", ">=", startdate));
                qflist.add(new QFilter("yem_fddatets", "<=", enddate));
                DynamicObjectCollection dym = QueryServiceHelper.query("yem_ca_cusdec", "yem_fddatets", qflist.toArray(new QFilter[0]));
                this.getModel().setValue("yem_blueinvoiceamount", dym.size());
//              进口
            } else if (receipt.equals("007")) {
                String rece = "进口报关单";
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(new Date());
                int years = startCal.get(Calendar.YEAR);
                int month = startCal.get(Calendar.MONTH);
                int datE = startCal.get(Calendar.DATE);
//          今日开票
                Calendar cale = Calendar.getInstance();
                Calendar calen = Calendar.getInstance();
                cale.set(years, month, datE, 0, 0, 0);
                cale.set(Calendar.MILLISECOND, 0);
                calen.set(Calendar.YEAR, years);
                calen.set(Calendar.MONTH, month);
                calen.set(Calendar.DAY_OF_MONTH, datE);
                calen.set(Calendar.HOUR_OF_DAY, 23);
                calen.set(Calendar.MINUTE, 59);
                calen.set(Calendar.SECOND, 59);
//          根据类型查询今日开票
                List<QFilter> list = new ArrayList<>();
                list.add(new QFilter("yem_billtypefield.name", "=", rece));
                list.add(new QFilter("yem_fddatets", ">=", cale.getTime()));
                list.add(new QFilter("yem_fddatets", "<=", calen.getTime()));
                DynamicObjectCollection dynam = QueryServiceHelper.query("yem_ca_cusdec", "yem_fddatets,yem_billtypefield.name", list.toArray(new QFilter[0]));
                this.getModel().setValue("yem_blueinvoicenum", dynam.size());
//      开票数量
                List<QFilter> qfilist = new ArrayList<>();
                qfilist.add(new QFilter("yem_billtypefield.name", "=", rece));
                DynamicObjectCollection dy = QueryServiceHelper.query("yem_ca_cusdec", "yem_billtypefield", qfilist.toArray(new QFilter[0]));
                this.getModel().setValue("yem_blueinvoicetax", dy.size());
//      开票金额
                List<QFilter> qflist = new ArrayList<>();
                qflist.add(new QFilter("yem_billtypefield.name", "=", rece));
                qflist.add(new QFilter("yem_fddatets", ">=", startdate));
                qflist.add(new QFilter("yem_fddatets", "<=", enddate));
                DynamicObjectCollection dym = QueryServiceHelper.query("yem_ca_cusdec", "yem_fddatets", qflist.toArray(new QFilter[0]));
                this.getModel().setValue("yem_blueinvoiceamount", dym.size());
            } else if (receipt.equals("004")) {
//      全部类型
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date(System.currentTimeMillis());
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(new Date());
                int years = startCal.get(Calendar.YEAR);
                int month = startCal.get(Calendar.MONTH);
                int datE = startCal.get(Calendar.DATE);
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(date);
                calendar.add(Calendar.MONTH, 0);
                calendar.set(Calendar.DATE, 1);

                // An unfiltered query, so its size is the count of all records.
                DynamicObjectCollection dy = QueryServiceHelper.query("yem_ca_cusdec", "null", null);
                this.getModel().setValue("yem_blueinvoicetax", dy.size());
//              开票金额
                List<QFilter> qflist = new ArrayList<>();
                qflist.add(new QFilter("yem_fddatets", ">=", startdate));
                qflist.add(new QFilter("yem_fddatets", "<=", enddate));
                DynamicObjectCollection dym = QueryServiceHelper.query("yem_ca_cusdec", "yem_fddatets", qflist.toArray(new QFilter[0]));
                this.getModel().setValue("yem_blueinvoiceamount", dym.size());
//          今日开票
                Calendar cale = Calendar.getInstance();
                Calendar calen = Calendar.getInstance();
                cale.set(years, month, datE, 0, 0, 0);
                cale.set(Calendar.MILLISECOND, 0);
                calen.set(Calendar.YEAR, years);
                calen.set(Calendar.MONTH, month);
                calen.set(Calendar.DAY_OF_MONTH, datE);
                calen.set(Calendar.HOUR_OF_DAY, 23);
                calen.set(Calendar.MINUTE, 59);
                calen.set(Calendar.SECOND, 59);
                List<QFilter> cifList = new ArrayList<>();
                cifList.add(new QFilter("yem_fddatets", ">=", cale.getTime()));
                cifList.add(new QFilter("yem_fddatets", "<=", calen.getTime()));
                DynamicObjectCollection dynam = QueryServiceHelper.query("yem_ca_cusdec", "yem_fddatets", cifList.toArray(new QFilter[0]));
                this.getModel().setValue("yem_blueinvoicenum", dynam.size());
            }
        }
    }
}
