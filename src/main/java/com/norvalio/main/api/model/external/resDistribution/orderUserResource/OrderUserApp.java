/*
 * Maps each row of table c_order_user_app to an object that pairs one orderUserId with one
 * resourceId. Both are stored as plain string columns, so the mapping itself never checks that
 * either referenced row exists.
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
@Table(name = "c_order_user_app", uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)//启动二级缓存
public class OrderUserApp extends IdColumn {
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
    // Sets only the two link values and leaves inherited fields untouched.
    public OrderUserApp(String orderUserId, String resourceId) {
        this.orderUserId = orderUserId;
        this.resourceId = resourceId;
    }
    // JPA needs this no-argument constructor to build instances when it loads rows.
    public OrderUserApp() {
    }
}
