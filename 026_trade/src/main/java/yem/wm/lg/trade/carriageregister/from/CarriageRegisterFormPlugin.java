/*
 * Child form that picks a waypoint for a carriage entry and copies its values into a new row of
 * the parent form's yem_carriage entry. afterBindData fills the yem_waypoint combo from the custom
 * params contents minus existPoints and defaults yem_arrivaltime to now; the confirm operation
 * copies every field of this form's main entity, by key, into a newly created parent row and
 * closes the form.
 */
package yem.wm.lg.trade.carriageregister.from;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CarriageRegisterFormPlugin extends AbstractFormPlugin
{
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs)
    {

        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey)
        {
            case "confirm":
                confirm();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<String> contents = formShowParameter.getCustomParam("contents");
        List<String> existPoints = formShowParameter.getCustomParam("existPoints");
        List<ComboItem> comboItems = new ArrayList<>();
        // Both params must be passed by the opener. Example: contents [A, B, C] and existPoints
        // [B] give combo items A and C, each using the same string as caption and value.
        List<String> collect = contents.stream().filter(item -> !existPoints.contains(item)).collect(Collectors.toList());
        for (String item : collect) {
            comboItems.add(new ComboItem(new LocaleString(item),item));
        }
        ComboEdit control = this.getControl("yem_waypoint");
        this.getView().getModel().setValue("yem_arrivaltime",new Date());
        control.setComboItems(comboItems);
    }

    private void confirm(){

       IFormView parentView =this.getView().getParentView();

        //获取当前表单主实体，将其字段值写入父页面新分录行
        MainEntityType entityType = getModel().getDataEntityType();
        Map<String, IDataEntityProperty> fields = entityType.getFields();
        Set<String> FieldsSet = fields.keySet();
        // Depends on each field key of this form also existing on the parent's entry; every value
        // is set on the row index just returned.
        int row = parentView.getModel().createNewEntryRow("yem_carriage");
        for (String field : FieldsSet) {
            parentView.getModel().setValue(field,getModel().getValue(field),row);
        }
        this.getView().close();
    }

}
