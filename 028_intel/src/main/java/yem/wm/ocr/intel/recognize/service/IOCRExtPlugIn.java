/*
 * Hooks for applying an OCR recognition result to an open form page or to a new record; both
 * default to doing nothing.
 */
package yem.wm.ocr.intel.recognize.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public interface IOCRExtPlugIn {

    public default void setModelValue(IFormView view, IDataModel model, String pageId, DynamicObject dataEntity) {

    }

    public default void setDateValue(IFormView view, DynamicObject dataEntity) {

    }

}
