/*
 * Maps a row of c_app_license_price to a JPA entity that holds price, dprice and mprice for an
 * appLicenseModelId and a groupId. Unlike AppLicenseDisPrice, it has no scale or low fields. It is
 * filled through the no-argument constructor and the setters, or through the five-argument
 * constructor. It is indexed on appLicenseModelId and cached read-write in Hibernate's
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

@Entity
@Table(name="c_app_license_price", uniqueConstraints= @UniqueConstraint(columnNames={"id"}),
        indexes = @Index(columnList="appLicenseModelId"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AppLicensePrice extends IdColumn{

    @Column
    private String appLicenseModelId;

    @Column
    private String groupId;

    // The price fields are boxed Double, so an empty column reads back as null. Unboxing that null
    // into a double throws a NullPointerException.
    @Column
    private Double price;

    @Column
    private Double dprice;

    @Column
    private Double mprice;

    public String getAppLicenseModelId() {
        return appLicenseModelId;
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

    public void setAppLicenseModelId(String appLicenseModelId) {
        this.appLicenseModelId = appLicenseModelId;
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

    // The three prices are taken in the order price, dprice, mprice. Since all are Double, passing
    // them out of order still compiles.
    public AppLicensePrice(String appLicenseModelId, String groupId,
                           Double price, Double dprice, Double mprice){
        this.appLicenseModelId = appLicenseModelId;
        this.groupId = groupId;
        this.price = price;
        this.dprice = dprice;
        this.mprice = mprice;
    }

    // JPA uses this constructor to create instances when reading rows, and all fields start null.
    public AppLicensePrice() {
        super();
    }
}
