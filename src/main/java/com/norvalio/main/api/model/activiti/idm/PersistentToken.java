package com.norvalio.main.api.model.activiti.idm;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

/**
 * A remember-me token of a user, dated so old ones can be deleted.
 */
@Entity
@Table(name = "c_act_persistent_token", uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
public class PersistentToken extends IdColumn {
    // USER is a reserved word in some databases, so the column is user_id.
    @Column(name = "user_id")
    private String user;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date tokenDate;

    public String getUser() {
        return user;
    }

    public Date getTokenDate() {
        return tokenDate;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setTokenDate(Date tokenDate) {
        this.tokenDate = tokenDate;
    }
}
