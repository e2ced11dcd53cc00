/*
 * Records one mapping between a resource's inner address and its public address in c_cloud_nat,
 * along with the remote ids and the creation and sync times. An index on resourceId serves lookups
 * of all mappings for one resource, and Hibernate caches the rows read-write.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_cloud_nat", uniqueConstraints = {
        @UniqueConstraint(columnNames = "id")} , indexes = {@Index(columnList = "resourceId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class CloudNat extends IdColumn {

    @Column
    private String groupId; //nat映射的组id
    // These are Long wrappers, unlike the primitive remoteId in AppServer, so either remote id may
    // be null in the table.
    @Column
    private Long remoteId; //关联的资源的远程id
    @Column
    private Long remoteNatId;

    @Column
    private String resourceId;  //关联的资源
    @Column
    private String resourceType;    //资源类型
    @Column
    private String resourceName;    //资源名称
    @Column
    private String innerAddress;    //内网地址
    @Column
    private String natAddress;    //公网地址
    @Column
    private String wiseServerId;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;    //创建时间

    // Kept separate from createTime, so the last sync can be updated without losing when the
    // mapping was made.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date syncTime;    //同步时间
}
