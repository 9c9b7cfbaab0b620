/*
 * Checks behaviour shared by reports, with a common plugin and an auto-query plugin running
 * together on one report host. setUp seeds two organisations and registers report metadata with an
 * organisation field, a required customer and a required start date. tearDown replaces that
 * metadata with an empty type of the same name. The tests open the report with a filter panel and
 * check the defaulted organisation, the automatic search on open, the refusal tips and the
 * organisation F7 filter.
 */
package yem.base.common.module.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.ReportHost;
import stubs.host.Store;

/** 报表通用行为：打开即查询，默认当前组织，限制组织F7，必录及组织过滤条件校验。 */
public class CommonReportTest {
    private static final String RPT = "yem_com_salerpt";
    private static final String PKG = "yem.base.common.module.report.form.";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        Store.put(Data.fromJson("bos_org", JSON.parseObject("{\"id\": 1, \"number\": \"100\", \"name\": \"总部\"}")));
        Store.put(Data.fromJson("bos_org", JSON.parseObject("{\"id\": 2, \"number\": \"200\", \"name\": \"华东公司\"}")));
        MainEntityType type = new MainEntityType(RPT);
        type.addProperty(prop(new BasedataProp(), "yem_org", "销售组织", "bos_org", false));
        type.addProperty(prop(new BasedataProp(), "yem_customer", "客户", "bd_customer", true));
        // Only the start date is required and the end date is not, so the end date never shows up
        // in a refusal tip.
        type.addProperty(prop(new DateProp(), "yem_date_startdate", "开始日期", null, true));
        type.addProperty(prop(new DateProp(), "yem_date_enddate", "结束日期", null, false));
        EntityMetadataCache.register(type);
    }

    @After
    public void tearDown() {
        // Registering an empty type under the same name overwrites this test's properties instead
        // of clearing the whole cache.
        EntityMetadataCache.register(new MainEntityType(RPT));
    }

    /**
     * The captions set here are what refusal tips quote, and the must-input flag decides which
     * fields get named.
     */
    private static DynamicProperty prop(DynamicProperty p, String name, String caption, String baseEntity, boolean must) {
        p.setName(name);
        p.setDisplayName(new LocaleString(caption));
        // Only the two property kinds used in setUp are handled; anything that is not a
        // BasedataProp is cast to DateProp.
        if (p instanceof BasedataProp) {
            ((BasedataProp) p).setBaseEntityId(baseEntity);
            ((BasedataProp) p).setMustInput(must);
        } else {
            ((DateProp) p).setMustInput(must);
        }
        return p;
    }

    private static ReportHost report() {
        return new ReportHost(RPT).plugins(PKG + "CommonRptPlugin", PKG + "AutoQueryRptPlugin")
                .control("yem_org", BasedataEdit.class).control("yem_customer", BasedataEdit.class)
                .dateRange("yem_date", "yem_date_startdate", "yem_date_enddate")
                .filterPanel("reportcommfilterpanelap", "yem_org", "yem_customer", "yem_date");
    }

    @Test
    public void openingDefaultsTheOrgAndSearchesOnceTheRequiredFiltersAreGiven() {
        // Customer and start date are given, so the required check passes and opening triggers
        // exactly one search.
        ReportHost r = report().filter("{\"yem_customer\": {\"_entity\": \"bd_customer\", \"id\": 7}, \"yem_date_startdate\": \"2024-06-01\"}").open();
        DynamicObject org = (DynamicObject) r.form().value("yem_org");
        assertEquals("总部", org.getString("name"));
        assertEquals(1, r.getView().getSearchCount());
        assertFalse(r.getView().isRefused());
        // The defaulted organisation must reach the query filter, not just the form field.
        assertEquals(org, r.queryParam().getFilter().getValue("yem_org"));
    }

    @Test
    public void searchIsRefusedNamingEachMissingRequiredOrOrgFilter() {
        ReportHost r = report().open();
        assertTrue(r.getView().isRefused());
        // Both missing fields are named in declaration order in a single tip.
        assertEquals(Arrays.asList("tip: 请先选择客户、开始日期。"), r.messages());
        // Now the required fields are filled but the organisation is cleared, so the refusal names
        // the organisation; it is the second message, after the one from open.
        r.setFilter("yem_org", null);
        r.setFilter("yem_customer", 7L);
        r.setFilter("yem_date_startdate", new java.util.Date());
        assertFalse(r.search());
        assertEquals("tip: 请先选择销售组织。", r.messages().get(1));
    }

    @Test
    public void orgF7OffersOnlyTheUsersOrgsOtherF7sAreLeftAlone() {
        ReportHost r = report().open();
        BasedataEdit orgEdit = r.getView().getControl("yem_org");
        BeforeF7SelectEvent evt = orgEdit.f7(-1);
        ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
        QFilter f = lsp.getListFilterParameter().getQFilters().get(0);
        // The organisation F7 list is limited to ids 1 and 2, the two seeded organisations, and
        // one tree filter is set as well.
        assertEquals("id in " + Arrays.asList(1L, 2L), f.getProperty() + " " + f.getCP() + " " + f.getValue());
        assertEquals(1, lsp.getTreeFilterParameter().getQFilters().size());
        BasedataEdit customerEdit = r.getView().getControl("yem_customer");
        // The customer F7 gets no filters from these plugins.
        assertTrue(BasedataEdit.filtersOf(customerEdit.f7(-1)).isEmpty());
    }
}
