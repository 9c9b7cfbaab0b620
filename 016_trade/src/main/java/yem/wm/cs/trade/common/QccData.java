/*
 * Holds fixed JSON response bodies, one per kind of enterprise lookup, each paired with a Chinese
 * label. Every constant passes its label and its JSON text to the constructor when the enum class
 * initialises, and getData returns that text unchanged; nothing here changes after initialisation.
 * Every body here has a top-level Status of "200" as a string, a Message and an OrderNumber. The
 * shape of Result differs by constant: a single object, a top-level list, a VerifyResult plus Data
 * wrapper, or a nested tree. Code that parses one of these strings has to know which constant it
 * asked for.
 */
package yem.wm.cs.trade.common;

/**
 * Constants keep declaration order for values() and ordinal(), so inserting one in the middle
 * shifts the ordinal of every later constant. The constant name is the text that name() returns
 * and valueOf matches, so renaming a constant changes that lookup key. Each constant is a single
 * instance, so two references to it compare equal with ==.
 */
public enum QccData {
   /**
    * Result here is one object, with no VerifyResult or Data wrapper. It has its own Status key
    * holding the registration state as text, separate from the top-level "200", so a reader must
    * not mix the two. Capital appears twice: RegistCapi as combined text, and RegisteredCapital
    * "36225" with unit "万" (ten thousand) and CCY "CNY", which works out to 36225 × 10000 =
    * 362,250,000 CNY. Absent values come in two forms, EndDate as "" and StockNumber as null, so
    * both need handling. Timestamps use "yyyy-MM-dd HH:mm:ss" while OriginalName.ChangeDate uses
    * "yyyy-MM-dd".
    */
   BUSINESS_INFORMATION("工商信息","{\n" +
           "    \"Result\": {\n" +
           "        \"KeyNo\": \"xxxxxxxxxxxx\",\n" +
           "        \"Name\": \"sampleCompany\",\n" +
           "        \"No\": \"工商注册号11001\",\n" +
           "        \"BelongOrg\": \"xxxxxxxxxxxx管理局\",\n" +
           "        \"OperId\": \"xxxxxxxxxxxxx\",\n" +
           "        \"OperName\": \"李四\",\n" +
           "        \"DesignatedRepresentativeList\": [\n" +
           "            {\n" +
           "                \"PartnerName\": \"xxx股权投资有限公司\",\n" +
           "                \"DelegatedName\": \"xxx\"\n" +
           "            }\n" +
           "        ],\n" +
           "        \"StartDate\": \"1994-03-04 00:00:00\",\n" +
           "        \"EndDate\": \"\",\n" +
           "        \"Status\": \"注销\",\n" +
           "        \"Province\": \"JS\",\n" +
           "        \"UpdatedDate\": \"2021-12-17 12:34:53\",\n" +
           "        \"CreditCode\": \"democorp社会信用\",\n" +
           "        \"RegistCapi\": \"36225万元\",\n" +
           "        \"RegisteredCapital\": \"36225\",\n" +
           "        \"RegisteredCapitalUnit\": \"万\",\n" +
           "        \"RegisteredCapitalCCY\": \"CNY\",\n" +
           "        \"EconKind\": \"全民所有制\",\n" +
           "        \"Address\": \"xxx\",\n" +
           "        \"Scope\": \"计算机软件开发、计算机信息技术服务;通信系统自动化软硬件的开发,并提供技术咨询、技术服务;计算机软硬件的销售及维护;软件设计及技术转让,并提供相关技术服务;企业管理咨询;市场调查;企业征信业务;企业信用评估;信用管理咨询。\",\n" +
           "        \"TermStart\": \"1994-03-04 00:00:00\",\n" +
           "        \"TermEnd\": \"2029-06-28 00:00:00\",\n" +
           "        \"CheckDate\": \"2018-06-28 00:00:00\",\n" +
           "        \"OrgNo\": \"0881xxxx-7\",\n" +
           "        \"IsOnStock\": \"0\",\n" +
           "        \"StockNumber\": null,\n" +
           "        \"StockType\": null,\n" +
           "        \"OriginalName\": [\n" +
           "            {\n" +
           "                \"Name\": \"xxxxx有限公司\",\n" +
           "                \"ChangeDate\": \"2023-07-06\"\n" +
           "            }\n" +
           "        ],\n" +
           "        \"ImageUrl\": \"xxxxxxxxxxxxxxxxxxxxx\",\n" +
           "        \"EntType\": \"0\",\n" +
           "        \"RecCap\": \"36225万元\",\n" +
           "        \"PaidUpCapital\": \"36225\",\n" +
           "        \"PaidUpCapitalUnit\": \"万\",\n" +
           "        \"PaidUpCapitalCCY\": \"CNY\",\n" +
           "        \"RevokeInfo\": {\n" +
           "            \"CancelDate\": \"2018-06-28\",\n" +
           "            \"CancelReason\": \"其他原因\",\n" +
           "            \"RevokeDate\": \"\",\n" +
           "            \"RevokeReason\": \"\"\n" +
           "        },\n" +
           "        \"Area\": {\n" +
           "            \"Province\": \"江苏省\",\n" +
           "            \"City\": \"苏州市\",\n" +
           "            \"County\": \"苏州工业园区\"\n" +
           "        },\n" +
           "        \"AreaCode\": \"320571\"\n" +
           "    },\n" +
           "    \"Status\": \"200\",\n" +
           "    \"Message\": \"【有效请求】查询成功\",\n" +
           "    \"OrderNumber\": \"ECI2021123010294871571463\"\n" +
           "}"),
   /**
    * Result wraps VerifyResult and a Data object rather than a list. Data holds one named array
    * per changed attribute: CompanyNameList, RegistCapiList, AddressList, ScopeList, TelList,
    * BranchList and EmailList. Each entry gives Oldvalue, StartDate and ChangeDate as "yyyy-MM-dd"
    * strings, so the old value applied from StartDate until ChangeDate. TelList, BranchList and
    * EmailList are empty arrays here, so a reader must loop over whatever is present and must not
    * index element 0. Oldvalue has a lower-case v, which a case-sensitive key match must follow.
    */
   HISTORY_RECORD("变更记录","{\n" +
           "    \"Status\": \"200\",\n" +
           "    \"Message\": \"【有效请求】查询成功\",\n" +
           "    \"OrderNumber\": \"HISTORYECICHECK2025040310364623660971\",\n" +
           "    \"Result\": {\n" +
           "        \"VerifyResult\": 1,\n" +
           "        \"Data\": {\n" +
           "            \"CompanyNameList\": [\n" +
           "                {\n" +
           "                    \"Oldvalue\": \"xxx科技有限公司\",\n" +
           "                    \"StartDate\": \"2020-08-25\",\n" +
           "                    \"ChangeDate\": \"2023-07-06\"\n" +
           "                }\n" +
           "            ],\n" +
           "            \"RegistCapiList\": [\n" +
           "                {\n" +
           "                    \"Oldvalue\": \"36000万元\",\n" +
           "                    \"StartDate\": \"2023-07-06\",\n" +
           "                    \"ChangeDate\": \"2023-10-30\"\n" +
           "                }\n" +
           "            ],\n" +
           "            \"AddressList\": [\n" +
           "                {\n" +
           "                    \"Oldvalue\": \"示例园区示例路1号示例产业园1号楼1层101室1工位(集群登记)\",\n" +
           "                    \"StartDate\": \"2023-07-06\",\n" +
           "                    \"ChangeDate\": \"2023-10-30\"\n" +
           "                }\n" +
           "            ],\n" +
           "            \"ScopeList\": [\n" +
           "                {\n" +
           "                    \"Oldvalue\": \"计算机软件开发、计算机信息技术服务;通信系统自动化软硬件的开发,并提供技术咨询、技术服务;计算机软硬件的销售及维护;软件设计及技术转让,并提供相关技术服务;企业管理咨询;市场调查;企业征信业务;企业信用评估;信用管理咨询。(依法须经批准的项目,经相关部门批准后方可开展经营活动)许可项目:互联网信息服务;第二类增值电信业务;广播电视节目制作经营(依法须经批准的项目,经相关部门批准后方可开展经营活动,具体经营项目以审批结果为准)一般项目:互联网数据服务;大数据服务;人工智能应用软件开发;人力资源服务(不含职业中介活动、劳务派遣服务)(除依法须经批准的项目外,凭营业执照依法自主开展经营活动)\",\n" +
           "                    \"StartDate\": \"2023-04-20\",\n" +
           "                    \"ChangeDate\": \"2023-07-06\"\n" +
           "                }\n" +
           "            ],\n" +
           "            \"TelList\": [],\n" +
           "            \"BranchList\": [],\n" +
           "            \"EmailList\": []\n" +
           "        }\n" +
           "    }\n" +
           "}"),

