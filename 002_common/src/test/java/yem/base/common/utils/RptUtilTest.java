package yem.base.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.QueryServiceHelper;
import stubs.host.Data;
import stubs.host.Store;

/** 报表数据集：字段别名、行数据改写后转回数据集、数值空值补 0（RptUtil）。 */
public class RptUtilTest {
    private static final String SALE = "yem_utiltest_sale";

    @Before
    public void setUp() {
        Store.clear();
        Store.put(Data.fromJson("bd_customer", JSON.parseObject("{\"id\": 5, \"name\": \"东海贸易\"}")));
        Store.put(Data.fromJson(SALE, JSON.parseObject("{\"id\": 1, \"billno\": \"S1\", \"yem_status\": \"A\","
                + " \"yem_customer\": {\"_entity\": \"bd_customer\", \"id\": 5}, \"yem_qty\": 3.0, \"yem_amount\": 30.0}")));
        Store.put(Data.fromJson(SALE, JSON.parseObject("{\"id\": 2, \"billno\": \"S2\", \"yem_status\": \"B\", \"yem_qty\": 2.0}")));
    }

    private static DataSet query() {
        return QueryServiceHelper.queryDataSet("rpt", SALE, "billno, yem_status, yem_customer.name as customer, yem_qty, yem_amount", null, "billno");
    }

    @Test
    public void aliasesFollowTheDataSetAndCanBeExtended() {
        DataSet dataSet = query();
        List<String> aliases = RptUtil.getDataSetAliasList(dataSet);
        assertEquals(Arrays.asList("billno", "yem_status", "customer", "yem_qty", "yem_amount"), aliases);
        // 调用方在别名列表后追加计算列再 select
        aliases.add("false as yem_change");
        DataSet extended = dataSet.select(aliases.toArray(new String[0]));
        assertArrayEquals(new String[]{"billno", "yem_status", "customer", "yem_qty", "yem_amount", "yem_change"},
                RptUtil.getDataSetFiledAlias(extended));
    }

    @Test
    public void editedRowsGoBackIntoADataSetOfTheSameFields() {
        DataSet dataSet = query();
        DynamicObjectCollection rows = ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
        // 下拉值换成显示名（多语言文本），数量改写
        rows.get(0).set("yem_status", new LocaleString("暂存"));
        rows.get(1).set("yem_qty", new BigDecimal("7"));

        DataSet rebuilt = RptUtil.plainDataSet("rpt", dataSet, rows);
        assertArrayEquals(RptUtil.getDataSetFiledAlias(dataSet), RptUtil.getDataSetFiledAlias(rebuilt));
        Row first = rebuilt.next();
        assertEquals("暂存", first.get("yem_status"));
        assertEquals("东海贸易", first.getString("customer"));
        Row second = rebuilt.next();
        assertEquals("S2", second.getString("billno"));
        assertEquals(0, new BigDecimal("7").compareTo(second.getBigDecimal("yem_qty")));
    }

    @Test
    public void nullNumbersBecomeZeroOtherNullsStay() {
        DataSet dataSet = RptUtil.zeroNullNums(query());
        Row first = dataSet.next();
        assertEquals(0, new BigDecimal("30").compareTo(first.getBigDecimal("yem_amount")));
        Row second = dataSet.next();
        assertEquals(0, BigDecimal.ZERO.compareTo(second.getBigDecimal("yem_amount")));
        assertNull(second.get("customer"));
    }
}
