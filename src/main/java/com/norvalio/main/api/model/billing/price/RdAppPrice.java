/*
 * Maps one row of c_rdapp_price as a JPA entity kept in Hibernate's second-level cache, holding a
 * group id and three Double amounts for an app id. Values arrive through the five-argument
 * constructor, the setters, or row loading, and the getters return them unchanged.
 */
package com.norvalio.main.api.model.billing.price;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The unique constraint refers to an id column that is not declared here. The index covers appId
 * alone. READ_WRITE caching locks an entry while Hibernate updates it, so writes that bypass
 * Hibernate leave stale cached rows until eviction.
 */
@Entity
@Table(name = "c_rdapp_price", uniqueConstraints = {
        @UniqueConstraint(columnNames = "id")
}, indexes = {
        @Index(columnList = "appId")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class RdAppPrice extends IdColumn
{
    // The string appId in the index declaration must match this column name.
    @Column
    private String appId;
    @Column
    private String groupId;
    // A nullable boxed Double, so an absent value is null, not zero.
    @Column
    private Double price;
    @Column
    private Double mprice;
    @Column
    private Double dprice;

    public String getAppId() {
        return appId;
    }

    public String getGroupId() {
        return groupId;
    }

    public Double getPrice() {
        return price;
    }

    public Double getMprice() {
        return mprice;
    }

    public Double getDprice() {
        return dprice;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setMprice(Double mprice) {
        this.mprice = mprice;
    }

    public void setDprice(Double dprice) {
        this.dprice = dprice;
    }

    // Unlike the other five-argument price constructors in this package, this one takes mprice
    // before dprice. Since every amount is Double, calling it in the other classes' order compiles
    // and silently swaps the two values.
    public RdAppPrice(String appId, String groupId, Double price, Double mprice, Double dprice) {
        this.appId = appId;
        this.groupId = groupId;
        this.price = price;
        this.mprice = mprice;
        this.dprice = dprice;
    }

    // JPA needs this constructor to instantiate loaded rows, and it leaves every field null.
    public RdAppPrice() {

    }

}
