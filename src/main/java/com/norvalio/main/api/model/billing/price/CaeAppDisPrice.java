/*
 * Maps a row of c_caeapp_dis_price to a JPA entity that stores, for an appId and groupId, only a
 * scale value and the pair dprice/lowdprice; it has no price or mprice fields. It is filled
 * through the no-argument constructor and the setters, or through the five-argument constructor.
 * It is indexed on appId and cached read-write in Hibernate's second-level cache.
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
 * Rows changed by direct SQL bypass the READ_WRITE cache and may be served stale. The appId string
 * in the index must follow any rename of that field.
 */
@Entity
@Table(name="c_caeapp_dis_price", uniqueConstraints= @UniqueConstraint(columnNames={"id"}),
        indexes = @Index(columnList="appId"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class CaeAppDisPrice extends IdColumn{

    @Column
    private String appId;

    @Column
    private String groupId;

    @Column
    private Double scale;

    @Column
    private Double dprice;

    @Column
    private Double lowdprice;

    public String getAppId() {
        return appId;
    }

    public String getGroupId() {
        return groupId;
    }

    public Double getScale() {
        return scale;
    }

    public Double getDprice() {
        return dprice;
    }

    public Double getLowdprice() {
        return lowdprice;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setScale(Double scale) {
        this.scale = scale;
    }

    public void setDprice(Double dprice) {
        this.dprice = dprice;
    }

    public void setLowdprice(Double lowdprice) {
        this.lowdprice = lowdprice;
    }

    // The order is scale, dprice, lowdprice. All three are Double, so misordering them is not a
    // compile error.
    public CaeAppDisPrice(String appId, String groupId,
                          Double scale, Double dprice, Double lowdprice){
        this.appId = appId;
        this.groupId = groupId;
        this.scale = scale;
        this.dprice = dprice;
        this.lowdprice = lowdprice;
    }

    // JPA needs this constructor to create instances when loading rows, and the fields start null.
    public CaeAppDisPrice() {
        super();
    }
}
