// Stand-in for the host platform: opens the bills a push (convert) produced, or its report.
package kd.bos.form.operate.botp;

import java.util.ArrayList;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class Push {
    public static void showTargetBill(IFormView view, PushArgs pushArgs, ConvertOperationResult result, boolean inCurrentForm) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(pushArgs.getTargetEntityNumber());
        p.setStatus(OperationStatus.ADDNEW);
        p.getOpenStyle().setShowType(inCurrentForm ? ShowType.InCurrentForm : ShowType.MainNewTabPage);
        p.setCustomParam("targetBillIds", new ArrayList<>(result.getTargetBillIds()));
        p.setCustomParam("cacheTargetObjStr", result.getCacheTargetObjStr());
        view.showForm(p);
    }

    public static void showMultiTargetBills(IFormView view, PushArgs pushArgs, ConvertOperationResult result, boolean inCurrentForm) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_showmultitargetbills");
        p.setCustomParam("targetEntityNumber", pushArgs.getTargetEntityNumber());
        p.setCustomParam("targetBillIds", new ArrayList<>(result.getTargetBillIds()));
        p.setCustomParam("cacheTargetObjStr", result.getCacheTargetObjStr());
        view.showForm(p);
    }

    public static void showReport(IFormView view, PushArgs pushArgs, ConvertOperationResult result) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("botp_report");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("targetEntityNumber", pushArgs.getTargetEntityNumber());
        p.setCustomParam("message", result.getMessage());
        p.setCustomParam("success", result.isSuccess());
        view.showForm(p);
    }
}
