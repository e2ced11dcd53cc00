/*
 * Maps one row of c_user_sync, tying a userId to a server's id, name and type with an outcome flag
 * and message; it is indexed on userId and serverId and cached read-write in Hibernate.
 */
package com.norvalio.main.api.model.account;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name="c_user_sync",uniqueConstraints = @UniqueConstraint(columnNames = "id"),
indexes = {@Index(columnList = "userId"),@Index(columnList = "serverId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserSync extends IdColumn {
    // Static fields are not mapped to columns by JPA; these are plain string constants for
    // callers.
    public static final String T_WISESERVER = "wiseserver";
    public static final String T_PARACLOUD = "paracloud";

    @Column
    private String userId;
    @Column
    private String serverId;
    @Column
    private String serverName;
    @Column
    private String serverType;
    @Column //该用户是否同步成功
    private Boolean sync;
    // longtext is a MySQL column type passed straight into generated DDL, so schema generation on
    // another database may reject it.
    @Column(columnDefinition = "longtext")
    private String message;
}
