/*
 * Supplies the data and columns of a configurable report. query takes the report name from the
 * filter and loads the enabled yem_com_repmergedata record with that number. It then queries the
 * configured source bill for the display-entry fields and replaces combo values with their display
 * names. getColumns loads the same record again, using the report name stored by query, and builds
 * one column per supported field type. When double headers are on, columns are grouped under
 * header groups. getColumns relies on query having set reportName first.
 */
package yem.base.common.module.report.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

import yem.base.common.utils.RptUtil;
import yem.base.common.utils.YEM;

public class ReportRptListPlugin extends AbstractReportListDataPlugin {
  /**
   * Written by query and read by getColumns. It stays empty until a query has run.
   */
  private String reportName = "";

  @Override
  public DataSet query(ReportQueryParam param, Object arg1) throws Throwable {
    return this.query(param);
  }

  public DataSet query(ReportQueryParam param) {
    FilterInfo filter = param.getFilter();
    reportName = filter.getString("yem_reportname");
    DynamicObject repmerge = BusinessDataServiceHelper.loadSingle("yem_com_repmergedata", "id",
        new QFilter[] { new QFilter("number", QCP.equals, reportName), new QFilter("enable", QCP.equals, "1") });
    // This data set of bos_org ids is returned when no enabled configuration matches.
    DataSet dataSet = ORM.create().queryDataSet(this.getClass().getName(), "bos_org", "id", null);
    if (repmerge != null) {
      repmerge = BusinessDataServiceHelper.loadSingleFromCache(repmerge.getLong("id"), "yem_com_repmergedata");
      DynamicObjectCollection entryRow = repmerge.getDynamicObjectCollection("yem_com_displayentry");
      List<String> fieldkey = entryRow.stream().map(x -> x.getString("yem_fieldkey")).collect(Collectors.toList());
      DynamicObject bill = repmerge.getDynamicObject("yem_bill");
      // The selected fields are the display field keys joined by commas, for example
      // "billno,org,amount".
      dataSet = ORM.create().queryDataSet(this.getClass().getName(), bill.getString("number"), String.join(",", fieldkey), null);
      // 使下拉框显示单值
      List<String> fieldkeyList = repmerge.getDynamicObjectCollection("yem_com_displayentry").stream().map(x -> x.getString("yem_fieldkey")).collect(Collectors.toList());
      DynamicObject yem_bill = repmerge.getDynamicObject("yem_bill");
      String billKey = yem_bill.getString("number");
      MainEntityType type = MetadataServiceHelper.getDataEntityType(billKey);
      DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType(billKey).getProperties();
      // A copy of the data set is turned into plain rows so that values can be rewritten in place.
      DynamicObjectCollection col_s = ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
      for (DynamicObject entry : col_s) {
        for (IDataEntityProperty property : properties) {
          // For each row and each combo property among the display fields, the stored value is
          // replaced by the name of its combo item. A value with no matching item becomes null.
          if (property instanceof ComboProp) {
            if (fieldkeyList.contains(property.getName())) {
              ComboProp comboProp = (ComboProp) type.findProperty(property.getName());
              List<ValueMapItem> comboItems = comboProp.getComboItems();
              // Collectors.toMap throws IllegalStateException if two combo items share a value.
              Map<Object,Object> map = comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue, ValueMapItem::getName));
              LocaleString value = map.containsKey(entry.get(property.getName())) ? (LocaleString) map.get(entry.get(property.getName())) : null;
              entry.set(property.getName(), value);
            }
          }
        }
      }
      // The data set is rebuilt from the rewritten rows.
      dataSet = RptUtil.plainDataSet(this.getClass().getName(), dataSet, col_s);
    }
    return dataSet;
  }

  @Override
  public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
    DynamicObject repmerge = BusinessDataServiceHelper.loadSingle("yem_com_repmergedata", "id",
        new QFilter[] { new QFilter("number", QCP.equals, reportName), new QFilter("enable", QCP.equals, "1") });
    if (repmerge != null) {
      repmerge = BusinessDataServiceHelper.loadSingleFromCache(repmerge.getLong("id"), "yem_com_repmergedata");
      DynamicObject yem_bill = repmerge.getDynamicObject("yem_bill");
      String billKey = yem_bill.getString("number");
      DynamicObjectCollection entryRow = repmerge.getDynamicObjectCollection("yem_com_displayentry");
      ReportColumn column;
      Map<String, ReportColumnGroup> mapGroup = new HashMap<>();
      // Non-empty double-header names, without duplicates and in entry order.
      List<String> doubleheadnameList = entryRow.stream().filter(x -> YEM.isNotEmpty(x.getString("yem_doubleheadname"))).map(x -> x.getString("yem_doubleheadname")).distinct().collect(Collectors.toList());
      Boolean isdoublehead = repmerge.getBoolean("yem_isdoublehead");
      // 生成双表头组名
      if (isdoublehead) {
        for (int i = 0; i < doubleheadnameList.size(); i++) {
          ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
          // The key is built by string concatenation, so i = 0 gives yem_isdoublehead01 and i = 1
          // gives yem_isdoublehead11.
          reportColumnGroup.setFieldKey("yem_isdoublehead" + i + 1);
          reportColumnGroup.setCaption(new LocaleString(doubleheadnameList.get(i)));
          mapGroup.put(doubleheadnameList.get(i), reportColumnGroup);
        }
      }
      for (DynamicObject entity : entryRow) {
        String fieldtype = entity.getString("yem_fieldtype");
        String fieldkey = entity.getString("yem_fieldkey");
        String doubleheadname = entity.getString("yem_doubleheadname");
        String fieldType = "";
        String currKey = "";
        // Maps the stored property type to a report column type. Any unlisted type leaves
        // fieldType empty, and that entry gets no column.
        switch (fieldtype) {
        case "TextProp":
          fieldType = "text";
          break;
        case "BigIntProp":
          fieldType = "bigint";
          break;
        case "QtyProp":
          fieldType = "qty";
          break;
        case "AmountProp":
          // Amount and price columns use the property's control property name as their currency
          // field.
          AmountProp property = MetadataServiceHelper.getDataEntityType(billKey).getProperty(fieldkey);
          currKey = property.getControlPropName();
          fieldType = "amount";
          break;
        case "PriceProp":
          AmountProp priceproperty = MetadataServiceHelper.getDataEntityType(billKey).getProperty(fieldkey);
          currKey = priceproperty.getControlPropName();
          fieldType = "price";
          break;
        case "ComboProp":
          fieldType = "combofield";
          break;
        case "BooleanProp":
          fieldType = "checkbox";
          break;
        case "DecimalProp":
          fieldType = "decimal";
          break;
        case "DateProp":
          fieldType = "date";
          break;
        case "OrgProp":
        case "BasedataProp":
        case "MaterielProp":
          fieldType = "basedata";
          break;
        case "UnitProp":
          fieldType = "unit";
          break;
        case "CurrencyProp":
          fieldType = "currency";
          break;
        // 其余类型不生成列
        default:
          break;
        }
        if (YEM.isNotEmpty(fieldType)) {
          column = createReportColumn(fieldkey, entity.getString("yem_fieldname"), fieldType, entity.getString("yem_basedatakey"), currKey);
          // A column with a header name goes into its group only when double headers are on.
          // Otherwise it is added at the top level.
          if (YEM.isNotEmpty(doubleheadname) && isdoublehead) {
            ReportColumnGroup reportColumnGroup = mapGroup.get(doubleheadname);
            reportColumnGroup.getChildren().add(column);
          } else {
            columns.add(column);
          }
        }
      }
      if (isdoublehead) {
        // Groups are added after all ungrouped columns, in HashMap key order, which need not match
        // entry order.
        for (String key : mapGroup.keySet()) {
          columns.add(mapGroup.get(key));
        }
      }
    }
    return columns;
  }

  /**
   * Create report column.
   * 创建报表column列
   * @param fieldkey
   *        the fieldkey
   * @param fieldname
   *        the fieldname
   * @param fieldtype
   *        the fieldtype
   * @param basedatakey
   *        the basedatakey
   * @return the report column
   */
  private ReportColumn createReportColumn(String fieldkey, String fieldname, String fieldtype, String basedatakey, String currKey) {
    ReportColumn rptColumn = new ReportColumn();
    if ("basedata".equals(fieldtype) || "unit".equals(fieldtype)) {
      // 截取列表里面key
      basedatakey = basedatakey.substring(basedatakey.indexOf("（") + 1, basedatakey.indexOf("）"));
      rptColumn = ReportColumn.createBaseDataColumn(fieldkey, basedatakey);
    } else if ("currency".equals(fieldtype)) {
      rptColumn = ReportColumn.createCurrencyColumn(fieldkey);
    } else if ("amount".equals(fieldtype) || "price".equals(fieldtype)) {
      // Amount and price columns start as plain columns and are then linked to their currency
      // field.
      rptColumn.setCurrencyField(currKey);
    }
    // Key, caption and type are set on every column, including those from the factory methods.
    rptColumn.setFieldKey(fieldkey);
    rptColumn.setCaption(new LocaleString(fieldname));
    rptColumn.setFieldType(fieldtype);
    return rptColumn;
  }
}
