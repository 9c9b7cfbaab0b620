/*
 * Builds the field mapping tables used by the setValueWithRelation helpers; each call returns a
 * new map from source field to target field. Two methods choose their table by the data entity
 * type name of the given model: one table for the first group of declaration bills, a variant for
 * the second group, and an empty map for any other name. The other two tables are fixed. All maps
 * are hash maps, so the order in which fields are copied is not fixed.
 */
package yem.wm.cd.common.bill.declaredocx.dynamic;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

/**
 * RelationConstant
 * <p>
 * 动态关系表
 */
public class RelationConstant {
    /**
     * cdg出口申报单、cdb出口申报单
     * <p>
     * 动态赋值规则
     * key来源字段，value目标字段
     */
    protected static Map<String, String> declEntryWithDynamicProductInformation(IDataModel model) {
        // The choice of table depends only on this name, not on the model's data.
        String name = model.getDataEntityType().getName();
        // This is a substring test against a literal holding two names, so any name that occurs in
        // it matches; "yem_cdg_expdeclaredoc" and "yem_cdb_expdeclaredo" both take this branch.
        // Because "yem_cdb_expdeclaredo" appears in both literals, it always lands here, in the
        // first branch.
        if ("yem_cdg_expdeclaredoc__yem_cdb_expdeclaredo".contains(name)) {
            // A new map is built on every call, so a caller may change it without affecting
            // others. Most fields copy to the same key; yem_materialentry.id feeds
            // yem_declentryid, so each dynamic row keeps the id of its declaration entry.
            Map<String, String> relation = Maps.newHashMap();
            // 申报物料
            relation.put("yem_material", "yem_material");
            // 申报物料编码
            relation.put("yem_materialename", "yem_materialename");
            // 申报海关编码
            relation.put("yem_hscode", "yem_hscode");
            // 申报单位
            relation.put("yem_unit", "yem_unit");
            // 申报数量
            relation.put("yem_qty", "yem_qty");
            // 申报单价
            relation.put("yem_price", "yem_price");
            // 申报总金额
            relation.put("yem_amt", "yem_amt");
            // %件数
            relation.put("yem_numberitems", "yem_numberitems");
            // 毛重%重量单位
            relation.put("yem_weightunit", "yem_weightunit");
            // 毛重重量
            relation.put("yem_grossweights", "yem_grossweights");
            // 体积m3
            relation.put("yem_volm3", "yem_volm3");
            // 净重重量
            relation.put("yem_netweights", "yem_netweights");
            // 总净重 yem_totalnetweight
            relation.put("yem_totalnetweight", "yem_totalnetweight");
            // 体积 yem_volm3sum
            relation.put("yem_volm3sum", "yem_volm3sum");
            // 物料描述
            relation.put("yem_mxcontent", "yem_mxcontent");
            // cd出口申报单分录id
            relation.put("yem_materialentry.id", "yem_declentryid");
            // 申报数量已关联
            relation.put("yem_count_dl_mted", "yem_count_dl_mted");
            // 申报数量未关联
            relation.put("yem_count_dl_unmt", "yem_count_dl_unmt");
            return relation;
        } else if ("yem_cdb_expdeclaredo__yem_cdg_impdeclaredoc".contains(name)) {
            // Identical to the first table except that the weight unit is read from
            // yem_unitofweights and written to yem_weightunit.
            Map<String, String> relation = Maps.newHashMap();
            // 申报物料
            relation.put("yem_material", "yem_material");
            // 申报物料编码
            relation.put("yem_materialename", "yem_materialename");
            // 申报海关编码
            relation.put("yem_hscode", "yem_hscode");
            // 申报单位
            relation.put("yem_unit", "yem_unit");
            // 申报数量
            relation.put("yem_qty", "yem_qty");
            // 申报单价
            relation.put("yem_price", "yem_price");
            // 申报总金额
            relation.put("yem_amt", "yem_amt");
            // %件数
            relation.put("yem_numberitems", "yem_numberitems");
            // 毛重%重量单位 yem_unitofweights
            relation.put("yem_unitofweights", "yem_weightunit");
            // 毛重重量
            relation.put("yem_grossweights", "yem_grossweights");
            // 体积m3
            relation.put("yem_volm3", "yem_volm3");
            // 净重重量
            relation.put("yem_netweights", "yem_netweights");
            // 总净重 yem_totalnetweight
            relation.put("yem_totalnetweight", "yem_totalnetweight");
            // 体积 yem_volm3sum
            relation.put("yem_volm3sum", "yem_volm3sum");
            // 物料描述
            relation.put("yem_mxcontent", "yem_mxcontent");
            // cd出口申报单分录id
            relation.put("yem_materialentry.id", "yem_declentryid");
            // 申报数量已关联
            relation.put("yem_count_dl_mted", "yem_count_dl_mted");
            // 申报数量未关联
            relation.put("yem_count_dl_unmt", "yem_count_dl_unmt");
            return relation;
        }
        // With this empty map, the copy helpers write no fields, though the helpers that add rows
        // still add them.
        return Maps.newHashMap();
    }

