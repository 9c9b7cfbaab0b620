/*
 * Carries a declaration file upload, made of the declaration type code, the file name and the file
 * content as a Base64 string, and converted to a JSONObject by ApiCallUtil.toJsonObject.
 */
package yem.wm.ts.taxrefund.webapi.declaration.filepush;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import yem.wm.ts.conmmon.utils.api.ApiCallUtil;
import yem.wm.ts.conmmon.webapi.constant.DeclarationTypeEnum;

/**
 * 申报文件上传请求
 */
public class DeclarationFilePushReqVO {
    /** 申报类型 */
    @JSONField
    private String declarationType;

    /** 文件名 */
    @JSONField
    private String fileName;

    /** 文件内容（Base64） */
    @JSONField
    private String fileData;

    /**
     * Takes the enum and keeps only its code, so a null declarationType fails here with a
     * NullPointerException.
     */
    public DeclarationFilePushReqVO(DeclarationTypeEnum declarationType, String fileName, String fileData) {
        this.declarationType = declarationType.getCode();
        this.fileName = fileName;
        this.fileData = fileData;
    }

    public JSONObject jsonObject() {
        return ApiCallUtil.toJsonObject(this);
    }
}
