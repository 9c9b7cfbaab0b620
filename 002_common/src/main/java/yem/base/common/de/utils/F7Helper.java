/*
 * Builds the query pieces used when a basedata selector (F7) opens. These are enable and status
 * filters, comma-separated select-column strings, and a filter on model type. The helpers also
 * hand filters to the list parameters of a BeforeF7Select event. Each method is static and
 * stateless.
 */
package yem.base.common.de.utils;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 常用基础资料F7的For常用查询条件、过滤等。
 */
public class F7Helper {

  // region 资料数据单据常用状态常用字段
  /** 单据状态字段名称 */
  public static final String STAUTS = "status";

  /** 数据状态字段名称 */
  public static final String ENABLE = "enable";
  // endregion

  // 是否启用
  public static QFilter getEnableFilter() {
    return new QFilter(F7Helper.ENABLE, "=", "1");
  }

  /** 通用的数据状态过滤—单据状态：审核，数据状态：启用 */
  public static QFilter getCommonStatusFilter() {
    QFilter fs = new QFilter(F7Helper.STAUTS, "=", "C");
    fs.and(F7Helper.ENABLE, "=", "1");
    return fs;
  }

  /**
   * The entries are joined with commas and no spaces or trimming, so ["id","name"] gives
   * "id,name". An empty list gives "" and a null list gives null.
   */
  public static String getSelectCols(List<String> cols) {
    if (cols == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    int len = cols.size();
    for (int i = 0; i < len; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append(cols.get(i));
    }
    return sb.toString();
  }

  /**
   * This works the same as the list overload. Calling it with no arguments gives "", while an
   * explicit null array gives null.
   */
  public static String getSelectCols(String... cols) {
    if (cols == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < cols.length; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append(cols[i]);
    }
    return sb.toString();
  }

  /**
   * With "id" and ("name","number") the result is "id,name,number". An empty existing string
   * returns only the new columns, which may be null. Empty new columns return the existing string
   * unchanged.
   */
  public static String appendSelectCols(String exsistCols, String... cols) {
    String selects = getSelectCols(cols);
    if (StringUtils.isEmpty(exsistCols)) {
      return selects;
    }
    return StringUtils.isEmpty(selects) ? exsistCols : exsistCols + "," + selects;
  }

  /**
   * 向F7选择返回列表添加QFilter过滤。
   *
   * @param evt
   *          触发BeforeF7Select事件。
   * @param qFilter
   *          添加的条件过滤。
   */
  public static void addF7Filter(BeforeF7SelectEvent evt, QFilter qFilter) {
    // This hands the single filter to the list filter parameter of the event's list form through
    // setFilter.
    getFilter(evt).setFilter(qFilter);
  }

  /**
   * 向F7选择返回列表添加QFilter过滤。
   *
   * @param evt
   *          触发BeforeF7Select事件。
   * @param qFilters
   *          添加的条件过滤列表。
   */
  public static void addF7Filter(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
    // The list is passed to setQFilters as given.
    getFilter(evt).setQFilters(qFilters);
  }

  /**
   * 获取BeforeF7Select事件List过滤参数。
   *
   * @param evt
   *          触发BeforeF7Select事件。
   */
  public static ListFilterParameter getFilter(BeforeF7SelectEvent evt) {
    // The cast requires the selector's show parameter to be a list form. Any other form type
    // throws ClassCastException.
    return ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
  }

  /**
   * 获取指定构造类型的过滤
   *
   * @param types
   *          指定构造类型。
   * @return 指定的构造类型过滤条件。
   */
  public static QFilter getMetaTypeFs(String... types) {
    if (types != null) {
      List<String> type = Arrays.asList(types);
      // An empty varargs call produces an "in" condition over an empty list.
      return new QFilter("modeltype", "in", type);
    } else {
      // With a null array, the code falls back to comparing "1" with 2, a condition that no row
      // satisfies.
      return new QFilter("1", "=", 2);
    }
  }
}
