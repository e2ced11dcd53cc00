/*
 * Maps each row of table c_order_user_app_server_model to an object linking one orderUserId to one
 * resourceId. The two ids are bare string columns rather than JPA associations, so loading a row
 * never loads the objects they point to.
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
@Table(name = "c_order_user_app_server_model", uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)//启动二级缓存
public class OrderUserAppServerModel extends IdColumn {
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
    // Both arguments are Strings, so passing them in the wrong order still compiles.
    public OrderUserAppServerModel(String orderUserId, String resourceId) {
        this.orderUserId = orderUserId;
        this.resourceId = resourceId;
    }
    // JPA uses this constructor to create instances before it fills them from a row.
    public OrderUserAppServerModel() {
    }
}
