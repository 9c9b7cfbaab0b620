/*
 * Drives cell merging for a report form from a stored merge configuration. initMerge loads the
 * enabled configuration that matches the current report and passes each merge-entry and basis-key
 * pair to addPublicMerge. addPublicMerge fills three shared fields: the merge column list given to
 * setMergeColums, the group/column rules used by exportInitialize, and a
 * basis-key-to-merge-columns map used by packageData and merges. Every callback calls initMerge
 * first, so these fields are rebuilt before each use.
 */
package yem.base.common.module.report.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.MergeColumnRule;
import kd.bos.report.events.ReportExportInitializeEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;

public class MergeRptPlugin extends AbstractReportFormPlugin {
  /**
   * Each map holds "group" mapped to the basis keys and "column" mapped to a one-element list with
   * the merge key.
   */
  private List<Map<String, List<String>>> MERGE_RULES;

  private List<String> MERGE_COLUMN;

  /**
   * Maps each basis key to the merge keys grouped by it. Within one list a merge key appears at
   * most once.
   */
  private Map<String, List<String>> PACKAGE_MERGE;

  /**
   * 初始化合并列
   */
  public void initMerge() {
    // The fields are replaced rather than cleared, so calling initMerge again does not pile up
    // rules from earlier calls.
    MERGE_RULES = new ArrayList<>();
    MERGE_COLUMN = new ArrayList<>();
    PACKAGE_MERGE = new HashMap<>();
    String entityId = this.getView().getEntityId();
    // The entity yem_com_reportrpt reads yem_com_repmergedata by number, using the reportName
    // custom parameter. Any other entity reads yem_com_repmerge, whose yem_bill equals the entity
    // id.
    String billKey = "yem_com_reportrpt".equals(entityId) ? "yem_com_repmergedata" : "yem_com_repmerge";
    FormShowParameter showParameter = this.getView().getFormShowParameter();
    String customParam = showParameter.getCustomParam("reportName");
    QFilter qFilter = "yem_com_reportrpt".equals(entityId)
        ? new QFilter("number", QCP.equals, customParam)
        : new QFilter("yem_bill", QCP.equals, entityId);
    // Only the id is loaded with the enable = "1" filter. The full record, with its entries, is
    // then taken from the cache.
    DynamicObject repmerge = BusinessDataServiceHelper.loadSingle(billKey, "id",
        new QFilter[] { qFilter, new QFilter("enable", QCP.equals, "1") });
    if (repmerge != null) {
      repmerge = BusinessDataServiceHelper.loadSingleFromCache(repmerge.getLong("id"),
          repmerge.getDynamicObjectType().getName());
      DynamicObjectCollection dimensionentry = repmerge
          .getDynamicObjectCollection("yem_com_dimensionentry");
      for (DynamicObject dimension : dimensionentry) {
        // Duplicate basis keys are dropped before joining, so keys a, b, a become "a,b".
        List<String> basiskey = dimension.getDynamicObjectCollection("yem_com_basisentry")
            .stream().map(x -> x.getString("yem_basiskey")).distinct()
            .collect(Collectors.toList());
        DynamicObjectCollection mergeentry = dimension
            .getDynamicObjectCollection("yem_com_mergeentry");
        for (DynamicObject merge : mergeentry) {
          // Every merge key in one dimension row shares that row's basis key group.
          addPublicMerge(merge.getString("yem_mergekey"), String.join(",", basiskey));
        }
      }
    }
  }

  /**
   * Adds a merge rule for the merge column, grouped by the basis keys.
   *
   * @param mergekey the mergekey
   * @param basiskey the comma separated basis keys
   */
  public void addPublicMerge(String mergekey, String basiskey) {
    // An empty merge key adds nothing to any of the three structures.
    if (YEM.isEmpty(mergekey)) {
      return;
    }
    MERGE_COLUMN.add(mergekey);
    Map<String, List<String>> mergeRule = new HashMap<>();
    // For basiskey "org,dept" and mergekey "amt", this gives the rule group [org, dept] and column
    // [amt], and adds org→[amt] and dept→[amt]. An empty basiskey splits into a single empty key.
    String[] split = basiskey.split(",");
    java.util.List<String> group = Arrays.asList(split);
    mergeRule.put("group", group);
    List<String> column = new ArrayList<>();
    column.add(mergekey);
    mergeRule.put("column", column);
    MERGE_RULES.add(mergeRule);
    for (String groupKey : group) {
      List<String> columnsByFiled = new ArrayList<>();
      if (PACKAGE_MERGE.containsKey(groupKey)) {
        columnsByFiled = PACKAGE_MERGE.get(groupKey);
      }
      // The same merge key can come from several dimensions, so it is only added once per basis
      // key. MERGE_COLUMN is not deduplicated.
      if (!columnsByFiled.contains(mergekey)) {
        columnsByFiled.add(mergekey);
      }
      PACKAGE_MERGE.put(groupKey, columnsByFiled);
    }
  }

  public void beforeQuery(ReportQueryParam queryParam) {
  }

  @Override
  public void setMergeColums(List<String> columns) {
    // Tells the framework which columns may merge.
    initMerge();
    columns.addAll(MERGE_COLUMN);
  }

  @Override
  public void packageData(PackageDataEvent packageDataEvent) {
    // packageData runs per cell, and the configuration is loaded again on each call.
    this.initMerge();
    ReportColumn reportColumn = (ReportColumn) packageDataEvent.getSource();
    String fieldKey = reportColumn.getFieldKey();
    // Only cells of basis-key columns are checked. Each merge column grouped by this field is
    // handled once, with the merge key passed as groupKey.
    if (PACKAGE_MERGE.containsKey(fieldKey)) {
      List<String> keys = PACKAGE_MERGE.get(fieldKey);
      for (String key : keys) {
        merges(packageDataEvent, key, fieldKey);
      }
    }
  }

  /**
   * Merges.
   *
   * @param packageDataEvent the package data event
   * @param groupKey         the group key
   * @param fieldKey         the field key
   */
  public void merges(PackageDataEvent packageDataEvent, String groupKey, String fieldKey) {
    // The previous value of this basis column is kept in the page cache under groupKey+fieldKey.
    // For example, with cached "A" and current "A" nothing is added, so the merge column can merge
    // with the row above. With "B", groupKey goes into the no-merge keys and the merge breaks
    // there. Two empty values also break it.
    Object data = packageDataEvent.getFormatValue();
    String previousData = this.getPageCache().get(groupKey + fieldKey);
    boolean isnull = YEM.isEmpty(data) && YEM.isEmpty(previousData);
    if (isnull || (previousData != null && !previousData.equals(data))) {
      packageDataEvent.getNoMergeKey().add(groupKey);
    }
    // Empty values are not cached, so the cache keeps the last non-empty value.
    if (YEM.isNotEmpty(data)) {
      this.getPageCache().put(groupKey + fieldKey, data.toString());
    }
  }

  @Override
  public void exportInitialize(ReportExportInitializeEvent event) {
    this.initMerge();
    // Export gets the same group/column rules as one MergeColumnRule each.
    List<MergeColumnRule> rules = new ArrayList<>();
    for (Map<String, List<String>> merge : MERGE_RULES) {
      rules.add(new MergeColumnRule(merge.get("group"), merge.get("column")));
    }
    event.setMergeColumnRules(rules);
  }
}
