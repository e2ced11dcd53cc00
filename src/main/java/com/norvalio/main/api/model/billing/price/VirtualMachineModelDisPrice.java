/*
 * Hibernate entity for table c_virtualmachinemodel_dis_price. Each row ties a
 * virtualMachineModelId and a groupId to a scale factor and twelve Double price columns, which
 * form a grid of four kinds (cpu, lowcpu, gpu, lowgpu) by three variants (plain, D, M). The table
 * is indexed on virtualMachineModelId for lookup by model, and rows are cached in Hibernate's
 * second-level cache with READ_WRITE concurrency. The class has no logic of its own that picks
 * between columns or derives one price from another.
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
 * 系统级虚拟机规格价格
 */
@Entity
@Table(
    name = "c_virtualmachinemodel_dis_price",
    uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
    indexes = {@Index(columnList = "virtualMachineModelId")}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachineModelDisPrice extends IdColumn {
    public String getVirtualMachineModelId() {
        return virtualMachineModelId;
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

    public void setVirtualMachineModelId(String virtualMachineModelId) {
        this.virtualMachineModelId = virtualMachineModelId;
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

    // Positional constructor with fifteen parameters, thirteen of them Double. Because the prices
    // share a type, swapping two arguments (for example gpuPrice and lowcpuPrice) still compiles,
    // so keep the order cpu, lowcpu, gpu, lowgpu inside each of the plain, D and M groups.
    public VirtualMachineModelDisPrice(String virtualMachineModelId, String groupId, Double scale, Double cpuPrice, Double lowcpuPrice, Double gpuPrice, Double lowgpuPrice, Double cpuDprice, Double lowcpuDprice, Double gpuDprice, Double lowgpuDprice, Double cpuMprice, Double lowcpuMprice, Double gpuMprice, Double lowgpuMprice) {
        this.virtualMachineModelId = virtualMachineModelId;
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

    // JPA needs this no-argument constructor for loaded rows, and it leaves scale and every price
    // null until they are set.
    public VirtualMachineModelDisPrice() {
    }

    @Column
    private String virtualMachineModelId;

    @Column
    private String groupId;

    // Worked example of the rule in the comment below: with scale 2.0, a model with 4 CPUs comes
    // out at 8 memory units. A null scale leaves that relation undefined and throws if unboxed in
    // arithmetic.
    @Column
    //mem = cpu*scale
    private Double scale;

    // The plain, D and M columns for each kind are independent, and nothing here computes one from
    // another, so each must be filled in separately. Any of them may be NULL in the table.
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
}
