/*
 * Maps each row of table c_order_user_link to an object linking one orderUserId to one resourceId.
 * The ids are plain string columns, so loading a row never fetches the records they name, and the
 * mapping does not check that those records exist.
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
@Table(name = "c_order_user_link", uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)//启动二级缓存
public class OrderUserLink extends IdColumn {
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
    // A call with the two String arguments swapped still compiles and stores the ids in each
    // other's column.
    public OrderUserLink(String orderUserId, String resourceId) {
        this.orderUserId = orderUserId;
        this.resourceId = resourceId;
    }
    // JPA builds instances through this constructor when loading rows.
    public OrderUserLink() {
    }
}
