/*
 * Links a user name to the username of a mail account, both as plain strings rather than
 * relations. The username column is indexed for lookup by user; only id is unique, so one user may
 * have several preference rows.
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
 * A user's preferred mail account: mail holds the MailAccount username.
 */
@Entity
@Table(name = "c_mail_prefer",
    uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
    indexes = {@Index(columnList = "username")}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class MailPrefer extends IdColumn {
    @Column
    private String username;
    @Column
    private String mail;

    public String getUsername() {
        return username;
    }

    public String getMail() {
        return mail;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public MailPrefer() {
    }
}
