package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The NAT gateway host of a group, reached over SSH to run the NAT script for its CloudNat rules.
 */
@Entity
@Table(name = "c_group_nat", uniqueConstraints = {
        @UniqueConstraint(columnNames = "id")} , indexes = {@Index(columnList = "groupId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor
@Getter
@Setter
public class GroupNat extends IdColumn {

    @Column
    private String groupId;     //组id
    @Column
    private String address;     //网关地址
    @Column
    private Integer port;       //SSH端口
    @Column
    private String username;
    @Column
    private String password;
}
