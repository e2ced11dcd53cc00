/*
 * Maps each row of table c_order_user_local_disk to an object that ties an orderUserId to a
 * resourceId and records a parentResourceId. All three are plain string columns, so the link to
 * the parent is kept by value only. No mapping rule requires the parent row to exist.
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
@Table(name = "c_order_user_local_disk", uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)//启动二级缓存
public class OrderUserLocalDisk extends IdColumn {
    @Column
    private String orderUserId;
    @Column
    private String resourceId;
    // The column may be null under JPA defaults, so a row can have no parent.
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
    // The parameters are three Strings in the order orderUserId, resourceId, parentResourceId; a
    // swapped call still compiles and writes the values to the wrong columns.
    public OrderUserLocalDisk(String orderUserId, String resourceId, String parentResourceId) {
        this.orderUserId = orderUserId;
        this.resourceId = resourceId;
        this.parentResourceId = parentResourceId;
    }
    // JPA needs this constructor to instantiate rows it reads.
    public OrderUserLocalDisk() {
    }
}
