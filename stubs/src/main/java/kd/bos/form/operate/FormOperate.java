// Stand-in for the host platform: an operation invoked from a form view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate() {
    }

    public FormOperate(String operateKey, String entityId, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.entityId = entityId;
        this.option = option;
        this.view = view;
    }
}
