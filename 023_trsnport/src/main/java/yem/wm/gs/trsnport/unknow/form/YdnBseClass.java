/*
 * This plugin handles the viewshipping operation. When the record has an MMSI value, it loads a
 * registration record that maps this record's fields to target fields, copies the mapped values
 * into a Viewshipping object by reflection, and opens yem_gs_viewshipping in a new tab with that
 * object. When MMSI is empty, it opens yem_gs_queryshipdy as a modal dialog with the ship name.
 * closedCallBack then writes the returned value into yem_mmsi, saves the record and invokes
 * viewshipping again, so the mapping branch runs on the second pass.
 */
package yem.wm.gs.trsnport.unknow.form;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.wm.gs.trsnport.unknow.dynamic.Viewshipping;

public class YdnBseClass extends AbstractFormPlugin {
    /**
     * Entity name of the registration records that afterDoOperation queries for the field mapping.
     */
    public static final  String  YEM_YDN_DATAREGISTRATION1= "yem_gs_dataregistration";
    private  final  String  YEM_YDN_DATAREGISTRATION= "yem_gs_dataregistration";
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // The data entity and its type name are read for every operation key, before the
        // viewshipping check.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String billName = dataEntity.getDataEntityType().getName();

        if ("viewshipping".equals(key)) {

            // This check runs before getString, so forms without an MMSI field stop with an error
            // notification instead of failing on the read.
            if (!dataEntity.containsProperty("yem_mmsi")) {
                this.getView().showErrorNotification("此单据不包含MMSI号字段或者MMSI号标识不正确");
                return;
            }
            String yemMmsi = dataEntity.getString("yem_mmsi");

            if (!yemMmsi.isEmpty()) {
                //获取数据注册表  按钮名称=key 需求单据=当前单据 目标单据=yem_gs_viewshipping
                QFilter qFilter = new QFilter("yem_buttonname", "=", key);
                qFilter.and(new QFilter("yem_requirebill", "=", billName));
                qFilter.and(new QFilter("yem_targetbill", "=", "yem_gs_viewshipping") );

                // Loads one registration record that matches the button key, the current entity
                // name and the target form, selecting only the four column-map entry fields.
                DynamicObject registerBill = BusinessDataServiceHelper.
                        loadSingle(YdnBseClass.YEM_YDN_DATAREGISTRATION1,
                                "yem_colsmap.yem_billcol,yem_colsmap.yem_billcolno,yem_colsmap.yem_targebillcol,yem_colsmap.yem_targebillcolno",
                                new QFilter[] { qFilter });
                if (registerBill == null) {
                    this.getView().showErrorNotification("没有找到符合条件的数据注册表");
                    return;
                }
                //获取注册entry行
                DynamicObjectCollection yemColsmap = registerBill.getDynamicObjectCollection("yem_colsmap");
                //key 需要的值字段  value 目标值字段
                Map<String, String> map = new HashMap<>();
                //循环entry  key=YEM_BILLCOLNO value=YEM_TARGEBILLCOLNO
                for (DynamicObject rowDO : yemColsmap) {
                    String yemBillcolno = rowDO.getString("yem_billcolno");
                    String yemTargebillcolno = rowDO.getString("yem_targebillcolno");
                    // A row is kept only when its source field exists on the current record and
                    // both field names are non-empty; if a source field repeats, the last row's
                    // target wins.
                    if ( dataEntity.containsProperty(yemBillcolno) && !yemTargebillcolno.isEmpty() && !yemBillcolno.isEmpty()) {
                        map.put(yemBillcolno, yemTargebillcolno);
                    }
                }
                //收集源字段与目标字段不同的映射放到map中去
                Map<String, String> differenceMap = new HashMap<>();
                // Only renamed pairs land in differenceMap; for example, a row mapping
                // yem_shipdate to yem_eta is collected here, while yem_mmsi to yem_mmsi is not.
                for (String str : map.keySet()) {
                    if (!str.equals(map.get(str))) {
                        differenceMap.put(str, map.get(str));
                    }
                }
                //从数据库加载当前单据
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), billName);
                Map<String, Object> vaueMap = new HashMap<>();
                //获取key对应的value值 装配到hashmap中
                for (String str : map.keySet()) {
                    vaueMap.put(str, bill.get(str));
                }
                //获取key对应的value值 装配到hashmap中 key使用value的值
                for (String str : differenceMap.keySet()) {
                    Object value = bill.get(str);
                    vaueMap.put(differenceMap.get(str), value);
                }

                //通过反射创建Viewshipping对象 按 yem_+属性名 从vaueMap中取值填充
                String path="yem.wm.gs.trsnport.unknow.dynamic.Viewshipping";
                Viewshipping data=null;
                Class clazz=null;

                try {
                    clazz = Class.forName(path);
                    Field[] declaredFields = clazz.getDeclaredFields();
                     data = (Viewshipping) clazz.newInstance();
                    for (Field declaredField : declaredFields) {
                        declaredField.setAccessible(true);
                        String name = declaredField.getName();
                        // Each Viewshipping field is matched against vaueMap by adding the yem_
                        // prefix, so a field named mmsi reads the key yem_mmsi.
                        name="yem_"+name;

                        if (vaueMap.containsKey(name)) {
                            Object Valuename = vaueMap.get(name);
                            // Three value kinds are copied: strings as they are, referenced
                            // objects as their name property, and dates as yyyy-MM-dd text. Values
                            // of any other type leave the field untouched.
                            if (Valuename instanceof String ) {
                                declaredField.set(data, Valuename);
                            }else if (Valuename instanceof DynamicObject){
                                DynamicObject dy=(DynamicObject)Valuename;
                                declaredField.set(data,dy.getString("name"));
                            } else if (Valuename instanceof Date) {
                                // 日期转换为 yyyy-MM-dd 格式的字符串
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                String format = simpleDateFormat.format(Valuename);
                                declaredField.set(data, format);

                            }
                        }
                    }

                } catch (IllegalAccessException e) {
                    // Reflection failures are rethrown unchecked, which ends the operation before
                    // any form opens.
                    throw new RuntimeException(e);
                } catch (InstantiationException | ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("yem_gs_viewshipping");
                Map<String, Object> entryInfo = new HashMap<>();
                // The whole filled object travels under the single custom parameter key data.
                entryInfo.put("data",data);
                showParameter.setCustomParams(entryInfo);
                // closedCallBack acts only on queryshipdy, so this baritemap callback id triggers
                // nothing there.
                showParameter.setCloseCallBack(new CloseCallBack(this, "baritemap"));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                this.getView().showForm(showParameter);
            }else {
                //没有mmsi号 按船名弹框查询mmsi号 回调后保存并重新执行viewshipping
                String yemShipname = dataEntity.getString("yem_shipname");
                if (yemShipname.isEmpty()) {
                    this.getView().showTipNotification("船名为空,无法搜索MMSI号");
                    return;
                }

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("yem_gs_queryshipdy");
                showParameter.setCustomParam("shipname",yemShipname);
                showParameter.setCloseCallBack(new CloseCallBack(this, "queryshipdy"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);

            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String key = e.getActionId();
        Object returnData = e.getReturnData();
        // This branch runs only for the queryshipdy dialog and only when that dialog returned a
        // value; every other callback falls through.
        if (key.equals("queryshipdy") && returnData!=null) {
            this.getModel().setValue("yem_mmsi", returnData);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // The save must come before the operation is invoked again, because the viewshipping
            // branch reloads the record from storage and would otherwise not see the new MMSI.
            SaveServiceHelper.save(new DynamicObject[] { dataEntity });
            this.getView().invokeOperation("viewshipping");
        }
    }
}
