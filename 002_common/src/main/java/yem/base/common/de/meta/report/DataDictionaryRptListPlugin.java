/*
 * Serves the data dictionary report in two modes, chosen by the yem_type filter. Type "2" lists
 * every field of one entity as rows of eleven string columns built from its metadata, with the
 * entity's own fields first and then each entry and its sub-entries depth-first. Any other type
 * lists forms joined with their apps, narrowed by text filters. The column keys of both modes are
 * held in static lists shared by all instances: fieldKeys2 is fixed and filled once, while
 * fieldKeys1 is replaced by each form query. getColumns drops report columns that are not in the
 * active mode's list.
 */
package yem.base.common.de.meta.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;

import yem.base.common.utils.RptUtil;
import yem.base.common.utils.YEM;

/**
 * @Desc 数据字典报表-自定义列表报表插件
 */
public class DataDictionaryRptListPlugin extends AbstractReportListDataPlugin {

    /** 算法KEY */
    private static final String algoKey = DataDictionaryRptListPlugin.class.getName();

    /** 应用字段KEY */
    private static List<String> fieldKeys1 = new ArrayList<>();

    /** 单据字段KEY */
    private static final List<String> fieldKeys2 = new ArrayList<>();

    /** 忽略字段 */
    private static final List<String> noPropNames = new ArrayList<>();

    static{
        // Properties whose class simple name is in this list are left out of the field rows,
        // except the id field.
        noPropNames.add("LongProp");
        noPropNames.add("LinkEntryProp");
        noPropNames.add("DynamicLocaleProperty");
    }

    /**
     * 描述 查询单据元数据
     */
    public static DataSet queryDataBill(String entityKey) {
        // This must run before the rows are built, because it fills fieldKeys2 and each row is
        // sized from it.
        Field[] formFields = getFormFields();
        Collection<Object[]> collection = getFormFieldsData(entityKey);
        // Each row becomes one record of the data set, in the column order of fieldKeys2.
        return Algo.create(algoKey).createDataSet(collection, new RowMeta(formFields));
    }

    private static Collection<Object[]> getFormFieldsData(String entityKey) {
        Collection<Object[]> collection = new ArrayList<>();
        if(YEM.isNotEmpty(entityKey)) {
            initMetaData(collection, YEM.getDataEntityType(entityKey));
        }
        return collection;
    }

