/*
 * Maps a row of c_appservermodel_dis_price to a JPA entity for one appServerModelId and groupId.
 * It holds a scale value and twelve price figures: a CPU and a GPU value for each of the Price,
 * Dprice and Mprice kinds, each paired with a low counterpart. Hibernate builds it through the
 * no-argument constructor and the setters, and callers can also fill it at once through the
 * fifteen-argument constructor. The getters return the stored values unchanged. Lookups by
 * appServerModelId use the declared index, and instances are cached in Hibernate's second-level
 * cache with read-write concurrency.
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
 * The index names appServerModelId as a string, so renaming that field needs the same change here.
 * With READ_WRITE caching, rows changed by direct SQL rather than through Hibernate can be served
 * stale from the cache.
 */
@Entity
@Table(name="c_appservermodel_dis_price", uniqueConstraints= @UniqueConstraint(columnNames={"id"}),
        indexes = @Index(columnList="appServerModelId"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AppServerModelDisPrice extends IdColumn{

    @Column
    private String appServerModelId;

    @Column
    private String groupId;

    // scale is nullable like every Double field here, so a caller that unboxes a missing scale
    // into a double gets a NullPointerException.
    @Column
    private Double scale;

    // Each CPU or GPU figure has a low field of the same kind, for example cpuPrice with
    // lowcpuPrice and gpuDprice with lowgpuDprice. Nothing in this class ties the two values
    // together or checks one against the other.
    @Column
    private Double cpuPrice;

    @Column
    private Double lowcpuPrice;


    @Column
    private Double gpuPrice;

    @Column
    private Double lowgpuPrice;


    @Column
    private Double cpuDprice;

    @Column
    private Double lowcpuDprice;

    @Column
    private Double gpuDprice;

    @Column
    private Double lowgpuDprice;

    @Column
    private Double cpuMprice;

    @Column
    private Double lowcpuMprice;

    @Column
    private Double gpuMprice;

    @Column
    private Double lowgpuMprice;

    public String getAppServerModelId() {
        return appServerModelId;
    }

    public String getGroupId() {
        return groupId;
    }

    public Double getScale() {
        return scale;
    }

    public Double getCpuPrice() {
        return cpuPrice;
    }

    public Double getLowcpuPrice() {
        return lowcpuPrice;
    }

    public Double getGpuPrice() {
        return gpuPrice;
    }

    public Double getLowgpuPrice() {
        return lowgpuPrice;
    }

    public Double getCpuDprice() {
        return cpuDprice;
    }

    public Double getLowcpuDprice() {
        return lowcpuDprice;
    }

    public Double getGpuDprice() {
        return gpuDprice;
    }

    public Double getLowgpuDprice() {
        return lowgpuDprice;
    }

    public Double getCpuMprice() {
        return cpuMprice;
    }

    public Double getLowcpuMprice() {
        return lowcpuMprice;
    }

    public Double getGpuMprice() {
        return gpuMprice;
    }

    public Double getLowgpuMprice() {
        return lowgpuMprice;
    }

    public void setAppServerModelId(String appServerModelId) {
        this.appServerModelId = appServerModelId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setScale(Double scale) {
        this.scale = scale;
    }

    public void setCpuPrice(Double cpuPrice) {
        this.cpuPrice = cpuPrice;
    }

    public void setLowcpuPrice(Double lowcpuPrice) {
        this.lowcpuPrice = lowcpuPrice;
    }

    public void setGpuPrice(Double gpuPrice) {
        this.gpuPrice = gpuPrice;
    }

    public void setLowgpuPrice(Double lowgpuPrice) {
        this.lowgpuPrice = lowgpuPrice;
    }

    public void setCpuDprice(Double cpuDprice) {
        this.cpuDprice = cpuDprice;
    }

    public void setLowcpuDprice(Double lowcpuDprice) {
        this.lowcpuDprice = lowcpuDprice;
    }

    public void setGpuDprice(Double gpuDprice) {
        this.gpuDprice = gpuDprice;
    }

    public void setLowgpuDprice(Double lowgpuDprice) {
        this.lowgpuDprice = lowgpuDprice;
    }

    public void setCpuMprice(Double cpuMprice) {
        this.cpuMprice = cpuMprice;
    }

    public void setLowcpuMprice(Double lowcpuMprice) {
        this.lowcpuMprice = lowcpuMprice;
    }

    public void setGpuMprice(Double gpuMprice) {
        this.gpuMprice = gpuMprice;
    }

    public void setLowgpuMprice(Double lowgpuMprice) {
        this.lowgpuMprice = lowgpuMprice;
    }

    // The fifteen arguments follow the field order: the two ids, then scale, then for each kind
    // (Price, Dprice, Mprice) the CPU, low CPU, GPU and low GPU values. All twelve prices are
    // Double, so a misplaced argument compiles and lands in the wrong column.
    public AppServerModelDisPrice(String appServerModelId, String groupId,
                                  Double scale, Double cpuPrice, Double lowcpuPrice, Double gpuPrice, Double lowgpuPrice,
                                  Double cpuDprice, Double lowcpuDprice, Double gpuDprice, Double lowgpuDprice,
                                  Double cpuMprice, Double lowcpuMprice, Double gpuMprice, Double lowgpuMprice){
        this.appServerModelId = appServerModelId;
        this.groupId = groupId;
        this.scale = scale;
        this.cpuPrice = cpuPrice;
        this.lowcpuPrice = lowcpuPrice;
        this.gpuPrice = gpuPrice;
        this.lowgpuPrice = lowgpuPrice;
        this.cpuDprice = cpuDprice;
        this.lowcpuDprice = lowcpuDprice;
        this.gpuDprice = gpuDprice;
        this.lowgpuDprice = lowgpuDprice;
        this.cpuMprice = cpuMprice;
        this.lowcpuMprice = lowcpuMprice;
        this.gpuMprice = gpuMprice;
        this.lowgpuMprice = lowgpuMprice;

    }
    // JPA needs this constructor to instantiate the entity when reading rows. All fields start
    // null until Hibernate or the setters fill them.
    public AppServerModelDisPrice() {
        super();
    }
}
