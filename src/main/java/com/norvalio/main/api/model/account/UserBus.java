/*
 * Records that a user is tied to a business as a pair of string ids in table c_user_bus. Each
 * column has an index, so lookups from either side are fast. Only id is unique, so the same user
 * and business pair can appear in more than one row.
 */
package com.norvalio.main.api.model.account;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * READ_WRITE second-level caching means changes made by direct SQL are not reflected in cached
 * rows.
 */
@Entity
@Table(name = "c_user_bus", uniqueConstraints = @UniqueConstraint(columnNames = "id"), indexes = {@Index(columnList = "userId"), @Index(columnList = "busId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserBus extends IdColumn {

    @Column
    private String userId; //用户id
    @Column
    private String busId; //业务ID

    public UserBus(String userId, String busId) {
        this.userId = userId;
        this.busId = busId;
    }

    public String getUserId() {
        return userId;
    }

    public String getBusId() {
        return busId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setBusId(String busId) {
        this.busId = busId;
    }

    // JPA needs this constructor to build the rows it loads.
    public UserBus() {
    }
}
