/*
 * Maps one row of c_optimize_price as a JPA entity held in Hibernate's second-level cache, with a
 * group id and three Double amounts for an optimize id. It is filled by the five-argument
 * constructor, the setters, or row loading, and the getters return the stored values as they are.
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
 * The unique constraint names an id column that this class does not declare. The only declared
 * index is on optimizeId. READ_WRITE caching locks an entry during a Hibernate update, so rows
 * edited outside Hibernate are served stale from the cache until they are evicted.
 */
@Entity
@Table(name = "c_optimize_price", uniqueConstraints = {
        @UniqueConstraint(columnNames = "id")
}, indexes = {
        @Index(columnList = "optimizeId")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OptimizePrice extends IdColumn
{
    // The index refers to this column by the string optimizeId, so renaming the field means
    // updating that string as well.
    @Column
    private String optimizeId;
    @Column
    private String groupId;
    // A boxed Double, so a null column loads as null instead of 0.0.
    @Column
    private Double price;
    @Column
    private Double dprice;
    @Column
    private Double mprice;

    public String getOptimizeId() {
        return optimizeId;
    }

    public String getGroupId() {
        return groupId;
    }

    public Double getPrice() {
        return price;
    }

    public Double getDprice() {
        return dprice;
    }

    public Double getMprice() {
        return mprice;
    }

    public void setOptimizeId(String optimizeId) {
        this.optimizeId = optimizeId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setDprice(Double dprice) {
        this.dprice = dprice;
    }

    public void setMprice(Double mprice) {
        this.mprice = mprice;
    }

    // The three amounts share a type, so passing them out of order compiles without error; the
    // order is price, dprice, mprice.
    public OptimizePrice(String optimizeId, String groupId, Double price, Double dprice, Double mprice) {
        this.optimizeId = optimizeId;
        this.groupId = groupId;
        this.price = price;
        this.dprice = dprice;
        this.mprice = mprice;
    }

    // JPA requires this constructor to create instances for loaded rows, and every field stays
    // null until set.
    public OptimizePrice() {

    }

}
