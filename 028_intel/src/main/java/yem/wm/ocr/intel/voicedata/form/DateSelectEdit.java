/*
 * A popup for choosing a date or a date-time, switched by the caller's yem_valuefiledtype
 * parameter. On opening, it hides whichever of the two controls does not apply. On OK, it reads
 * the shown control, formats it as text, and returns that string to the parent before closing.
 */
package yem.wm.ocr.intel.voicedata.form;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.utils.DateUtil;

/**
 * @Description: 语音单据-选择框（时间）
 **/
public class DateSelectEdit extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IFormView view = this.getView();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> cusMap = showParameter.getCustomParams();
        //返回字段类型
        String yem_valuefiledtype = (String) cusMap.get("yem_valuefiledtype");
        // Any other type value hides neither control, so both stay visible.
        if("datetime".equals(yem_valuefiledtype)){
            view.setVisible(false,"yem_date");
        }else if("date".equals(yem_valuefiledtype)){
            view.setVisible(false,"yem_datetime");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        String data = null;
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> cusMap = showParameter.getCustomParams();
        //返回字段类型
        String yem_valuefiledtype = (String) cusMap.get("yem_valuefiledtype");
        // "datetime" keeps hours, minutes and seconds, while "date" keeps only the day. For any
        // other type, data stays null and the error branch below runs.
        if("datetime".equals(yem_valuefiledtype)){
            Date date=(Date)this.getModel().getValue("yem_datetime");
            data= DateUtil.formatDate(date, "yyyy-MM-dd HH:mm:ss");
        }else if("date".equals(yem_valuefiledtype)){
            Date date=(Date)this.getModel().getValue("yem_date");
            data= DateUtil.formatDate(date, "yyyy-MM-dd");
        }

        // A null result keeps the popup open with a notification instead of returning.
        if(data==null){
            this.getView().showErrorNotification("请选择时间。");
        }else{
            //返回选择的值
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }
}
