/*
 * Fetches the certification records for a company name and writes them as rows of the
 * yem_cs_qyzz_zzzs entry on an object prepared by QCCUtil.setCommonFiled, then saves that object.
 * Only the "name" entry of param is used.
 */
package yem.wm.cs.trade.qcc.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.wm.cs.trade.common.QCCUtil;

public class EnterpriseQuaInfo {


    private static final String CERTIFICATION = "https://api.qichacha.com/ECICertification/SearchCertification";


    public static void createInfo(HashMap<String, String> param) {
        String companyName = param.get("name");
        DynamicObject certificateInfo = QCCUtil.setCommonFiled("yem_enterpriseque", companyName);
        // 资质证书
        createCertificate(certificateInfo, param);

        // Save runs even when the certificate lookup returned early, so the object may carry only
        // its common fields.
        SaveServiceHelper.save(new DynamicObject[]{certificateInfo});
    }


    /**
     * 资质证书
     */
    private static void createCertificate(DynamicObject certificateInfo, HashMap<String, String> param) {
        HashMap<String, String> req = new HashMap<String, String>() {{
            put("key", "资质证书APIKEY");
            put("keyword",param.get("name"));
        }};
        String flag = "CERTIFICATION";
        HashMap map = QCCUtil.getRsData(flag, req, CERTIFICATION);
        // Without "rs" the entry is neither cleared nor filled.
        if(!map.containsKey("rs")){
            return;
        }

        DynamicObjectCollection certificationDc = certificateInfo.getDynamicObjectCollection("yem_cs_qyzz_zzzs");

        certificationDc.clear();
        JSONArray rs = (JSONArray)map.get("rs");

        for (Object r : rs) {
            JSONObject obj = (JSONObject)r;
            DynamicObject row = certificationDc.addNew();
            row.set("yem_name", obj.get("Name")); // 名称
            row.set("yem_type", obj.get("Type")); // 类型
            row.set("yem_startdate", obj.getDate("StartDate")); // 发证日期
            row.set("yem_enddate", obj.getDate("EndDate")); // 结束时间
            row.set("yem_no", obj.get("No")); // 证书/批文号
            row.set("yem_typedesc", obj.get("TypeDesc")); // 类型描述

            JSONArray data = obj.getJSONArray("InstitutionList");
            // Issuing authorities are joined with single spaces, so ["A","B"] becomes "A B" and an
            // empty list gives "".
            String institution = data.stream().map(Object::toString).collect(Collectors.joining(" "));
            row.set("yem_institutionlist", institution); // 发证机关
            row.set("yem_status", obj.get("Status")); // 证书状态
        }
    }
}
