/*
 * Adds organisation handling and required-field checks to a report's filter panel. Every method
 * finds its fields by walking the reportcommfilterpanelap container recursively through
 * getRptFilterCtrls, so filter controls nested at any depth are covered. Basedata pickers bound to
 * bos_org have their F7 list limited to the ids YEM.getUserChangeAbleOrgIds returns, and are
 * preset to the login organisation when the form is created. Those fields, together with
 * must-input fields, must hold a value before verifyQuery lets the query run.
 */
package yem.base.common.module.report.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;

import yem.base.common.utils.YEM;

/**
 * 报表默认赋值组织
 */
public class CommonRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    private static final String KEY_FILTERAP = "reportcommfilterpanelap";

    //region 订阅事件

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // Listens on every basedata edit in the filter panel; beforeF7Select then acts only on
        // those bound to bos_org.
        List<String> keys = getRptFilterCtrls(BasedataEdit.class);
        for (String key : keys) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    //endregion

    //region F7界面前事件

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (isOrg(evt.getProperty())) {
            QFilter qFilter = new QFilter("id", "in", YEM.getUserChangeAbleOrgIds());
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The same id filter is added to both the tree and the list of the picker, so both
            // views are restricted.
            listShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    //endregion

    //region 新建后事件

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);

        // 默认带入当前登录组织
        IDataModel model = this.getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        long orgId = YEM.requestContext().getOrgId();
        List<String> keys = getRptFilterCtrls(BasedataEdit.class);
        for (String key : keys) {
            // Control keys with no matching property yield null, which isOrg treats as not an
            // organisation.
            DynamicProperty property = dataEntityType.getProperty(key);
            if (isOrg(property)) {
                // A single organisation field gets the login organisation id directly; a
                // multi-select one gets a one-element array holding it.
                if (property instanceof BasedataProp) {
                    model.setValue(key, orgId);
                } else if (property instanceof MulBasedataProp) {
                    model.setValue(key, new Object[]{orgId});
                }
            }
        }
    }

    //endregion

    //region 查询前事件

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IReportView view = this.getView();
        IDataModel model = this.getModel();
        FilterInfo filterInfo = queryParam.getFilter();
        MainEntityType dataEntityType = model.getDataEntityType();

        List<String> fieldNames = new ArrayList<>();
        // Uses every control key in the panel, including containers and date range start and end
        // fields. Keys that are not properties give null, and both checks below return false for
        // them.
        List<String> keys = getRptFilterCtrls();
        for (String key : keys) {
            DynamicProperty iProperty = dataEntityType.getProperty(key);
            // A field is reported when it is required or an organisation field and isNotInput
            // judges its filter value empty. Its display name is shown, or an empty string if it
            // has none.
            if ((isMustInput(iProperty) || isOrg(iProperty)) && isNotInput(filterInfo.getValue(key))) {
                LocaleString displayName = iProperty.getDisplayName();
                fieldNames.add(displayName == null ? "" : displayName.getLocaleValue());
            }
        }

        if (fieldNames.size() > 0) {
            // All missing fields are listed in one tip, joined with the Chinese enumeration comma,
            // and returning false blocks the query.
            view.showTipNotification(String.format("请先选择%s。", String.join("、", fieldNames)));
            return false;
        }

        return super.verifyQuery(queryParam);
    }

    //endregion

    //region 工具方法

    /**
     * 是否组织字段
     *
     * @param iProperty 字段
     * @return 结果
     */
    private boolean isOrg(IDataEntityProperty iProperty) {
        if (iProperty == null) {
            return false;
        }

        // Only basedata and multi-basedata properties carry a base entity id; any other type keeps
        // the empty string and so is never an organisation field.
        String baseEntityId = "";
        if (iProperty instanceof BasedataProp) {
            BasedataProp property = (BasedataProp) iProperty;
            baseEntityId = property.getBaseEntityId();
        } else if (iProperty instanceof MulBasedataProp) {
            MulBasedataProp property = (MulBasedataProp) iProperty;
            baseEntityId = property.getBaseEntityId();
        }

        return "bos_org".equals(baseEntityId);
    }

    private List<String> getRptFilterCtrls() {
        // Object.class matches every control, so this returns all keys in the panel.
        return this.getRptFilterCtrls(Object.class);
    }

    private <T> List<String> getRptFilterCtrls(Class<T> myClass) {
        List<String> keys = new ArrayList<>();
        IReportView view = this.getView();

        Container filterPanel = (Container) view.getControl(KEY_FILTERAP);
        List<Control> items = filterPanel.getItems();
        getRptFilterCtrls(myClass, keys, items);
        return keys;
    }

    private <T> void getRptFilterCtrls(Class<T> myClass, List<String> keys, List<Control> items) {
        for (Control item : items) {
            String key = item.getKey();
            // A matching date range control contributes its start and end field keys in place of
            // its own key; any other match adds its own key.
            if (myClass.isInstance(item)) {
                if (item instanceof DateRangeEdit) {
                    DateRangeEdit newItem = (DateRangeEdit) item;
                    keys.add(newItem.getStartDateFieldKey());
                    keys.add(newItem.getEndDateFieldKey());
                } else {
                    keys.add(key);
                }
            }

            // A container's own key is considered before its children are searched, so a matching
            // container is listed ahead of the controls nested in it.
            if (item instanceof Container) {
                getRptFilterCtrls(myClass, keys, ((Container) item).getItems());
            }
        }
    }

    private boolean isMustInput(DynamicProperty iProperty) {
        // Returns the must-input flag for field, basedata and multi-basedata properties; any other
        // type, or null, counts as not required.
        if (iProperty instanceof FieldProp) {
            FieldProp property = (FieldProp) iProperty;
            return property.isMustInput();
        } else if (iProperty instanceof BasedataProp) {
            BasedataProp property = (BasedataProp) iProperty;
            return property.isMustInput();
        } else if (iProperty instanceof MulBasedataProp) {
            MulBasedataProp property = (MulBasedataProp) iProperty;
            return property.isMustInput();
        }

        return false;
    }

    private boolean isNotInput(Object propValue) {
        // Treats as empty: null, a BigDecimal equal to zero (so 0.00 as well), an empty string,
        // Integer or Long zero, and a collection with no rows. Any other value counts as entered.
        if (propValue == null) {
            return true;
        }

        if (propValue instanceof BigDecimal && ((BigDecimal) propValue).compareTo(BigDecimal.ZERO) == 0) {
            return true;
        } else if (propValue instanceof String && ((String) propValue).isEmpty()) {
            return true;
        } else if (propValue instanceof Integer && (int) propValue == 0) {
            return true;
        } else if (propValue instanceof Long && (long) propValue == 0) {
            return true;
        } else
            return propValue instanceof DynamicObjectCollection && ((DynamicObjectCollection) propValue).size() == 0;
    }

    //endregion
}
