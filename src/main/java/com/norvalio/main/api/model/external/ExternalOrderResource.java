/*
 * Maps one link between an order detail and a user resource to a row of c_external_order_resource,
 * holding both ids as plain strings. There is no JPA relation and no unique constraint on the
 * pair, so the same link can be stored more than once and this mapping never checks that either id
 * exists.
 */
package com.norvalio.main.api.model.external;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_external_order_resource", uniqueConstraints = {@UniqueConstraint(columnNames = {"id"})})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ExternalOrderResource extends IdColumn {

	//OrderDetail id
	@Column
    private String orderDetailId;
    //user resource
	@Column
    private String userResourceId;
	
	
	public String getOrderDetailId() {
		return orderDetailId;
	}
	public String getUserResourceId() {
		return userResourceId;
	}
	public void setOrderDetailId(String orderDetailId) {
		this.orderDetailId = orderDetailId;
	}
	public void setUserResourceId(String userResourceId) {
		this.userResourceId = userResourceId;
	}
	// The id is left to the superclass.
	public ExternalOrderResource(String orderDetailId, String userResourceId) {
		super();
		this.orderDetailId = orderDetailId;
		this.userResourceId = userResourceId;
	}
	public ExternalOrderResource() {
	}
    
	
}
