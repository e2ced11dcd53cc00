/*
 * Stores the SMTP host, port and login of one sending mailbox, cached read-write. The username
 * column is indexed because preferences refer to an account by username rather than by id, and
 * nothing here makes that username unique.
 */
package com.norvalio.main.api.model.service;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 发件邮箱账户 (SMTP). defaul marks the account used when a user has no preference.
 */
@Entity
@Table(name = "c_mail_account",
    uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
    indexes = {@Index(columnList = "username")}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class MailAccount extends IdColumn {
    @Column
    private String name;
    @Column
    private String host;
    // Integer, so an unset port is null, not 0.
    @Column
    private Integer port;
    @Column
    private String username;
    @Column
    private String password;
    // Boolean with three states, true, false and null; nothing here keeps just one account true,
    // so code picking the default must handle none, several, or null.
    @Column
    private Boolean defaul;

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Boolean getDefaul() {
        return defaul;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDefaul(Boolean defaul) {
        this.defaul = defaul;
    }

    public MailAccount() {
    }
}
