/*
 * Fills the entry grids of a risk subscription sub-page from the company name and purpose codes
 * passed in by the calling form. afterCreateNewData builds a map from group tags to entry grid
 * keys and hands it, with the purposes, to setVisible. setVisible hides the panels and groups that
 * are not wanted or have no risk index, prunes the map to what stays visible, and returns the
 * matching risk index rows. Each of those rows then writes one grid row, into the grid that the
 * map names for its group. getTimeRange turns the yem_time code into the date window used to load
 * interface data.
 */
package yem.wm.cs.trade.dynamic;

import com.alibaba.fastjson.JSONArray;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.joda.time.LocalDate;

/**
 * @Description: 资源订阅规则-动态表单子页面
 */
public class CustomerDynamicForm extends AbstractFormPlugin{
    @Override
    //打开表单时触发该事件
    public void afterCreateNewData(EventObject e) {
        //获取前台传递的参数
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The company name is written to yem_company before the purpose check, so it is set even
        // when no purposes are passed.
        String companyName = (String) showParameter.getCustomParam("companyName");

        JSONArray purpose = (JSONArray) showParameter.getCustomParam("purpose");//目的

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        getModel().setValue("yem_company", companyName);

        // With no purpose list, no panel is hidden and no grid is filled; only the message is
        // shown.
        if (null == purpose){
            view.showMessage("显示全部标签");
            return;
        }

        List<String> purList = purpose.toJavaList(String.class);   //存放订阅目的的集合
        HashMap<String, List<String>> map = new HashMap<>();
        // The map is changed inside setTagMap and setVisible: afterwards it holds only the group
        // tags that stayed visible, and it is read below to find each group's grid.
        DynamicObjectCollection riskIndex = setTagMap(map, purList);     //维护前端标签与基础资料的关系,且判断是否能查询到风险指数

        //确保查询到有风险指数
        if (null == riskIndex) return;

        // yem_time holds a period code from A to F, which getTimeRange turns into a start date; an
        // empty or unknown code means the current month.
        Object value = model.getValue("yem_time"); //获取时间类型

        //时间区间，time [0]为该时段的开始时间，time[1]为现在时间
        LocalDate[] time = getTimeRange(value);
        for (DynamicObject risk : riskIndex){
            String base = risk.getString("base");
            // time[] holds joda LocalDate values, whose toString gives yyyy-MM-dd;
            // java.sql.Date.valueOf parses that form, so both ends of the range are whole days.
            QFilter[] qf = {new QFilter("createtime", ">=", Date.valueOf(time[0].toString())),
                    new QFilter("createtime", "<=", Date.valueOf(time[1].toString())),
                    new QFilter("name", "=" , companyName)};
            String tag = risk.getString("tag");
            //根据风险指数底表单标记基础资料的字段
            DynamicObject[] dynamicOjc = BusinessDataServiceHelper.load(base,
                    "createtime," + tag, qf, "createtime");
            // The load is sorted by createtime, so the first element is the earliest record in the
            // window and the last is the latest.
            DynamicObject init = dynamicOjc.length > 0 ? dynamicOjc[0] : null; //数据区间的最小数据
            DynamicObject end = dynamicOjc.length > 0 ? dynamicOjc[dynamicOjc.length - 1] : null;  //数据区间最大的数据

            // A risk row whose group number is A01 maps to yem_a01, a key that setVisible kept in
            // the map. The first element of that key's list is the grid to fill, for example
            // yem_cs_zrdj_khjg.
            String flexTag = "yem_" + risk.getString("groupNum").toLowerCase();
            List<String> entityTag = map.get(flexTag);
            String s = entityTag.get(0);
            DynamicObjectCollection entryEntity = model.getEntryEntity(s);
            int i;
            // The grid must already have at least one row. If the value at property index 3 of its
            // first row is still empty, that blank row is reused; otherwise a new row is added at
            // the end of the grid.
            if (null == entryEntity.get(0).get(3)) {
                i = 0;
            } else {
                i = model.createNewEntryRow(s);
            }
            DataEntityPropertyCollection pptC = entryEntity.getDynamicObjectType().getProperties();
            // Grid columns are matched by their display caption rather than by key, so each
            // group's grid can use its own field keys as long as the captions agree. Columns with
            // no caption or an unknown caption are skipped.
            for (IDataEntityProperty iDataEntityProperty : pptC) {
                LocaleString displayName = iDataEntityProperty.getDisplayName();
                if (displayName == null) {
                    continue;
                }
                String name = displayName.getLocaleValue();
                switch (name) {
                    case "字段名称":
                        model.setValue(iDataEntityProperty.getName(), risk.get("name"), i);
                        break;
                    case "字段标识":
                        model.setValue(iDataEntityProperty.getName(), risk.get("tag"), i);
                        break;
                    case "接口底表":
                        // The interface base is stored as a reference to the bos_objecttype record
                        // whose number equals the risk row's base entity number.
                        DynamicObject interfaceBase = BusinessDataServiceHelper.loadSingle("bos_objecttype",
                                new QFilter[] {new QFilter("number", "=", risk.getString("base"))});
                        model.setValue(iDataEntityProperty.getName(), interfaceBase, i);
                        break;
                    case "是否分录":
                        model.setValue(iDataEntityProperty.getName(), risk.get("belong"), i);
                        break;
                }
            }
        }
    }