    /**
     * Data is an array of four entries and there is no Paging block, so the entry count is simply
     * the array length, 4. Each entry pairs AddReason, AddDate and DecisionOffice with removal
     * fields that are empty strings here. A test for a removed entry therefore has to treat "" as
     * no value, not only null. The same office text repeats in all four entries, so grouping by
     * office yields one group of four.
     */
    EXCEPTION_CHECK("经营异常核查","{\n" +
            "    \"Result\": {\n" +
            "        \"VerifyResult\": 1,\n" +
            "        \"Data\": [\n" +
            "            {\n" +
            "                \"AddReason\": \"未依照《企业信息公示暂行条例》第八条规定的期限公示年度报告的\",\n" +
            "                \"AddDate\": \"2017-07-03\",\n" +
            "                \"RomoveReason\": \"\",\n" +
            "                \"RemoveDate\": \"\",\n" +
            "                \"DecisionOffice\": \"苏州市姑苏区市场监督管理局苏州国家历史文化名城保护区市场监督管理局\",\n" +
            "                \"RemoveDecisionOffice\": \"\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"AddReason\": \"未依照《企业信息公示暂行条例》第八条规定的期限公示年度报告的\",\n" +
            "                \"AddDate\": \"2018-07-02\",\n" +
            "                \"RomoveReason\": \"\",\n" +
            "                \"RemoveDate\": \"\",\n" +
            "                \"DecisionOffice\": \"苏州市姑苏区市场监督管理局苏州国家历史文化名城保护区市场监督管理局\",\n" +
            "                \"RemoveDecisionOffice\": \"\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"AddReason\": \"未依照《企业信息公示暂行条例》第八条规定的期限公示年度报告的\",\n" +
            "                \"AddDate\": \"2019-07-01\",\n" +
            "                \"RomoveReason\": \"\",\n" +
            "                \"RemoveDate\": \"\",\n" +
            "                \"DecisionOffice\": \"苏州市姑苏区市场监督管理局苏州国家历史文化名城保护区市场监督管理局\",\n" +
            "                \"RemoveDecisionOffice\": \"\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"AddReason\": \"通过登记的住所或者经营场所无法联系的\",\n" +
            "                \"AddDate\": \"2020-04-20\",\n" +
            "                \"RomoveReason\": \"\",\n" +
            "                \"RemoveDate\": \"\",\n" +
            "                \"DecisionOffice\": \"苏州市姑苏区市场监督管理局苏州国家历史文化名城保护区市场监督管理局\",\n" +
            "                \"RemoveDecisionOffice\": \"\"\n" +
            "            }\n" +
            "        ]\n" +
            "    },\n" +
            "    \"Status\": \"200\",\n" +
            "    \"Message\": \"查询成功\",\n" +
            "    \"OrderNumber\": \"EXCEPTIONCHECK2020071617333138549220\"\n" +
            "}"),

    /**
     * Result is a top-level array rather than an object, so it binds to a list type, not to a
     * wrapper with Data. Paging gives PageSize 1 and TotalRecords 16 with one entry shown, so
     * reading every shareholder takes 16 pages. StockPercent carries a trailing "%", so "32.8338%"
     * must be stripped before numeric parsing. SubscribedCapital "1641.6913" with unit "万" is
     * 1641.6913 × 10000 = 16,416,913 CNY. The date fields hold "yyyy-MM-dd" strings.
     */
    SHAREHOLDER("股东信息","{\n" +
            "    \"Status\": \"200\",\n" +
            "    \"Message\": \"【有效请求】查询成功\",\n" +
            "    \"OrderNumber\": \"ECIPARTNER2022052515083595354078\",\n" +
            "    \"Paging\": {\n" +
            "        \"PageSize\": 1,\n" +
            "        \"PageIndex\": 1,\n" +
            "        \"TotalRecords\": 16\n" +
            "    },\n" +
            "    \"Result\": [\n" +
            "        {\n" +
            "            \"KeyNo\": \"投资人主键\",\n" +
            "            \"StockName\": \"张三\",\n" +
            "            \"StockType\": \"企业法人\",\n" +
            "            \"StockPercent\": \"32.8338%\",\n" +
            "            \"ShouldCapi\": \"1641.6913\",\n" +
            "            \"SubscribedCapital\": \"1641.6913\",\n" +
            "            \"SubscribedCapitalUnit\": \"万\",\n" +
            "            \"SubscribedCapitalCCY\": \"CNY\",\n" +
            "            \"ShoudDate\": \"9999-10-22\",\n" +
            "            \"StakeDate\": \"9999-08-22\",\n" +
            "            \"CreditCode\": \"xxxxxxxxxxxxxx\",\n" +
            "            \"Area\": \"中国香港\"\n" +
            "        }\n" +
            "    ]\n" +
            "}"),

