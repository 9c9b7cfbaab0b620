/*
 * Resolves values for a bill or an entry row from a type keyword, mostly by reading one field,
 * looking it up in a base-data entity through BusinessDataServiceHelper and returning a referenced
 * object or a name. getDyData works on a whole bill and getDyDataEntry on one entry row. Both
 * start from null and return null when the type is not matched, the source field is empty or no
 * record is found. The sumdecltotal branch also writes back to the bill: it sets yem_currencybase,
 * yem_exchangerate and yem_sumlocdecltotal before returning the sum.
 */
package yem.wm.conmmon.common;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.StringUtils;

public class DyDataUtils {

  /**
   * The type picks one branch. jsonfield is read only by the currency branch, where it names the
   * bill field holding the currency code or name. Each lookup uses loadSingle, so a match yields
   * that record's reference and no match leaves null.
   */
  public static Object getDyData(DynamicObject bill,String type, String jsonfield) {
    Object obj = null;
    // org, taxorg and cusorg share one lookup. A trade code field (yem_cnsntradecode,
    // yem_tradecode or yem_tradeco) is matched against yem_terprisecode in yem_ca_companyinfo, and
    // the record's yem_erporg is returned.
    if ("org".equals(type)){
      String yem_terprisecode = bill.getString("yem_cnsntradecode");
      if (StringUtils.isNotEmpty(yem_terprisecode)) {
        QFilter filter = new QFilter("yem_terprisecode","=",yem_terprisecode);
        DynamicObject companyinfo = BusinessDataServiceHelper.loadSingle("yem_ca_companyinfo", "id,name,number,yem_erporg", new QFilter[] {filter});
        if (companyinfo !=  null) {
          obj = companyinfo.getDynamicObject("yem_erporg");
        }
      }
    }else if("currency".equals(type)) {
      String yem_curr = bill.getString(jsonfield);
      if (yem_curr !=  null && yem_curr != ""){
        // The stored value may be either the currency code or its display name, so the filter
        // matches on number or on name.
        QFilter filter = new QFilter("number","=", yem_curr).or("name", "=", yem_curr);
        DynamicObject erpcurrency = BusinessDataServiceHelper.loadSingle("yem_ca_currencycode", "id,name,number,yem_erpcurrency", new QFilter[] {filter});
        if (erpcurrency !=  null) {
          obj = erpcurrency.getDynamicObject("yem_erpcurrency");
        }
      }
    }else if("sumcurrency".equals(type)) {
      // Only the first row of yem_ca_dyckbgd_shxx is consulted, and only by number; an empty
      // collection leaves the result null.
      DynamicObjectCollection yemCaDyckbgdShxx = bill.getDynamicObjectCollection("yem_ca_dyckbgd_shxx");
      if (yemCaDyckbgdShxx.size() > 0) {
        DynamicObject shxx = yemCaDyckbgdShxx.get(0);
        String curr = shxx.getString("yem_tradecurrnum");
        if (curr !=  null && curr != ""){
          QFilter filter = new QFilter("number","=", curr);
          DynamicObject erpcurrency = BusinessDataServiceHelper.loadSingle("yem_ca_currencycode", "id,name,number,yem_erpcurrency", new QFilter[] {filter});
          if (erpcurrency !=  null) {
            obj = erpcurrency.getDynamicObject("yem_erpcurrency");
          }
        }
      }
    }else if (type.equals("sumdecltotal")) {
      // Sums yem_decltotal over every yem_ca_dyckbgd_shxx row, converting each value through
      // BigDecimalUtils.toBigDecimal.
      BigDecimal sum = BigDecimal.ZERO;
      DynamicObjectCollection yemCaDyckbgdShxx = bill.getDynamicObjectCollection("yem_ca_dyckbgd_shxx");
      String yem_curr = "";
      // Each row with a matched currency sets yem_currencybase again, so when rows carry different
      // currencies the last matched row wins, and yem_curr ends holding the last row's currency.
      for (int k = 0; k < yemCaDyckbgdShxx.size();k++) {
        DynamicObject shxx = yemCaDyckbgdShxx.get(k);
        sum = sum.add(BigDecimalUtils.toBigDecimal(shxx.get("yem_decltotal")));
        yem_curr = shxx.getString("yem_tradecurrnum");
        if (yem_curr !=  null && yem_curr != ""){
          QFilter filter = new QFilter("number","=", yem_curr);
          DynamicObject erpcurrency = BusinessDataServiceHelper.loadSingle("yem_ca_currencycode", "id,name,number,yem_erpcurrency", new QFilter[] {filter});
          if (erpcurrency !=  null) {
            bill.set("yem_currencybase",erpcurrency.getDynamicObject("yem_erpcurrency"));
          }
        }
      }

      // The sum is returned only when the last row carried a currency. With no rows at all,
      // yem_curr stays empty and the result is null even though the sum is zero.
      if (yem_curr.length() > 0) {
        Date yem_fiedatets = bill.getDate("yem_fiedatets");
        if (yem_fiedatets !=  null) {
          Date Min = DateUtils.getMinMonthDate(yem_fiedatets);
          Date max = DateUtils.getMaxMonthDate(yem_fiedatets);
          // The filter spans the month of yem_fiedatets as given by DateUtils.getMinMonthDate and
          // getMaxMonthDate, inclusive at both ends.
          QFilter filter = new QFilter("yem_date",">=",Min).and(new QFilter("yem_date","<=",max));
          // The rate entity is read through a field name built from the currency code, so a
          // currency of USD reads yem_usd. That name is also appended to the selected properties
          // so the field is loaded.
          String Fileid = "yem_"+ yem_curr.toLowerCase();
          // Results are ordered by yem_date, so index 0 is the first rate in that month.
          DynamicObject[] centralrates = BusinessDataServiceHelper.load("yem_ca_centralrate", "id,name,number,yem_date," + Fileid + "", new QFilter[] {filter},"yem_date");
          if (centralrates != null && centralrates.length > 0) {
            DynamicObject yem_ca_centralrate = centralrates[0];
            if (yem_ca_centralrate !=  null) {
              // The stored rate is divided by BigDecimalUtils.one_handred before use, and the
              // local total is that rate times the summed yem_decltotal.
              BigDecimal exchangerate = BigDecimalUtils.toBigDecimal(yem_ca_centralrate.getString(Fileid)).divide(BigDecimalUtils.one_handred);
              bill.set("yem_exchangerate",exchangerate);
              bill.set("yem_sumlocdecltotal", exchangerate.multiply(sum));
            }
          }
        }
        // obj is set even when no date or rate is found; in that case the bill's rate fields are
        // left as they were.
        obj = sum;
      }
    }else if ("taxorg".equals(type)){
      String yem_terprisecode = bill.getString("yem_tradecode");
      if (StringUtils.isNotEmpty(yem_terprisecode)) {
        QFilter filter = new QFilter("yem_terprisecode","=",yem_terprisecode);
        DynamicObject companyinfo = BusinessDataServiceHelper.loadSingle("yem_ca_companyinfo", "id,name,number,yem_erporg", new QFilter[] {filter});
        if (companyinfo !=  null) {
          obj = companyinfo.getDynamicObject("yem_erporg");
        }
      }
    }  else if ("cusorg".equals(type)){
      String yem_terprisecode = bill.getString("yem_tradeco");
      if (StringUtils.isNotEmpty(yem_terprisecode)) {
        QFilter filter = new QFilter("yem_terprisecode","=",yem_terprisecode);
        DynamicObject companyinfo = BusinessDataServiceHelper.loadSingle("yem_ca_companyinfo", "id,name,number,yem_erporg", new QFilter[] {filter});
        if (companyinfo !=  null) {
          obj = companyinfo.getDynamicObject("yem_erporg");
        }
      }
    }else if ("cussumamt".equals(type)){
      // Sums yem_decltotal across yem_ca_tsbgd_mxxx rows with no currency handling; an empty
      // collection returns zero rather than null.
      BigDecimal sum = BigDecimal.ZERO;
      DynamicObjectCollection yemCaTsbgdMxxx = bill.getDynamicObjectCollection("yem_ca_tsbgd_mxxx");
      for (int k = 0; k < yemCaTsbgdMxxx.size();k++) {
        DynamicObject mxxx = yemCaTsbgdMxxx.get(k);
        sum = sum.add(BigDecimalUtils.toBigDecimal(mxxx.get("yem_decltotal")));
      }
      obj = sum;
    }else if ("custommastername".equals(type)){
      // The customs master and port branches both resolve a code through yem_ca_cusareacode by
      // number and return the record's name string, not the object.
      String yem_custommaster = bill.getString("yem_custommaster");
      if (yem_custommaster.length() > 0) {
        QFilter filter = new QFilter("number","=",yem_custommaster);
        DynamicObject cusareacode = BusinessDataServiceHelper.loadSingle("yem_ca_cusareacode", "id,name,number", new QFilter[] {filter});
        if (cusareacode !=  null) {
          obj = cusareacode.getString("name");
        }
      }
    }else if ("ieportname".equals(type)){
      String yem_ieport = bill.getString("yem_ieport");
      if (yem_ieport.length() > 0) {
        QFilter filter = new QFilter("number","=",yem_ieport);
        DynamicObject cusareacode = BusinessDataServiceHelper.loadSingle("yem_ca_cusareacode", "id,name,number", new QFilter[] {filter});
        if (cusareacode !=  null) {
          obj = cusareacode.getString("name");
        }
      }
    }
    else if ("feemarkname".equals(type)){
      // The three mark types map codes 1, 2 and 3 to fixed text labels; any other non-empty code
      // leaves the result null.
      String yem_feemark = bill.getString("yem_feemark");
      if (yem_feemark.length() > 0) {
        if (yem_feemark.equals("1")) {
          obj = "率";
        } else if (yem_feemark.equals("2")) {
          obj = "单价";
        } else if (yem_feemark.equals("3")) {
          obj = "总价";
        }
      }
    }
    else if ("othermarkname".equals(type)){
      String yem_othermark = bill.getString("yem_othermark");
      if (yem_othermark.length() > 0) {
        if (yem_othermark.equals("1")) {
          obj = "率";
        } else if (yem_othermark.equals("2")) {
          obj = "单价";
        } else if (yem_othermark.equals("3")) {
          obj = "总价";
        }
      }
    }
    else if ("insurmarkname".equals(type)){
      String yem_insurmark = bill.getString("yem_insurmark");
      if (yem_insurmark.length() > 0) {
        if (yem_insurmark.equals("1")) {
          obj = "率";
        } else if (yem_insurmark.equals("2")) {
          obj = "单价";
        } else if (yem_insurmark.equals("3")) {
          obj = "总价";
        }
      }
    }
    return obj;
  }

