/*
 * Maps one row of table c_wise_host to a host record: hardware details, login fields, remarks, an
 * availability flag, two timestamps, and the region, zone, server and cluster ids it belongs to.
 * Those four ids are plain string columns, not JPA relationships, so rows are linked to other
 * tables only by matching values, and the indexes make lookups by them cheap. The list of
 * VirtualMachine objects is transient, so it is never stored or loaded and must be filled by
 * whoever builds the object. Every accessor simply reads or replaces its field, with no checks or
 * copying.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumnAndExtendProps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The id column named in the unique constraint and primary indexing is inherited from the
 * superclass, not declared here. The index column lists must match the mapped column names, so
 * renaming one of the four placement fields means updating this list too. READ_WRITE puts loaded
 * hosts in Hibernate's second-level cache, so rows changed outside Hibernate can be served stale
 * until evicted.
 */
@Entity
@Table(name = "c_wise_host", uniqueConstraints = {
        @UniqueConstraint(columnNames = {"id"})
}, indexes = {
        @Index(columnList = "wiseServerId"),
        @Index(columnList = "regionId"),
        @Index(columnList = "zoneId"),
        @Index(columnList = "clusterId"),
})
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class WiseHost extends IdColumnAndExtendProps {

    // A primitive long, unlike the wrapper-typed fields, can never be null: a new instance built
    // with the no-arg constructor reads 0 here.
    @Column
    private long remoteId;

    @Column
    private String name;

    @Column
    private String address;

    @Column
    private String username;

    @Column
    private String password;

    @Column
    private String bios;

    // Integer rather than int, so an unset core count stays null and callers unboxing it must
    // check for null first.
    @Column
    private Integer cpucore;

    // Held as text, not a number, so the database cannot compare or sort clock speeds numerically.
    @Column
    private String cpughz;

    @Column
    private String cpumodel;

    @Column
    private String model;

    @Column
    private Integer ram;

    @Column
    private String vendor;

    @Column
    private String gpu;

    @Column
    private String remarks;

    // Placement id stored by value only; changing the referenced region, zone, server or cluster
    // row does not update it.
    @Column
    private String regionId;

    @Column
    private String zoneId;

    @Column
    private String wiseServerId;

    @Column
    private String clusterId;

    // A Boolean wrapper with three states, so null means the flag was never set and is distinct
    // from false.
    @Column
    private Boolean avaliable;

    // The datetime column definition is used verbatim when the schema is generated; nothing in
    // this class fills either timestamp, so callers must set them.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    // Starts as an empty list so that a host made with the no-arg constructor can be added to at
    // once without a null check.
    @Transient
    private List<VirtualMachine> virtualMachines = new ArrayList<VirtualMachine>();

    public long getRemoteId() {
        return remoteId;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getBios() {
        return bios;
    }

    public Integer getCpucore() {
        return cpucore;
    }

    public String getCpughz() {
        return cpughz;
    }

    public String getCpumodel() {
        return cpumodel;
    }

    public String getModel() {
        return model;
    }

    public Integer getRam() {
        return ram;
    }

    public String getVendor() {
        return vendor;
    }

    public String getGpu() {
        return gpu;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getWiseServerId() {
        return wiseServerId;
    }

    public String getClusterId() {
        return clusterId;
    }

    public Boolean getAvaliable() {
        return avaliable;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    // Returns the live list, not a copy, so adding to the result changes this host's list
    // directly.
    public List<VirtualMachine> getVirtualMachines() {
        return virtualMachines;
    }

    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBios(String bios) {
        this.bios = bios;
    }

    public void setCpucore(Integer cpucore) {
        this.cpucore = cpucore;
    }

    public void setCpughz(String cpughz) {
        this.cpughz = cpughz;
    }

    public void setCpumodel(String cpumodel) {
        this.cpumodel = cpumodel;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setRam(Integer ram) {
        this.ram = ram;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setGpu(String gpu) {
        this.gpu = gpu;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setWiseServerId(String wiseServerId) {
        this.wiseServerId = wiseServerId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public void setAvaliable(Boolean avaliable) {
        this.avaliable = avaliable;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // Stores the given reference as is, so a null argument replaces the empty default with null.
    public void setVirtualMachines(List<VirtualMachine> virtualMachines) {
        this.virtualMachines = virtualMachines;
    }

    // Assigns every field directly from its argument; passing null for virtualMachines leaves that
    // list null instead of empty.
    public WiseHost(long remoteId, String name, String address, String username, String password, String bios,
                    Integer cpucore, String cpughz, String cpumodel, String model, Integer ram, String vendor,
                    String gpu, String remarks, String regionId, String zoneId, String wiseServerId, String clusterId,
                    Boolean avaliable, Date updateTime, Date createTime, List<VirtualMachine> virtualMachines
    ) {
        this.remoteId = remoteId;
        this.name = name;
        this.address = address;
        this.username = username;
        this.password = password;
        this.bios = bios;
        this.cpucore = cpucore;
        this.cpughz = cpughz;
        this.cpumodel = cpumodel;
        this.model = model;
        this.ram = ram;
        this.vendor = vendor;
        this.gpu = gpu;
        this.remarks = remarks;
        this.regionId = regionId;
        this.zoneId = zoneId;
        this.wiseServerId = wiseServerId;
        this.clusterId = clusterId;
        this.avaliable = avaliable;
        this.updateTime = updateTime;
        this.createTime = createTime;
        this.virtualMachines = virtualMachines;
    }

    // JPA needs this no-argument constructor to create instances when loading rows; fields keep
    // their defaults, remoteId 0 and virtualMachines empty.
    public WiseHost() {
    }

}
