/*
 * Opens the API-log viewer with given request and response texts and reads what its form plugin
 * puts into the two code editors. Valid JSON is expected reindented with newlines and tabs,
 * keeping key order and null values. Other text is expected trimmed, blank text shown as null, and
 * text past 102400 characters cut with a notice appended.
 */
package yem.base.common.module.iscb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.CodeEdit;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 接口日志查看：请求/响应报文格式化显示，超长截断。 */
public class ApiLogTest {

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
    }

    /**
     * Both texts are in the data model before open(), so the plugin formats them while the form
     * loads rather than on a later value change.
     */
    private static FormHost open(String source, String target) {
        JSONObject data = new JSONObject();
        data.put("yem_source_data_tag", source);
        data.put("yem_target_data_tag", target);
        return new FormHost("yem_base_apilog").plugins("yem.base.common.module.iscb.form.ApiLogFormPlugin")
                .control("yem_sourceedit", CodeEdit.class).control("yem_targetedit", CodeEdit.class)
                .data(data).open();
    }

    private static String text(FormHost h, String key) {
        return ((CodeEdit) h.control(key)).getText();
    }

    @Test
    public void requestAndResponseArePrettyPrintedInTheirOrder() {
        FormHost h = open("{\"billno\":\"XS-1\",\"qty\":2,\"remark\":null}", "[{\"code\":0},{\"code\":1}]");
        assertEquals("{\n\t\"billno\":\"XS-1\",\n\t\"qty\":2,\n\t\"remark\":null\n}", text(h, "yem_sourceedit"));
        assertEquals("[\n\t{\n\t\t\"code\":0\n\t},\n\t{\n\t\t\"code\":1\n\t}\n]", text(h, "yem_targetedit"));
    }

    @Test
    public void plainOrBrokenTextIsShownTrimmedAndBlankAsNothing() {
        FormHost h = open("  <xml>ok</xml>  ", "   ");
        assertEquals("<xml>ok</xml>", text(h, "yem_sourceedit"));
        assertNull(text(h, "yem_targetedit"));
        // An unfinished JSON object cannot be parsed, so it is shown as given instead of being
        // reindented.
        assertEquals("{\"billno\":", text(open("{\"billno\":", null), "yem_sourceedit"));
    }

    @Test
    public void textOver100KIsCutWithANotice() {
        StringBuilder sb = new StringBuilder();
        // 102401 characters is one past the limit, so the cut applies; the last assertion drops
        // one character to 102400, which must stay whole with no notice.
        for (int i = 0; i < 102401; i++) {
            sb.append('x');
        }
        String shown = text(open(sb.toString(), "ok"), "yem_sourceedit");
        // Expected length is the 102400 kept characters plus the four newlines and the notice text
        // that follow them.
        assertEquals(102400 + "\n\n\n\n请注意：因内容太长，后续部分被自动截断，请联系管理员去后台查看...".length(), shown.length());
        assertTrue(shown.endsWith("请联系管理员去后台查看..."));
        assertEquals(102400, text(open(sb.substring(1), "ok"), "yem_sourceedit").length());
    }
}