    private static void initMetaData(Collection<Object[]> collection, IDataEntityType entityType) {
        String localeName = getLocaleName(entityType.getDisplayName());
        String tablename = entityType.getAlias();
        String parentLocaleName = "";
        if (entityType instanceof BillEntityType) {
            // For a bill, the parent column holds the bill's name and the entity column a fixed
            // header label. For an entry, the parent column holds the name of the entity that owns
            // it, and any other type leaves the parent column empty.
            parentLocaleName = localeName;
            localeName = "单据头";
        } else if (entityType instanceof EntryType) {
            parentLocaleName = getLocaleName(entityType.getParent().getDisplayName());
        }

        List<IDataEntityType> entryTypes = new ArrayList<>();
        for(IDataEntityProperty property : entityType.getProperties()) {
            String number = property.getName();
            String alias = property.getAlias();
            String classSimpleName = property.getClass().getSimpleName();
            // Entry properties produce no row of their own; their item types are collected and
            // walked after this level's fields. Link entries skip this branch and are then dropped
            // by the ignore list.
            if (property instanceof EntryProp && !(property instanceof LinkEntryProp)) {
                entryTypes.add(((EntryProp)property).getItemType());
                continue;
            }
            boolean isId = "id".equals(number);
            if (noPropNames.contains(classSimpleName) && !isId) {
                continue;
            }
            String displayName = isId ? "ID" : getLocaleName(property.getDisplayName());
            String fullnumber = number;
            String fullname = displayName;
            IDataEntityType parent = property.getParent();
            if (parent instanceof SubEntryType) {
                IDataEntityType grandParent = parent.getParent();
                // A field qty of sub-entry sub under entry entryentity gets the fullnumber
                // entryentity.sub.qty, a field of entryentity gets entryentity.qty, and a header
                // field keeps its own name. DataCompareRptListPlugin splits this path to reach the
                // value.
                fullnumber = String.format("%s.%s.%s", grandParent.getName(), parent.getName(), fullnumber);
                fullname = String.format("%s.%s.%s", getLocaleName(grandParent.getDisplayName()),
                    getLocaleName(parent.getDisplayName()), fullname);
            } else if (parent instanceof EntryType) {
                fullnumber = String.format("%s.%s", parent.getName(), fullnumber);
                fullname = String.format("%s.%s", getLocaleName(parent.getDisplayName()), fullname);
            }
            String baseEntity = "";
            if (property instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp)property;
                String baseEntityId = basedataProp.getBaseEntityId();
                String baseEntityName = getLocaleName(basedataProp.getComplexType().getDisplayName());
                // Basedata fields record the referenced entity as its display name followed by its
                // id in full-width parentheses.
                baseEntity = String.format("%s（%s）", baseEntityName, baseEntityId);
            }
            int i = 0;
            // The row is sized from fieldKeys2, so the eleven values below must stay in the same
            // order as the keys added in getFormFields. The class name fills both yem_datatype2
            // and yem_aliastype2.
            Object[] row = new Object[fieldKeys2.size()];
            row[i++] = parentLocaleName;
            row[i++] = localeName;
            row[i++] = number;
            row[i++] = fullnumber;
            row[i++] = alias;
            row[i++] = displayName;
            row[i++] = fullname;
            row[i++] = classSimpleName;
            row[i++] = classSimpleName;
            row[i++] = baseEntity;
            row[i++] = tablename;
            collection.add(row);
        }
        // The recursion per entry type puts each sub-entry's rows after its entry's rows.
        for(IDataEntityType entryType : entryTypes) {
            initMetaData(collection, entryType);
        }
    }

    private static String getLocaleName(LocaleString displayName) {
        // A missing display name becomes an empty string, so the formatted names never print
        // "null".
        return displayName == null ? "" : displayName.getLocaleValue();
    }

    /**
     * Synchronized because the static list is filled lazily and shared. The empty check fills it
     * once, and after that each call only builds a fresh array of string-typed fields.
     */
    private static synchronized Field[] getFormFields() {
        if (fieldKeys2.isEmpty()) {
            fieldKeys2.add("yem_parent2");
            fieldKeys2.add("yem_entity2");
            fieldKeys2.add("yem_number2");
            fieldKeys2.add("yem_fullnumber2");
            fieldKeys2.add("yem_alias2");
            fieldKeys2.add("yem_name2");
            fieldKeys2.add("yem_fullname2");
            fieldKeys2.add("yem_datatype2");
            fieldKeys2.add("yem_aliastype2");
            fieldKeys2.add("yem_basedatakey2");
            fieldKeys2.add("yem_tablename");
        }
        List<Field> fields = new ArrayList<>();
        for(String key : fieldKeys2) {
            fields.add(new Field(key, DataType.StringType));
        }
        return fields.toArray(new Field[0]);
    }

    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        return query(param);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        String rptType = filterInfo.getString("yem_type");
        // fieldKeys1 stays empty until a form query has run, and while it is empty every column is
        // removed.
        List<String> fieldKeys = "2".equals(rptType) ? fieldKeys2 : fieldKeys1;
        for(int i = 0; i < columns.size(); i++) {
            ReportColumn column = (ReportColumn)columns.get(i);
            String fieldKey = column.getFieldKey();
            if (!fieldKeys.contains(fieldKey)) {
                // Stepping i back after a removal keeps the loop from skipping the column that
                // moved into slot i.
                columns.remove(i--);
            }
        }
        return super.getColumns(columns);
    }

    private DataSet query(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        String rptType = filterInfo.getString("yem_type");
        if ("2".equals(rptType)) {
            DynamicObject yem_fentityobj = filterInfo.getDynamicObject("yem_fentityobj");
            String entityKey = yem_fentityobj == null ? "" : yem_fentityobj.getString("number");
            return queryDataBill(entityKey);
        } else {
            DataSet formmeta = queryFormMeta();
            DataSet bizapp = queryBizApp();
            // An inner join of the form's bizappid on the app id, so forms whose app is not found
            // are dropped.
            DataSet dataSet = formmeta.join(bizapp, JoinType.INNER).on("bizappid", "yem_appid")
                .select(RptUtil.getDataSetFiledAlias(formmeta), RptUtil.getDataSetFiledAlias(bizapp)).finish();
            // The aliases of the joined set become the columns that getColumns keeps in this mode.
            fieldKeys1 = RptUtil.getDataSetAliasList(dataSet);
            return dataSet.where(createWhereStr(param)).orderBy(new String[] {"yem_bizcloud", "yem_appid", "yem_modeltype"});
        }
    }

    private DataSet queryFormMeta() {
        List<String> fields = new ArrayList<>();
        fields.add("id yem_entityid");
        fields.add("number yem_entitykey");
        fields.add("name yem_entityname");
        fields.add("bizappid");
        fields.add("modeltype yem_modeltype");
        fields.add("isv yem_isv");
        return ORM.create().queryDataSet(algoKey, "bos_formmeta", String.join(",", fields), null);
    }

    private DataSet queryBizApp() {
        List<String> fields = new ArrayList<>();
        fields.add("id yem_appid");
        fields.add("number yem_appkey");
        fields.add("name yem_appname");
        fields.add("bizcloud yem_bizcloud");
        fields.add("bizcloud.name yem_bizcloudname");
        fields.add("bizcloud.number yem_bizcloudkey");
        fields.add("dbroute yem_dbroute");
        return ORM.create().queryDataSet(algoKey, "bos_devportal_bizapp", String.join(",", fields), null);
    }

    private String createWhereStr(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        // Starting from 1 = 1 lets each filter append its clause with "and".
        String whereFilter = "1 = 1";
        // Single quotes are doubled, so a value like O'Neil stays inside the literal as O''Neil.
        String yem_fbizcloud = quoteLiteral(filterInfo.getString("yem_fbizcloud"));
        if (YEM.isNotEmpty(yem_fbizcloud)) {
            // The doubled percent signs in the format produce %value%, so the key or name only
            // needs to contain the text.
            whereFilter = String.format("%s and (yem_bizcloudkey like '%%%s%%' or yem_bizcloudname like '%%%s%%')",
                whereFilter, yem_fbizcloud, yem_fbizcloud);
        }

        String yem_fapp = quoteLiteral(filterInfo.getString("yem_fapp"));
        if (YEM.isNotEmpty(yem_fapp)) {
            whereFilter = String.format("%s and (yem_appkey like '%%%s%%' or yem_appname like '%%%s%%')",
                whereFilter, yem_fapp, yem_fapp);
        }

        String yem_fentity = quoteLiteral(filterInfo.getString("yem_fentity"));
        if (YEM.isNotEmpty(yem_fentity)) {
            whereFilter = String.format("%s and (yem_entitykey like '%%%s%%' or yem_entityname like '%%%s%%')",
                whereFilter, yem_fentity, yem_fentity);
        }

        String yem_fmodeltype = quoteLiteral(filterInfo.getString("yem_fmodeltype"));
        if(YEM.isNotEmpty(yem_fmodeltype)) {
            // Model type and ISV must match exactly, unlike the text filters above.
            whereFilter = String.format("%s and yem_modeltype = '%s'", whereFilter, yem_fmodeltype);
        }

        String yem_fisv = quoteLiteral(filterInfo.getString("yem_fisv"));
        if(YEM.isNotEmpty(yem_fisv)) {
            whereFilter = String.format("%s and yem_isv = '%s'", whereFilter, yem_fisv);
        }

        String yem_fext = filterInfo.getString("yem_fext");
        // B drops entity keys ending in _ext, C keeps only those keys, and any other value adds no
        // clause.
        if("B".equals(yem_fext)) {
            whereFilter += " and yem_entitykey not like '%_ext'";
        } else if("C".equals(yem_fext)) {
            whereFilter += " and yem_entitykey like '%_ext'";
        }

        return whereFilter;
    }

    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
