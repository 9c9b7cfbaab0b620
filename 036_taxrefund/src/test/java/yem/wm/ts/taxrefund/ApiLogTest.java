/*
 * Opens the API log bill with one record holding four logged texts and checks what its four code
 * editors show. JSON texts are reformatted with tab indentation, keeping key order and null
 * values; plain text is trimmed; blank text shows nothing.
 */
package yem.wm.ts.taxrefund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.CodeEdit;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 接口调用日志：四段报文格式化显示（保持键顺序、保留null），非JSON文本去首尾空白，空白文本不显示。 */
public class ApiLogTest {

    @Before
    public void setUp() {
        // Clears the Store so that only the log record built below is present.
        Store.clear();
    }

    @Test
    public void loggedTextsArePrettyPrintedOrTrimmed() {
        // Worked cases: the original request keeps "name":null after "code", and the encoded
        // request keeps sign before content. The original response loses its surrounding spaces,
        // and the decoded response is three spaces, so that editor's text stays null.
        FormHost h = new FormHost("yem_ts_apilog").bill().plugins("yem.wm.ts.taxrefund.bill.apilog.form.ApiLogBillPlugin")
                .control("yem_originrequest", CodeEdit.class).control("yem_request", CodeEdit.class)
                .control("yem_originresponse", CodeEdit.class).control("yem_response", CodeEdit.class)
                .data(Data.fromJson("yem_ts_apilog", JSON.parseObject("{\"id\": 9101,"
                        + " \"yem_req_srt_tag\": \"{\\\"code\\\":\\\"8501109990\\\",\\\"name\\\":null}\","
                        + " \"yem_reqenencode_str_tag\": \"{\\\"sign\\\":\\\"c2ln\\\",\\\"content\\\":\\\"q1w2\\\"}\","
                        + " \"yem_resp_srt_tag\": \"  HTTP状态异常：HTTP502  \", \"yem_respdecode_str_tag\": \"   \"}"))).open();
        assertEquals("{\n\t\"code\":\"8501109990\",\n\t\"name\":null\n}", h.<CodeEdit>control("yem_originrequest").getText());
        assertEquals("{\n\t\"sign\":\"c2ln\",\n\t\"content\":\"q1w2\"\n}", h.<CodeEdit>control("yem_request").getText());
        assertEquals("HTTP状态异常：HTTP502", h.<CodeEdit>control("yem_originresponse").getText());
        assertNull(h.<CodeEdit>control("yem_response").getText());
    }
}
