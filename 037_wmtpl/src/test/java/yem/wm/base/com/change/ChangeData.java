/*
 * Builds the shared Store for change tests: a user, entity records, a customer, two materials,
 * change model 1 linking contract yem_cng_expcontract to change bill yem_cng_expcontractx,
 * contract 8001 and an earlier change bill. setUp clears the Store and the Operations registry
 * before putting anything, so it has to run before each test. The mapping helper writes the JSON
 * of one field-mapping row for the model.
 */
package yem.wm.base.com.change;

import com.alibaba.fastjson.JSON;

import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.Store;

/** 变更测试数据：卖货合同 8001 及其变更模型 1（变更单 yem_cng_expcontractx，分录源ID yem_srcentryid）。 */
final class ChangeData {
    /**
     * SRC and XBILL are the source and change bill entity ids; OP and TPL are package prefixes
     * ending in a dot, so a class name can be appended.
     */
    static final String SRC = "yem_cng_expcontract";
    static final String XBILL = "yem_cng_expcontractx";
    static final String OP = "yem.wm.base.com.change.op.";
    static final String TPL = "yem.wm.wmtpl.billtpl.op.";

    private ChangeData() {
    }

    /**
     * Parses with fastjson's JSON.parseObject, which also reads the single-quoted JSON used
     * throughout this class.
     */
    static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * For example, mapping(3, "yem_material", "商品", "yem_materialentry", true) gives sign
     * yem_materialentry.yem_material and name 商品明细.商品, and a null entry gives header.yem_amount
     * and 单据头.合同金额. Source and target field are the same, canwriteback follows enable, and canlog
     * is always true.
     */
    static String mapping(int seq, String field, String caption, String entry, boolean enable) {
        String sign = (entry == null ? "header" : entry) + "." + field;
        String name = (entry == null ? "单据头" : "商品明细") + "." + caption;
        return "{'seq': " + seq + ", 'targetfield': '" + field + "', 'targetfieldname': '" + name + "', 'targetfieldsign': '" + sign
                + "', 'sourcefield': '" + field + "', 'sourcefieldsign': '" + sign + "', 'canenable': " + enable
                + ", 'canwriteback': " + enable + ", 'canlog': true}";
    }

    /** Store with the model, the contract (audited, version 1) and an earlier change bill of another contract. */
    static void setUp(String modelExtra) {
        Store.clear();
        Operations.clear();
        put("bos_user", "{'id': 1, 'number': 'admin', 'name': '管理员'}");
        put("bos_entityobject", "{'id': 'yem_cng_expcontract', 'number': 'yem_cng_expcontract', 'billtype': false}");
        put("bos_entityobject", "{'id': 'yem_cng_expcontractx', 'number': 'yem_cng_expcontractx', 'name': '卖货合同变更单', 'billtype': false}");
        put("bd_customer", "{'id': 301, 'number': 'C-301', 'name': 'Pacific'}");
        put("bd_material", "{'id': 101, 'number': 'M-001', 'name': '托盘'}");
        put("bd_material", "{'id': 102, 'number': 'M-002', 'name': '纸箱'}");
        // The area condition is yem_amount >= 10000; the customer and price mappings can't be
        // changed, while amount, material and quantity can. modelExtra goes just before the
        // closing brace, so it must be empty or start with a comma.
        put("yem_changemodel", "{'id': 1, 'number': 'CM-001', 'name': '卖货合同变更', 'enable': '1', 'isnotupdateversion': false, 'updatetype': 'auto',"
                + "'srcbill': {'_entity': 'bos_entityobject', 'id': 'yem_cng_expcontract'}, 'xbill': {'_entity': 'bos_entityobject', 'id': 'yem_cng_expcontractx'},"
                + "'areaconditionjson_tag': '{\"filterRow\":[{\"fieldName\":\"yem_amount\",\"compareType\":\">=\",\"value\":[\"10000\"]}]}',"
                + "'mul_areaconditiondesc': '合同金额不低于 10000 才能变更。', 'mappingentity': ["
                + mapping(1, "yem_customer", "客户", null, false) + "," + mapping(2, "yem_amount", "合同金额", null, true) + ","
                + mapping(3, "yem_material", "商品", "yem_materialentry", true) + "," + mapping(4, "yem_qty", "数量", "yem_materialentry", true) + ","
                + mapping(5, "yem_price", "单价", "yem_materialentry", false) + "],"
                + "'changeentryinfo': [{'entrysign': 'yem_materialentry', 'billentrysrcid': 'yem_srcentryid'}],"
                + "'pluginentity': [{'classname': 'yem.wm.base.com.change.business.XtxtceshjiChangeService', 'pluginenable': true}]" + modelExtra + "}");
        // Contract 8001 is audited (C), has change state A and version 1.1, and its amount of
        // 12000 meets the 10000 condition and equals 100 × 80 + 200 × 20 from entries 80011 and
        // 80012.
        put(SRC, "{'id': 8001, 'billno': 'XS-15', 'billstatus': 'C', 'yem_changstate': 'A', 'yem_version': '1', 'yem_subversion': '1',"
                + "'yem_customer': {'_entity': 'bd_customer', 'id': 301}, 'yem_amount': 12000.0, 'yem_materialentry': ["
                + "{'id': 80011, 'yem_material': {'_entity': 'bd_material', 'id': 101}, 'yem_qty': 100.0, 'yem_price': 80.0},"
                + "{'id': 80012, 'yem_material': {'_entity': 'bd_material', 'id': 102}, 'yem_qty': 200.0, 'yem_price': 20.0}]}");
        // an earlier change of another contract gives the change bill its entry
        put(XBILL, "{'id': 7501, 'billno': 'XS-0', 'yem_changebillno': 'XS-0_1', 'billstatus': 'C', 'yem_changstate': 'C', 'yem_xsourcebillid': 7001,"
                + "'yem_sourcebillentity': 'yem_cng_expcontract', 'yem_materialentry': [{'id': 75011, 'yem_srcentryid': 70011, 'yem_qty': 1.0}]}");
    }
}
