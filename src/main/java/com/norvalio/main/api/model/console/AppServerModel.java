/*
 * Stores server model specifications, such as hardware types, counts and a display name, in
 * c_app_server_model, and Hibernate caches the rows read-write. The appServers list is transient,
 * so it is filled only in code and is null on every loaded row until something sets it.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_app_server_model", uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class AppServerModel extends IdColumn {
    @Column
    private String serverType;  //服务器类型（CVM虚拟机/SVM直通机/Container容器）
    @Column
    private String serverModel; //服务器型号
    @Column
    private String name;    //前端显示的服务器型号名称
    @Column
    private String cpuType; //cpu型号
    @Column
    private String memType; //内存型号
    @Column
    private String diskType;    //硬盘型号
    @Column
    private String gpuType; //显卡型号
    // Integer rather than int, so an unknown count stays null instead of becoming 0.
    @Column
    private Integer cpuCore;  //CPU核数/vCPUs数量
    @Column
    private Integer gpuNum;   //显卡核数/vGPUs数量
    // Kept as free text, so no numeric range or unit is enforced here.
    @Column
    private String highGhz; //最高主频
    @Column
    private String gpuMem;  //显存
    @Column
    private String parameter;
    @Column
    private String remark;
    @Transient
    private List<AppServer> appServers;
    @Column
    private String wiseServerId;
    // A Boolean wrapper, so null means not set and is distinct from false.
    @Column
    private Boolean avaliable;  //是否可用
}
