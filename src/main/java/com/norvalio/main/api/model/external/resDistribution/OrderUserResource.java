/*
 * Maps a JPA entity onto table c_order_user_resource, a link row pairing an orderUserId with a
 * resourceId. Rows are cached in Hibernate's second-level cache with read-write concurrency.
 */
package com.norvalio.main.api.model.external.resDistribution;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * @ClassName OrderUserResource
 * @Descripion  流量用户订单资源关系
 **/
@Entity
@Table(name = "c_order_user_resource", uniqueConstraints = {
        @UniqueConstraint(columnNames = "id")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OrderUserResource extends IdColumn{

    // Both ids are plain strings with no foreign key and no unique constraint on the pair. The
    // same pairing can therefore be stored twice unless callers check first.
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

    public OrderUserResource(String orderUserId, String resourceId) {
        this.orderUserId = orderUserId;
        this.resourceId = resourceId;
    }


    public OrderUserResource() {
        super();
    }
}
