/*
 * Finds records in yem_base_fieldkeystore whose full field name yem_fieldnames is shared by more
 * than one distinct combination of field number, alias and name, and turns them into report rows.
 * The store is read without the billno, id, org and seq fields, then grouped and counted. It is
 * grouped again by full name to keep only names that occur in two or more groups, and a join
 * brings back the detail of those groups. Each joined row is copied, in FIELDSXS order, into the
 * collection behind the dataset created at the start, which query returns.
 */
package yem.base.common.de.meta.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FileKeyDiffRptListPlugin extends AbstractReportListDataPlugin {
	
	/**
	 * Serves both as the Algo key of the result dataset and as the query key passed to
	 * QueryServiceHelper.
	 */
	private final static String algoKey = "FileKeyDiffListDataPlugin";

	/**
	 * Holds one StringType per name in FIELDSXS; the two arrays pair up by index to form the row
	 * meta, so they must keep the same length and order.
	 */
	public final static DataType[] DATATYPESXS = {DataType.StringType,DataType.StringType,DataType.StringType, DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType
			, DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType};
	/**
	 * Also fixes the slot order of each Object[] built in query, including yem_textfield1, which
	 * carries the group count.
	 */
	public final static String[] FIELDSXS = {"yem_bizcloudname" ,"yem_appname" ,"yem_entitykey" ,"yem_entityname" ,"yem_modeltype" ,"yem_parentname" ,"yem_entitysname" ,"yem_fieldnumber" 
			,"yem_fieldnumbers" ,"yem_aliasname" ,"yem_fieldname" ,"yem_fieldnames" ,"yem_datatype" ,"yem_fieldtype" ,"yem_basedatatype" ,"yem_textfield1"};
	
	@Override
	public DataSet query(ReportQueryParam queryParam, Object arg1) throws Throwable {
		Collection<Object[]> coll = new ArrayList<>();
		
		RowMeta createRowMeta = RowMetaFactory.createRowMeta(FIELDSXS, DATATYPESXS);
		// The input wraps coll itself, so rows added to coll further down go into this input
		// rather than into a separate list.
		CollectionInput collectionInput = new CollectionInput(createRowMeta, coll);
		DataSet createDataSet = Algo.create(algoKey).createDataSet(collectionInput);
		
		// Rows whose field number is billno, id, org or seq are dropped before grouping, so they
		// never reach the report.
		List<QFilter> filterList = new ArrayList();	
		filterList.add(new QFilter("yem_fieldnumber", "<>", "billno"));
		filterList.add(new QFilter("yem_fieldnumber", "<>", "id"));
		filterList.add(new QFilter("yem_fieldnumber", "<>", "org"));
		filterList.add(new QFilter("yem_fieldnumber", "<>", "seq"));
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "yem_base_fieldkeystore", 
				"id,yem_bizcloudname ,yem_appname, yem_entitykey , yem_entityname, yem_modeltype, yem_parentname, yem_entitysname, yem_fieldnumber, yem_fieldnumbers, yem_aliasname, yem_fieldname, yem_fieldnames , yem_datatype, yem_fieldtype, yem_basedatatype",
						filterList.toArray(new QFilter[0]),"yem_fieldname desc");
		// Yields one row per distinct (field number, alias, name, full name); the minP calls keyed
		// on id attach the other columns, and count stores the group size in yem_textfield1.
		// Example: three store rows with the same four values collapse to one row with
		// yem_textfield1 = 3.
		GroupbyDataSet groupby = dataSet.groupBy(new String[] {"yem_fieldnumber","yem_aliasname","yem_fieldname","yem_fieldnames"});
		groupby.minP("id", "yem_bizcloudname");
		groupby.minP("id", "yem_appname");
		groupby.minP("id", "yem_entitykey");
		groupby.minP("id", "yem_entityname");
		groupby.minP("id", "yem_modeltype");
		groupby.minP("id", "yem_parentname");
		groupby.minP("id", "yem_entitysname");
		groupby.minP("id", "yem_datatype");
		groupby.minP("id", "yem_fieldtype");
		groupby.minP("id", "yem_basedatatype");
		groupby.minP("id", "yem_fieldnumbers");
		groupby.count("yem_textfield1");
		DataSet dataSet_group = groupby.finish();
		
		dataSet_group = dataSet_group.orderBy(new String[] {"yem_fieldnames"});
		
		// The copy feeds the second grouping, so dataSet_group is still available for the join
		// below.
		DataSet dataSet_group_select = dataSet_group.copy();
		
		dataSet_group_select = dataSet_group_select.select("yem_fieldnames as yem_fieldnames2");
		// Counts how many first-level groups share each full name; the rename to yem_fieldnames2
		// keeps the join key apart from yem_fieldnames on the other side.
		GroupbyDataSet groupby_modify = dataSet_group_select.groupBy(new String[] {"yem_fieldnames2"});
		groupby_modify.count("yem_count");
		DataSet dataSet_group2 = groupby_modify.finish();
		
		// Keeps only full names used by two or more groups. Example: groups (qty, qty, Qty,
		// Entry.Qty) and (qty2, qty2, Qty, Entry.Qty) give yem_count = 2 and stay, while a full
		// name found in a single group is dropped.
		dataSet_group2 = dataSet_group2.where("yem_count>1");
		
		// The inner join returns every first-level group whose full name passed the filter,
		// projected back onto the FIELDSXS columns.
		DataSet dataSet_join = dataSet_group2.join(dataSet_group,JoinType.INNER).on("yem_fieldnames2", "yem_fieldnames")
				.select(new String[] {"yem_bizcloudname" ,"yem_appname" ,"yem_entitykey" ,"yem_entityname" ,"yem_modeltype" ,"yem_parentname" ,"yem_entitysname" ,"yem_fieldnumber" 
						,"yem_fieldnumbers" ,"yem_aliasname" ,"yem_fieldname" ,"yem_fieldnames" ,"yem_datatype" ,"yem_fieldtype" ,"yem_basedatatype" ,"yem_textfield1"}).finish();

		DataSet dataSetfinal= dataSet_join.copy();
		Iterator<Row> iterator = dataSetfinal.iterator();
		while (iterator.hasNext()) {
			Row row = iterator.next();
			String yem_bizcloudname = row.getString("yem_bizcloudname");
			String yem_appname = row.getString("yem_appname");
			String yem_entitykey = row.getString("yem_entitykey");
			String yem_entityname = row.getString("yem_entityname");
			String yem_modeltype = row.getString("yem_modeltype");
			String yem_parentname = row.getString("yem_parentname");
			String yem_entitysname = row.getString("yem_entitysname");
			String yem_fieldnumber = row.getString("yem_fieldnumber");
			String yem_fieldnumbers = row.getString("yem_fieldnumbers");
			String yem_aliasname = row.getString("yem_aliasname");
			String yem_fieldname = row.getString("yem_fieldname");
			String yem_fieldnames = row.getString("yem_fieldnames");
			String yem_datatype = row.getString("yem_datatype");
			String yem_fieldtype = row.getString("yem_fieldtype");
			String yem_basedatatype = row.getString("yem_basedatatype");
			String yem_textfield1 = row.getString("yem_textfield1");
			// Values go in FIELDSXS order because the row meta of createDataSet assigns names and
			// types by position.
			Object[] tempData = new Object[FIELDSXS.length];
			int x = 0;
			tempData[x++] = yem_bizcloudname;
			tempData[x++] = yem_appname;
			tempData[x++] = yem_entitykey;
			tempData[x++] = yem_entityname;
			tempData[x++] = yem_modeltype;
			tempData[x++] = yem_parentname;
			tempData[x++] = yem_entitysname;
			tempData[x++] = yem_fieldnumber;
			tempData[x++] = yem_fieldnumbers;
			tempData[x++] = yem_aliasname;
			tempData[x++] = yem_fieldname;
			tempData[x++] = yem_fieldnames;
			tempData[x++] = yem_datatype;
			tempData[x++] = yem_fieldtype;
			tempData[x++] = yem_basedatatype;
			tempData[x++] = yem_textfield1;
			coll.add(tempData);
		}
		
		return createDataSet;
	}
	

}
