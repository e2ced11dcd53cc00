/*
 * Maps one row of table c_online_server_model with these fields: the serverType and serverModel
 * strings, a serverPic string stored as long text, CPU, memory, disk and GPU type strings, four
 * integer sizes (vcpu, vmem, vdisk and vgpu) and a free-form parameter string. OnlineServer rows
 * carry a modelId string, but no mapped association to this entity exists. The class only holds
 * values, with no checks. Hibernate may cache it read-write in the second-level cache if that
 * cache is configured.
 */
package com.norvalio.main.api.model.online;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name="c_online_server_model", uniqueConstraints = @UniqueConstraint(columnNames="id"))
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class OnlineServerModel extends IdColumn {
    @Column
    private String serverType;
    @Column
    private String serverModel;
    /**
     * serverPic is held as text, not binary. The longtext definition only shapes generated DDL,
     * and it lets the value exceed the default string column length.
     */
    @Column(columnDefinition = "longtext")
    private String serverPic;
    @Column
    private String cpuType;
    @Column
    private String memType;
    @Column
    private String diskType;
    @Column
    private String gpuType;
    /**
     * The four sizes are Integer wrappers, so unlike the primitive counts in OnlineVm they may be
     * null both in the object and in the column. Callers must check for null before unboxing.
     */
    @Column
    private Integer vcpu;
    @Column
    private Integer vmem;
    @Column
    private Integer vdisk;
    @Column
    private Integer vgpu;
    /**
     * Unlike serverPic, parameter uses Hibernate's default string length of 255, so longer values
     * need the column widened.
     */
    @Column
    private String parameter;


    public String getServerType() {
        return this.serverType;
    }

    public String getServerModel() {
        return this.serverModel;
    }

    public String getServerPic() {
        return this.serverPic;
    }

    public String getCpuType() {
        return this.cpuType;
    }

    public String getMemType() {
        return this.memType;
    }

    public String getDiskType() {
        return this.diskType;
    }

    public String getGpuType() {
        return this.gpuType;
    }

    public Integer getVcpu() {
        return this.vcpu;
    }

    public Integer getVmem() {
        return this.vmem;
    }

    public Integer getVdisk() {
        return this.vdisk;
    }

    public Integer getVgpu() {
        return this.vgpu;
    }

    public String getParameter() {
        return this.parameter;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public void setServerModel(String serverModel) {
        this.serverModel = serverModel;
    }

    public void setServerPic(String serverPic) {
        this.serverPic = serverPic;
    }

    public void setCpuType(String cpuType) {
        this.cpuType = cpuType;
    }

    public void setMemType(String memType) {
        this.memType = memType;
    }

    public void setDiskType(String diskType) {
        this.diskType = diskType;
    }

    public void setGpuType(String gpuType) {
        this.gpuType = gpuType;
    }

    public void setVcpu(Integer vcpu) {
        this.vcpu = vcpu;
    }

    public void setVmem(Integer vmem) {
        this.vmem = vmem;
    }

    public void setVdisk(Integer vdisk) {
        this.vdisk = vdisk;
    }

    public void setVgpu(Integer vgpu) {
        this.vgpu = vgpu;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    /**
     * Sets all twelve columns in field order and leaves the id to the superclass.
     */
    public OnlineServerModel(String serverType, String serverModel, String serverPic, String cpuType, String memType, String diskType, String gpuType, Integer vcpu, Integer vmem, Integer vdisk, Integer vgpu, String parameter) {
        this.serverType= serverType;
        this.serverModel= serverModel;
        this.serverPic= serverPic;
        this.cpuType= cpuType;
        this.memType= memType;
        this.diskType= diskType;
        this.gpuType= gpuType;
        this.vcpu= vcpu;
        this.vmem= vmem;
        this.vdisk= vdisk;
        this.vgpu= vgpu;
        this.parameter= parameter;
    }
    /**
     * JPA needs this constructor to create instances when loading rows.
     */
    public OnlineServerModel(){

    }
}
