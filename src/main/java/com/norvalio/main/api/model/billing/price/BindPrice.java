/*
 * Maps a row of c_bind_price to a JPA entity holding price, dprice and mprice for a bindId and
 * groupId. It is the counterpart of BindDisPrice without the scale or low fields. It is filled
 * through the no-argument constructor and the setters, or through the five-argument constructor.
 * It is indexed on bindId and cached read-write in Hibernate's second-level cache.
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

@Entity
@Table(name="c_bind_price", uniqueConstraints= @UniqueConstraint(columnNames={"id"}),
        indexes = @Index(columnList="bindId"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BindPrice extends IdColumn{

    @Column
    private String bindId;

    @Column
    private String groupId;

    // A missing value comes back as null, and unboxing it into a double throws a
    // NullPointerException.
    @Column
    private Double price;

    @Column
    private Double dprice;

    @Column
    private Double mprice;

    public String getBindId() {
        return bindId;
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

    public void setBindId(String bindId) {
        this.bindId = bindId;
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

    // The prices are taken as price, dprice, mprice. The compiler cannot catch them swapped
    // because all are Double.
    public BindPrice(String bindId, String groupId,
                     Double price, Double dprice, Double mprice){
        this.bindId = bindId;
        this.groupId = groupId;
        this.price = price;
        this.dprice = dprice;
        this.mprice = mprice;
    }

    // JPA instantiates the entity through this constructor when loading rows.
    public BindPrice() {
        super();
    }
}
