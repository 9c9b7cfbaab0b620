/*
 * Toolbar plugin that turns an entered SQL query into a list of output columns. When the
 * "yem_baritemap" item is clicked, it remembers each row's column-to-label pair and checks the SQL
 * text with two case-insensitive patterns. It then runs the query on the "secd" route and rebuilds
 * the "yem_entryentity" rows from the result's column names. The query must return a column named
 * FID, or the rows are cleared again. Labels are then put back on rows whose column name was there
 * before, and the entry grid is redrawn.
 */
package yem.wm.cn.weboffice.weboffice.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.ais.util.CollectionUtil;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.utils.StringUtils;

/**
* @desc 处理录入的动态查询过滤条件
*/
public class DyquerydatasouEdit extends AbstractFormPlugin implements ClickListener,ItemClickListener {

private static final String REGEX = "[`~!@#$%^&*()+=|{}':;',\\\\[\\\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";

	String flt="'|and|exec|insert|select|delete|update|count|*|%|chr|mid|master|truncate|char|declare|;|or|-|+|,";
	private static String reg1="\"(?:')|(?:--)|(/\\\\*(?:.|[\\\\n\\\\r])*?\\\\*/)|\"+(\\b(update|union|and|or|delete|insert|trancate|char|into|substr|ascii|declare|exec|count|master|into|drop|execute)\\b)";
	/**
	 * Used with find() and no word boundaries, so any occurrence of these words rejects the text,
	 * even inside a longer name: a column called fupdatetime fails because it contains "update".
	 */
	private static String reg ="(update|delete|insert|into|substr|into|drop|execute)";
	private static Pattern sqlPattern = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);
	/**
	 * Whole-text match: the query must start with select or with, and may hold no semicolon except
	 * one at the very end, e.g. "with t as (select 1) select * from t;" passes.
	 */
	private static Pattern selectPattern = Pattern.compile("^\\s*(select|with)\\b[^;]*;?\\s*$", Pattern.CASE_INSENSITIVE);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Item clicks on the "tbmain" toolbar arrive in itemClick below.
		this.addItemClickListeners("tbmain");
		this.addClickListeners("tbmain");
	}
 
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
        if (!StringUtils.isEmpty(itemKey)) {
        	IDataModel model = this.getModel();
        	IFormView view = this.getView();
            if ("yem_baritemap".equals(itemKey)) {
            	 // Snapshot of column name to label, taken before the rows are rebuilt; if a
            	 // column name repeats, the last row's label wins.
            	 Map<Object, Object> stringMap = new HashMap<Object, Object>();
                 DynamicObjectCollection entryEntity = model.getEntryEntity("yem_entryentity");
                 if (!CollectionUtil.isNullOrEmpty(entryEntity)) {
                     for (DynamicObject object : entryEntity) {
                         String textfield = object.getString("yem_textfield");
                         String textfieldcn = object.getString("yem_textfieldcn");
                         stringMap.put(textfield, textfieldcn);
                     }
                 }

            	String sqleditor=(String)model.getValue("yem_sqleditor");

    			if (!StringUtils.isEmpty(sqleditor)) {
    				// A parameter such as "fid = ?" becomes "fid = 1", so both patterns see
    				// literal SQL; the changed text is also what gets executed.
    				sqleditor=sqleditor.replace("?", "1");//将参数替换,以便通过校验
    				if(!isValid(sqleditor)) {
    					this.getView().showMessage(String.format(ResManager.loadKDString("未能通过过滤器：str=%s，请检查！", "DyquerydatasouEdit_0", "yem-base", new Object[0]), sqleditor));
    					return ;
    				}

    	            DataSet data = DB.queryDataSet("", DBRoute.of("secd"),sqleditor);//不开事务查询
    	            // Column names come back in the query's output order, which sets the row index
    	            // each name is written to.
    	            String[] FieldNames = data.getRowMeta().getFieldNames();//按sql输出的列名顺序获取
    	            if(FieldNames.length > 0) {
    		            DynamicObjectCollection entryentitycol = getModel().getEntryEntity("yem_entryentity");
	    		        this.getView().getModel().deleteEntryData("yem_entryentity");
	    		        if(entryentitycol.getRowCount()==0) {
	    			         boolean isfid=false;
	    			         for(int i = 0;i<FieldNames.length;i++) {
	    			             String filedName =FieldNames[i];
	    			             // Upper-casing makes the FID check case-insensitive and produces
	    			             // the keys that the label lookup at the end compares against.
	    			             filedName= filedName.toUpperCase();
	    			             if(filedName.equals("FID")) {
	    			            	isfid=true;
	    			            }
	    			             this.getView().getModel().createNewEntryRow("yem_entryentity");
	    			             this.getView().getModel().setValue("yem_textfield", filedName, i);
	    			         }
	    			         // Without FID the rows just created are removed again and no labels
	    			         // are restored.
	    			         if(!isfid) {
	    			            this.getView().showMessage(ResManager.loadKDString("当前查询未包含FID，请检查！ ", "DyquerydatasouEdit_1", "yem-base", new Object[0]));
	    			            this.getView().getModel().deleteEntryData("yem_entryentity");
	    			            return;
	    			         }
    	                }else {
    	    			    this.getView().getModel().deleteEntryData("yem_entryentity");
    			            boolean isfid=false;
    			            for(int i = 0;i<FieldNames.length;i++) {
    			                String filedName =FieldNames[i];
    			                filedName= filedName.toUpperCase();
    			                if(filedName.equals("FID")) {
    			                	isfid=true;
    			               }
    			                this.getView().getModel().createNewEntryRow("yem_entryentity");
    			                this.getView().getModel().setValue("yem_textfield", filedName, i);
    			            }
    			            if(!isfid) {
    			               this.getView().showMessage(ResManager.loadKDString("当前查询未包含FID，请检查！ ", "DyquerydatasouEdit_1", "yem-base", new Object[0]));
    			               this.getView().getModel().deleteEntryData("yem_entryentity");
    			               return;
    			            }
    	               }
    	            }
    			}
            	DynamicObjectCollection collection = model.getEntryEntity("yem_entryentity");
                if(null != collection && !collection.isEmpty()) {
                    // A row whose column was not in the snapshot gets a null label; e.g. old rows
                    // FID→"主键" plus a new column FNAME give FID its label back and FNAME none.
                    collection.stream().forEach(item -> item.set("yem_textfieldcn", stringMap.get(item.get("yem_textfield"))));
                }
                view.updateView("yem_entryentity");
            }
        }
	}

	/**
     * 字符串是否与正则表达式相匹配
     *
     * @param str         要匹配的字符串
     * @param regex       正则表达式字符串
     * @return 如果字符串匹配正则表达式字符串，则为true，否则为false
     */
    public static boolean isMatches(String str, String regex) {
        return str.matches(regex);
    }

	/**
	 * Rejects on any forbidden word first, then requires the select-only shape; both checks must
	 * pass for true.
	 */
	private boolean isValid(String str) {
		if(sqlPattern.matcher(str).find()){
			return false;
		}
		if(!selectPattern.matcher(str).matches()){
			return false;
		}
		return true;
	}

}
