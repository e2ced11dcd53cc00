/*
 * Maps each row of c_user_resource_order_history to a JPA entity cached read-write by Hibernate,
 * linking one user resource id to one cloud order id and recording when the link was made.
 */
package com.norvalio.main.api.model.resource;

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
 * Both link columns are indexed so either side can be looked up, and the only unique constraint is
 * on id, so the same resource and order pair can be stored more than once.
 */
@Entity
@Table(name = "c_user_resource_order_history",
        indexes = {@Index(columnList = "userResourceId"), @Index(columnList = "cloudOrderId")},
        uniqueConstraints = @UniqueConstraint(columnNames = "id"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserResourceOrderHistory extends IdColumn {

    /**
     * 用户资源id
     */
    @Column
    private String userResourceId;

    /**
     * 对应的云订单id
     */
    @Column
    private String cloudOrderId;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getUserResourceId() {
        return userResourceId;
    }

    public String getCloudOrderId() {
        return cloudOrderId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setUserResourceId(String userResourceId) {
        this.userResourceId = userResourceId;
    }

    public void setCloudOrderId(String cloudOrderId) {
        this.cloudOrderId = cloudOrderId;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // The resource id comes first and the order id second; both are Strings, so reversing them
    // compiles and stores a wrong link.
    public UserResourceOrderHistory(String userResourceId, String cloudOrderId, Date createTime) {
        this.userResourceId = userResourceId;
        this.cloudOrderId = cloudOrderId;
        this.createTime = createTime;
    }

    // JPA needs this constructor to load rows; all three fields start null.
    public UserResourceOrderHistory() {
    }
}