    /**
     * Result is a tree: each node has KeyNo, Name, Count and Children, and nests to any depth.
     * Leaves carry Children as null rather than [], so a recursive walk must stop on null. Count
     * matches the child count: the root says "2" and has two children, the first child says "2"
     * and has two, and the leaves say "0". Grade is "1" for the root's children and "2" one level
     * down. One KeyNo appears both under the first child and directly under the root, so counting
     * distinct holders needs de-duplication by KeyNo. FundedRatio and InParentActualRadio carry a
     * "%" suffix.
     */
    EQUITY_THROUGH("股权穿透","{\n" +
            "    \"OrderNumber\": \"EQUITYTHROUGH2019040817072690532597\",\n" +
            "    \"Result\": {\n" +
            "        \"KeyNo\": \"befe52d9753b511b6aef5e33fe00f97d\",\n" +
            "        \"Name\": \"大连万达集团股份有限公司\",\n" +
            "        \"Count\": \"2\",\n" +
            "        \"Children\": [\n" +
            "            {\n" +
            "                \"KeyNo\": \"971e2cafbecd8c978e959d69fc305f42\",\n" +
            "                \"Name\": \"大连合兴投资有限公司\",\n" +
            "                \"Category\": \"0\",\n" +
            "                \"FundedRatio\": \"99.76%\",\n" +
            "                \"InParentActualRadio\": \"99.76%\",\n" +
            "                \"Count\": \"2\",\n" +
            "                \"Grade\": \"1\",\n" +
            "                \"ShouldCapi\": \"99760\",\n" +
            "                \"StockRightNum\": \"\",\n" +
            "                \"Children\": [\n" +
            "                    {\n" +
            "                        \"KeyNo\": \"pea5ac417585edc0effd7d23406510da\",\n" +
            "                        \"Name\": \"王健林\",\n" +
            "                        \"Category\": \"2\",\n" +
            "                        \"FundedRatio\": \"98.00%\",\n" +
            "                        \"InParentActualRadio\": \"97.76%\",\n" +
            "                        \"Count\": \"0\",\n" +
            "                        \"Grade\": \"2\",\n" +
            "                        \"ShouldCapi\": \"7702.8\",\n" +
            "                        \"StockRightNum\": \"\",\n" +
            "                        \"Children\": null,\n" +
            "                        \"ShortStatus\": \"\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"KeyNo\": \"pdd3325c48473fcd64180921d82ead80\",\n" +
            "                        \"Name\": \"王思聪\",\n" +
            "                        \"Category\": \"2\",\n" +
            "                        \"FundedRatio\": \"2.00%\",\n" +
            "                        \"InParentActualRadio\": \"2.00%\",\n" +
            "                        \"Count\": \"0\",\n" +
            "                        \"Grade\": \"2\",\n" +
            "                        \"ShouldCapi\": \"157.2\",\n" +
            "                        \"StockRightNum\": \"\",\n" +
            "                        \"Children\": null,\n" +
            "                        \"ShortStatus\": \"\"\n" +
            "                    }\n" +
            "                ],\n" +
            "                \"ShortStatus\": \"存续\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"KeyNo\": \"pea5ac417585edc0effd7d23406510da\",\n" +
            "                \"Name\": \"王健林\",\n" +
            "                \"Category\": \"2\",\n" +
            "                \"FundedRatio\": \"0.24%\",\n" +
            "                \"InParentActualRadio\": \"0.24%\",\n" +
            "                \"Count\": \"0\",\n" +
            "                \"Grade\": \"1\",\n" +
            "                \"ShouldCapi\": \"240\",\n" +
            "                \"StockRightNum\": \"\",\n" +
            "                \"Children\": null,\n" +
            "                \"ShortStatus\": \"\"\n" +
            "            }\n" +
            "        ]\n" +
            "    },\n" +
            "    \"Status\": \"200\",\n" +
            "    \"Message\": \"查询成功\"\n" +
            "}"),