    /**
     * sw入仓申报单分录、cdg入库申报单分录
     * <p>
     * 动态赋值规则
     * key来源字段，value目标字段
     */
    protected static Map<String, String> swinWithDynamicSwin() {
        // A fixed table for bonded-warehouse entry rows that does not depend on any model. The
        // source id goes into yem_swinentry_id, so each copied row remembers its warehouse entry,
        // and both the linked and unlinked quantity counters are carried over.
        Map<String, String> relation = Maps.newHashMap();
        // 保税仓物料 yem_gno
        relation.put("yem_gno", "yem_gno");
        // 保税仓物料编码 yem_codets
        relation.put("yem_codets", "yem_codets");
        // 保税仓物料名称 yem_gname
        relation.put("yem_gname", "yem_gname");
        // 保税仓物料型号 yem_gmodel
        relation.put("yem_gmodel", "yem_gmodel");
        // 保税仓单位 yem_gunit
        relation.put("yem_gunit", "yem_gunit");
        // 保税仓数量 yem_gqty
        relation.put("yem_gqty", "yem_gqty");
        // 保税仓申报单价 yem_declprice
        relation.put("yem_declprice", "yem_declprice");
        // 保税仓申报总价 yem_decltotal
        relation.put("yem_decltotal", "yem_decltotal");
        // sw分录id
        relation.put("id", "yem_swinentry_id");
        // 保税仓数量已关联
        relation.put("yem_count_sw_mted", "yem_count_sw_mted");
        // 保税仓数量未关联
        relation.put("yem_count_sw_unmt", "yem_count_sw_unmt");
        return relation;
    }

