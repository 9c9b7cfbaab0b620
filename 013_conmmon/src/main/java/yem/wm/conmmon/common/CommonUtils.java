/*
 * Static helpers on the kd.bos platform read request and app-parameter data, build a bill's
 * invoicing note, convert XML to JSON, and recompute charge and FOB amounts on a declaration bill.
 * ManageYBZ drives the money flow. It may fill a zero exchange rate through exchangerate, asks
 * YBZAmt for up to three charges (fee, insurance, freight), and spreads their sum over the entry
 * rows by each row's share of the bill total. exchangerate reads the parameter map that ManageYBZ
 * passes in. It either takes a monthly rate row or resolves ids with getexratetable and
 * getcurrencyid and asks BaseDataServiceHelper. No state is held between calls, and bills are
 * changed in place.
 */
package yem.wm.conmmon.common;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.json.JSONObject;
import org.json.XML;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.StringUtils;

/**
 * @Description 公共服务信息
 **/
public class CommonUtils {
    /**
     * 获取当前用户id
     */
    public static Long getCurrentUserId() {
        // Returns the id of the user bound to the current request context, boxing the primitive
        // long into a Long.
        return RequestContext.get().getCurrUserId();
    }

    /**
     * 获取当前用户
     */
    public static DynamicObject getCurrentUser() {
        long currentUserId = RequestContext.get().getCurrUserId();
        // Loads that user as a "bos_user" entity through the cache-backed loader rather than a
        // direct query.
        return BusinessDataServiceHelper.loadSingleFromCache(currentUserId, "bos_user");
    }

    /**
     * 获取应用参数
     * @param entityName
     * @param OrgId
     * @return
     */
    public static Map getcaParameter(Long OrgId,String entityName){
        AppParam apm = new AppParam();
        // The app id comes from the entity's metadata through getAppId; when the entity number is
        // unknown that id is null.
        apm.setAppId(getAppId(entityName));
        //注意是orgId
        apm.setOrgId(OrgId);
        // Returns the whole parameter map for that app and org; exchangerate reads
        // "yem_exchangetype" and "yem_exratetable" from a map passed to it.
        return SystemParamServiceHelper.loadAppParameterFromCache(apm);
    }

    /**
     * 应用参数 根据键读取值
     * @param OrgId
     * @param entityName
     * @param key
     * @return
     */
    public static Object getcaParameterkey(Long OrgId,String entityName,String key){
        AppParam apm = new AppParam();
        apm.setAppId(getAppId(entityName));
        //注意是orgId
        apm.setOrgId(OrgId);
        Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        // With the containsKey check, a missing key and a key mapped to null both give null.
        if (paramWhole.containsKey(key)){
            return  paramWhole.get(key);
        }
        return  null;
    }

    /**
     * 获取entityname单据所属appId
     * @param entityName
     * @return
     */
    public static String getAppId(String entityName) {
        String app_Id=null;
        // Matches the entity by its number in the entity-metadata table and reads only its
        // "bizapp" column.
        QFilter qFilter = new QFilter("number", "=", entityName);
        DynamicObjectCollection query = QueryServiceHelper.query("bos_entitymeta", "bizapp",new QFilter[]{qFilter});
        // Only the first matching row is used; with no match the method returns null.
        if (query.size()>0){
            app_Id = query.get(0).getString("bizapp");
            BusinessDataServiceHelper.loadSingle(app_Id, "bos_devportal_bizapp");
        }
        return app_Id;
    }

    /**
     * 判断null值
     * @param o
     * @return
     */
    public static boolean isNull(Object o) {
        // Counts null and an empty String, StringBuffer, Collection, Object[] or Map as null; a
        // non-empty blank string such as " " or an empty primitive array such as int[] returns
        // false.
        return o == null ||
                (o instanceof String && ((String) o).length() == 0) ||
                (o instanceof StringBuffer && ((StringBuffer) o).length() == 0) ||
                (o instanceof List && ((List) o).size() == 0) ||
                (o instanceof Collection && ((Collection) o).size() == 0) ||
                (o instanceof Object[] && ((Object[]) o).length == 0) ||
                (o instanceof Map && ((Map) o).size() == 0);
    }