    /**
     * Result is an array with one object per yearly report. Each object combines BasicInfoData,
     * AssetsData, ChangeList, PartnerList, SocialInsurance and several lists that are empty here.
     * The AssetsData amount fields hold Chinese text instead of digits, so numeric parsing must
     * allow for failure. SocialInsurance counts such as "114人" end in a suffix that must be
     * stripped before parsing. ChangeList Before and After are numeric strings that may be
     * negative, for example "-226019". No is a JSON number, 7, while most values are strings.
     * HasDetailInfo is "True", and Boolean.parseBoolean ignores case, so it yields true.
     */
    ANNUAL_REPORT("企业年报","{\n" +
            "    \"Result\": [\n" +
            "        {\n" +
            "            \"BasicInfoData\": {\n" +
            "                \"RegNo\": \"xxxxxxxxx\",\n" +
            "                \"CompanyName\": \"xx公司\",\n" +
            "                \"CreditCode\": \"xxxxxxxx\",\n" +
            "                \"OperatorName\": null,\n" +
            "                \"ContactNo\": \"不公示\",\n" +
            "                \"PostCode\": \"100193\",\n" +
            "                \"Address\": \"北京市海淀区东xxxxxxxxxxxxxxxx\",\n" +
            "                \"EmailAddress\": \"xxxxxxxxxx\",\n" +
            "                \"IsStockRightTransfer\": \"否\",\n" +
            "                \"Status\": \"开业\",\n" +
            "                \"HasWebSite\": \"否\",\n" +
            "                \"HasNewStockOrByStock\": \"否\",\n" +
            "                \"EmployeeCount\": \"企业选择不公示\",\n" +
            "                \"BelongTo\": \"\",\n" +
            "                \"CapitalAmount\": null,\n" +
            "                \"HasProvideAssurance\": \"否\",\n" +
            "                \"OperationPlaces\": null,\n" +
            "                \"MainType\": null,\n" +
            "                \"OperationDuration\": null,\n" +
            "                \"IfContentSame\": null,\n" +
            "                \"DifferentContent\": null,\n" +
            "                \"GeneralOperationItem\": null,\n" +
            "                \"ApprovedOperationItem\": null\n" +
            "            },\n" +
            "            \"AssetsData\": {\n" +
            "                \"TotalAssets\": \"企业选择不公示\",\n" +
            "                \"TotalOwnersEquity\": \"企业选择不公示\",\n" +
            "                \"GrossTradingIncome\": \"企业选择不公示\",\n" +
            "                \"TotalProfit\": \"企业选择不公示\",\n" +
            "                \"MainBusinessIncome\": \"企业选择不公示\",\n" +
            "                \"NetProfit\": \"企业选择不公示\",\n" +
            "                \"TotalTaxAmount\": \"企业选择不公示\",\n" +
            "                \"TotalLiabilities\": \"企业选择不公示\",\n" +
            "                \"BankingCredit\": null,\n" +
            "                \"GovernmentSubsidy\": null\n" +
            "            },\n" +
            "            \"ChangeList\": [\n" +
            "                {\n" +
            "                    \"No\": 0,\n" +
            "                    \"ChangeName\": \"2\",\n" +
            "                    \"Before\": \"-226019\",\n" +
            "                    \"After\": \"-235541.38\",\n" +
            "                    \"ChangeDate\": \"2020-04-25 11:54:45\"\n" +
            "                },\n" +
            "                {\n" +
            "                    \"No\": 0,\n" +
            "                    \"ChangeName\": \"2\",\n" +
            "                    \"Before\": \"17.88\",\n" +
            "                    \"After\": \"375.82\",\n" +
            "                    \"ChangeDate\": \"2020-04-25 11:54:45\"\n" +
            "                },\n" +
            "                {\n" +
            "                    \"No\": 0,\n" +
            "                    \"ChangeName\": \"2\",\n" +
            "                    \"Before\": \"4192444\",\n" +
            "                    \"After\": \"5017801.64\",\n" +
            "                    \"ChangeDate\": \"2020-04-25 11:54:45\"\n" +
            "                },\n" +
            "                {\n" +
            "                    \"No\": 0,\n" +
            "                    \"ChangeName\": \"2\",\n" +
            "                    \"Before\": \"4418463\",\n" +
            "                    \"After\": \"5253343.02\",\n" +
            "                    \"ChangeDate\": \"2020-04-25 11:54:45\"\n" +
            "                }\n" +
            "            ],\n" +
            "            \"InvestInfoList\": [],\n" +
            "            \"PartnerList\": [\n" +
            "                {\n" +
            "                    \"No\": 1,\n" +
            "                    \"Name\": \"xxxxxxxxx有限公司\",\n" +
            "                    \"ShouldCapi\": \"34100\",\n" +
            "                    \"ShouldDate\": \"2017-01-15\",\n" +
            "                    \"ShouldType\": \"货币\",\n" +
            "                    \"RealCapi\": \"34100\",\n" +
            "                    \"RealDate\": \"2017-01-15\",\n" +
            "                    \"RealType\": \"货币\",\n" +
            "                    \"Form\": \"\",\n" +
            "                    \"InvestmentRatio\": \"\",\n" +
            "                    \"KeyNo\": \"xxxxxxxxxxxxfa1490eb3e094\"\n" +
            "                }\n" +
            "            ],\n" +
            "            \"ProvideAssuranceList\": [],\n" +
            "            \"StockChangeList\": [],\n" +
            "            \"WebSiteList\": [],\n" +
            "            \"AdministrationLicenseList\": [],\n" +
            "            \"BranchList\": [],\n" +
            "            \"EmployeeList\": [],\n" +
            "            \"SocialInsurance\": {\n" +
            "                \"UrbanBasicIns\": \"114人\",\n" +
            "                \"EmployeeBasicIns\": \"114人\",\n" +
            "                \"MaternityIns\": \"114人\",\n" +
            "                \"UnemploymentIns\": \"114人\",\n" +
            "                \"IndustrialInjuryIns\": \"114人\",\n" +
            "                \"EntUrbanBasicInsNum\": \"企业选择不公示\",\n" +
            "                \"EntUnemploymentInsNum\": \"企业选择不公示\",\n" +
            "                \"EntEmployeeBasicInsNum\": \"企业选择不公示\",\n" +
            "                \"EntIndustrialInjuryInsNum\": \"\",\n" +
            "                \"EntMaternityInsNum\": \"企业选择不公示\",\n" +
            "                \"ActUrbanBasicInsAmount\": \"企业选择不公示\",\n" +
            "                \"ActUnemploymentInsAmount\": \"企业选择不公示\",\n" +
            "                \"ActEmployeeBasicInsAmount\": \"企业选择不公示\",\n" +
            "                \"ActIndustrialInjuryInsAmount\": \"企业选择不公示\",\n" +
            "                \"ActMaternityInsAmount\": \"企业选择不公示\",\n" +
            "                \"OweUrbanBasicInsAmount\": \"企业选择不公示\",\n" +
            "                \"OweUnemploymentInsAmount\": \"企业选择不公示\",\n" +
            "                \"OweEmployeeBasicInsAmount\": \"企业选择不公示\",\n" +
            "                \"OweIndustrialInjuryInsAmount\": \"企业选择不公示\",\n" +
            "                \"OweMaternityInsAmount\": \"企业选择不公示\"\n" +
            "            },\n" +
            "            \"No\": 7,\n" +
            "            \"Year\": \"2019年度报告\",\n" +
            "            \"Remarks\": null,\n" +
            "            \"HasDetailInfo\": \"True\",\n" +
            "            \"PublishDate\": \"2020-04-16 00:00:00\"\n" +
            "        }\n" +
            "    ],\n" +
            "    \"Status\": \"200\",\n" +
            "    \"Message\": \"【有效请求】查询成功\",\n" +
            "    \"OrderNumber\": \"AR2021051918412994369766\"\n" +
            "}" ),


    /**
     * Result wraps VerifyResult and a Data array. Paging gives PageSize 2 and TotalRecords 9 with
     * two entries shown, so the full set spans ceil(9 / 2) = 5 pages, and the last page holds one
     * record. Amount values such as "126253.14" are strings with two decimals, and parsing them as
     * BigDecimal keeps the cents exact. NewAmount is "0" in both entries. The two entries share
     * Title and PublishDate and differ by Id, so Id is the field that tells them apart.
     */
    TAX_OWE_NOTICE_CHECK("欠税公告通知","{\n" +
            "  \"Paging\": {\n" +
            "    \"PageSize\": 2,\n" +
            "    \"PageIndex\": 1,\n" +
            "    \"TotalRecords\": 9\n" +
            "  },\n" +
            "  \"Result\": {\n" +
            "    \"VerifyResult\": 1,\n" +
            "    \"Data\": [\n" +
            "      {\n" +
            "        \"Id\": \"05372c63c506d7508e266c553ea750fc\",\n" +
            "        \"Title\": \"增值税\",\n" +
            "        \"Amount\": \"126253.14\",\n" +
            "        \"NewAmount\": \"0\",\n" +
            "        \"PublishDate\": \"2017-05-12\",\n" +
            "        \"IssuedBy\": \"北京市国家税务局\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"Id\": \"1547256aad948ac0143d276b72a41a68\",\n" +
            "        \"Title\": \"增值税\",\n" +
            "        \"Amount\": \"68928.47\",\n" +
            "        \"NewAmount\": \"0\",\n" +
            "        \"PublishDate\": \"2017-05-12\",\n" +
            "        \"IssuedBy\": \"北京市国家税务局\"\n" +
            "      }\n" +
            "    ]\n" +
            "  },\n" +
            "  \"Status\": \"200\",\n" +
            "  \"Message\": \"查询成功\",\n" +
            "  \"OrderNumber\": \"TAXOWENOTICECHECK2020071618280712188367\"\n" +
            "}" ),

