/*
 * Maps a row of c_bind_dis_price to a JPA entity for a bindId and groupId, with the same shape as
 * AppLicenseDisPrice. It holds a scale value and the pairs price/lowprice, mprice/lowmprice and
 * dprice/lowdprice. It is filled through the no-argument constructor and the setters, or through
 * the nine-argument constructor. It is indexed on bindId and cached read-write in Hibernate's
 * second-level cache.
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
 * The index gives bindId as a column-name string, which the compiler does not check against the
 * field, so the field and this string must change together.
 */
@Entity
@Table(name="c_bind_dis_price", uniqueConstraints= @UniqueConstraint(columnNames={"id"}),
        indexes = @Index(columnList="bindId"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BindDisPrice extends IdColumn{

    @Column
    private String bindId;

    @Column
    private String groupId;

    @Column
    private Double scale;

    // Each base figure is declared right before its low counterpart. The class stores both
    // independently and enforces no order between them.
    @Column
    private Double price;

    @Column
    private Double lowprice;


    @Column
    private Double mprice;

    @Column
    private Double lowmprice;


    @Column
    private Double dprice;

    @Column
    private Double lowdprice;

    public String getBindId() {
        return bindId;
    }

    public String getGroupId() {
        return groupId;
    }

    public Double getScale() {
        return scale;
    }

    public Double getPrice() {
        return price;
    }

    public Double getLowprice() {
        return lowprice;
    }

    public Double getMprice() {
        return mprice;
    }

    public Double getLowmprice() {
        return lowmprice;
    }

    public Double getDprice() {
        return dprice;
    }

    public Double getLowdprice() {
        return lowdprice;
    }

    public void setBindId(String bindId) {
        this.bindId = bindId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setScale(Double scale) {
        this.scale = scale;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setLowprice(Double lowprice) {
        this.lowprice = lowprice;
    }

    public void setMprice(Double mprice) {
        this.mprice = mprice;
    }

    public void setLowmprice(Double lowmprice) {
        this.lowmprice = lowmprice;
    }

    public void setDprice(Double dprice) {
        this.dprice = dprice;
    }

    public void setLowdprice(Double lowdprice) {
        this.lowdprice = lowdprice;
    }

    // The constructor takes scale first and then the six prices in field order. All are Double, so
    // a swap between, say, mprice and dprice compiles without warning.
    public BindDisPrice(String bindId, String groupId,
                        Double scale, Double price, Double lowprice, Double mprice, Double lowmprice,
                        Double dprice, Double lowdprice){
        this.bindId = bindId;
        this.groupId = groupId;
        this.scale = scale;
        this.price = price;
        this.lowprice = lowprice;
        this.mprice = mprice;
        this.lowmprice = lowmprice;
        this.dprice = dprice;
        this.lowdprice = lowdprice;
    }

    // JPA requires this constructor to build instances when loading rows, and the fields start
    // null.
    public BindDisPrice() {
        super();
    }
}