    /**
     * 计算开票备注
     * @param yem_ca_billlogon
     * @return
     */
    public static DynamicObject billingnote(DynamicObject yem_ca_billlogon) {
        // The transport-mode reference selects the remarks template; when it is unset the bill
        // comes back unchanged.
        DynamicObject yem_transmodbase = yem_ca_billlogon.getDynamicObject("yem_transmodbase");
        if (yem_transmodbase!=null){
            QFilter qFilter = new QFilter("yem_isdefault","=",true);
            // Templates are matched by the transport mode's name, not its id, and must be flagged
            // yem_isdefault.
            qFilter.and(new QFilter("yem_transmodbase.name","=",yem_transmodbase.getString("name")));
            String yem_billingnote=null;
            DynamicObject[] invoicingremarks = BusinessDataServiceHelper.load("yem_invoicingremarks","id,name,number",new QFilter[]{qFilter},null);
            // The first matching template is used: its remarks are built for this bill id against
            // "yem_ca_cusdec", and both the template and the trimmed text are set on the same
            // object that is returned.
            if (invoicingremarks.length>0){
                long InvoicingRemarksId = invoicingremarks[0].getLong("id");
                yem_billingnote = InvoicingRemarksUtils.getRemarks(InvoicingRemarksId, yem_ca_billlogon.getLong("id"), "yem_ca_cusdec");
                yem_ca_billlogon.set("yem_invoicingremarks",invoicingremarks[0]);
                yem_ca_billlogon.set("yem_billingnote",yem_billingnote.trim());
            }else {
                return yem_ca_billlogon;
            }
        }
        return yem_ca_billlogon;
    }

    //xml 转 josn
    public static String XMLTOJosn(String xmltext){
        String josn=null;
        try {
            // org.json turns the XML elements into nested JSON objects.
            JSONObject jsonObject = XML.toJSONObject(xmltext);
            return jsonObject.toString();
        }catch (Exception e){
            josn="XML 转 josn 转换失败";
            return josn;
        }
    }

