/*
 * Stops resources of yem_com_wmisvappinfo apps from being saved in the form designer. When the
 * yem_isvcheck parameter is on, checkYemIsv loads the designer metadata for the page-cached id and
 * reads the Isv of its formmeta. It then resolves the app number from the bizappid custom
 * parameter, or from t_meta_formdesign when that parameter is blank. If Isv is "yem" and the app
 * number is among the audited, enabled yem_com_wmisvappinfo records, it shows an error and hides
 * save. It runs after binding, and again before a click on "save", which it cancels.
 */
package yem.wm.base.com.isv.dynamic;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.SystemParamUtil;

/**
 * 表单设计器插件：【外贸标准产品】应用的资源不允许直接编辑保存
 */
public class FormDesignerExtFormPlugin extends AbstractFormPlugin {
	//外贸标准产品应用表单
    public static final String FormId = "yem_com_wmisvappinfo";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * 如果修改资源，不允许保存
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        checkYemIsv();
    }

    /**
     * Returns true only when the resource is blocked. It returns false when the parameter is off,
     * the metadata or formmeta is missing, or either condition fails.
     */
    private boolean checkYemIsv() {
        boolean isvCheck = (boolean) SystemParamUtil.getAppParam("yem_com", "yem_isvcheck");
        if (!isvCheck) {
            return false;
        }
        String id = this.getPageCache().get("id");
        // The metadata is loaded in the current request's language.
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(id,
                RequestContext.get().getLang().toString());
        if (designerMetadata != null) {
            Map<String, Object> formmeta = (Map<String, Object>) designerMetadata.get("formmeta");
            if (formmeta != null) {
                //资源的开发商标识
                String isv = (String) formmeta.get("Isv");
                //bizappid资源标识
                String bizappId = (String) this.getView().getFormShowParameter().getCustomParam(
                        "bizappid");
                // When the custom parameter is blank, the app id comes from the SQL lookup, which
                // returns an empty string if no row matches.
                if (StringUtils.isBlank(bizappId)) {
                    bizappId = getAppIdByFormId(id);
                }
                String appNumber = AppReader.getAppNumberById(bizappId);
                // 从后台获取外贸标准产品发布的应用
                List<String> wmIsvAppNumbers = getWmIsvAppNumbers();
                // 单据资源且为外贸标准产品发布的应用
                if ("yem".equals(isv) && wmIsvAppNumbers.contains(appNumber)) {
                    this.getView().showErrorNotification(String.format("当前资源为【外贸标准产品】应用【%s】，请进入开发平台应用，将资源扩展后再进行编辑。", appNumber));
                    // Hiding save on bind means the error appears when the form opens, before any
                    // save is attempted.
                    this.getView().setVisible(false, "save");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取外贸标准产品应用编码集合
     *
     * @return 外贸标准产品应用集合
     */
    private List<String> getWmIsvAppNumbers() {
        List<String> appNumbers = new ArrayList<>();
        // load from cache
        Map<Object, DynamicObject> bills = BusinessDataServiceHelper.loadFromCache(FormId, getCommonStatusFilter().toArray());
        for (DynamicObject bill : bills.values()) {
            String appNumber = bill.getString("number");
            // 应用编码
            appNumbers.add(appNumber);
        }
        return appNumbers;
    }

    /**
     * 根据元数据id 查询表单所属的应用内码
     *
     * @param id 元数据Id
     * @return 应用内码
     */
    private String getAppIdByFormId(String id) {
        final String sql = "select fbizappid from t_meta_formdesign where fid = ?";
        // The id is bound as a parameter. The result is the first column of the first row, or an
        // empty string when no row matches.
        return DB.query(DBRoute.meta, sql, new Object[]{id}, (ResultSet rs) -> {
            String result = "";
            if (rs.next()) {
                result = rs.getString(1);
            }
            return result;
        });
    }

    /**
     * 获取已审核且启用的过滤条件
     *
     * @return QFilter
     */
    public static QFilter getCommonStatusFilter() {
        // Status C and enable "1" together select audited, enabled records; the method is public
        // static so other code can reuse the filter.
        QFilter fs = new QFilter("status", "=", "C");
        fs.and("enable", "=", "1");
        return fs;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only the "save" key is checked; clicks on any other control pass through unchanged.
        switch (key) {
            case "save":
                checkYemIsv(evt);
                break;
        }
    }

    private void checkYemIsv(BeforeClickEvent evt) {
        boolean yemIsv = checkYemIsv();
        if (yemIsv) {
            // Cancelling the click stops the save once checkYemIsv reports a blocked resource.
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }
}
