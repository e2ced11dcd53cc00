/*
 * Hibernate entity for table c_virtualmachinemodel_price. Each row pairs a virtualMachineModelId
 * and a groupId with cpu and gpu prices in three variants each: plain, D and M. It has the same
 * shape as VirtualMachineModelDisPrice, without the scale and the low cpu and low gpu columns. The
 * table is indexed on virtualMachineModelId, and rows are cached with READ_WRITE concurrency in
 * Hibernate's second-level cache.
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
 * 虚拟机规格价格
 */
@Entity
@Table(
    name = "c_virtualmachinemodel_price",
    uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
    indexes = {@Index(columnList = "virtualMachineModelId")}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachineModelPrice extends IdColumn {

    public String getVirtualMachineModelId() {
        return virtualMachineModelId;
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

    public void setVirtualMachineModelId(String virtualMachineModelId) {
        this.virtualMachineModelId = virtualMachineModelId;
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

    // Sets all eight columns positionally. Six of them are Double, so a transposed cpu and gpu
    // pair compiles without error. The order is cpu then gpu inside each of the plain, D and M
    // groups.
    public VirtualMachineModelPrice(String virtualMachineModelId, String groupId, Double cpuPrice, Double gpuPrice, Double cpuDprice, Double gpuDprice, Double cpuMprice, Double gpuMprice) {
        this.virtualMachineModelId = virtualMachineModelId;
        this.groupId = groupId;
        this.cpuPrice = cpuPrice;
        this.gpuPrice = gpuPrice;
        this.cpuDprice = cpuDprice;
        this.gpuDprice = gpuDprice;
        this.cpuMprice = cpuMprice;
        this.gpuMprice = gpuMprice;
    }

    // JPA needs this no-argument constructor to build loaded rows, and every field stays null
    // until it is set.
    public VirtualMachineModelPrice() {
    }

    @Column
    private String virtualMachineModelId;

    @Column
    private String groupId;

    // Nullable Double, so a row may leave any price unset, stored as SQL NULL, and unboxing such a
    // value in arithmetic throws NullPointerException.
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
}
