/*
 * JPA entity for a business system, stored in table c_business with a name, a long description and
 * a system-preset flag. Rows are second-level cached read-write and indexed by name. GroupBus rows
 * link a business system to organisations by id, and Group holds a non-persisted list of them.
 */
package com.norvalio.main.api.model.account;

import com.norvalio.main.api.model.common.IdColumnAndExtendProps;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_business",
    uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
    indexes = {@Index(columnList = "name")}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Business extends IdColumnAndExtendProps {
    /** 业务系统名称 */
    @Column(length=255)
    private String name;

    /** 业务系统描述 */
    @Column(columnDefinition = "longtext")
    private String descri;

    /** 是否系统预置 */
    @Column
    private Boolean rsystem;

    public String getName() {
        return name;
    }

    public String getDescri() {
        return descri;
    }

    public Boolean getRsystem() {
        return rsystem;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setRsystem(Boolean rsystem) {
        this.rsystem = rsystem;
    }


    // Fills the three columns in declaration order and leaves the id unset.
    public Business(String name, String descri, Boolean rsystem) {
        this.name = name;
        this.descri = descri;
        this.rsystem = rsystem;
    }
    // No-argument constructor JPA uses when loading rows; all fields start null.
    public Business() {
    }
}