    /**
     * Applies the same two substring tests to the parent model's name, so each name falls into the
     * same branch as in declEntryWithDynamicProductInformation.
     */
    public static Map<String, String> customsDeclarationProductsAndMatchedData(IDataModel parentModel) {
        String name = parentModel.getDataEntityType().getName();
        if ("yem_cdg_expdeclaredoc__yem_cdb_expdeclaredo".contains(name)) {
            // Besides the product fields, yem_declarationgoods fills yem_declentry_id,
            // yem_cd_decmaterial.id fills yem_repeatid (noted as a match count), and the swinhead
            // and swine ids link each row to its matched header and detail.
            Map<String, String> relation = Maps.newHashMap();
            // 报关物料编码 yem_productcode
            relation.put("yem_productcode", "yem_productcode");
            // 报关物料描述 yem_customsdeclaration
            relation.put("yem_customsdeclaration", "yem_customsdeclaration");
            // 英文描述 yem_englishname
            relation.put("yem_englishname", "yem_englishname");
            // 规格型号 yem_specification
            relation.put("yem_specification", "yem_specification");
            // 海关编码 yem_hscodes
            relation.put("yem_hscodes", "yem_hscodes");
            // 申报要素 yem_declareelements
            relation.put("yem_declareelements", "yem_declareelements");
            // 申报单位 yem_decunit
            relation.put("yem_decunit", "yem_decunit");
            // 申报数量 yem_qtys
            relation.put("yem_qtys", "yem_qtys");
            // 申报单价 yem_prices
            relation.put("yem_prices", "yem_prices");
            // 申报金额 yem_amounts
            relation.put("yem_amounts", "yem_amounts");
            // 件数 yem_numberofitem
            relation.put("yem_numberofitem", "yem_numberofitem");
            // 单位(重量) yem_unitofweight
            relation.put("yem_unitofweight", "yem_unitofweight");
            // 毛重 yem_bggrossweight
            relation.put("yem_bggrossweight", "yem_bggrossweight");
            // 立方米 yem_cubicmeters
            relation.put("yem_cubicmeters", "yem_cubicmeters");
            // 净重（单位/kg）yem_bgnetweight
            relation.put("yem_bgnetweight", "yem_bgnetweight");
            // 毛重（单位/kg）yem_totalgross
            relation.put("yem_totalgross", "yem_totalgross");
            // 净重（单位/kg）yem_totalnet
            relation.put("yem_totalnet", "yem_totalnet");
            // 立方米m3 yem_totalvolumem3
            relation.put("yem_totalvolumem3", "yem_totalvolumem3");
            // 备注 yem_remarkbg
            relation.put("yem_remarkbg", "yem_remarkbg");
            // 申报物料id
            relation.put("yem_declarationgoods", "yem_declentry_id");
            // 报关匹配表头ID yem_swinhead_id
            relation.put("yem_swinhead_id", "yem_swinhead_id");
            // 报关匹配详情ID yem_swine_id
            relation.put("yem_swine_id", "yem_swine_id");
            // 已匹配数量 记录次数 yem_repeatid
            relation.put("yem_cd_decmaterial.id", "yem_repeatid");
            return relation;
        } else if ("yem_cdb_expdeclaredo__yem_cdg_impdeclaredoc".contains(name)) {
            // Compared with the first table, this one reads the product code from yem_materials
            // and the remark from yem_remark. It has no mapping for yem_declareelements, so
            // declaration elements are not copied for these names.
            Map<String, String> relation = Maps.newHashMap();
            // 报关物料编码 yem_materials
            relation.put("yem_materials", "yem_productcode");
            // 报关物料描述 yem_customsdeclaration
            relation.put("yem_customsdeclaration", "yem_customsdeclaration");
            // 英文描述 yem_englishname
            relation.put("yem_englishname", "yem_englishname");
            // 规格型号 yem_specification
            relation.put("yem_specification", "yem_specification");
            // 海关编码 yem_hscodes
            relation.put("yem_hscodes", "yem_hscodes");
            // 申报单位 yem_decunit
            relation.put("yem_decunit", "yem_decunit");
            // 申报数量 yem_qtys
            relation.put("yem_qtys", "yem_qtys");
            // 申报单价 yem_prices
            relation.put("yem_prices", "yem_prices");
            // 申报金额 yem_amounts
            relation.put("yem_amounts", "yem_amounts");
            // 件数 yem_numberofitem
            relation.put("yem_numberofitem", "yem_numberofitem");
            // 单位(重量) yem_unitofweight
            relation.put("yem_unitofweight", "yem_unitofweight");
            // 毛重 yem_bggrossweight
            relation.put("yem_bggrossweight", "yem_bggrossweight");
            // 立方米 yem_cubicmeters
            relation.put("yem_cubicmeters", "yem_cubicmeters");
            // 净重（单位/kg）yem_bgnetweight
            relation.put("yem_bgnetweight", "yem_bgnetweight");
            // 毛重（单位/kg）yem_totalgross
            relation.put("yem_totalgross", "yem_totalgross");
            // 净重（单位/kg）yem_totalnet
            relation.put("yem_totalnet", "yem_totalnet");
            // 立方米m3 yem_totalvolumem3
            relation.put("yem_totalvolumem3", "yem_totalvolumem3");
            // 备注 yem_remark
            relation.put("yem_remark", "yem_remarkbg");
            // 申报物料id
            relation.put("yem_declarationgoods", "yem_declentry_id");
            // 报关匹配表头ID yem_swinhead_id
            relation.put("yem_swinhead_id", "yem_swinhead_id");
            // 报关匹配详情ID yem_swine_id
            relation.put("yem_swine_id", "yem_swine_id");
            // 已匹配数量 记录次数 yem_repeatid
            relation.put("yem_cd_decmaterial.id", "yem_repeatid");
            return relation;
        }

        // Other names get an empty table, so nothing is copied.
        return Maps.newHashMap();
    }

    /**
     * dynamicMatchRelationWithRelationLog
     * <p>
     * 扫描后数据匹配完成回写数据与生成日志
     * key=来源字段，value=目标值
     */
    public static Map<String, String> dynamicMatchRelationWithRelationLog() {
        // A fixed table for writing back a finished match and its log. It covers the before and
        // after sequence, name and id, the declaration object and its id, and the bonded entry id,
        // each copied to a field with the same name.
        Map<String, String> relation = Maps.newHashMap();
        // 目标物料序号
        relation.put("yem_before_seq", "yem_before_seq");
        // 目标物料编码
        relation.put("yem_before_name", "yem_before_name");
        // 报关分录id
        relation.put("yem_before_id", "yem_before_id");
        // 保税仓分录序号
        relation.put("yem_after_seq", "yem_after_seq");
        // 保税仓分录名称
        relation.put("yem_after_name", "yem_after_name");
        // 保税仓分录id
        relation.put("yem_after_id", "yem_after_id");
        // 申报单
        relation.put("yem_declarationobj", "yem_declarationobj");
        // 申报单id
        relation.put("yem_declarationid", "yem_declarationid");
        // 保税入仓明细id
        relation.put("yem_swin_entryid", "yem_swin_entryid");
        return relation;
    }
}
