/*
 * Maps one row of table c_online_admin to four string columns: username, password, platpwd and
 * orderId. Values pass only through getters, setters and the four-argument constructor, with no
 * checks. Hibernate may serve loaded rows from its second-level cache under a read-write strategy
 * when that cache is enabled.
 */
package com.norvalio.main.api.model.online;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The unique constraint names an id column that this class does not declare, so the mapping relies
 * on the superclass for it.
 */
@Entity
@Table(name="c_online_admin", uniqueConstraints = @UniqueConstraint(columnNames="id"))
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class OnlineAdmin extends IdColumn {
    @Column
    private String username;
    @Column
    private String password;
    @Column
    private String platpwd;
    @Column
    private String orderId;


    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public String getPlatpwd() {
        return this.platpwd;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPlatpwd(String platpwd) {
        this.platpwd = platpwd;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Sets the four columns and leaves the id unset.
     */
    public OnlineAdmin(String username, String password, String platpwd, String orderId) {
        this.username=username;
        this.password=password;
        this.platpwd=platpwd;
        this.orderId=orderId;
    }

    public OnlineAdmin(){

    }
}