    /**
     * The envelope keys come first and Result last, which does not matter to a JSON parser because
     * object key order carries no meaning. Paging gives PageSize 1 and TotalRecords 5, so one
     * entry is one page of five. PunishContent is free text with the recovered-tax and fine
     * amounts written inside the sentence. No separate numeric field carries those amounts, so
     * code that needs them has to extract them from the text.
     */
    TAX_ILLEGAL_CHECK("税收违法核查","{\n" +
            "  \"Status\": \"200\",\n" +
            "  \"Message\": \"【有效请求】查询成功\",\n" +
            "  \"OrderNumber\": \"TAXILLEGALCHECK2022022818215041024752\",\n" +
            "  \"Paging\": {\n" +
            "    \"PageSize\": 1,\n" +
            "    \"PageIndex\": 1,\n" +
            "    \"TotalRecords\": 5\n" +
            "  },\n" +
            "  \"Result\": {\n" +
            "    \"VerifyResult\": 1,\n" +
            "    \"Data\": [\n" +
            "      {\n" +
            "        \"Id\": \"xxxxxxxxxxxxx\",\n" +
            "        \"PublishDate\": \"2020-11-05\",\n" +
            "        \"CaseNature\": \"经税务机关检查确认走逃（失联）\",\n" +
            "        \"TaxGov\": \"国家税务总局xxxxxxxxxxxx\",\n" +
            "        \"IllegalContent\": \"xxxxxxxxxxxxxxxxxxxxxxxxx\",\n" +
            "        \"PunishContent\": \"依照《中华人民共和国税收征收管理法》等相关法律法规的有关规定，对其处以追缴税款9.64万元的行政处理、处以罚款9.21万元的行政处罚。\"\n" +
            "      }\n" +
            "    ]\n" +
            "  }\n" +
            "}" ),
    /**
     * Paging gives PageSize 1 and TotalRecords 5000, while Data holds one entry, so TotalRecords
     * is the server-side total, not the length of this list. Code that sizes arrays or loops from
     * TotalRecords would expect 5000 items where one exists. YiWu and EvaluationPrice are both the
     * string "1000". The court key is spelled Executegov with a lower-case g, which differs from
     * ExecuteGov in ENFORCEMENT_CHECK, so one shared field mapping cannot serve both without an
     * alias.
     */
    JUDICIAL_AUCTION("司法拍卖核查","{\n" +
            "    \"Paging\": {\n" +
            "        \"PageSize\": 1,\n" +
            "        \"PageIndex\": 1,\n" +
            "        \"TotalRecords\": 5000\n" +
            "    },\n" +
            "    \"Result\": {\n" +
            "        \"VerifyResult\": 1,\n" +
            "        \"Data\": [\n" +
            "            {\n" +
            "                \"Id\": \"xxxxxxxxx80fbbb5\",\n" +
            "                \"Name\": \"项城市汝阳刘笔业有限公司、钱九名下的名人字画，321吴十斗方自强不息\",\n" +
            "                \"CaseNo\": \"（2019）桂xxxx执恢xxxx号\",\n" +
            "                \"Executegov\": \"项城市人民法院\",\n" +
            "                \"ActionRemark\": \"2019年11月11日上午10时至2019年11月12日上午10时止\",\n" +
            "                \"YiWu\": \"1000\",\n" +
            "                \"EvaluationPrice\": \"1000\"\n" +
            "            }\n" +
            "        ]\n" +
            "    },\n" +
            "    \"Status\": \"200\",\n" +
            "    \"Message\": \"【有效请求】查询成功\",\n" +
            "    \"OrderNumber\": \"JUDICIALSALECHECK2021082314311449504405\"\n" +
            "}"),
    /**
     * Data is an array with no Paging block, so its length is the whole count, here 1. The office
     * keys are AddOffice and RemoveOffice, where EXCEPTION_CHECK uses DecisionOffice and
     * RemoveDecisionOffice for similar entries, so one class cannot bind both without separate
     * mappings. Type and all the removal fields are empty strings. This body is indented
     * differently from the others, which is whitespace only and has no effect on parsing.
     */
    SERIOUS_VIOLATION("严重违法核查","{\n" +
                    "\"Result\": {\n" +
                    " \"VerifyResult\": 1,\n" +
                    " \"Data\": [\n" +
                    " {\n" +
                    " \"Type\": \"\",\n" +
                    " \"AddReason\": \"被列入经营异常名录届满3年仍未履行相关义务的\",\n" +
                    " \"AddDate\": \"2017-12-25\",\n" +
                    " \"AddOffice\": \"山东省工商行政管理局\",\n" +
                    " \"RemoveReason\": \"\",\n" +
                    " \"RemoveDate\": \"\",\n" +
                    " \"RemoveOffice\": \"\"\n" +
                    " }\n" +
                    " ]\n" +
                    " },\n" +
                    " \"Status\": \"200\",\n" +
                    " \"Message\": \"查询成功\",\n" +
                    " \"OrderNumber\": \"SERIOUSILLEGALCHECK2020071618100199123384\"\n" +
                    "}"),
    /**
     * Paging gives PageSize 1 and TotalRecords 126, with one entry in Data. Each entry links three
     * parties by name and id: PersonName with PersonId, CompanyName with KeyNo, and Applicant with
     * ApplicantNo, so joins to other lookups should use the id fields. Amount "38699866.05" is a
     * decimal string. The literal ends with "\n" after the closing brace, which JSON parsers
     * accept as trailing whitespace.
     */
    SUMPTUARY_CHECK("限制高消费","{\n" +
            "    \"Paging\": {\n" +
            "        \"PageSize\": 1,\n" +
            "        \"PageIndex\": 1,\n" +
            "        \"TotalRecords\": 126\n" +
            "    },\n" +
            "    \"Result\": {\n" +
            "        \"VerifyResult\": 1,\n" +
            "        \"Data\": [\n" +
            "            {\n" +
            "                \"Id\": \"247b36127036abf801b2decdbedf85c5\",\n" +
            "                \"CaseNo\": \"（2021）京0491执3014号\",\n" +
            "                \"PersonName\": \"赵六\",\n" +
            "                \"PersonId\": \"pr1b0263756a68c7cd303c575c7fe796\",\n" +
            "                \"JudgeDate\": \"2021-12-01\",\n" +
            "                \"PublishDate\": \"2022-02-21\",\n" +
            "                \"KeyNo\": \"84c17a005a759a5e0d875c1ebb6c9846\",\n" +
            "                \"CompanyName\": \"乐视网信息技术（北京）股份有限公司\",\n" +
            "                \"Applicant\": \"杭州摩登大自然科技开发有限公司\",\n" +
            "                \"ApplicantNo\": \"fa0c08798eb882b51a108dd22b88c3ba\",\n" +
            "                \"Amount\": \"38699866.05\",\n" +
            "                \"ExecuteCourt\": \"广东省广州市荔湾区人民法院\"\n" +
            "            }\n" +
            "        ]\n" +
            "    },\n" +
            "    \"Status\": \"200\",\n" +
            "    \"Message\": \"【有效请求】查询成功\",\n" +
            "    \"OrderNumber\": \"SUMPTUARYCHECK2022022814524842423505\"\n" +
            "}\n"),
    /**
     * Paging gives PageSize 1 and TotalRecords 4, so reading all entries takes four pages of one
     * record each. Biaodi "240600000" is an integer string, 240,600,000, which fits in an int, but
     * it is kept as text like every other amount here. The court key is ExecuteGov with a capital
     * G, unlike Executegov in JUDICIAL_AUCTION and SX_CHECK. Liandate and Anno are read under
     * those exact spellings.
     */
    ENFORCEMENT_CHECK("被执行人","{\n" +
            "    \"Status\": \"200\",\n" +
            "    \"Message\": \"【有效请求】查询成功\",\n" +
            "    \"OrderNumber\": \"ZHIXINGCHECK2022121311090952718050\",\n" +
            "    \"Paging\": {\n" +
            "        \"PageSize\": 1,\n" +
            "        \"PageIndex\": 1,\n" +
            "        \"TotalRecords\": 4\n" +
            "    },\n" +
            "    \"Result\": {\n" +
            "        \"VerifyResult\": 1,\n" +
            "        \"Data\": [\n" +
            "            {\n" +
            "                \"Id\": \"dd9d2xxxxxxxxxxxxa9f7a1\",\n" +
            "                \"Liandate\": \"2022-06-14\",\n" +
            "                \"Anno\": \"（2022）xxxxxxxxx号\",\n" +
            "                \"ExecuteGov\": \"北京金融法院\",\n" +
            "                \"Biaodi\": \"240600000\",\n" +
            "                \"SuspectedApplicant\": \"中国证券监督管理委员会\"\n" +
            "            }\n" +
            "        ]\n" +
            "    }\n" +
            "}"),
    /**
     * The label passed here is the same text as the constant name. Paging gives PageSize 1 and
     * TotalRecords 1763. IsProsecutor and IsDefendant are the strings "true" and "false", not JSON
     * booleans, so they need Boolean.parseBoolean or an equivalent. PartyList is a nested array
     * whose id key is spelled Keyno, unlike KeyNo elsewhere. The third party's Keyno is "", so a
     * lookup by that id must treat empty as absent. CaseType is a short code string.
     */
    JUDICIAL_DOCUMENT("JUDICIAL_DOCUMENT","{\n" +
            "    \"Paging\": {\n" +
            "        \"PageSize\": 1,\n" +
            "        \"PageIndex\": 1,\n" +
            "        \"TotalRecords\": 1763\n" +
            "    },\n" +
            "    \"Result\": {\n" +
            "        \"VerifyResult\": 1,\n" +
            "        \"Data\": [\n" +
            "            {\n" +
            "                \"Id\": \"xxxxxxxxxxxx\",\n" +
            "                \"CaseName\": \"xxxxxxxxxx\",\n" +
            "                \"CaseReason\": \"信用卡纠纷\",\n" +
            "                \"CaseNo\": \"xxxxxxxxxxxx号\",\n" +
            "                \"Amount\": \"19622.41\",\n" +
            "                \"IsProsecutor\": \"true\",\n" +
            "                \"IsDefendant\": \"false\",\n" +
            "                \"JudgeResult\": \"xxxxxxxxxxxxxxxxxxxxxxxx\",\n" +
            "                \"JudgeDate\": \"2021-08-24\",\n" +
            "                \"PublishDate\": \"2021-10-13\",\n" +
            "                \"PartyList\": [\n" +
            "                    {\n" +
            "                        \"Name\": \"张三\",\n" +
            "                        \"RoleType\": \"原告\",\n" +
            "                        \"Keyno\": \"xxxxxxxxxxxxxx\",\n" +
            "                        \"Statement\": \"对方撤诉\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"Name\": \"李四\",\n" +
            "                        \"RoleType\": \"代理律师\",\n" +
            "                        \"Keyno\": \"xxxxxxxxxxx\",\n" +
            "                        \"Statement\": \"\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"Name\": \"王五\",\n" +
            "                        \"RoleType\": \"被告\",\n" +
            "                        \"Keyno\": \"\",\n" +
            "                        \"Statement\": \"\"\n" +
            "                    }\n" +
            "                ],\n" +
            "                \"CaseType\": \"ms\"\n" +
            "            }\n" +
            "        ]\n" +
            "    },\n" +
            "    \"Status\": \"200\",\n" +
            "    \"Message\": \"【有效请求】查询成功\",\n" +
            "    \"OrderNumber\": \"JUDGMENTDOCCHECK2021101810051052195642\"\n" +
            "}"),


