/*
 * Maps one ledger entry to table c_water_bills. An entry records whose account it is (group, user
 * name, user id), which product and resource it concerns, an amount and a balance, and free-text
 * description and remark. The class holds state only: callers either fill every column through the
 * all-args constructor or start from the no-arg constructor and use setters, then hand the object
 * to the persistence provider. The table is indexed on userId, so queries that filter by user can
 * use that index. Rows are kept in Hibernate's second-level cache with read-write concurrency.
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

/**
 *
 * @描述：流水账
 *
 */
@Entity
@Table(name="c_water_bills",uniqueConstraints = {@UniqueConstraint(columnNames = "id")},indexes = @Index(columnList="userId"))
@org.hibernate.annotations.Cache(usage = org.hibernate.annotations.CacheConcurrencyStrategy.READ_WRITE)
public class WaterBills extends IdColumn{

    // These are the two bill kinds the ledger distinguishes. Nothing in this class checks that
    // billType holds one of them, because setBillType and the constructor accept any string.
    public static final String TYPE_SPEND = "spend"; //消费
    public static final String TYPE_INCOME = "income"; //充值


    // A bare @Column takes its column name from the field name under the naming strategy in use,
    // so renaming a field also renames the column the entity expects to find.
    @Column
    private String groupName;
    @Column
    private String userName;
    // This is the column covered by the index declared on the class.
    @Column
    private String userId;
    @Column
    private String productCode; //产品编码
    @Column
    private String productType; //产品分类
    @Column
    private String productName; //产品名称
    @Column
    private String userResourceId; //用户资源id
    @Column
    private String resourceId; //资源id
    @Column
    private String resourceName; //资源名称

    @Column
    private String externalOrderId; //外部订单ID
    @Column
    private String ctype;
    @Column
    private String period;

    @Column
    private String timerange;

    @Column
    private String billType; //充值 消费

    // money and balance are boxed Double, so either can be null. Assigning a null one to a
    // primitive double throws NullPointerException.
    @Column
    private Double money; //本次金额

    @Column
    private Double balance;

    // longtext lets descri and remark go past the 255-character default length that a plain
    // @Column string would get.
    @Column(columnDefinition = "longtext")
    private String descri;

    @Column(columnDefinition = "longtext")
    private String remark;

    // Stored as a datetime with full timestamp precision. Nothing in this class fills it in, so it
    // stays null unless the constructor or setCreateTime supplies a Date.
    @Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    // The accessors below pass fields straight through with no checks. getCreateTime returns the
    // same mutable Date object that is held in the field.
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

    public String getResourceId() {
        return resourceId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getExternalOrderId() {
        return externalOrderId;
    }

    public String getCtype() {
        return ctype;
    }

    public String getPeriod() {
        return period;
    }

    public String getTimerange() {
        return timerange;
    }

    public String getBillType() {
        return billType;
    }

    public Double getMoney() {
        return money;
    }

    public Double getBalance() {
        return balance;
    }

    public String getDescri() {
        return descri;
    }

    public String getRemark() {
        return remark;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public void setUserResourceId(String userResourceId) {
        this.userResourceId = userResourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setExternalOrderId(String externalOrderId) {
        this.externalOrderId = externalOrderId;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setTimerange(String timerange) {
        this.timerange = timerange;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setMoney(Double money) {
        this.money = money;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // Arguments follow field declaration order. Many neighbouring parameters are String, so
    // swapping userName and userId still compiles and stores each value in the other's column.
    public WaterBills(String groupName, String userName, String userId, String productCode, String productType, String productName, String userResourceId, String resourceId, String resourceName, String externalOrderId, String ctype, String period, String timerange, String billType, Double money, Double balance, String descri, String remark, Date createTime) {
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
        this.ctype = ctype;
        this.period = period;
        this.timerange = timerange;
        this.billType = billType;
        this.money = money;
        this.balance = balance;
        this.descri = descri;
        this.remark = remark;
        this.createTime = createTime;
    }

    // JPA providers need a no-argument constructor to instantiate entities when loading rows, so
    // removing it breaks reads even though the all-args constructor remains.
    public WaterBills() {
    }
}