    /**
     * 计算费用金额
     * @param yem_ca_billlogon
     * @return
     */
    public static DynamicObject ManageYBZ(DynamicObject yem_ca_billlogon,Map map ) {
        // Mutates the passed bill and returns it; a null bill is returned as null with nothing
        // computed.
        BigDecimal yem_exchangerate;
        if (yem_ca_billlogon!=null) {
            BigDecimal yem_sumdecltotal = yem_ca_billlogon.getBigDecimal("yem_sumdecltotal");//总金额
            BigDecimal yem_sumlocdecltotal = yem_ca_billlogon.getBigDecimal("yem_sumlocdecltotal");//人民币总金额
            Date yem_fiedatets = yem_ca_billlogon.getDate("yem_fiedatets");//申报日期
            BigDecimal yem_grosswt = yem_ca_billlogon.getBigDecimal("yem_grosswt");//毛重
            yem_exchangerate = yem_ca_billlogon.getBigDecimal("yem_exchangerate");//汇率
            //1、按照系统参数取值方式计算  2根据当前重填配置分录重新计算
            if (yem_exchangerate.compareTo(BigDecimal.ZERO) == 0) {
                DynamicObject yem_currencybase = yem_ca_billlogon.getDynamicObject("yem_currencybase");
                if (yem_currencybase != null) {
                    yem_exchangerate = exchangerate(yem_fiedatets, yem_currencybase, map);
                    yem_sumlocdecltotal = yem_exchangerate.multiply(yem_sumdecltotal);//币种变动人民币金额也应该发生变化
                    yem_ca_billlogon.set("yem_sumlocdecltotal", yem_sumlocdecltotal);
                }
            }

        /*费用*/
            BigDecimal SumYBZ = BigDecimal.ZERO;//用于性金额分摊
        /*1、费用*/
            String yem_feemarkname = yem_ca_billlogon.getString("yem_feemarkname").toString();//费用标识
            // The mark name picks YBZAmt's formula; a blank one leaves this charge out of SumYBZ
            // and leaves its total field untouched.
            if (StringUtils.isNotEmpty(yem_feemarkname) && StringUtils.isNotNull(yem_feemarkname)) {
                DynamicObject yem_feecurrbase = yem_ca_billlogon.getDynamicObject("yem_feecurrbase");//币种
                // Fee and insurance are skipped when their currency is missing.
                if (yem_feecurrbase != null) {
                BigDecimal yem_feerate = yem_ca_billlogon.getBigDecimal("yem_feerate");//费用率
                BigDecimal feemarkAmt = YBZAmt(yem_feemarkname, yem_fiedatets, yem_feerate, yem_feecurrbase, yem_sumdecltotal, yem_grosswt, map);//费用 币种金额(单位：人民币)
                SumYBZ = SumYBZ.add(feemarkAmt);
                yem_ca_billlogon.set("yem_feecurrtotal", feemarkAmt);//币种金额（费用）
                }
            }
        /*2、保险费*/
            String yem_insurmarkname = yem_ca_billlogon.getString("yem_insurmarkname").toString();//保险费标识
            if (StringUtils.isNotEmpty(yem_insurmarkname) && StringUtils.isNotNull(yem_insurmarkname)) {
                DynamicObject yem_insurcurbase = yem_ca_billlogon.getDynamicObject("yem_insurcurbase");//币种
                if (yem_insurcurbase != null) {
                    BigDecimal yem_insurrate = yem_ca_billlogon.getBigDecimal("yem_insurrate");//保险费率
                    BigDecimal feemarkAmt = YBZAmt(yem_insurmarkname, yem_fiedatets, yem_insurrate, yem_insurcurbase, yem_sumdecltotal, yem_grosswt, map);//保险费币种金额(单位：人民币)
                    SumYBZ = SumYBZ.add(feemarkAmt);
                    yem_ca_billlogon.set("yem_insurcurtotal", feemarkAmt);//币种金额（保险）
                }
            }
            /*3、运费*/
            String yem_othermarkname = yem_ca_billlogon.getString("yem_othermarkname").toString();//运费标识
            if (StringUtils.isNotEmpty(yem_othermarkname) && StringUtils.isNotNull(yem_othermarkname)) {
                DynamicObject yem_othercubase = yem_ca_billlogon.getDynamicObject("yem_othercubase");//币种
                BigDecimal yem_otherrate = yem_ca_billlogon.getBigDecimal("yem_otherrate");//运费费率
                // Freight has no currency check here; YBZAmt returns zero for a null currency, so
                // yem_othercutotal is then set to zero.
                BigDecimal feemarkAmt = YBZAmt(yem_othermarkname, yem_fiedatets, yem_otherrate, yem_othercubase, yem_sumdecltotal, yem_grosswt, map);//运费 币种金额(单位：人民币)
                SumYBZ = SumYBZ.add(feemarkAmt);
                yem_ca_billlogon.set("yem_othercutotal", feemarkAmt);//币种金额（运费）
            }

        /*2、分摊FOB金额*/
            //发票总金额
            BigDecimal yem_fobtotal = BigDecimal.ZERO;
            //USD金额
            BigDecimal yem_fobtotalusd = BigDecimal.ZERO;
            // Row FOB values are summed into the two bill totals declared above.
            DynamicObjectCollection yem_ca_cddetailedentry = yem_ca_billlogon.getDynamicObjectCollection("yem_ca_dyckbgd_shxx");
            for (int j = 0; j < yem_ca_cddetailedentry.size(); j++) {
                BigDecimal yem_fobamout = BigDecimal.ZERO;//币种金额（离岛港）
                BigDecimal yem_fobusd = BigDecimal.ZERO;//美元金额
                DynamicObject cddetailedentry = yem_ca_cddetailedentry.get(j);
                BigDecimal yem_gqty = cddetailedentry.getBigDecimal("yem_gqty");
                BigDecimal yem_decltotal = cddetailedentry.getBigDecimal("yem_decltotal");//币种金额（总价）
                // A row's RMB value is its currency total times the bill rate, left unrounded.
                cddetailedentry.set("yem_rmbdecltotal", yem_decltotal.multiply(yem_exchangerate));//货值币种转人民币
                //3、分录分摊FOB 用总金额减费用计算分摊费用占比大小
                if (SumYBZ.compareTo(BigDecimal.ZERO) == 0 || yem_sumdecltotal.compareTo(BigDecimal.ZERO) == 0) {
                    yem_fobamout = yem_decltotal.multiply(yem_exchangerate).setScale(2, BigDecimal.ROUND_HALF_UP);
                    cddetailedentry.set("yem_fobamout", yem_fobamout);//币种金额（离岛港）
                    if(yem_gqty.compareTo(BigDecimal.ZERO) != 0){
                        // The unit price keeps 10 decimals rounded up; a zero quantity leaves the
                        // existing price field as it was.
                        cddetailedentry.set("yem_fobprice", yem_fobamout.divide(yem_gqty, 10, BigDecimal.ROUND_UP));//离岛港单价
                    }
                    if(BigDecimal.ZERO.compareTo(yem_exchangerate)==0){}else{
                        // The USD figure divides the RMB FOB back by the bill rate; a zero rate
                        // leaves it at 0.
                        yem_fobusd = yem_fobamout.divide(yem_exchangerate, 10, BigDecimal.ROUND_UP).setScale(2, BigDecimal.ROUND_HALF_UP);//美元
                    }
                    cddetailedentry.set("yem_usdfob", yem_fobusd);//美元
                } else {
                    //单个数/总数 = 占比
                    BigDecimal bl = yem_decltotal.divide(yem_sumdecltotal, 10, BigDecimal.ROUND_UP);
                    BigDecimal ybzrmb = SumYBZ.multiply(bl);
                    yem_fobamout = yem_decltotal.multiply(yem_exchangerate).subtract(ybzrmb).setScale(2, BigDecimal.ROUND_HALF_UP);
                    if(BigDecimal.ZERO.compareTo(yem_exchangerate)==0){}else{
                        yem_fobusd = yem_fobamout.divide(yem_exchangerate, 10, BigDecimal.ROUND_UP).setScale(2, BigDecimal.ROUND_HALF_UP);//美元
                    }
                    cddetailedentry.set("yem_fobamout", yem_fobamout);//币种金额（离岛港）
                    if(yem_gqty.compareTo(BigDecimal.ZERO) != 0){
                        cddetailedentry.set("yem_fobprice", yem_fobamout.divide(yem_gqty, 10, BigDecimal.ROUND_UP));//离岛港单价
                    }
                    cddetailedentry.set("yem_usdfob", yem_fobusd);//美元
                }
                //汇总
                yem_fobtotal = yem_fobtotal.add(yem_fobamout);
                yem_fobtotalusd = yem_fobtotalusd.add(yem_fobusd);
            }
            //4.赋值
            yem_ca_billlogon.set("yem_fobtotal", yem_fobtotal);
            yem_ca_billlogon.set("yem_usdfobtotal", yem_fobtotalusd);//总金额(美元)
        }
        return yem_ca_billlogon;
    }