    /**
     * Paging gives PageSize 1 and TotalRecords 96. PunishResult is text with an amount written
     * inside it, while PunishAmt is a separate string field, and the two do not agree here: 10000
     * in the text, "299.16" in PunishAmt. Code should therefore read whichever field it needs and
     * not derive one from the other. SourceCode is an empty string while Source has text, so the
     * two cannot be assumed present together.
     */
    PENALTY_DECISION("行政处罚核查","{\n" +
           "  \"Paging\": {\n" +
           "    \"PageSize\": 1,\n" +
           "    \"PageIndex\": 1,\n" +
           "    \"TotalRecords\": 96\n" +
           "  },\n" +
           "  \"Result\": {\n" +
           "    \"VerifyResult\": 1,\n" +
           "    \"Data\": [\n" +
           "      {\n" +
           "        \"Id\": \"xxxxxxxxxxxxxxx\",\n" +
           "        \"DocNo\": \"xxxxxx号\",\n" +
           "        \"PunishReason\": \"未取得施工许可证擅自施工\",\n" +
           "        \"PunishResult\": \"罚款人民币10000\",\n" +
           "        \"PunishOffice\": \"xxxxxxxxxxxxx建设局\",\n" +
           "        \"PunishDate\": \"2022-01-10\",\n" +
           "        \"Source\": \"工商局\",\n" +
           "        \"SourceCode\": \"\",\n" +
           "        \"PunishAmt\": \"299.16\"\n" +
           "      }\n" +
           "    ]\n" +
           "  },\n" +
           "  \"Status\": \"200\",\n" +
           "  \"Message\": \"【有效请求】查询成功\",\n" +
           "  \"OrderNumber\": \"ADMINPENALTYCHECK2022011815271444457064\"\n" +
           "}"),
    /**
     * Status and Message sit on one line inside the literal; that is whitespace only and parses
     * the same as separate lines. Paging gives PageSize 1 and TotalRecords 188 for one entry.
     * PunishAmt is "10000" as a string. IllegalType is "", so a filter on violation type has to
     * treat empty as unknown and not as a type. The closing brace of the entry follows the last
     * value on the same line, which likewise affects nothing.
     */
    ENV_PUNISH("环境处罚","{\n" +
            "    \"Status\": \"200\",    \"Message\": \"【有效请求】查询成功\",\n" +
            "    \"OrderNumber\": \"ENVPUNISHMENTCHECK2022103115061215659562\",\n" +
            "    \"Paging\": {\n" +
            "        \"PageSize\": 1,\n" +
            "        \"PageIndex\": 1,\n" +
            "        \"TotalRecords\": 188\n" +
            "    },\n" +
            "    \"Result\": {\n" +
            "        \"VerifyResult\": 1,\n" +
            "        \"Data\": [\n" +
            "            {\n" +
            "                \"Id\": \"34xxxxxxxxxxx159cfe29\",\n" +
            "                \"CaseNo\": \"延环保监察罚字xxxxxx号\",\n" +
            "                \"PunishDate\": \"2021-06-09\",\n" +
            "                \"IllegalType\": \"\",\n" +
            "                \"PunishGov\": \"北京市延庆区生态环境局\",\n" +
            "                \"PunishAmt\": \"10000\"            }\n" +
            "        ]\n" +
            "    }\n" +
            "}"),
    /**
     * Paging gives PageSize 2 and TotalRecords 104, with both entries present, so the full set is
     * 104 / 2 = 52 pages. Each entry holds ApplicantList and RespondentList arrays of Name and
     * KeyNo. The same applicant KeyNo appears in both entries, so grouping by applicant yields one
     * group of two cases. The date key here is PublicDate, not PublishDate as in other constants.
     */
    BANKRUPTCY_CHECK("破产重整","{\n" +
            "  \"Paging\": {\n" +
            "    \"PageSize\": 2,\n" +
            "    \"PageIndex\": 1,\n" +
            "    \"TotalRecords\": 104\n" +
            "  },\n" +
            "  \"Result\": {\n" +
            "    \"VerifyResult\": 1,\n" +
            "    \"Data\": [\n" +
            "      {\n" +
            "        \"Id\": \"65b0ee8871b9f27610dd21bc501848ab\",\n" +
            "        \"CaseNo\": \"（2020）浙0381破申88号\",\n" +
            "        \"PublicDate\": \"2020-07-09\",\n" +
            "        \"ApplicantList\": [\n" +
            "          {\n" +
            "            \"Name\": \"浙江瑞安农村商业银行股份有限公司\",\n" +
            "            \"KeyNo\": \"e17e75add5b0e56b7f56bb76fba92001\"\n" +
            "          }\n" +
            "        ],\n" +
            "        \"RespondentList\": [\n" +
            "          {\n" +
            "            \"Name\": \"瑞安市山口贸易有限公司\",\n" +
            "            \"KeyNo\": \"ddedf1a584ce6de6f0fe252f1833fb05\"\n" +
            "          }\n" +
            "        ]\n" +
            "      },\n" +
            "      {\n" +
            "        \"Id\": \"776a56274d2704e2dc9dc879bd741103\",\n" +
            "        \"CaseNo\": \"（2020）浙0381破申94号\",\n" +
            "        \"PublicDate\": \"2020-07-09\",\n" +
            "        \"ApplicantList\": [\n" +
            "          {\n" +
            "            \"Name\": \"浙江瑞安农村商业银行股份有限公司\",\n" +
            "            \"KeyNo\": \"e17e75add5b0e56b7f56bb76fba92001\"\n" +
            "          }\n" +
            "        ],\n" +
            "        \"RespondentList\": [\n" +
            "          {\n" +
            "            \"Name\": \"温州湘科贸易有限公司\",\n" +
            "            \"KeyNo\": \"72185f556fd538ff5d3821b9933d2025\"\n" +
            "          }\n" +
            "        ]\n" +
            "      }\n" +
            "    ]\n" +
            "  },\n" +
            "  \"Status\": \"200\",\n" +
            "  \"Message\": \"查询成功\",\n" +
            "  \"OrderNumber\": \"BANKRUPTCYCHECK2020071618345718699984\"\n" +
            "}" ),


