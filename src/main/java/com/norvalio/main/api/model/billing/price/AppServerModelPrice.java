/*
 * Maps a row of c_appservermodel_price to a JPA entity holding CPU and GPU values for the Price,
 * Dprice and Mprice kinds of one appServerModelId and groupId. It has none of the scale or low
 * fields of AppServerModelDisPrice. Hibernate fills it through the no-argument constructor and the
 * setters, and callers may use the eight-argument constructor. Instances are indexed on
 * appServerModelId and cached read-write in the second-level cache.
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
@Table(name="c_appservermodel_price", uniqueConstraints= @UniqueConstraint(columnNames={"id"}),
        indexes = @Index(columnList="appServerModelId"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AppServerModelPrice extends IdColumn{

    @Column
    private String appServerModelId;

    @Column
    private String groupId;

    // CPU and GPU values alternate within each kind: cpuPrice and gpuPrice, then cpuDprice and
    // gpuDprice, then cpuMprice and gpuMprice. An unset column reads back as null.
    @Column
    private Double cpuPrice;

    @Column
    private Double gpuPrice;

    @Column
    private Double cpuDprice;

    @Column
    private Double gpuDprice;

    @Column
    private Double cpuMprice;

    @Column
    private Double gpuMprice;

    public String getAppServerModelId() {
        return appServerModelId;
    }

    public String getGroupId() {
        return groupId;
    }

    public Double getCpuPrice() {
        return cpuPrice;
    }

    public Double getGpuPrice() {
        return gpuPrice;
    }

    public Double getCpuDprice() {
        return cpuDprice;
    }

    public Double getGpuDprice() {
        return gpuDprice;
    }

    public Double getCpuMprice() {
        return cpuMprice;
    }

    public Double getGpuMprice() {
        return gpuMprice;
    }

    public void setAppServerModelId(String appServerModelId) {
        this.appServerModelId = appServerModelId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setCpuPrice(Double cpuPrice) {
        this.cpuPrice = cpuPrice;
    }

    public void setGpuPrice(Double gpuPrice) {
        this.gpuPrice = gpuPrice;
    }

    public void setCpuDprice(Double cpuDprice) {
        this.cpuDprice = cpuDprice;
    }

    public void setGpuDprice(Double gpuDprice) {
        this.gpuDprice = gpuDprice;
    }

    public void setCpuMprice(Double cpuMprice) {
        this.cpuMprice = cpuMprice;
    }

    public void setGpuMprice(Double gpuMprice) {
        this.gpuMprice = gpuMprice;
    }

    // The arguments mirror the field order, with CPU before GPU within each kind. All six prices
    // are Double, so swapping cpuDprice and gpuDprice, for example, still compiles.
    public AppServerModelPrice(String appServerModelId, String groupId,
                               Double cpuPrice, Double gpuPrice, Double cpuDprice, Double gpuDprice, Double cpuMprice, Double gpuMprice){
        this.appServerModelId = appServerModelId;
        this.groupId = groupId;
        this.cpuPrice = cpuPrice;
        this.gpuPrice = gpuPrice;
        this.cpuDprice = cpuDprice;
        this.gpuDprice = gpuDprice;
        this.cpuMprice = cpuMprice;
        this.gpuMprice = gpuMprice;
    }

    // JPA uses this constructor to create instances when loading rows, and every field starts
    // null.
    public AppServerModelPrice() {
        super();
    }
}