  /**
   * Entry-row counterpart of getDyData that supports only currency and dutymodename; jsonfield
   * names the row field to read in both.
   */
  public static Object getDyDataEntry(DynamicObject EntryData,String type, String jsonfield) {
    Object obj = null;
     if("currency".equals(type)) {
      String yem_curr = EntryData.getString(jsonfield);
      if (yem_curr !=  null && yem_curr != ""){
        QFilter filter = new QFilter("number","=", yem_curr).or("name", "=", yem_curr);
        DynamicObject erpcurrency = BusinessDataServiceHelper.loadSingle("yem_ca_currencycode", "id,name,number,yem_erpcurrency", new QFilter[] {filter});
        if (erpcurrency !=  null) {
          obj = erpcurrency.getDynamicObject("yem_erpcurrency");
        }
      }
    }
    else if("dutymodename".equals(type)) {
      String dutymode = EntryData.getString(jsonfield);
      // The duty mode table is rebuilt on every call and maps codes 1 through 9 to fixed labels;
      // an unlisted code gets null from map.get.
      Map map = new HashMap();
      map.put("1","照章征税");
      map.put("2","折半征税");
      map.put("3","全免");
      map.put("4","特案");
      map.put("5","随征免性质");
      map.put("6","保证金");
      map.put("7","保函");
      map.put("8","折半补税");
      map.put("9","全额退税");

      if (dutymode.length() > 0){
       obj =  map.get(dutymode);
      }
    }
    return obj;
  }


}
