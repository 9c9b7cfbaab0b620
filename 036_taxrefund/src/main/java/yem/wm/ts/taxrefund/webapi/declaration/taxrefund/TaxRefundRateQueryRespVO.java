/*
 * Carries the result of a tax refund rate lookup for one code, pairing a refund rate with a levy
 * rate, filled either all at once through the three-argument constructor or field by field through
 * setters after the no-argument constructor.
 */
package yem.wm.ts.taxrefund.webapi.declaration.taxrefund;

import java.math.BigDecimal;

public class TaxRefundRateQueryRespVO {
	private String code;
	/**
	 * BigDecimal holds the rates as exact decimals, so no binary floating-point rounding creeps
	 * in.
	 */
	private BigDecimal taxRefundRate;
	private BigDecimal levyRate;

	public TaxRefundRateQueryRespVO(String code, BigDecimal taxRefundRate, BigDecimal levyRate) {
		super();
		this.code = code;
		this.taxRefundRate = taxRefundRate;
		this.levyRate = levyRate;
	}

	/**
	 * Leaves code and both rates null until the setters are called.
	 */
	public TaxRefundRateQueryRespVO() {
		super();
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public BigDecimal getTaxRefundRate() {
		return taxRefundRate;
	}

	public void setTaxRefundRate(BigDecimal taxRefundRate) {
		this.taxRefundRate = taxRefundRate;
	}

	public BigDecimal getLevyRate() {
		return levyRate;
	}

	public void setLevyRate(BigDecimal levyRate) {
		this.levyRate = levyRate;
	}

}
