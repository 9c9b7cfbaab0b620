/*
 * Fills the yem_entryentity grid of a new bill with one row per yem_ca_cusdec record, newest
 * yem_fddatets first. It also writes two record counts to header fields.
 */
package yem.wm.service.common.chart;

import java.util.Date;
import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.QueryServiceHelper;

public class Widget extends AbstractBillPlugIn {
	public void  afterCreateNewData(EventObject e) {
		// The aliases fix both the DataSet column names and the positional indexes read in the
		// loop. Index 0 is billno, 1 is yem_channel from yem_ca_dyckbgd_bgzt, 2 is the date, and 3
		// is the record's own yem_cusdecstatusname.
		String selectFiles="billno yem_text,yem_ca_dyckbgd_bgzt.yem_channel yem_cusdecstatusname,yem_fddatets yem_fddatets, yem_cusdecstatusname yem_channelname";
		DataSet queryDataSet = ORM.create()
		.queryDataSet(getClass().getName(), "yem_ca_cusdec", selectFiles, null)
		.select(new String []{"yem_text","yem_cusdecstatusname","yem_fddatets","yem_channelname"})
		.orderBy( new String [] {"yem_fddatets desc"});
		DynamicObjectCollection dc = ORM.create().toPlainDynamicObjectCollection(queryDataSet);
		DynamicObjectCollection dynamic = 	QueryServiceHelper.query("yem_ca_cusdec", "yem_cusdecstatusname", null);
		int newEntryRow;
		String text;
		String  channel;
		Date fddatets;
		String yem_cusdecstatusname;
		for (DynamicObject temp : dc) {
			// Each record appends a row, and the row-indexed setValue calls below write into that
			// new row.
			newEntryRow = this.getModel().createNewEntryRow("yem_entryentity");
			text= (String) temp.get(0);
			channel = (String) temp.get(1);
			fddatets = (Date) temp.get(2);
			yem_cusdecstatusname = (String) temp.get(3);
			
			this.getModel().setValue("yem_text",text,newEntryRow);
			// The channel code chooses the status text; any code other than 7, L, J, P or R leaves
			// the status cell empty.
			if("7".equals(channel)) {
				this.getModel().setValue("yem_cusdecstatusname","申报成功",newEntryRow);
			}else if("L".equals(channel)) {
				this.getModel().setValue("yem_cusdecstatusname","海关入库",newEntryRow);
			}else if("J".equals(channel)) {
				this.getModel().setValue("yem_cusdecstatusname","审结",newEntryRow);
			}else if("P".equals(channel)) {
				this.getModel().setValue("yem_cusdecstatusname","放行",newEntryRow);
			}else if("R".equals(channel)) {
				this.getModel().setValue("yem_cusdecstatusname","结关",newEntryRow);
			}
			this.getModel().setValue("yem_fddatets",fddatets,newEntryRow);
			this.getModel().setValue("yem_channelname",yem_cusdecstatusname,newEntryRow);
		}
       // yem_textfield3 receives the number of rows added, and yem_textfield1 the size of the
       // second, unfiltered query.
       this.getModel().setValue("yem_textfield3",dc.size());
       this.getModel().setValue("yem_textfield1",dynamic.size());
	}
}