    /**
     * 获取所有标签
     * @param tag 标签
     * @param purList 客户目的集合
     * @return 风险指数，查询不到时为 null
     */
    private DynamicObjectCollection setTagMap(HashMap<String, List<String>> tag, List<String> purList){
        // The "flex" key lists the eight panel keys, one for each letter. Every other key is a
        // group tag, made of a panel key plus 01 or 02, and the first entry of its list is the
        // grid key that afterCreateNewData fills for that group.
        tag.put("flex", Arrays.asList("yem_a","yem_b","yem_c","yem_d","yem_e","yem_f","yem_g","yem_h"));
        tag.put("yem_a01",Arrays.asList("yem_cs_zrdj_khjg","yem_cs_zrdj_khjgmx"));
        tag.put("yem_a02",Arrays.asList("yem_cs_zrdj_khgz","yem_cs_zrdj_khgzmx"));
        tag.put("yem_b01",Arrays.asList("yem_cs_zrdj_mygyjg","yem_cs_ksdj_mygyjgmx"));
        tag.put("yem_b02",Arrays.asList("yem_cs_zrdj_mygygz","yem_cs_zrdj_mygygzmx"));
        tag.put("yem_c01",Arrays.asList("yem_cs_zrdj_wlfwjg","yem_cs_zrdj_wlfwjgmx"));
        tag.put("yem_c02",Arrays.asList("yem_cs_zrdj_wlfwgz","yem_cs_zrdj_wlfwgzmx"));
        tag.put("yem_d01",Arrays.asList("yem_cs_zrdj_jgfwjgx","yem_cs_zrdj_jgfwjgxmx"));
        tag.put("yem_d02",Arrays.asList("yem_cs_zrdj_jgfwgz","yem_cs_zrdj_jgfwgzmx"));
        tag.put("yem_e01",Arrays.asList("yem_cs_zrdj_ccfwjg","yem_cs_zrdj_ccfwjgmx"));
        tag.put("yem_e02",Arrays.asList("yem_cs_zrdj_ccfwgz","yem_cs_zrdj_ccfwgzmx"));
        tag.put("yem_f01",Arrays.asList("yem_cs_zrdj_hdfwjg","yem_cs_zrdj_hdfwjgmx"));
        tag.put("yem_f02",Arrays.asList("yem_cs_zrdj_jdfwgz","yem_cs_zrdj_jdfwgzmx"));
        tag.put("yem_g01",Arrays.asList("yem_cs_zrdj_dsfzjjg","yem_cs_zrdj_dsfzjjgmx"));
        tag.put("yem_g02",Arrays.asList("yem_cs_zrdj_dsfzjgz","yem_cs_zrdj_dsfzjgzmx"));
        tag.put("yem_h01",Arrays.asList("yem_cs_zrdj_fyfwsjg","yem_cs_zrdj_fyfwsjgmx"));
        tag.put("yem_h02",Arrays.asList("yem_cs_zrdj_fyfwsgz","yem_cs_zrdj_fyfwsgzmx"));

        return setVisible(purList, tag);
    }

