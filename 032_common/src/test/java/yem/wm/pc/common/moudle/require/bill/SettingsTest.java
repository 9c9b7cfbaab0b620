/*
 * Tests three purchasing settings bills against shared operator data. setUp stores users, one
 * organisation, a plan group and a purchase group, their operator rows, and one existing task
 * mapping. The tests check that the service-parameter bill reuses a single record, that a new task
 * mapping defaults its org and filters its F7s by requirement type and group, and that the
 * purchase-control template filters buyers and leaders by the group on the line.
 */
package yem.wm.pc.common.moudle.require.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yem.wm.pc.common.PcData.put;
import static yem.wm.pc.common.PcData.ref;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 采购参数、任务映射与采控模板。 */
public class SettingsTest {
    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        put("bos_user", "{\"id\": 21, \"enable\": \"1\"}");
        put("bos_user", "{\"id\": 23, \"enable\": \"1\"}");
        // User 25 is disabled; its operator 306 is the one left out of the planner list below.
        put("bos_user", "{\"id\": 25, \"enable\": \"0\"}");
        put("bos_org", "{\"id\": 8, \"number\": \"SAP888\"}");
        // Plan group 402 (type JHZ, reqtype A) has user 21 as leader (entry 304) and user 23
        // (entry 305).
        put("bd_operatorgroup", "{\"id\": 402, \"operatorgrouptype\": \"JHZ\", \"yem_reqtype\": \"A\", \"enable\": \"1\", \"entryentity\": ["
                + "{\"id\": 304, \"operator\": " + ref("bos_user", 21) + ", \"yem_groupleader\": true, \"invalid\": false},"
                + "{\"id\": 305, \"operator\": " + ref("bos_user", 23) + ", \"yem_groupleader\": false, \"invalid\": false}]}");
        // Purchase group 401 (type CGZ, reqtype A) has user 21 as leader (entry 302) and user 23
        // (entry 307).
        put("bd_operatorgroup", "{\"id\": 401, \"operatorgrouptype\": \"CGZ\", \"yem_reqtype\": \"A\", \"enable\": \"1\", \"entryentity\": ["
                + "{\"id\": 302, \"operator\": " + ref("bos_user", 21) + ", \"yem_groupleader\": true, \"invalid\": false},"
                + "{\"id\": 307, \"operator\": " + ref("bos_user", 23) + ", \"yem_groupleader\": false, \"invalid\": false}]}");
        // Each string holds operator id, user id, group id and quoted group type; splitting on ",
        // " gives the four parts, and the kept quotes make the type a JSON string.
        for (String op : new String[]{"304, 21, 402, \"JHZ\"", "305, 23, 402, \"JHZ\"", "306, 25, 402, \"JHZ\"", "302, 21, 401, \"CGZ\"", "307, 23, 401, \"CGZ\""}) {
            String[] v = op.split(", ");
            put("bd_operator", "{\"id\": " + v[0] + ", \"operatorid\": " + ref("bos_user", Long.parseLong(v[1])) + ", \"operatorgrpid\": " + v[2]
                    + ", \"opergrptype\": " + v[3] + ", \"invalid\": false}");
        }
        // An existing mapping 500 uses overall control 304, group 402, org 8, an empty reqtype and
        // one planner 305.
        put("yem_pc_rqtaskmapping", "{\"id\": 500, \"yem_overallcontrol\": " + ref("bd_operator", 304) + ", \"yem_operatorgroup\": " + ref("bd_operatorgroup", 402)
                + ", \"yem_createorg\": " + ref("bos_org", 8) + ", \"yem_reqtype\": \"\", \"yem_pc_rqmap_fpmx\": [{\"yem_planner\": " + ref("bd_operator", 305) + "}]}");
    }

    private static List<Long> ids(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    public void theSettingsBillAlwaysOpensItsOneRecord() {
        BillShowParameter first = (BillShowParameter) new FormHost("yem_pc_servicepara").bill().plugins(PcServiceParameterBillPlugin.class.getName())
                .customParam("yem_billname", "yem_pc_servicepara").open().getView().getFormShowParameter();
        BillShowParameter second = (BillShowParameter) new FormHost("yem_pc_servicepara").bill().plugins(PcServiceParameterBillPlugin.class.getName())
                .customParam("yem_billname", "yem_pc_servicepara").open().getView().getFormShowParameter();
        // Two opens leave one stored row, flagged yem_issingle, and both show parameters carry the
        // same pk id.
        assertEquals(1, Store.rows("yem_pc_servicepara").size());
        assertTrue(Store.rows("yem_pc_servicepara").get(0).getBoolean("yem_issingle"));
        assertEquals(first.getPkId(), second.getPkId());
    }

    @Test
    public void aNewTaskMappingFiltersOverallControlAndPlannersOfItsGroup() {
        // A new mapping starts with an empty reqtype and one planner row holding null.
        FormHost h = new FormHost("yem_pc_rqtaskmapping").bill().plugins(PcTaskMappingBillPlugin.class.getName()).control("yem_overallcontrol", BasedataEdit.class)
                .control("yem_planner", BasedataEdit.class).control("yem_dept", BasedataEdit.class)
                .data("{\"yem_reqtype\": \"\", \"yem_pc_rqmap_fpmx\": [{\"yem_planner\": null}]}").open();
        // yem_createorg defaults to org 8, the only bos_org row stored.
        assertEquals(8L, ((DynamicObject) h.value("yem_createorg")).getLong("id"));
        // With no requirement type the overall-control F7 is cancelled with a tip.
        assertTrue(((BasedataEdit) h.control("yem_overallcontrol")).f7(-1).isCancel());
        assertEquals("tip: 请先填写需求类型！", h.messages().get(0));

        h.setValue("yem_reqtype", "A");
        // With reqtype A only 304 is offered, the leader entry of plan group 402; 302 leads
        // purchase group 401 and is not offered.
        assertEquals(List.of(304L), ids(((BasedataEdit) h.control("yem_overallcontrol")).f7Rows(-1)));
        h.setValue("yem_overallcontrol", Store.get("bd_operator", 304L));
        // Choosing 304 fills in its group 402 and empties the planner rows.
        assertEquals(402L, ((DynamicObject) h.value("yem_operatorgroup")).getLong("id"));
        assertTrue(h.data().getDynamicObjectCollection("yem_pc_rqmap_fpmx").isEmpty());
        // Planners 304 and 305 are offered; 306 of the same group is missing, since its user 25 is
        // disabled.
        assertEquals(List.of(304L, 305L), ids(((BasedataEdit) h.control("yem_planner")).f7Rows(0)));
    }

    @Test
    public void thePurchaseControlTemplateOffersBuyersAndLeadersOfTheChosenGroupOnly() {
        // Template 600 has one line: group 401, operator 307, leader 302.
        put("yem_pc_puropermater", "{\"id\": 600, \"yem_reqtype\": \"A\", \"yem_pc_purctrltpl_kcmx\": [{\"id\": 6001, \"yem_operatorgroup\": " + ref("bd_operatorgroup", 401) + ", \"yem_operator\": "
                + ref("bd_operator", 307) + ", \"yem_purteamleader\": " + ref("bd_operator", 302) + "}]}");
        FormHost h = new FormHost("yem_pc_puropermater").bill().plugins(PcPuroPermaterBillPlugin.class.getName()).control("yem_operatorgroup", BasedataEdit.class)
                .control("yem_operator", BasedataEdit.class).control("yem_purteamleader", BasedataEdit.class)
                .data(Store.get("yem_pc_puropermater", 600L)).open();
        h.setValue("yem_operatorgroup", null, 0);
        // With the group cleared the operator F7 is empty and exactly one tip is shown.
        assertTrue(((BasedataEdit) h.control("yem_operator")).f7Rows(0).isEmpty());
        assertEquals(List.of("tip: 请先填写采购组！"), h.messages());
        // The group F7 offers only 401, the CGZ group, and not the JHZ group 402.
        assertEquals(List.of(401L), ids(((BasedataEdit) h.control("yem_operatorgroup")).f7Rows(0)));
        h.setValue("yem_operatorgroup", Store.get("bd_operatorgroup", 401L), 0);
        assertEquals(List.of(302L, 307L), ids(((BasedataEdit) h.control("yem_operator")).f7Rows(0)));
        // Operators 302 and 307 of group 401 are offered, but only 302, the leader entry, is
        // offered as team leader.
        assertEquals(List.of(302L), ids(((BasedataEdit) h.control("yem_purteamleader")).f7Rows(0)));
    }
}