    /**
     * Paging gives PageSize 10 and TotalRecords 1, so a page larger than the total still returns a
     * single entry, and paging logic must not require full pages. TotalAmount "0.73" and
     * TotalInterest "0.07" are decimal strings, and no unit field accompanies them. FirstBreakDate
     * and EndDate are "yyyy-MM-dd" strings. Id is longer than the 32-character ids in other
     * constants, so id columns should not assume a fixed length.
     */
    CREDITOR_BREACH("违约事项","{\n" +
           "  \"Status\": \"200\",\n" +
           "  \"Message\": \"【有效请求】查询成功\",\n" +
           "  \"OrderNumber\": \"CREDITORBREACHCHECK2024061711204058690746\",\n" +
           "  \"Paging\": {\n" +
           "    \"PageSize\": 10,\n" +
           "    \"PageIndex\": 1,\n" +
           "    \"TotalRecords\": 1\n" +
           "  },\n" +
           "  \"Result\": {\n" +
           "    \"VerifyResult\": 1,\n" +
           "    \"Data\": [\n" +
           "      {\n" +
           "        \"ShortName\": \"15乐视01\",\n" +
           "        \"BondType\": \"私募债\",\n" +
           "        \"Status\": \"实质违约\",\n" +
           "        \"FirstBreakDate\": \"2018-08-03\",\n" +
           "        \"TotalAmount\": \"0.73\",\n" +
           "        \"TotalInterest\": \"0.07\",\n" +
           "        \"EndDate\": \"2018-08-03\",\n" +
           "        \"Id\": \"f9jhayia3bb3iijjpmssrp5li5bk9baibh\"\n" +
           "      }\n" +
           "    ]\n" +
           "  }\n" +
           "}"),


