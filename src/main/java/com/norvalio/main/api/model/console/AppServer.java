/*
 * Maps a server record to c_app_server, holding its connection details, state and placement, and
 * Hibernate caches the rows read-write. Indexes on wiseServerId, regionId and zoneId serve lookups
 * by those columns. The last two fields are transient, so they are filled only in memory and are
 * never saved or loaded.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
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
@Table(name = "c_app_server", uniqueConstraints = {
        @UniqueConstraint(columnNames = "id")}, indexes = {
        @Index(columnList = "wiseServerId"), @Index(columnList = "regionId"), @Index(columnList = "zoneId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class AppServer extends IdColumn {

    // This is a primitive long, so a new object holds 0 until it is set, and a null in this column
    // cannot be loaded into it.
    @Column
    private long remoteId;        //接入服务器使用，服务器本地ID

    @Column
    private String address;
    @Column
    private String name;
    @Column
    private String os;
    @Column
    private String username;
    @Column
    private String password;

    //私有数据
    @Column
    private String type;    //CVM/SVM
    @Column
    private String status;  //RUNNING表示运行中；REBOOTING表示重启；PAUSING表示暂停；PAUSED表示已暂停；RESIZING表示调整配置；RESIZED表示调整成功；RESIZEREVERTING表示调整配置失败回滚；RESIZEFAIL表示调整配置失败；DELETING表示删除中；DELETE表示已删除；RECYCLING表示进入回收站；IMAGING表示正在制作镜像&安装软件
    @Column
    private Boolean  isPrivate;     //true私有，false共享

    @Column
    private String regionId;    //区域id
    @Column
    private String zoneId;      //可用区id
    @Column
    private String wiseServerId;    //服务器id

    @Column
    private String modelId; //服务器型号

    @Column
    private String serialNum;   //应用服务器旧网站的参数，无填写

    @Column
    private Integer maxUsers;   //该服务器支持的最大用户数

    // Starts as null rather than an empty list, so callers must check for null before iterating.
    @Transient
    private List<RdApp> remoteApps=null;     //服务器上发布的软件

    // Also transient, so any value put here is gone when the row is loaded again.
    @Transient
    private String natAddress;

}
