// Stand-in for the host platform: builds the show parameter of a list (F7) form.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return createShowListForm(formId, isMultiSelect, 0, false);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        return createShowListForm(formId, isMultiSelect, f7Style, false);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean isShowApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        p.setFormId(f7Style == 0 ? "bos_listf7" : "bos_list");
        p.setMultiSelect(isMultiSelect);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("isShowApproved", isShowApproved);
        return p;
    }
}
