/*
 * Maps each row of table c_order_user_bind to an object that ties an orderUserId to a resourceId
 * and also records a parentResourceId. All three are plain string columns, so the parent link is
 * kept by value only and no mapping rule requires the parent row to exist or to belong to the same
 * orderUserId.
 */
package com.norvalio.main.api.model.external.resDistribution.orderUserResource;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_order_user_bind", uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)//启动二级缓存
public class OrderUserBind extends IdColumn {
    @Column
    private String orderUserId;
    @Column
    private String resourceId;
    // This column is nullable by JPA default, so a row may carry no parent.
    @Column
    private String parentResourceId;

    public String getOrderUserId() {
        return orderUserId;
    }
    public String getResourceId() {
        return resourceId;
    }
    public String getParentResourceId() {
        return parentResourceId;
    }
    public void setOrderUserId(String orderUserId) {
        this.orderUserId = orderUserId;
    }
    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
    public void setParentResourceId(String parentResourceId) {
        this.parentResourceId = parentResourceId;
    }
    // The three String parameters run in the order orderUserId, resourceId, parentResourceId;
    // swapping any two still compiles and stores the values in the wrong columns.
    public OrderUserBind(String orderUserId, String resourceId, String parentResourceId) {
        this.orderUserId = orderUserId;
        this.resourceId = resourceId;
        this.parentResourceId = parentResourceId;
    }
    // JPA instantiates the entity through this constructor when it reads a row.
    public OrderUserBind() {
    }
}