    /**
     * 汇率
     * @param yem_fiedatets
     * @param yem_currencybase
     * @param map
     * @return
     */
    public static BigDecimal exchangerate(Date yem_fiedatets,DynamicObject yem_currencybase,Map map){
        // Returns zero when the currency is null, the map lacks "yem_exchangetype", or no rate or
        // id is found; ManageYBZ treats zero as "no rate".
        BigDecimal exchangerate=BigDecimal.ZERO;
        if (yem_currencybase!=null){
            //1、查询根据系统参数 是否查询平台维护的汇率
            if (map.containsKey("yem_exchangetype")) {
                String yem_exchangetype = map.get("yem_exchangetype").toString();//汇率来源
                if ("yem".equals(yem_exchangetype)){
                   //yem平台  本地化维护
                    Date Min = DateUtils.getMinMonthDate(yem_fiedatets);
                    // The lookup window is the calendar month of the declaration date.
                    Date max = DateUtils.getMaxMonthDate(yem_fiedatets);
                    QFilter filter = new QFilter("yem_date", ">=", Min).and(new QFilter("yem_date", "<=", max));
                    String yem_curr = yem_currencybase.getString("number");
                    //根据币种Number转列名 例"AUD" 转“yem_aud”
                    String Fileid = "yem_" + yem_curr.toLowerCase();
                    // Rows come ordered by yem_date, so the first one is the earliest rate inside
                    // that month.
                    DynamicObject[] centralrates = BusinessDataServiceHelper.load("yem_ca_centralrate", "id,name,number,yem_date," + Fileid + "", new QFilter[]{filter}, "yem_date");
                    if (centralrates != null && centralrates.length > 0) {
                        DynamicObject yem_ca_centralrate = centralrates[0];
                        if (yem_ca_centralrate != null) {
                            // The stored column value is read as text, converted, and divided by
                            // BigDecimalUtils.one_handred to get the rate used in multiplication.
                            exchangerate= BigDecimalUtils.toBigDecimal(yem_ca_centralrate.getString(Fileid)).divide(BigDecimalUtils.one_handred);//汇率
                        }
                    }
                }else {
                    //erp标准汇率
                    LinkedHashMap yem_exratetable = (LinkedHashMap) map.get("yem_exratetable");
                    String number = yem_exratetable.get("number").toString();//系统参数汇率表的number 此字段面向用户，因此用number，其他表都是用id
                    long exchangeratetableId = getexratetable(number);//给的number根据编号获取id
                    long localCurrencyId = getcurrencyid("CNY");//本位币一直都是人民币
                    long endCurrencyId = getcurrencyid(yem_currencybase.getString("number"));//目标币id
                    // Each id must be positive (0 means not found) and the date non-null;
                    // otherwise the rate stays zero.
                    if (exchangeratetableId>0 &&localCurrencyId>0 && endCurrencyId>0 && yem_fiedatets!=null ){
                        if (localCurrencyId == endCurrencyId) {
                            //人民币 到 人民币的汇率默认是1
                            exchangerate = new BigDecimal(1);
                        } else {
                            // Passes the bill currency as the source and CNY as the target, on the
                            // declaration date.
                            exchangerate = BaseDataServiceHelper.getExchangeRate(exchangeratetableId, endCurrencyId, localCurrencyId, yem_fiedatets);
                        }
                    }
                }
            }
        }
        return exchangerate;
    }