    /**
     * 获取时间范围
     * @param value 时间类型
     * @return start-time--end-time 的一个数组
     */
    private static LocalDate[] getTimeRange(Object value){
        // The end of the window is always today. Code B starts three months back, C six months, D
        // one year, E two years and F three years.
        LocalDate start;
        LocalDate now = LocalDate.now();
        if (value == null){
            // A null code gives the same range as code A: from the first day of the current month
            // to today.
            return new LocalDate[] {now.withDayOfMonth(1), now};
        }else {
            switch (value.toString()) {
                case "A":
                    start = now.withDayOfMonth(1);
                    break;
                case "B":
                    start = now.minusMonths(3);
                    break;
                case "C":
                    start = now.minusMonths(6);
                    break;
                case "D":
                    start = now.minusYears(1);
                    break;
                case "E":
                    start = now.minusYears(2);
                    break;
                case "F":
                    start = now.minusYears(3);
                    break;
                default:
                    return new LocalDate[] {now.withDayOfMonth(1), now};

            }
        }
        return new LocalDate[] {start, now};
    }

    /**
     * 隐藏多余标签,显示有风险指数标签
     * @param purpose 客户指定的目标集合
     * @param tag 标签
     */
    private DynamicObjectCollection setVisible(List<String> purpose, Map<String, List<String>> tag) {
        List<String> flexTags = tag.get("flex");
        // Purposes ["A","C"] become [yem_a, yem_c]. All other panels, yem_b and yem_d to yem_h, go
        // into filterTag and are hidden.
        List<String> purList = purpose.stream().map(e -> "yem_" + e.toLowerCase()).collect(Collectors.toList());
        List<String> filterTag = flexTags.stream().filter(e -> !purList.contains(e)).collect(Collectors.toList());
        this.getView().setVisible(false, filterTag.toArray(new String[0]));

        // The list is copied first, because the list stored in the map comes from Arrays.asList
        // and does not support removeAll.
        flexTags = new ArrayList<>(flexTags);
        flexTags.removeAll(filterTag);
        Set<String> tagKey = tag.keySet();
        List<String> finalFlexList = new ArrayList<>(flexTags);
        // A group key is kept when it contains a kept panel key. With yem_a and yem_c this gives
        // yem_a01, yem_a02, yem_c01 and yem_c02; the "flex" key matches nothing.
        Set<String> c = tagKey.stream().filter(s -> finalFlexList.stream().anyMatch(s::contains)).collect(Collectors.toSet());

        // keySet is a live view, so removeIf deletes those entries from the caller's map,
        // including "flex".
        tagKey.removeIf(s -> !c.contains(s));
        // substring(4) drops the "yem_" prefix and upper-cases the rest, so yem_a01 is queried as
        // group number A01.
        QFilter[] qf = {new QFilter("group.number","in",c.stream().map(s -> s.substring(4).toUpperCase()).collect(Collectors.toSet()))};
        // The query reaches into the yem_cs_fxpg_djzd entry, so a risk index with several field
        // entries returns one row per entry, and each of these rows becomes its own grid row.
        DynamicObjectCollection load = QueryServiceHelper.query("yem_cs_riskindex", "id," +
                "group.number groupNum," +
                "yem_interfacebase base," +
                "yem_interfacebase.bizappid.id baseId," +
                "yem_cs_fxpg_djzd entity," +
                "yem_cs_fxpg_djzd.yem_fieldname name," +
                "yem_cs_fxpg_djzd.yem_fieldtag tag," +
                "yem_cs_fxpg_djzd.yem_entity belong", qf);
        //没有风险指数
        if (load.isEmpty()) {
            // A null result tells afterCreateNewData to stop before filling any grid.
            return null;
        }
        List<DynamicObject> riskIndex = new ArrayList<>(load);
        Set<String> groupNums = riskIndex.stream().map(d -> "yem_" + d.getString("groupNum").toLowerCase()).collect(Collectors.toSet());
        for (String s : c) {
            if (!groupNums.contains(s)){//不包含风险指数的分组，移除改分组
                tag.remove(s);
                //隐藏
                this.getView().setVisible(false,new String[] {s});
            }
            // The first five characters give the panel key, for example yem_c from yem_c02. The
            // panel is hidden only when neither of its two groups has a risk index.
            String base = s.substring(0, 5);
            String base01 = base + "01";
            String base02 = base + "02";
            //如果flex没有组01，组02，那就隐藏该flex
            if (!groupNums.contains(base01) && !groupNums.contains(base02)) {
                this.getView().setVisible(false, new String[] {base});
            }
        }
        return load;
    }

