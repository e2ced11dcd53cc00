/*
 * Maps one billing line for an account: product code, type, name and detail, ctype and chargeType,
 * a status and period, and currency with serviceTime and remainTime as text. The amounts are
 * price, preferential, deduction, copeMoney, the cashPay, couponPay and cardPay parts, and
 * owedMoney. Every amount is a nullable Double, and nothing here checks that the parts add up.
 * createTime is a Long rather than a Date as in the other billing entities. Rows come from the
 * twenty-two-argument constructor or from the no-arg one plus setters.
 */
package com.norvalio.main.api.model.billing;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Indexed on accountId and createTime, so per-account and by-time queries can use an index. Rows
 * are cached read-write.
 */
@Entity
@Table(name = "c_account_bills", uniqueConstraints = @UniqueConstraint(columnNames = "id"), indexes = {
		@Index(columnList = "accountId"), @Index(columnList = "createTime") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AccountBills extends IdColumn {

	// period is free text, and nothing here fixes its format.
	@Column
	private String period;
	@Column
	private String accountId;
	@Column
	private String userId;
	@Column
	private String status;
	@Column
	private String productCode;
	@Column
	private String productType;
	@Column
	private String productName;

	@Column
	private String productDetail;
	// ctype and chargeType are separate plain strings with no enum to limit their values.
	@Column
	private String ctype;

	@Column
	private String chargeType;

	// Double is binary floating point: adding 0.1 and 0.2 yields 0.30000000000000004, so totals
	// built from these fields carry such rounding.
	@Column
	private Double price;

	// Like price, the remaining amounts are wrapper types and stay null until set. Unboxing one of
	// them in arithmetic throws NullPointerException.
	@Column
	private Double preferential;
	@Column
	private Double deduction;
	@Column
	private Double copeMoney;
	@Column
	private Double cashPay;
	@Column
	private Double couponPay;
	@Column
	private Double cardPay;
	@Column
	private Double owedMoney;
	@Column
	private String currency;
	// serviceTime and remainTime are stored as text, so the database sorts and compares them as
	// strings, not as durations.
	@Column
	private String serviceTime;
	@Column
	private String remainTime;
	// A numeric column, unlike the Date timestamps in the other entities here. This class does not
	// fix its unit.
	@Column
	private Long createTime;
	

	public String getPeriod() {
		return period;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getUserId() {
		return userId;
	}

	public String getStatus() {
		return status;
	}

	public String getProductCode() {
		return productCode;
	}

	public String getProductType() {
		return productType;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductDetail() {
		return productDetail;
	}

	public String getCtype() {
		return ctype;
	}

	public String getChargeType() {
		return chargeType;
	}

	// Getters return the boxed value, null included.
	public Double getPrice() {
		return price;
	}

	public Double getPreferential() {
		return preferential;
	}

	public Double getDeduction() {
		return deduction;
	}

	public Double getCopeMoney() {
		return copeMoney;
	}

	public Double getCashPay() {
		return cashPay;
	}

	public Double getCouponPay() {
		return couponPay;
	}

	public Double getCardPay() {
		return cardPay;
	}

	public Double getOwedMoney() {
		return owedMoney;
	}

	public String getCurrency() {
		return currency;
	}

	public String getServiceTime() {
		return serviceTime;
	}

	public String getRemainTime() {
		return remainTime;
	}

	public Long getCreateTime() {
		return createTime;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setProductDetail(String productDetail) {
		this.productDetail = productDetail;
	}

	public void setCtype(String ctype) {
		this.ctype = ctype;
	}

	public void setChargeType(String chargeType) {
		this.chargeType = chargeType;
	}

	// Setters store values as given with no range or sign check, so a negative price is kept.
	public void setPrice(Double price) {
		this.price = price;
	}

	public void setPreferential(Double preferential) {
		this.preferential = preferential;
	}

	public void setDeduction(Double deduction) {
		this.deduction = deduction;
	}

	public void setCopeMoney(Double copeMoney) {
		this.copeMoney = copeMoney;
	}

	public void setCashPay(Double cashPay) {
		this.cashPay = cashPay;
	}

	public void setCouponPay(Double couponPay) {
		this.couponPay = couponPay;
	}

	public void setCardPay(Double cardPay) {
		this.cardPay = cardPay;
	}

	public void setOwedMoney(Double owedMoney) {
		this.owedMoney = owedMoney;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setServiceTime(String serviceTime) {
		this.serviceTime = serviceTime;
	}

	public void setRemainTime(String remainTime) {
		this.remainTime = remainTime;
	}

	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}

	

	

	

	// Arguments are assigned in declaration order. Many neighbours share a type, with eight
	// Doubles in a row from price to owedMoney, so swapped arguments compile and go unnoticed.
	public AccountBills(String period, String accountId, String userId, String status, String productCode,
			String productType, String productName, String productDetail, String ctype, String chargeType, Double price,
			Double preferential, Double deduction, Double copeMoney, Double cashPay, Double couponPay, Double cardPay,
			Double owedMoney, String currency, String serviceTime, String remainTime, Long createTime) {
		this.period = period;
		this.accountId = accountId;
		this.userId = userId;
		this.status = status;
		this.productCode = productCode;
		this.productType = productType;
		this.productName = productName;
		this.productDetail = productDetail;
		this.ctype = ctype;
		this.chargeType = chargeType;
		this.price = price;
		this.preferential = preferential;
		this.deduction = deduction;
		this.copeMoney = copeMoney;
		this.cashPay = cashPay;
		this.couponPay = couponPay;
		this.cardPay = cardPay;
		this.owedMoney = owedMoney;
		this.currency = currency;
		this.serviceTime = serviceTime;
		this.remainTime = remainTime;
		this.createTime = createTime;
	}

	// No-arg constructor that JPA uses when loading rows. All fields start null.
	public AccountBills() {
	}

}
