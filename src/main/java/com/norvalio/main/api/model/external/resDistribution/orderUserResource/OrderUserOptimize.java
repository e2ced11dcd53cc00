/*
 * Maps each row of table c_order_user_optimize to an object pairing one orderUserId with one
 * resourceId. Both are stored as plain strings rather than JPA associations, so reading a row
 * loads only the two ids.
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
@Table(name = "c_order_user_optimize", uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)//启动二级缓存
public class OrderUserOptimize extends IdColumn {
    @Column
    private String orderUserId;
    @Column
    private String resourceId;

    public String getOrderUserId() {
        return orderUserId;
    }
    public String getResourceId() {
        return resourceId;
    }
    public void setOrderUserId(String orderUserId) {
        this.orderUserId = orderUserId;
    }
    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
    // Both parameters are Strings, so passing them in the wrong order is not caught at compile
    // time.
    public OrderUserOptimize(String orderUserId, String resourceId) {
        this.orderUserId = orderUserId;
        this.resourceId = resourceId;
    }
    // JPA creates instances through this no-argument constructor.
    public OrderUserOptimize() {
    }
}
