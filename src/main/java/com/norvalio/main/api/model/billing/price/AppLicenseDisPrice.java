/*
 * Maps one row of table c_app_license_dis_price to a JPA entity. For an appLicenseModelId and a
 * groupId it holds a scale value plus the pairs price/lowprice, mprice/lowmprice and
 * dprice/lowdprice. Hibernate fills it through the no-argument constructor and the setters, and
 * callers can set every field at once through the nine-argument constructor. The getters return
 * whatever was stored. Lookups by appLicenseModelId can use the declared index, and instances are
 * kept in Hibernate's second-level cache with read-write concurrency.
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
 * The unique constraint and the index name their columns as plain strings, so renaming the
 * appLicenseModelId field needs the matching edit here. READ_WRITE caching keeps cached copies in
 * step only with writes made through Hibernate, so rows changed by direct SQL can be served stale.
 */
@Entity
@Table(name="c_app_license_dis_price", uniqueConstraints= @UniqueConstraint(columnNames={"id"}),
        indexes = @Index(columnList="appLicenseModelId"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AppLicenseDisPrice extends IdColumn{

    @Column
    private String appLicenseModelId;

    @Column
    private String groupId;

    // Like every Double field here, scale can be null. A caller that unboxes a missing value into
    // a double gets a NullPointerException.
    @Column
    private Double scale;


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

    public String getAppLicenseModelId() {
        return appLicenseModelId;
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

    public void setAppLicenseModelId(String appLicenseModelId) {
        this.appLicenseModelId = appLicenseModelId;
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

    // All seven numeric arguments are Double and are taken in field order: scale, price, lowprice,
    // mprice, lowmprice, dprice, lowdprice. Passing two of them swapped still compiles and stores
    // each value in the wrong column.
    public AppLicenseDisPrice(String appLicenseModelId, String groupId,
                              Double scale, Double price, Double lowprice, Double mprice, Double lowmprice,
                              Double dprice, Double lowdprice){
        this.appLicenseModelId = appLicenseModelId;
        this.groupId = groupId;
        this.scale = scale;
        this.price = price;
        this.lowprice = lowprice;
        this.mprice = mprice;
        this.lowmprice = lowmprice;
        this.dprice = dprice;
        this.lowdprice = lowdprice;
    }

    // JPA needs a no-argument constructor to build the entity when loading rows. Every field stays
    // null until Hibernate or the setters fill it.
    public AppLicenseDisPrice() {
        super();
    }
}