    /**
     * Data is a single object, not an array, holding Leader and Member. Member packs several names
     * into one string separated by ";", so splitting "a;b" on ";" yields two names. Leader is ""
     * here, and "".split(";") returns an array of one empty string, not an empty array. Code that
     * counts people by splitting therefore has to skip empty results, or it would count one leader
     * where none is given.
     */
    LIQUIDATION("清算核查","{\n" +
            "  \"Result\": {\n" +
            "    \"VerifyResult\": 1,\n" +
            "    \"Data\": {\n" +
            "      \"Leader\": \"\",\n" +
            "      \"Member\": \"孙七;周八\"\n" +
            "    }\n" +
            "  },\n" +
            "  \"Status\": \"200\",\n" +
            "  \"Message\": \"【有效请求】查询成功\",\n" +
            "  \"OrderNumber\": \"LIQUIDATIONCHECK2021061610083729272289\"\n" +
            "}" ),

    /**
     * Result is a top-level array, as in SHAREHOLDER. Paging gives PageSize 2 and TotalRecords 2,
     * so this single page is complete. Job can hold several roles in one string separated by an
     * ASCII comma: the first entry's Job splits on "," into two roles, while the second holds one.
     * Each person is identified by KeyNo, since Name repeats as the same text in both entries.
     */
    EMPLOYEE("主要人员","{\n" +
            "  \"OrderNumber\": \"ECIEMPLOYEE2020042117403050071073\",\n" +
            "  \"Paging\": {\n" +
            "    \"PageSize\": 2,\n" +
            "    \"PageIndex\": 1,\n" +
            "    \"TotalRecords\": 2\n" +
            "  },\n" +
            "  \"Result\": [\n" +
            "    {\n" +
            "      \"KeyNo\": \"p283698248c8c18693974f0ed8e2c488\",\n" +
            "      \"Name\": \"XXX\",\n" +
            "      \"Job\": \"经理,执行董事\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"KeyNo\": \"pa0cfb811658ed88d645cbf45f495cce\",\n" +
            "      \"Name\": \"XXX\",\n" +
            "      \"Job\": \"监事\"\n" +
            "    }\n" +
            "  ],\n" +
            "  \"Status\": \"200\",\n" +
            "  \"Message\": \"查询成功\"\n" +
            "}" ),


    /**
     * Paging gives PageSize 1 and TotalRecords 4. Several keys are lower-case after the first
     * letter (Executegov, Executestatus, Publicdate, Executeno), so a binder that matches keys by
     * exact case has to use these spellings and not the camel case of other constants. Amount
     * "287514248.4" has one decimal place, so a reader must not assume two. Anno holds the case
     * number as text.
     */
    SX_CHECK("失信人员","{\n" +
            "  \"Paging\": {\n" +
            "    \"PageSize\": 1,\n" +
            "    \"PageIndex\": 1,\n" +
            "    \"TotalRecords\": 4\n" +
            "  },\n" +
            "  \"Result\": {\n" +
            "    \"VerifyResult\": 1,\n" +
            "    \"Data\": [\n" +
            "      {\n" +
            "        \"Id\": \"db8ba1a49a35f0784af64d31d1d3b0f02\",\n" +
            "        \"Liandate\": \"2021-02-02\",\n" +
            "        \"Anno\": \"（2021）京03执恢34号\",\n" +
            "        \"Executegov\": \"北京市第三中级人民法院\",\n" +
            "        \"Executestatus\": \"全部未履行\",\n" +
            "        \"Publicdate\": \"2021-09-27\",\n" +
            "        \"Executeno\": \"2019中国贸仲京裁字第0939号\",\n" +
            "        \"ActionRemark\": \"违反财产报告制度\",\n" +
            "        \"Amount\": \"287514248.4\"\n" +
            "      }\n" +
            "    ]\n" +
            "  },\n" +
            "  \"Status\": \"200\",\n" +
            "  \"Message\": \"【有效请求】查询成功\",\n" +
            "  \"OrderNumber\": \"PERSONSXCHECK2022022815210497796429\"\n" +
            "}" ),
    /**
     * Result is a top-level array. InstitutionList is an array of plain strings rather than
     * objects, so it binds to a list of String. Type "000004" has leading zeros, and
     * Integer.parseInt would turn it into 4 and lose them, so it should stay a string. The closing
     * ") ;" ends the constant list, and everything after it is the enum's fields and methods. The
     * literal ends with a trailing "\n", which parsers ignore.
     */
    CERTIFICATION("资质证书","{\n" +
            "    \"Status\": \"200\",\n" +
            "    \"Message\": \"【有效请求】查询成功\",\n" +
            "    \"OrderNumber\": \"ECICERTIFICATION2023062717140955929603\",\n" +
            "    \"Paging\": {\n" +
            "        \"PageSize\": 10,\n" +
            "        \"PageIndex\": 1,\n" +
            "        \"TotalRecords\": 1\n" +
            "    },\n" +
            "    \"Result\": [\n" +
            "        {\n" +
            "            \"Id\": \"10xxxxxxxxxxxxxxxxx13f0\",\n" +
            "            \"Name\": \"TV-Set\",\n" +
            "            \"Type\": \"000004\",\n" +
            "            \"StartDate\": \"2019-04-19\",\n" +
            "            \"EndDate\": \"2020-04-17\",\n" +
            "            \"No\": \"Qxxxxxxxxxxxxxx001\",\n" +
            "            \"TypeDesc\": \"自愿性产品认证\",\n" +
            "             \"InstitutionList\":[\"兴源认证中心有限公司\"],\n" +
            "             \"Status\":\"有效\"\n" +
            "        }\n" +
            "    ]\n" +
            "}\n") ;

    /**
     * Label given as the first constructor argument. It is private and this enum has no accessor
     * for it, so only code inside the enum can read it.
     */
    private final String desc;
    /**
     * The JSON text for the constant. It is final and String is immutable, so the text a constant
     * holds never changes after class initialisation.
     */
    private final String data;

    /**
     * Returns the stored string as is, with no parsing or checking. Any JSON error or shape
     * mismatch therefore shows up in the caller's parser, not here. Repeated calls on one constant
     * return the same String object.
     */
    public String getData() {
        return data;
    }

    /**
     * Enum constructors are implicitly private, so only the constant declarations above call this
     * one, once each, in declaration order during class initialisation. Arguments go label first,
     * then JSON; swapping them at a constant would store the label as the data that getData
     * returns.
     */
    QccData(String desc,String data){
        this.desc=desc;
        this.data=data;
    }
}
