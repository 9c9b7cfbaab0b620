/*
 * Finds the archiving template chosen in a report filter and loads its full record, by primary
 * key, from the business data cache.
 */
package yem.wm.base.ed.filearchiving.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description 文档归档工具
 */
public class FileArchivingUtil {

    public static final String KEY_TREE_NODE_FILTER = "treeNodeFilter";


    /**
     * Fails with a business exception when the filter has no template, so callers never get null;
     * otherwise it passes the template's primary key to the overload below.
     */
    public static DynamicObject getArchivingTpl(FilterInfo filterInfo) {
        DynamicObject archivingTpl = filterInfo.getDynamicObject("yem_archivingtpl");
        if (archivingTpl == null) {
            throw new KDBizException("归档方案为空，请检查。");
        }
        return getArchivingTpl(archivingTpl.getPkValue());
    }


    /**
     * Loads one yem_ed_filearchivetpl record by primary key through the cache-backed loader.
     */
    public static DynamicObject getArchivingTpl(Object archivingTplPkValue) {
        return BusinessDataServiceHelper.loadSingleFromCache(archivingTplPkValue,
            "yem_ed_filearchivetpl");
    }

}
