/*
 * Describes a machine model as a cached JPA entity in c_virtual_machine_model: server type and
 * model, CPU, memory, disk and GPU types, and core and GPU counts, linked to a template and a
 * server by templateId and wiseServerId. The descriptive columns and avaliable are persisted,
 * while virtualMachines, isPrivate and period are transient and live only in memory. No
 * relationship mapping joins it to VirtualMachine, so the list is only set through the full
 * constructor or setVirtualMachines.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Only the unique constraint on id is declared here, with no index on templateId or wiseServerId,
 * unlike the machine, template and cluster tables.
 */
@Entity
@Table(name = "c_virtual_machine_model", uniqueConstraints = @UniqueConstraint(columnNames = "id"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachineModel extends IdColumn {

	@Column
	private String templateId;

	@Column
	private String wiseServerId;

	@Column
	private String serverType;

	@Column
	private String serverModel;

	@Column
	private String name;

	@Column
	private String cpuType;

	@Column
	private String memType;

	@Column
	private String diskType;

	@Column
	private String gpuType;

	/**
	 * Nullable wrappers: a model with no stored core or GPU count returns null, and unboxing that
	 * into int throws.
	 */
	@Column
	private Integer cpuCore;

	@Column
	private Integer gpuNum;

	/**
	 * highGhz and gpuMem are free text, not numbers, so they must be parsed before any numeric
	 * comparison.
	 */
	@Column
	private String highGhz;

	@Column
	private String gpuMem;
	
	@Column
	private String parameter;
	
	@Column
	private String remark;
	
	/**
	 * Transient and not a JPA association: it is null after loading until set. The full
	 * constructor stores the caller's list reference as given, so later changes to that list show
	 * here.
	 */
	@Transient
	private List<VirtualMachine> virtualMachines;
	
	/**
	 * Primitive boolean, so false unless set. Like period, it is never stored.
	 */
	@Transient
	private boolean isPrivate;
	
	@Transient
	private Date period;
	
	/**
	 * Persisted nullable Boolean with three states: true, false, or null when never set. The
	 * column name is derived from the field name, so renaming the field changes the mapped column.
	 */
	@Column
	private Boolean avaliable;

	public String getTemplateId() {
		return templateId;
	}

	public String getWiseServerId() {
		return wiseServerId;
	}

	public String getServerType() {
		return serverType;
	}

	public String getServerModel() {
		return serverModel;
	}

	public String getName() {
		return name;
	}

	public String getCpuType() {
		return cpuType;
	}

	public String getMemType() {
		return memType;
	}

	public String getDiskType() {
		return diskType;
	}

	public String getGpuType() {
		return gpuType;
	}

	public Integer getCpuCore() {
		return cpuCore;
	}

	public Integer getGpuNum() {
		return gpuNum;
	}

	public String getHighGhz() {
		return highGhz;
	}

	public String getGpuMem() {
		return gpuMem;
	}
	
	public String getParameter() {
		return parameter;
	}

	public String getRemark() {
		return remark;
	}
	
	public List<VirtualMachine> getVirtualMachines() {
		return virtualMachines;
	}

	/**
	 * With isPrivate() and setPrivate, JavaBeans tools see a property named private, not
	 * isPrivate.
	 */
	public boolean isPrivate() {
		return isPrivate;
	}

	public Date getPeriod() {
		return period;
	}

	public Boolean getAvaliable() {
		return avaliable;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public void setWiseServerId(String wiseServerId) {
		this.wiseServerId = wiseServerId;
	}

	public void setServerType(String serverType) {
		this.serverType = serverType;
	}

	public void setServerModel(String serverModel) {
		this.serverModel = serverModel;
	}

	public void setName(String name) {
		this.name = name;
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

	public void setCpuCore(Integer cpuCore) {
		this.cpuCore = cpuCore;
	}

	public void setGpuNum(Integer gpuNum) {
		this.gpuNum = gpuNum;
	}

	public void setHighGhz(String highGhz) {
		this.highGhz = highGhz;
	}

	public void setGpuMem(String gpuMem) {
		this.gpuMem = gpuMem;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setVirtualMachines(List<VirtualMachine> virtualMachines) {
		this.virtualMachines = virtualMachines;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public void setPeriod(Date period) {
		this.period = period;
	}

	public void setAvaliable(Boolean avaliable) {
		this.avaliable = avaliable;
	}

	public VirtualMachineModel(String templateId, String wiseServerId, String serverType, String serverModel,
			String name, String cpuType, String memType, String diskType, String gpuType, Integer cpuCore,
			Integer gpuNum, String highGhz, String gpuMem, String parameter, String remark,
			List<VirtualMachine> virtualMachines, boolean isPrivate, Date period, Boolean avaliable) {
		super();
		this.templateId = templateId;
		this.wiseServerId = wiseServerId;
		this.serverType = serverType;
		this.serverModel = serverModel;
		this.name = name;
		this.cpuType = cpuType;
		this.memType = memType;
		this.diskType = diskType;
		this.gpuType = gpuType;
		this.cpuCore = cpuCore;
		this.gpuNum = gpuNum;
		this.highGhz = highGhz;
		this.gpuMem = gpuMem;
		this.parameter = parameter;
		this.remark = remark;
		this.virtualMachines = virtualMachines;
		this.isPrivate = isPrivate;
		this.period = period;
		this.avaliable = avaliable;
	}

	/**
	 * JPA uses this constructor to build loaded rows; virtualMachines stays null and isPrivate
	 * stays false.
	 */
	public VirtualMachineModel() {
	}

	

}