    /**
     * 隐藏多余标签,显示有风险指数标签
     * @param allTag 所有标签
     * @param purList 客户指定目的集合
     */
    private DynamicObjectCollection setVisible(List<String> purList, ArrayList<String> allTag) {
        // Entries in allTag whose prefix is a purpose are kept; all others are hidden. This
        // overload queries the raw purpose codes with 01 and 02 appended, for example A becomes
        // A01 and A02.
        List<String> strings = filterTags(allTag, purList);
        String[] filterArray = strings.toArray(new String[0]);
        this.getView().setVisible(false, filterArray);

        List<String> newNumber = purList.stream().flatMap(s -> Stream.of(s + "01", s + "02")).collect(Collectors.toList());
        QFilter[] qf = {new QFilter("group.number", "in", newNumber)};
        DynamicObjectCollection riskIndex = QueryServiceHelper.query("yem_cs_riskindex", "group.number groupNum," +
                        "yem_interfacebase interfacebase," +
                        "yem_cs_fxpg_djzd.yem_fieldname name," +
                        "yem_cs_fxpg_djzd.yem_fieldtag tag," +
                        "yem_cs_fxpg_djzd.yem_entity entity", qf);
        allTag.removeAll(strings);
        // Tags longer than five characters are group tags such as yem_a01, so the panel keys such
        // as yem_a are left out of the per-group checks.
        List<String> se = allTag.stream()
                .filter(tag -> tag.length()>5)
                .collect(Collectors.toList());
        List<String> groupIds = new ArrayList<>();
        for (DynamicObject datum : riskIndex) {
            String s = datum.getString("groupNum");
            String s1 = "yem_" + s.toLowerCase();
            groupIds.add(s1);
        }
        for (String s : se) {
            if (!groupIds.contains(s)){
                this.getView().setVisible(false, new String[] {s});
            }
        }
        for (String s : se) {//前缀是yem_a,yem_b，yem_c
            String base = s.substring(0, 5);
            String base01 = base + "01";
            String base02 = base + "02";
            //如果flex没有组01，组02，那就隐藏组合
            if (!groupIds.contains(base01) && !groupIds.contains(base02)) {
                this.getView().setVisible(false, new String[] {base});
            }

        }
        return riskIndex;
    }

    /**
     * 过滤出前缀不在客户目的中的标签
     * @param allTag 所有标签
     * @param purList 客户指定目的集合
     * @return 前缀不在目的集合中的标签
     */
    public static List<String> filterTags(List<String> allTag, List<String> purList) {
        // Purposes are lower-cased and prefixed before comparison, so both "A" and "a" match
        // yem_a.
        Set<String> purLower = purList.stream()
                .map(String::toLowerCase)
                .map(s -> "yem_" + s)
                .collect(Collectors.toSet());

        return allTag.stream()
                .filter(tag -> {
                    // Only a trailing 01 or 02 is stripped. With purposes ["A"], the tags yem_a01,
                    // yem_b02 and yem_c give the prefixes yem_a, yem_b and yem_c, so yem_b02 and
                    // yem_c are returned.
                    String prefix = tag.replaceAll("(01|02)$", "");
                    return !purLower.contains(prefix);
                })
                .collect(Collectors.toList());
    }

}
