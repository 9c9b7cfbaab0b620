/*
 * Holds the string keys shared across the weboffice code: the app group used to read system
 * parameters, form keys for the model, editor, preview and template-select pages, control keys,
 * and the entry keys whose suffix getKey_s derives.
 */
package yem.wm.cn.weboffice.weboffice2.common;

/**
 * @类名: WebOfficeConstant
 * @描述: weboffice常量
 */
public class WebOfficeConstant {

    /**
     * 应用分组key
     */
    public final static String KEY_APP_NUMBER = "yem_cn";

    /**
     * 单据form
     */
    public final static String KEY_FORM_WEBOFFICEMODEL = "yem_webofficemodel2";            //form webofficemodel
    public final static String KEY_FORM_WEBOFFICE = "yem_webofficenew2";                  //form webofficenew
    public final static String KEY_FORM_WEBOFFICE_PREVIEW = "yem_webofficepreview2";                  //form webofficepreview
    public final static String KEY_FORM_WEBOFFICE_SELECT = "yem_webofficemodelselect2";     //form webofficemodelselect

    /**
     * 单据控件
     */
    public final static String KEY_CTRL_WEBOFFICE = "yem_webofficeap";                     //webofficeap
    public final static String KEY_CTRL_LIBREOFFICE = "yem_yemofficeap";                     //yemofficeap

    /**
     * entryentity 明细key
     */
    public final static String KEY_ENTRY_MARK = "yem_entryentity";  //明细
    public final static String KEY_ENTRY_MARKTABLE = "yem_entryentity1";  //明细
    public final static String KEY_ENTRY_MARKDYNAMIC = "yem_webofficedyfields";  //明细

    public final static String KEY_ENTRY_MARKPREVIEW = "yem_webofficepreview";  //明细

    /**
     * Maps an entry key to the suffix for its field names: yem_entryentity1 gives "1",
     * yem_webofficedyfields gives "_d" and yem_webofficepreview gives "_p". KEY_ENTRY_MARK, any
     * other key and null give "", since equals is called on the constant.
     */
    public static String getKey_s(String entryKey){
        if(WebOfficeConstant.KEY_ENTRY_MARKTABLE.equals(entryKey)){
            return "1";
        }else if(WebOfficeConstant.KEY_ENTRY_MARKDYNAMIC.equals(entryKey)){
            return "_d";
        }else if(WebOfficeConstant.KEY_ENTRY_MARKPREVIEW.equals(entryKey)){
            return "_p";
        }
        return "";
    }
}
