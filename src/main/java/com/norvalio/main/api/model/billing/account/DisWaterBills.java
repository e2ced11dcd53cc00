/*
 * Stores one billing transaction line as a JPA entity in table c_dis_water_bills, kept in
 * Hibernate's read-write second-level cache. Each row holds user and group names, product,
 * resource, sales and external order details, a bill type, a period and a time range, together
 * with an amount and a balance. All of these are plain strings and Doubles with no relations to
 * other entities, so each value stays exactly as written. Every field is set only through the
 * constructor or a setter, and no value is derived from another.
 */
package com.norvalio.main.api.model.billing.account;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Indexed on userId, not on targetId as the other billing tables are, so queries that filter on
 * targetId here get no index.
 */
@Entity
@Table(name = "c_dis_water_bills", uniqueConstraints = {
        @UniqueConstraint(columnNames = { "id" }) }, indexes = { @Index(columnList = "userId") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class DisWaterBills extends IdColumn {

    // Lower-case transaction kind strings. Nothing in this class assigns them to a field, and they
    // differ in case from the ChargeType constant names.
    public static final String TYPE_SPEND = "spend";

    public static final String TYPE_INCOME = "income";

    /**
     * 所属用户
     */
    @Column
    private String targetId;

    /**
     * 所属用户组
     */
    @Column
    private String groupName;

    /**
     * 用户名称
     */
    @Column
    private String userName;

    /**
     * 用户ID
     */
    @Column
    private String userId;

    /**
     * 产品代码
     */
    @Column
    private String productCode;

    /**
     * 产品类型
     */
    @Column
    private String productType;

    /**
     * 产品名称
     */
    @Column
    private String productName;

    /**
     * 用户资源ID
     */
    @Column
    private String userResourceId;

    /**
     * 资源id
     */
    @Column
    private String resourceId;

    /**
     * 资源名称
     */
    @Column
    private String resourceName;

    /**
     * 用户外部系统订单号
     */
    @Column
    private String externalOrderId;

    /**
     * 分销商组
     */
    @Column
    private String salesGroup;

    /**
     * 销售员
     */
    @Column
    private String sales;

    /**
     * 交易类型
     */
    @Column
    private String ctype;

    /**
     * 周期(时)
     */
    @Column
    private String period;

    /**
     * 账单类型
     */
    @Column
    private String billType;

    /**
     * 计费范围
     */
    @Column
    private String timerange;

    /**
     * 交易金额、优惠成本
     */
    @Column
    private Double money;

    /**
     * 交易后余额、成本优惠后余额
     */
    @Column
    private Double balance;

    /**
     * 描述
     */
    @Column(columnDefinition = "longtext")
    private String descri;

    /**
     * 优惠类型。
     */
    @Column(columnDefinition = "longtext")
    private String remark;

    /**
     * 交易时间
     */
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getTargetId() {
        return targetId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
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

    public String getUserResourceId() {
        return userResourceId;
    }

    // userResourceId and resourceId are separate columns, and neither is checked against the
    // other.
    public String getResourceId() {
        return resourceId;
    }

    public String getResourceName() {
        return resourceName;
    }

    // No uniqueness constraint covers this column, so several rows may share one external order
    // id.
    public String getExternalOrderId() {
        return externalOrderId;
    }

    // The sales group and the salesperson are stored as free strings, not as references.
    public String getSalesGroup() {
        return salesGroup;
    }

    public String getSales() {
        return sales;
    }

    // Returns ctype exactly as stored; nothing limits it to the TYPE_SPEND or TYPE_INCOME values.
    public String getCtype() {
        return ctype;
    }

    // The period is kept as a String, so any arithmetic on it requires the caller to parse it
    // first.
    public String getPeriod() {
        return period;
    }

    public String getBillType() {
        return billType;
    }

    // The time range is a single free-form string, and its format is not parsed here.
    public String getTimerange() {
        return timerange;
    }

    // money and balance are independent nullable Doubles. The stored balance is not computed from
    // money here, so each is kept exactly as the caller sets it.
    public Double getMoney() {
        return money;
    }

    public Double getBalance() {
        return balance;
    }

    // Both descri and remark are longtext columns, while the other String fields use the default
    // length of 255 characters.
    public String getDescri() {
        return descri;
    }

    public String getRemark() {
        return remark;
    }

    // Returns the stored Date object itself, so mutating it changes this entity's transaction
    // time.
    public Date getCreateTime() {
        return createTime;
    }

    public void setTargetId(final String targetId) {
        this.targetId = targetId;
    }

    public void setGroupName(final String groupName) {
        this.groupName = groupName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public void setProductCode(final String productCode) {
        this.productCode = productCode;
    }

    public void setProductType(final String productType) {
        this.productType = productType;
    }

    public void setProductName(final String productName) {
        this.productName = productName;
    }

    public void setUserResourceId(final String userResourceId) {
        this.userResourceId = userResourceId;
    }

    public void setResourceId(final String resourceId) {
        this.resourceId = resourceId;
    }

    public void setResourceName(final String resourceName) {
        this.resourceName = resourceName;
    }

    public void setExternalOrderId(final String externalOrderId) {
        this.externalOrderId = externalOrderId;
    }

    public void setSalesGroup(final String salesGroup) {
        this.salesGroup = salesGroup;
    }

    public void setSales(final String sales) {
        this.sales = sales;
    }

    public void setCtype(final String ctype) {
        this.ctype = ctype;
    }

    public void setPeriod(final String period) {
        this.period = period;
    }

    public void setBillType(final String billType) {
        this.billType = billType;
    }

    public void setTimerange(final String timerange) {
        this.timerange = timerange;
    }

    public void setMoney(final Double money) {
        this.money = money;
    }

    // Replaces the stored balance only; money is left unchanged.
    public void setBalance(final Double balance) {
        this.balance = balance;
    }

    public void setDescri(final String descri) {
        this.descri = descri;
    }

    public void setRemark(final String remark) {
        this.remark = remark;
    }

    public void setCreateTime(final Date createTime) {
        this.createTime = createTime;
    }

    // Assigns all twenty-two arguments in declaration order without checks. Nineteen are Strings,
    // seventeen of them in one unbroken run, so swapped arguments still compile. For example,
    // passing productName before productCode would store each value in the other's column.
    public DisWaterBills(final String targetId, final String groupName, final String userName, final String userId,
            final String productCode, final String productType, final String productName, final String userResourceId,
            final String resourceId, final String resourceName, final String externalOrderId, final String salesGroup,
            final String sales, final String ctype, final String period, final String billType,
            final String timerange, final Double money, final Double balance, final String descri, final String remark,
            final Date createTime) {
        super();
        this.targetId = targetId;
        this.groupName = groupName;
        this.userName = userName;
        this.userId = userId;
        this.productCode = productCode;
        this.productType = productType;
        this.productName = productName;
        this.userResourceId = userResourceId;
        this.resourceId = resourceId;
        this.resourceName = resourceName;
        this.externalOrderId = externalOrderId;
        this.salesGroup = salesGroup;
        this.sales = sales;
        this.ctype = ctype;
        this.period = period;
        this.billType = billType;
        this.timerange = timerange;
        this.money = money;
        this.balance = balance;
        this.descri = descri;
        this.remark = remark;
        this.createTime = createTime;
    }

    // No-argument constructor that JPA uses to create instances when loading rows.
    public DisWaterBills() {
        super();
    }
}
