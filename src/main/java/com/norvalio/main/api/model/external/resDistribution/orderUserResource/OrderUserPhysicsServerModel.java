/*
 * Maps each row of table c_order_user_physics_server_model to an object linking one orderUserId to
 * one resourceId. The ids are plain string columns, so the mapping does not check that the records
 * they name exist.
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
@Table(name = "c_order_user_physics_server_model", uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)//启动二级缓存
public class OrderUserPhysicsServerModel extends IdColumn {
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
    // Both arguments are Strings, so a swapped call compiles and stores each id in the other's
    // column.
    public OrderUserPhysicsServerModel(String orderUserId, String resourceId) {
        this.orderUserId = orderUserId;
        this.resourceId = resourceId;
    }
    // JPA uses this constructor to instantiate entities it loads.
    public OrderUserPhysicsServerModel() {
    }
}
