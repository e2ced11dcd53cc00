/*
 * Maps each row of table c_order_bind to an order for a bind item, indexed by externalOrderId.
 * Each row names the bound item by bindId and the resource it attaches to by parentResourceId,
 * both as plain strings. It also holds the common order values: bill type, deploy, counts, status,
 * month, remark and creation time. Nothing is validated or derived in the class, and the
 * second-level cache uses read-write mode.
 */
package com.norvalio.main.api.model.external.resource;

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

@Entity
@Table(name = "c_order_bind", uniqueConstraints = {@UniqueConstraint(columnNames = "id")},indexes = {@Index(columnList = "externalOrderId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)//启动二级缓存
public class OrderBind extends IdColumn {
    @Column
    private String externalOrderId;
    @Column
    private String bindId;
    // Kept as a bare string column, so the mapping does not check that the parent resource exists
    // or that bindId fits it.
    @Column
    private String parentResourceId;
    @Column
    private String billType;
    @Column
    private Integer deploy;
    @Column
    private Integer counts;
    // status is declared before month here, unlike the order classes above. Column order in
    // generated DDL does not depend on it, but it does set this class's constructor parameter
    // order.
    @Column
    private String status;
    @Column
    private Integer month;
    // longtext is passed to DDL unchanged and needs a database that supports it, such as MySQL.
    @Column(columnDefinition="longtext")
    private String remark;
    // The datetime column with TIMESTAMP temporal type keeps the full date and time of day.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getExternalOrderId() {return externalOrderId;}
    public String getBindId() {return bindId;}
    public String getParentResourceId() {return parentResourceId;}
    public String getBillType() {return billType;}
    public Integer getDeploy() {
        return deploy;
    }
    public Integer getCounts() {
        return counts;
    }
    public String getStatus() {return status;}
    public Integer getMonth() {
        return month;
    }
    public String getRemark() {return remark;}
    // The stored Date instance is returned directly, so mutating it changes this entity.
    public Date getCreateTime() {return createTime;}

    public void setExternalOrderId(String externalOrderId) {this.externalOrderId = externalOrderId;}
    public void setBindId(String bindId) {this.bindId = bindId;}
    public void setParentResourceId(String parentResourceId) {this.parentResourceId = parentResourceId;}
    public void setBillType(String billType) {this.billType = billType;}
    public void setDeploy(Integer deploy) {
        this.deploy = deploy;
    }
    public void setCounts(Integer counts) {
        this.counts = counts;
    }
    public void setStatus(String status) {this.status = status;}
    public void setMonth(Integer month) {
        this.month = month;
    }
    public void setRemark(String remark) {this.remark = remark;}
    public void setCreateTime(Date createTime) {this.createTime = createTime;}

    // Parameters run billType, deploy, counts, status, month, whereas OrderApp's constructor takes
    // month before status. Copying OrderApp's argument order into this call places an Integer
    // where a String is expected, so the compiler rejects it. By contrast, swapping bindId and
    // parentResourceId, both Strings, compiles silently.
    public OrderBind(String externalOrderId, String bindId, String parentResourceId, String billType, Integer deploy, Integer counts, String status, Integer month, String remark, Date createTime) {
        this.externalOrderId = externalOrderId;
        this.bindId = bindId;
        this.parentResourceId = parentResourceId;
        this.billType = billType;
        this.deploy = deploy;
        this.counts = counts;
        this.status = status;
        this.month = month;
        this.remark = remark;
        this.createTime = createTime;
    }
    // JPA instantiates entities through this constructor when it reads rows.
    public OrderBind() {
    }
}
