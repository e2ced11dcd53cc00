/*
 * Persists a package record with a name, a remark, a wiseServerId and an avaliable flag in table
 * c_optimize_package, inheriting the rest of its identity from IdColumn. Instances are kept in
 * Hibernate's second-level cache under the READ_WRITE strategy, so updates made through Hibernate
 * keep cached copies in step, while changes made to the table outside Hibernate are not seen by
 * cached copies.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 
 * @类名: OptimizePackage
 * @描述: 优化包
 */
@Entity
@Table(name = "c_optimize_package", uniqueConstraints = { @UniqueConstraint(columnNames = "id") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OptimizePackage extends IdColumn{

    @Column
    private String name;
    @Column
    private String remark;
    @Column
    private String wiseServerId;
    // Boxed Boolean, so a stored NULL loads as null rather than false, and callers that unbox it
    // must check it first.
    @Column
    private Boolean avaliable;

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public String getWiseServerId() {
        return wiseServerId;
    }

    public Boolean getAvaliable() {
        return avaliable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setWiseServerId(String wiseServerId) {
        this.wiseServerId = wiseServerId;
    }

    public void setAvaliable(Boolean avaliable) {
        this.avaliable = avaliable;
    }

    public OptimizePackage(String name, String remark, String wiseServerId, Boolean avaliable) {
        this.name = name;
        this.remark = remark;
        this.wiseServerId = wiseServerId;
        this.avaliable = avaliable;
    }

    // JPA needs this no-arg constructor to build instances when it loads rows.
    public OptimizePackage() {
    }
}