    /**
     * 本地币种 金额(费用，保险，运费)
     * @param yem_feemarkname
     * @param yem_fiedatets
     * @param yem_feerate
     * @param yem_feecurrbase
     * @param yem_sumdecltotal
     * @return
     */
    public static BigDecimal YBZAmt(String yem_feemarkname,Date yem_fiedatets,BigDecimal yem_feerate,DynamicObject yem_feecurrbase,BigDecimal yem_sumdecltotal,BigDecimal grosswt,Map map){
        // Returns zero for a null currency or for a mark name other than the three handled below.
        BigDecimal amt=BigDecimal.ZERO;
        if (yem_feecurrbase!=null){
            //1、查询根据系统参数 是否查询平台维护的汇率
            BigDecimal yem_feecurrexchangerate = exchangerate(yem_fiedatets, yem_feecurrbase, map);
            // "单价" scales the gross weight (divided by BigDecimalUtils.one_thousand) by the rate;
            // "率" treats the rate as a percentage-style value of the bill total; "总价" takes the
            // rate as the amount itself. Example for "总价": 500 at exchange rate 7.1 gives 3550.
            if (yem_feemarkname.equals("单价")){
                BigDecimal yem_grosswt = grosswt.divide(BigDecimalUtils.one_thousand);
                //（运输）币种金额 再乘汇率
                amt = yem_grosswt.multiply(yem_feerate).multiply(yem_feecurrexchangerate);
            }else if (yem_feemarkname.equals("率")) {
                BigDecimal feerate = yem_feerate.divide(BigDecimalUtils.one_handred);
                //（运输）币种金额 再乘汇率
                amt = yem_sumdecltotal.multiply(feerate).multiply(yem_feecurrexchangerate);
            }else if (yem_feemarkname.equals("总价")) {
                //（运输）币种金额 再乘汇率
                amt = yem_feerate.multiply(yem_feecurrexchangerate);
            }
        }
        return amt;
    }


    /**
     * 根据币种Number 获取 币种ID
     * @param number
     * @return
     */
    public static long getcurrencyid(String number){
        // Returns 0 when no currency has that number; if several match, the first loaded one wins.
        long fid=0l;
        QFilter filter = new QFilter("number","=",number);
        DynamicObject[] currency = BusinessDataServiceHelper.load("bd_currency","id,name,number",new QFilter[]{filter},null);
        if (currency.length>0){
            DynamicObject bd_currency = currency[0];
            if (bd_currency!=null){
                fid = bd_currency.getLong("id");
            }
        }
        return fid;
    }

    /**
     * 根据 汇率表Number  获取 汇率表ID
     * @param number
     * @return
     */
    public static long getexratetable(String number){
        // Same lookup for exchange-rate tables; the 0 fallback is what exchangerate's positive-id
        // check relies on.
        long fid=0l;
        QFilter filter = new QFilter("number","=",number);
        DynamicObject[] exratetable = BusinessDataServiceHelper.load("bd_exratetable","id,name,number",new QFilter[]{filter},null);
        if (exratetable.length>0){
            DynamicObject bd_exratetable = exratetable[0];
            if (bd_exratetable!=null){
                fid = bd_exratetable.getLong("id");
            }
        }
        return fid;
    }
}
