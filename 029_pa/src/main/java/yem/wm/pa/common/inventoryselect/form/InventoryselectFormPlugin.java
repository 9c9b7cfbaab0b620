/*
 * Runs an inventory-selection popup over a parent bill. On creation it copies the parent's org and
 * department through a field mapping, queries usable inventory and fills the available entry
 * (yem_pa_cxpp_kykc), first subtracting quantities already picked here or already on the parent's
 * billentry. Ticking or clicking an available row copies it into the selected entry
 * (yem_pa_cxpp_yxkc), and unticking removes the copies; the two entries are linked by the source
 * row id yem_procurebillrowid and its "x"-suffixed twin. On confirm every selected row is
 * rechecked against live inventory, then written back as new parent billentry rows, and the popup
 * closes.
 */
package yem.wm.pa.common.inventoryselect.form;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.pa.common.distribution.form.DistributionBillPlugin;
import yem.wm.pa.common.utils.GetFieldMappingUtils;
import yem.wm.pa.common.utils.MatchInventoryUtils;

/**
 * @desc
 *    库存选择FormPlugin
 */
public class InventoryselectFormPlugin extends AbstractFormPlugin implements RowClickEventListener{

    @Override
    public void afterCreateNewData(EventObject e) {
        /** @desc
         *    表单初始化时  应该 获取父单据信息进行信息带出
         */
        super.afterCreateNewData(e);
        // The parent view must already exist here, because head and body values are read from the
        // parent's model.
        formHeadInitialize();
    }

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// A row click toggles yem_check on the clicked row, so clicking goes through the same
		// yem_check branch of propertyChanged as ticking the box.
		AbstractGrid grid = getControl("yem_pa_cxpp_kykc");
		grid.addRowClickListener(this);
		
	}
	
	
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IDataModel model = view.getModel();

        /** @desc
         *    库存选择表单监听事件
         */
        switch (e.getProperty().getName()) {
	    	// A change to any filter rebuilds the available entry from scratch, while the selected
	    	// entry is kept and still reduces the quantities shown.
	    	case "yem_orgs":
	        case "yem_departments":
	        case "yem_materiels":
	        case "yem_units":
	            // 任一过滤字段改变，则重新带出可用库存明细
	        	formBodyInitialize(model,parentView.getModel());
	            break;
	        // The new check value decides whether the row is copied into, or removed from, the
	        // selected entry.
	        case "yem_check":
	                // 更新现有库存分录
	                addDelYxkcBodyEntry(e, model);
	            break;
            // Only edits to the selected quantity are bounded, against the yem_initqty captured
            // when the row was picked.
            case "yem_qtyx":
            	QuantityModifyValidator( e, view) ;
                break;
            default:
                break;
        }
        
        // Refreshes the whole view after every property change so grid rows added or deleted
        // through the model become visible.
        getView().updateView();
    }
	
	
	
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The operation source is cast to get its key, which picks the pre-operation check to run.
		String operateKey =((kd.bos.form.operate.AbstractOperate) args.getSource()).getOperateKey();
		
		IFormView view = this.getView();
		/** @desc
		 *     操作之前事件检验选择库存正确性
		 */
		switch (operateKey) {
			case "confirm":
				
				// Cancels the confirm when any selected row fails the live availability check, so
				// nothing is written back to the parent.
				availableInventoryVerify( args, view);
				break;
		
		  default:
            break;
		}
		
	}

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        /** @desc
         *    库存选择提供的按钮 进行后续操作  例如 取消选择 与 确认
         */
        super.afterDoOperation(afterDoOperationEventArgs);
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IDataModel model = view.getModel();
        switch (afterDoOperationEventArgs.getOperateKey()) {
            // Clearing the choice reloads only the available entry from the current filters; rows
            // already in the selected entry stay.
            case "yxkc_qxxz":
            	formBodyInitialize(model,parentView.getModel());
            	break;
            case "confirm":
            	//反写现有库存信息 到父单据
                backfillAvailableInventory(model,parentView);
                view.close();
                break;
            default:
                break;
        }
    }

    /**
     * 行点击事件处理 进行添加或删除选中行
     * @param evt 行点击事件对象
     */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		IFormView view = this.getView();
		IDataModel model = view.getModel();
		// Flipping the stored value fires the yem_check change that adds or removes the matching
		// selected row.
		Boolean check =(Boolean)model.getValue("yem_check",evt.getRow());
		model.setValue("yem_check", !check,evt.getRow());
	}


	/**
     * 添加或删除现有库存业务分录
     *
     * @param e     属性变化事件对象
     * @param model 数据模型对象
     */
    private void addDelYxkcBodyEntry(PropertyChangedArgs e, IDataModel model) {
        // Only the first change set is read, so one row is handled per event.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        boolean check = (boolean)e.getChangeSet()[0].getNewValue();
        DynamicObject kykcRow = model.getEntryRowEntity("yem_pa_cxpp_kykc",rowIndex);
        // This source row id is the key that matches an available row to its copies in the
        // selected entry.
        long kykcId = kykcRow.getLong("yem_procurebillrowid");
        if(check) {//勾选添加业务分录
            DynamicObjectCollection yxkcEntry = model.getEntryEntity("yem_pa_cxpp_yxkc");
            // If a selected row already carries the same source row id, nothing is added, so
            // ticking twice never duplicates a row.
            if(!yxkcEntry.isEmpty()) {
            	List<Integer> checkList = yxkcEntry.stream()
                    	.filter(row -> row.getLong("yem_procurebillrowidx") == kykcId)
                        .map(yxkcEntry::indexOf)
                        .sorted(Collections.reverseOrder())
                        .collect(Collectors.toList());
                if(!checkList.isEmpty()) {
                    return;
                }
            }
	        // Each available field is copied to the same key with an "x" suffix, for example
	        // yem_qty into yem_qtyx; id, seq and yem_check are excluded.
	        int yxkcIndex = model.createNewEntryRow("yem_pa_cxpp_yxkc");
	        List<String> noUpFiles = new ArrayList<>();
	        noUpFiles.add("id");
	        noUpFiles.add("seq");
	        noUpFiles.add("yem_check");
	        List<String> kykcFieldList = DistributionBillPlugin.getEntityFieldKeyList(model.getDataEntityType().getName(),"yem_pa_cxpp_kykc",noUpFiles);
	        // The copy runs inside an init block so the individual field writes are not handled as
	        // user edits while the row is still incomplete.
	        model.beginInit();
	        for(String field : kykcFieldList) {
	            model.setValue(field+"x",kykcRow.get(field),yxkcIndex);
	        }
	        // Stores the available quantity at pick time, which becomes the upper bound for later
	        // edits of yem_qtyx.
	        model.setValue("yem_initqty",kykcRow.get("yem_qty"),yxkcIndex);
	        model.endInit();
        }else {
            // A zero source id matches no selected row, so there is nothing to remove.
            if(kykcId == 0) {
                return;
            }
            DynamicObjectCollection yxkcEntry = model.getEntryEntity("yem_pa_cxpp_yxkc");
            if(yxkcEntry.isEmpty()) {
                return;
            }
            // Indexes are sorted high to low so each deletion leaves the remaining lower indexes
            // valid; for matches at 1 and 3, row 3 goes first, then row 1.
            List<Integer> checkList = yxkcEntry.stream()
            		.filter(row -> row.getLong("yem_procurebillrowidx") == kykcId)
                    .map(yxkcEntry::indexOf)
                    .sorted(Collections.reverseOrder())
                    .collect(Collectors.toList());
            for(Integer index : checkList) {
                model.deleteEntryRow("yem_pa_cxpp_yxkc", index);
            }
        }
    }

    /**
     * 设置表头数据初始化
     */
    private void formHeadInitialize() {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        IFormView parentView = view.getParentView();
        IDataModel parentmodel = parentView.getModel();
        DynamicObject parentEntity = parentmodel.getDataEntity(true);
        // Without a parent entity, or when opened inside the form designer, the content panel is
        // disabled and no data is loaded.
        if(Objects.isNull(parentEntity) || "ide_formdesigner".equals(parentView.getEntityId())) {
            view.setEnable(false,new String[] {"contentpanel"});
            return;
        }
            /**
             * @desc
             * 获取父级表单的组织、部门字段映射
             */
            String[] fields = GetFieldMappingUtils.INSTANCE.getFieldMapping(parentView.getEntityId());
            // 检查数组中是否有任何空元素
            if(Arrays.stream(fields).anyMatch(field -> field == null || field.isEmpty())) {
                return;
            }
            DynamicObject org = parentEntity.getDynamicObject(fields[0]);
            DynamicObject bizdept = parentEntity.getDynamicObject(fields[1]);
            model.setValue("yem_orgs",org);
            model.setValue("yem_departments",bizdept);
            formBodyInitialize(model,parentmodel);
            return;
        }
    

    /**
     * 将匹配的现有库存数据带出库存选择表单明细
     *
     * @param model 库存选择模型
     * @param parentmodel 父单据模型
     */
    private void formBodyInitialize(IDataModel model,IDataModel parentmodel) {
        DynamicObject entity= model.getDataEntity(true);
        DynamicObjectCollection kykcEntry = entity.getDynamicObjectCollection("yem_pa_cxpp_kykc");
        // The available entry is cleared first so rows from an earlier filter never survive a
        // reload.
        kykcEntry.clear();
        DynamicObject org = entity.getDynamicObject("yem_orgs");
        DynamicObject department = entity.getDynamicObject("yem_departments");
        DynamicObject materiel = entity.getDynamicObject("yem_materiels");
        DynamicObject unit = entity.getDynamicObject("yem_units");
        // Only filters that are set go into the query map; the materiel is passed as its id, the
        // others as objects.
        Map<String,Object> fbasedataid = new HashMap<>();
        if(YEM.isNotEmpty(org)) {
        	fbasedataid.put("yem_org", org);
        }
        if(YEM.isNotEmpty(department)) {
        	fbasedataid.put("yem_department", department);
        }
        if(YEM.isNotEmpty(materiel)) {
        	fbasedataid.put("yem_materiel", materiel.getLong("id"));
        }
        if(YEM.isNotEmpty(unit)) {
        	fbasedataid.put("yem_unit", unit);
        }
        Map<String, List<Map<String, Object>>> stringListMap = MatchInventoryUtils.queryUsableInventory(fbasedataid);
        // Only the list stored under key "3" of the query result is used to fill the grid.
        List<Map<String, Object>> list = stringListMap.get("3");
        list = filterData(model, parentmodel, list);
        kykcEntryBuild(model,entity,list);

    }

    /**
     *记录抛转流程下推过来的单据 现有业务库存不可用 更新可用库存
     * @param model 库存选择模型
     * @param parentmodel 父单据模型
     * @param list 过滤后记录现有库存数据
     * @return List<Map<String, Object>>
     */
    
    private static List<Map<String, Object>> filterData(IDataModel model, IDataModel parentmodel,
            List<Map<String, Object>> list) {
        DynamicObjectCollection yxkcEntry = model.getEntryEntity("yem_pa_cxpp_yxkc");
        DynamicObjectCollection billentry = parentmodel.getEntryEntity("billentry");
        // Sums yem_qtyx per source row id, so two selected rows from the same source add up into
        // one total.
        Map<Long,BigDecimal> yxkcId = new HashMap<Long,BigDecimal>();
        if(!yxkcEntry.isEmpty()) {
        	yxkcId = yxkcEntry.stream()
		        .map(row -> new AbstractMap.SimpleEntry<>(row.getLong("yem_procurebillrowidx"), row.getBigDecimal("yem_qtyx")))
		        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, BigDecimal::add));
        }
        // Quantities already on the parent bill's billentry are added to the selected-entry
        // totals, so for a shared source row id both quantities count together. Rows with id 0
        // are dropped.
        if(!billentry.isEmpty()) {
        	// selectedQty is the same map object as yxkcId, so merging parent quantities here
        	// changes the totals used by the filter below.
        	Map<Long,BigDecimal> selectedQty = yxkcId;
        	billentry.stream()
			        .map(row -> new AbstractMap.SimpleEntry<>(row.getLong("yem_procurebillrowid"), row.getBigDecimal("qty")))
			        .filter(map -> map.getKey() != 0L)
			        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, BigDecimal::add))
			        .forEach((key, qty) -> selectedQty.merge(key, qty, BigDecimal::add));
        }
        // An effectively final alias lets the lambdas below read the combined totals.
        Map<Long,BigDecimal> yxkcIdMap = yxkcId;
        // A row stays if it was never taken or if less than its stock is taken, and its yem_qty is
        // reduced by the amount taken; with stock 10, 4 selected and 3 on the parent, 7 is taken,
        // so the row stays showing 3, while with 10 taken the row is dropped.
        if(!yxkcId.isEmpty()) {
        	// 已选数量 小于 现有库存数量 或 未选过 则 保留当前行
        	list = list.stream()
            	.filter(rowMap -> {
            		if(yxkcIdMap.containsKey((Long)rowMap.get("entryid"))) {
            			if(yxkcIdMap.get((Long)rowMap.get("entryid")).compareTo((BigDecimal)rowMap.get("yem_qty")) < 0) {
            				return true;
            			}
            		} else {
            			return true;
            		}
            		return false;
            	})
            	.peek(rowMap -> {
            		// The query's own row maps are modified in place, so the reduced quantity is
            		// what kykcEntryBuild writes.
            		BigDecimal oldQty = yxkcIdMap.getOrDefault((Long)rowMap.get("entryid"), BigDecimal.ZERO);
            		rowMap.put("yem_qty", ((BigDecimal)rowMap.get("yem_qty")).subtract(oldQty));
				})
            	.collect(Collectors.toList());
        }
		return list;
	}

    /**
     * @desc 现有库存明细构建
     * @param model 库存选择模型
     * @param entity 数据实体
     * @param list 现有库存数据
     */
    private static void kykcEntryBuild(IDataModel model,DynamicObject entity,List<Map<String,Object>> list) {
        // Only id and seq are excluded here; yem_check is left at its default because the query
        // rows carry no such key.
        List<String> noUpFiles = new ArrayList<>();
        noUpFiles.add("id");
        noUpFiles.add("seq");
        List<String> entrFieldList = DistributionBillPlugin.getEntityFieldKeyList(entity.getDataEntityType().getName(),"yem_pa_cxpp_kykc",noUpFiles);
        for(Map<String,Object> map : list) {
            int rowSeq = model.createNewEntryRow("yem_pa_cxpp_kykc");
            for(String fireld : entrFieldList) {
                switch(fireld) {
                    // Query keys yem_billno, id and entryid are renamed onto the entry's bill
                    // number, bill id and source row id fields.
                    case "yem_procurebillno"://采购单据编号 yem_procurebillno
                        model.setValue(fireld,map.get("yem_billno"),rowSeq);
                        break;
                    case "yem_procurebillid"://采购单据id yem_procurebillid
                        model.setValue(fireld,map.get("id"),rowSeq);
                        break;
                    case "yem_procurebillrowid"://采购单据分录行标识 yem_procurebillrowid
                        model.setValue(fireld,map.get("entryid"),rowSeq);
                        break;
                    case "yem_procurebill":    //采购单据类型
                    case "yem_businessnode": //业务节点
                        // Both cases set both fields from billconfig, and nothing is set when
                        // billconfig or its yem_inventorynode is empty.
                        DynamicObject billconfig = map.get("billconfig") instanceof DynamicObject ? (DynamicObject) map.get("billconfig") : null;
                        if(YEM.isEmpty(billconfig)) {
                            break;
                        }
                        DynamicObject inventorynode = billconfig.getDynamicObject("yem_inventorynode");
                        if(YEM.isEmpty(inventorynode)) {
                            break;
                        }
                        model.setValue("yem_businessnode",inventorynode,rowSeq);
                        model.setValue("yem_procurebill",billconfig,rowSeq);
                        break;
                    default:
                        // Fields with no matching key in the query row are left unset.
                        if(!map.containsKey(fireld)) {
                            break;
                        }
                        model.setValue(fireld,map.get(fireld),rowSeq);
                        break;
                }
            }
        }
    }

    /**
     * 验证可用库存信息
     * @param args 操作事件参数
     * @param view 表单视图
     */
    private void availableInventoryVerify(BeforeDoOperationEventArgs args, IFormView view) {
    	IDataModel model = view.getModel();
	    DynamicObjectCollection yxkcEntry = model.getEntryEntity("yem_pa_cxpp_yxkc");
	    List<Integer> errIndex = new ArrayList<Integer>();
	    //校验已选现有库存信息是否匹配
	    for(DynamicObject yxkcRow : yxkcEntry) {
	    	// A row with no bill type is marked invalid without querying inventory.
	    	DynamicObject procurebill = yxkcRow.getDynamicObject("yem_procurebillx");
	    	if(YEM.isEmpty(procurebill)) {
	    		errIndex.add(yxkcEntry.indexOf(yxkcRow));
	    		continue;
	    	}
	        // The bill type number, bill id, source row id and chosen quantity are passed together
	        // to check availability.
	        String billkey = procurebill.getString("number");
	        long billId = yxkcRow.getLong("yem_procurebillidx");
	        long billEntryId = yxkcRow.getLong("yem_procurebillrowidx");
	        BigDecimal matchQty = yxkcRow.getBigDecimal("yem_qtyx");
	        Boolean result = MatchInventoryUtils.isAvailableInventory(billkey,billId,billEntryId,matchQty);
	        if(!result) {
	        	errIndex.add(yxkcEntry.indexOf(yxkcRow));
	        }
	    }
	    if(!errIndex.isEmpty()) {
	    	// Error indexes become 1-based row numbers joined with "、"; indexes 0 and 2 give
	    	// "1、3".
	    	String errSeqInfo = errIndex.stream().map(num -> String.valueOf(num + 1)).collect(Collectors.joining("、"));
	    	view.showErrorNotification(String.format("已选分录第%s行库存为不可用库存，请重新选择！",errSeqInfo));
	    	EntryGrid yxkcGrid = view.getControl("yem_pa_cxpp_yxkc");
	    	int[] errArr = errIndex.stream().mapToInt(Integer::intValue).toArray();
	    	//选中错误行
	    	yxkcGrid.selectRows(errArr, errArr[0]);
	    	// Cancelling here stops the confirm, so the write-back and close that follow it do not
	    	// run.
	    	args.setCancel(true);
	        return;
	    }
	}

    /**
     * 校验用户手动录入库存数量 不允许小于0或超出可用库存数量
     * @param e 属性变化事件对象
     * @param view 表单视图
     */
	private void QuantityModifyValidator(PropertyChangedArgs e,IFormView view) {
        IDataModel model = view.getModel();
		// A negative quantity is reset to its previous value and a tip is shown.
		BigDecimal newQty = (BigDecimal) e.getChangeSet()[0].getNewValue();
        BigDecimal oldQty =  (BigDecimal)e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if(newQty.compareTo(BigDecimal.ZERO) < 0) {
        	model.setValue("yem_qtyx", oldQty,rowIndex);
        	view.showTipNotification("已选库存数量不允许小于0");
        	return;
        }
        // The new quantity may equal yem_initqty but not exceed it; with 5 available, 5 is kept
        // and 6 is reset.
        BigDecimal initqty = (BigDecimal)model.getValue("yem_initqty",rowIndex);
	    if(newQty.compareTo(initqty) > 0) {
	    	model.setValue("yem_qtyx", oldQty,rowIndex);
	        view.showTipNotification(
                    String.format("已超出【可用库存数量】 %s，请检查后重试",
                            initqty));
	        return;
	    }
	}
		


	
	/**
     * 回填可用库存信息到父级表单的分录中。
     * @param model IDataModel对象，代表库存选择表单的数据模型。
     * @param parentView IFormView对象，代表父级表单的视图。
     */
	private void backfillAvailableInventory(IDataModel model, IFormView parentView) {
		// 获取库存选择表单的已选库存分录信息 填写到父单据的 分录中
		DynamicObjectCollection yxkcEntry = model.getEntryEntity("yem_pa_cxpp_yxkc");
		IDataModel parentModel = parentView.getModel();
		DynamicObject parentEntity = parentModel.getDataEntity(true);
		// Uses the same guard as the head setup, so nothing is written back to a missing or
		// designer-hosted parent.
		if(Objects.isNull(parentEntity) || "ide_formdesigner".equals(parentView.getEntityId())) {
			return;
		}
		for(DynamicObject yxkcRow : yxkcEntry) {
			// Each selected row is appended as a new parent row; existing parent rows are left
			// unchanged.
			int rowIndex = parentModel.createNewEntryRow("billentry");
			DynamicObject materielx = yxkcRow.getDynamicObject("yem_materielx");
			// The material is reloaded in full by its key and type so materialtype is available,
			// and its inventory info is then found by masterid.
			materielx = BusinessDataServiceHelper.loadSingle(materielx.getPkValue(),materielx.getDynamicObjectType().getName());
			QFilter filter = new QFilter ("masterid","=",materielx.getPkValue());
			DynamicObject materialinventoryinfo = BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo", 
					new QFilter[] { filter} );
			parentModel.setValue("material", materialinventoryinfo,rowIndex);
			parentModel.setValue("linetype", materielx.get("materialtype"),rowIndex);
			parentModel.setValue("unit",yxkcRow.get("yem_unitx"),rowIndex);//单位
			parentModel.setValue("qty",yxkcRow.get("yem_qtyx"),rowIndex);//数量
			parentModel.setValue("lotnumber",yxkcRow.get("yem_batchnox"),rowIndex);//批号  
			/**
			 * 调拨单回填调出仓库
			 */
			if("im_transdirbill".equals(parentView.getEntityId())) {
				parentModel.setValue("outwarehouse",yxkcRow.get("yem_warehousex"),rowIndex);//仓库
			}else {
				parentModel.setValue("warehouse",yxkcRow.get("yem_warehousex"),rowIndex);//仓库
			}
			// The dotted path writes the bill type's number string rather than the object.
			parentModel.setValue("yem_procurebill",yxkcRow.get("yem_procurebillx.number"),rowIndex);//采购单据编号
			parentModel.setValue("yem_procurebillid",yxkcRow.get("yem_procurebillidx"),rowIndex);//单据id
			// Writing back the source row id lets filterData later count this quantity as already
			// used when the popup reopens on the same parent.
			parentModel.setValue("yem_procurebillrowid",yxkcRow.get("yem_procurebillrowidx"),rowIndex);//单据分录id
		}
	}


}
