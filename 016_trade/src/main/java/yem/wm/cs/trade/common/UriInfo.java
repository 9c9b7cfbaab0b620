/*
 * Maps each remote enterprise-information query to a display title, an endpoint address and a key.
 * Each constant is fixed at declaration, and the two static lookups scan values() in declaration
 * order, returning null when nothing matches.
 */
package yem.wm.cs.trade.common;

//企查查接口地址
public enum UriInfo {
	//企业工商信息
	ECI_V4("企业工商信息","https://api.qichacha.com/ECIV4/GetBasicDetailsByName","key"),
	//历史工商信息核查
	HISTORY_ECI("历史工商信息核查","https://api.qichacha.com/HistoryEciCheck/GetInfo","key"),
	//经营异常核查
	EXCEPTION_CHECK("经营异常核查","https://api.qichacha.com/ExceptionCheck/GetList","key"),
	//股东信息
	ECI_PARTNER("股东信息(工商登记)","https://api.qichacha.com/ECIPartner/GetList","key"),
	//股权穿透
	EQUITY_THROUGH("股权穿透","https://api.qichacha.com/EquityThrough/GetEquityThrough","key"),
	//资质证书
	ECI_CERTIFICATION("资质证书","https://api.qichacha.com/ECICertification/SearchCertification","key"),
	//企业年报
	ANNUAL_REPORT("企业年报","https://api.qichacha.com/AR/GetAnnualReport","key"),
	//欠税公告核查
	TAX_OWE_NOTICE("欠税公告核查","https://api.qichacha.com/TaxOweNoticeCheck/GetList","key"),
	//税收违法核查
	TAX_ILLEGAL("税收违法核查","https://api.qichacha.com/TaxIllegalCheck/GetList","key"),
	//司法拍卖核查
	JUDICIAL_SALE("司法拍卖核查","https://api.qichacha.com/JudicialSaleCheck/GetList","key"),
	//严重违法核查
	SERIOUS_ILLEGAL("严重违法核查","https://api.qichacha.com/SeriousIllegalCheck/GetList","key"),
	//限制高消费核查
	SUMPTUARY("限制高消费核查","https://api.qichacha.com/SumptuaryCheck/GetList","key"),
	//被执行人核查
	PERSON_ENFORCEMENT("被执行人核查","https://api.qichacha.com/ZhixingCheck/GetList","key"),
	//裁判文书核查
	JUDGMENT_DOC("裁判文书核查","https://api.qichacha.com/JudgmentDocCheck/GetList","key"),
	//行政处罚核查
	ADMIN_PENALTY("行政处罚核查","https://api.qichacha.com/AdminPenaltyCheck/GetList","key"),
	//环保处罚核查
	ENV_PUNISHMENT("环保处罚核查","https://api.qichacha.com/EnvPunishmentCheck/GetList","key"),
	//破产重整
	BANKRUPTCY("破产重整","https://api.qichacha.com/BankruptcyCheck/GetList","key"),
	//违约事项核查
	CREDITOR_BREACH("违约事项核查","https://api.qichacha.com/CreditorBreachCheck/GetList","key"),
	//清算核查
	LIQUIDATION("清算核查","https://api.qichacha.com/LiquidationCheck/GetDetail","key"),
	//主要人员
	ECI_EMPLOYEE("主要人员","https://api.qichacha.com/ECIEmployee/GetList","key"),
	//董监高失信
	HIS_SX("董监高失信","https://api.qichacha.com/PersonHisSXCheck/GetList","key");

	/**
	 * The title is the human-readable label that getTitleByUri returns, while uri holds the full
	 * endpoint address passed in as the constructor's url argument.
	 */
	private final   String title;
	private final   String uri;
	private final   String key;


	UriInfo(String title,String url,String key) {
		this.title = title;
		this.uri = url;
		this.key = key;
	}

	/**
	 * Matches by substring, not equality, so a path fragment is enough; the first constant in
	 * declaration order that contains it wins. For example, "ECIPartner/GetList" matches only
	 * ECI_PARTNER and yields its title.
	 */
	public static String getTitleByUri(String uri){
		UriInfo[] uriInfos = UriInfo.values();
		for (UriInfo uriInfo : uriInfos) {
			if(uriInfo.getUri().contains(uri)){
				return uriInfo.getTitle();
			}
		}
		return null;
	}

	/**
	 * Compares the argument with each key field, not with the uri, and returns that key, which is
	 * equal to the argument, or null. Since every constant here holds the same key, only the first
	 * constant is ever reached.
	 */
	public static String getKeyByUri(String key){
		UriInfo[] uriInfos = UriInfo.values();
		for (UriInfo uriInfo : uriInfos) {
			if(uriInfo.getKey().equals(key)){
				return uriInfo.getKey();
			}
		}
		return null;
	}



	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public String getUri() {
		return uri;
	}
}
